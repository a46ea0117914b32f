/*
 * Draws a tab indicator: a square icon centred above a line of text, both tinted with one colour
 * that setIconAlpha moves from grey toward the configured colour. The constructor reads icon,
 * colour, text and text size from the ChangeColorIconView attributes. onDraw redoes the layout and
 * the tint from the current alpha on every draw.
 */
package com.zhy.weixin6.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.example.nnviewer.R;

/**
 * Tab indicator: an icon with its text below. setIconAlpha blends both from plain grey (0) to the
 * indicator's colour (1).
 */
public class ChangeColorIconWithTextView extends View {
	private static final int PLAIN = 0xff777777;
	private Bitmap mIcon;
	private int mColor = 0xff1e6fd9;
	private String mText = "";
	private float mAlpha = 0f;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mIconRect = new Rect();

	public ChangeColorIconWithTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconView);
		Drawable icon = a.getDrawable(R.styleable.ChangeColorIconView_icon);
		// Only bitmap drawables are kept; any other icon leaves mIcon null, and then only the text
		// is drawn.
		if (icon instanceof BitmapDrawable) {
			mIcon = ((BitmapDrawable) icon).getBitmap();
		}
		mColor = a.getColor(R.styleable.ChangeColorIconView_color, mColor);
		String text = a.getString(R.styleable.ChangeColorIconView_text);
		if (text != null) {
			mText = text;
		}
		// Without a text_size attribute, the text is 12 scaled pixels.
		mPaint.setTextSize(a.getDimension(R.styleable.ChangeColorIconView_text_size,
				12 * getResources().getDisplayMetrics().scaledDensity));
		mPaint.setTextAlign(Paint.Align.CENTER);
		a.recycle();
	}

	public void setIconAlpha(float alpha) {
		mAlpha = alpha;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		// The icon is the largest square that fits the width and leaves room for the text plus 4
		// px. For example, a 60x80 view with 16 px text gives size 60, left 0 and top 2.
		int size = (int) Math.min(getWidth(), getHeight() - textHeight - 4);
		int left = (getWidth() - size) / 2;
		int top = (int) (getHeight() - size - textHeight) / 2;
		mIconRect.set(left, top, left + size, top + size);
		int color = blend(PLAIN, mColor, mAlpha);
		if (mIcon != null && size > 0) {
			// SRC_IN keeps the icon's alpha shape and replaces its colour. The filter is removed
			// afterwards so the text is drawn unfiltered.
			mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(mIcon, null, mIconRect, mPaint);
			mPaint.setColorFilter(null);
		}
		mPaint.setColor(color);
		// The baseline sits one ascent below the icon's bottom, so the top of the text touches the
		// icon.
		canvas.drawText(mText, getWidth() / 2f, mIconRect.bottom - fm.ascent, mPaint);
	}

	/**
	 * Interpolates each of the four bytes, alpha included. For example, blue at f 0.5 goes from
	 * 0x77 + (0xd9 - 0x77) / 2 = 0xa8.
	 */
	private static int blend(int from, int to, float f) {
		int c = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = from >> shift & 0xff, b = to >> shift & 0xff;
			c |= (int) (a + (b - a) * f) << shift;
		}
		return c;
	}
}
