/*
 * Drives a KeyboardView with three keyboards: letters (k1) and two symbol pages (k2, k3), loaded
 * from one of two XML sets chosen by the view id. onChangeNum switches between letters and the
 * first symbol page. onChangeShift either flips letter case or alternates the two symbol pages,
 * and case flips rewrite k1's keys in place through changeKey. Key presses go to the listener
 * passed in.
 */
package com.example.nnviewer;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import java.util.List;

public class KeyboardUtil {
	private Keyboard k1;// 字母键盘
	private Keyboard k2;// 数字键盘
	private Keyboard k3;
	KeyboardView keyboardView;
	private Activity act;
	private Context ctx;
	/**
	 * Static, so the numeric mode outlives an instance, and a newly built keyboard opens on the
	 * last chosen page.
	 */
	static boolean isnun = false;//是否数据键盘
	boolean isupper = false;//是否大写
    boolean isNumC=false;//数字键盘2
	/*
	 * 构造函数，传一个activity进来
	 */

	public KeyboardUtil(int id,Activity act, Context ctx, KeyboardView.OnKeyboardActionListener listener) {
		this.act = act;
		this.ctx=ctx;
		if(id==R.id.keyboard_view1){
  	    	 k1 = new Keyboard(ctx, R.xml._qwerty);
			 k2 = new Keyboard(ctx,R.xml._symbols);
			 k3 = new Keyboard(ctx,R.xml._symbols2);
		}else{
		     k1 = new Keyboard(ctx, R.xml.qwerty);
		     k2 = new Keyboard(ctx,R.xml.symbols);
		     k3 = new Keyboard(ctx,R.xml.symbols2);
		}
		keyboardView = (KeyboardView) act.findViewById(id);
		keyboardView.setKeyboard(isnun?(isNumC?k3:k2):k1);//默认是要显示键盘
		keyboardView.setEnabled(true);//可用
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(listener);
	}
	// 大小切换
	public void onChangeShift() {
		if (isnun) {
			if (isNumC){
			  isNumC=false;
			  keyboardView.setKeyboard(k2);
			}else {
				isNumC=true;
				 keyboardView.setKeyboard(k3);
			}
		} else {
			changeKey();
			isNumC=false;
			// Setting k1 again makes the view redraw the labels that changeKey just rewrote.
			keyboardView.setKeyboard(k1);
		}
	}

	// 数字切换
	public void onChangeNum() {
		if (isnun) {
			isnun = false;//值存储是否打开了数字键盘
			keyboardView.setKeyboard(k1);
		} else {
			isnun = true;
			// Letters are put back to lower case before leaving, so coming back from symbols
			// always shows lower case.
			if(isupper) changeKey();
			isNumC=false;
		    keyboardView.setKeyboard(k2);
		}
	}
	
	//大小写切换
	private  void changeKey() {//字母键盘变大写 false 小写 否则大写
		List<Keyboard.Key> keylist = k1.getKeys();
		if (isupper) {//转小写:如果小写状态下 数字符号 取回原来数字
			isupper=false;
			for (Keyboard.Key key : keylist) {
				// Codes are checked before labels so the punctuation keys are never treated as
				// letters; in lower case these keys are '/', ':' and '.', and in upper case they
				// become '\\', ';' and ','.
				if(key.codes[0]==92){
					key.codes[0]=47;
					key.label="/";
				}else if(key.codes[0]==59){
					key.codes[0]=58;
					key.label=":";
				}else if(key.codes[0]==44){
					key.codes[0]=46;
					key.label=".";
				}else if(key.label!=null&&key.label.equals("小写")){
					key.label="大写";
				}else if(key.label !=null&&isword(key.label.toString())){
				    key.label=key.label.toString().toLowerCase();
				    // Letter codes differ by 32 between cases: 'A' is 65 and 'a' is 97.
				    key.codes[0]=key.codes[0]+32;
				}
			}
		} else {
			isupper=true;//转大写
			for (Keyboard.Key key : keylist) {
				if(key.codes[0]==47){
					key.codes[0]=92;
					key.label="\\";
				}else if(key.codes[0]==58){
					 key.codes[0]=59;
					 key.label=";";
				}else if(key.codes[0]==46){
					 key.codes[0]=44;
					 key.label=",";
				}else if(key.label!=null&&key.label.equals("大写")){
					key.label="小写";
				}else if(key.label !=null&&isword(key.label.toString())){
				    key.label=key.label.toString().toUpperCase();
				    key.codes[0]=key.codes[0]-32;
				}
			}
		   
		}
	}
	//显示软键盘
	public void showKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}

	//隐藏软键盘
	public void hideKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.VISIBLE) {
			keyboardView.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isword(String word) {
		String wordstr = "abcdefghijklmnopqrstuvwxyz";
		// True when the lowercased label occurs in the alphabet string, which holds for each
		// single letter a to z.
		if (wordstr.indexOf(word.toLowerCase())>-1) {
			return true;
		}
		return false;
	}
}
