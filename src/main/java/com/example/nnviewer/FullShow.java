/*
 * Shows a full-screen copy of the main screen: when MainActivity.m_bShowScreen is set, it displays
 * MainActivity's shared drawable in a ScaleImageView; otherwise it shows the text of
 * MainActivity.mtv. In image mode, a receiver registered here closes the activity or repaints the
 * view on the close and paint broadcasts. onDestroy announces the exit with an ordered end
 * broadcast, then unregisters the receiver. While the image view is in control mode, key presses
 * go to MainActivity.thisId as characters or as clicks at the view's pointer position, and Back
 * offers to open an on-screen keyboard or leave.
 */
package com.example.nnviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FullShow extends Activity {
public static final int msClose = 1;
public static final int msPaint = 2;
public static final String ACTION_CLOSE = "com.nn.nnviewer.callclose";

public static final String ACTION_PAINT = "com.nn.nnviewer.callpaint";
ScaleImageView img=null;
/**
 * Stays null in text mode, because only image mode registers it; onDestroy depends on that null
 * check.
 */
public ButtonBroadcastReceiver bReceiver = null;
public static final String ACTION_END = "com.nn.nnviewer.callend";
/**
 * Non-null exactly while the keyboard opened by showHideKey is shown; Back uses it to choose
 * between hiding the keyboard and showing the dialog.
 */
KeyboardUtil gkbd;
public static int FULLDIALOG_CLOSE=1;
long exitTime = 0L;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
			  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	if(MainActivity.m_bShowScreen){
	setContentView(R.layout.full);
	img=(ScaleImageView)findViewById(R.id.imageView1);
	img.bshowfitxy=true;
	img.startHand();
	img.setImageDrawable(MainActivity.m_sp);
	// Takes on the main view's control mode, which decides in onKeyDown whether keys are forwarded
	// or handled normally.
	img.setbCtrl(MainActivity.thisId.img.mbCtrl);

    if (bReceiver == null)
         initButtonReceiver();
	}else{
		setContentView(R.layout.fulltext);
		TextView tv=(TextView)findViewById(R.id.txtsall);
		tv.setText(MainActivity.mtv.getText());
	} 
}


public void initButtonReceiver() {
    bReceiver = new ButtonBroadcastReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_CLOSE);
    intentFilter.addAction(ACTION_PAINT);
    registerReceiver(bReceiver, intentFilter);
}

@Override
public void onDestroy() {
    super.onDestroy();
    Intent intent = new Intent();
    intent.setAction(ACTION_END);//通知接收程序，我已经退出
    intent.putExtra("name", "fullshow");
    // Sent in text mode too; the extra names the sender for receivers of the end action.
    sendOrderedBroadcast(intent, null);
    if (bReceiver != null)
        unregisterReceiver(bReceiver);
}
public class ButtonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_CLOSE)) {
            finish();
        } else if (action.equals(ACTION_PAINT)) {
        	if(img!=null)img.invalidate();
        }
    }
}

//方向的切换
@Override
public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    	Log.d("full","横向");
    } else {
    	Log.d("full","竖向");
    }
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    
	// In control mode every branch below returns true, so the system never handles the key; Back
	// in particular no longer finishes the activity by itself.
	if (img!=null && img.mbCtrl){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			 if(gkbd!=null){//键盘已打开
                  showHideKey(false);
				 }else{ 
			  new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("系统提示").setMessage("请选择操作方式！")
              .setNeutralButton("打开键盘", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
					    showHideKey(true);
					    
                  }
              }).setPositiveButton("退出全屏", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     finish();
                  }
              }).setNegativeButton("取消", null).show();}
			 return true;
		}
		else if(keyCode==KeyEvent.KEYCODE_ENTER){
			// 13 and 8 are the carriage-return and backspace character codes, sent for Enter and
			// Delete.
			MainActivity.thisId.bChar(13);
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_DEL){
			MainActivity.thisId.bChar(8);
		    return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			if(img.m_sp!=null){
		     // A press followed by a release at the shown drawable's pointer position acts as a
		     // left click; volume down sends a right click at the same spot.
		     MainActivity.thisId.onMouseDown(img.m_sp.mx,img.m_sp.my);
		     MainActivity.thisId.onMouseUp(img.m_sp.mx,img.m_sp.my);
			}
		    return true;
		}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			if(img.m_sp!=null){
               MainActivity.thisId.onRightClick(img.m_sp.mx,img.m_sp.my);
			}
		    return true;
		}else{
			// Any other key is sent as its Unicode character; getUnicodeChar gives 0 for keys
			// without one.
			MainActivity.thisId.bChar(event.getUnicodeChar());
		    return true;
	 }
    }else{
        return super.onKeyDown(keyCode, event);
	 }	
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {

	return super.onKeyUp(keyCode, event);
}
//获取屏幕的高度和宽度
public int getScreenHeight(Context ctx){
DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
return dm.heightPixels;
}
public int getScreenWidth(Context ctx){
DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
return dm.widthPixels;
}
//显示键盘
@SuppressLint("NewApi")
void showHideKey(boolean bShow){

    if(bShow){
    	if(gkbd==null){
    		boolean bit=true;
    		// Puts the keyboard at the edge away from the pointer: with a view height of 800 and
    		// my of 500, 500 > 400, so it aligns to the top; my of 300 puts it at the bottom.
    		if(img.m_sp.my>img.getHeight()/2) bit=true;
    		else bit=false;
			gkbd=new KeyboardUtil(R.id.keyboard_view1, this, this, MainActivity.thisId.listener);
			gkbd.showKeyboard();
			MainActivity.thisId.gkbdf=gkbd;
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gkbd.keyboardView.getLayoutParams();
    		layoutParams.addRule(bit? RelativeLayout.ALIGN_PARENT_TOP:RelativeLayout.ALIGN_PARENT_BOTTOM);
    		// The opposite alignment must be cleared, or both edge rules would apply; removeRule
    		// exists from API 17, and older versions clear a rule by adding it with anchor 0.
    		if(Build.VERSION.SDK_INT>=17){
    		layoutParams.removeRule(bit?RelativeLayout.ALIGN_PARENT_BOTTOM:RelativeLayout.ALIGN_PARENT_TOP);
    		}else{
    		layoutParams.addRule(bit?RelativeLayout.ALIGN_PARENT_BOTTOM:RelativeLayout.ALIGN_PARENT_TOP,0);
    		}
    		gkbd.keyboardView.setLayoutParams(layoutParams);
    	}
    	img.setbCtrl(true);
    }else{
    	if(gkbd!=null){
    		gkbd.hideKeyboard();
    		// Clearing both references lets the next Back show the dialog again, and lets a later
    		// open build a fresh keyboard.
    		gkbd=null;
    		MainActivity.thisId.gkbdf=null;
    	}
    }
}

}
