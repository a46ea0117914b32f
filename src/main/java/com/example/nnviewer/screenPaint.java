/*
 * Paints a bitmap stored bottom-up by flipping it vertically. When m_nCy is positive it overlays a
 * 16×16 cursor image at (mx, my) and, on narrow screens, a red outline of m_rcClip.
 */
package com.example.nnviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class screenPaint extends Drawable {

	private Bitmap mBitmap;
	private Paint mPaint;
	public int mx,my;
	public int m_nCx,m_nCy;
	public double m_scalex,m_scaley;
	private Bitmap mBc;
	Rect m_rcClip;
	public screenPaint(Bitmap bitmap,Bitmap bc) {
		this.m_scalex = 1;
		this.m_scaley = 1;
        mBitmap = bitmap;
        mPaint = new Paint();
        mx=0;my=0;
		mBc = bc;
		m_nCx=m_nCy=0;
		m_rcClip= new Rect(0,0,0,0);
    }

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		new RectF(left,top,right,bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		// Scaling y by -1 mirrors the canvas, so drawing at -height places the flipped image in
		// 0..height.
		Matrix matrix=new Matrix();
        matrix.postScale(1, -1);
        canvas.concat(matrix);
		canvas.drawBitmap(mBitmap, 0, -mBitmap.getHeight(), mPaint);
		//  draw cursor
		if(m_nCy>0){
			// The matrix is still the mirror, so concatenating it again cancels the first flip,
			// and the cursor and outline use top-down coordinates.
			matrix.postScale(1, 1);
	        canvas.concat(matrix);
			Rect rDst=new Rect(mx,my,mx+16,my+16);
			canvas.drawBitmap(mBc, null,rDst, mPaint);
			// The outline is drawn only when the canvas is at most 241 density-independent pixels
			// wide.
			int nW =   (int) (canvas.getWidth() / MainActivity.thisId.getResources().getDisplayMetrics().density);
			if(nW<=241 ){
				mPaint.setColor(Color.RED);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(10);
				canvas.drawRect(m_rcClip, mPaint);
			}
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
