/*
 * Shows a drawable through an ImageView matrix and turns touch gestures into panning, pinch zoom
 * or mouse events for the shared MainActivity.thisId. A touch point is mapped into drawable
 * coordinates by inverting the image matrix and is then forwarded as move, down and up calls.
 * Without control mode, one finger pans the image from the matrix saved at touch-down, and two
 * fingers zoom about their midpoint, snapping to the fitted matrix from startShow when the zoom
 * crosses it. Matrix changes re-center or clamp the image and, on the main view, recompute the
 * visible drawable rectangle in m_sp.m_rcClip. Dragging or tapping the imgs view pans the img
 * view, scaled through that clip rectangle.
 */
package com.example.nnviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Gesture state lives in instance fields that carry across events, so each ACTION_DOWN, MOVE and
 * UP reads what the earlier ones left: mode, start, bMoved, clickTime, nStartRun and savedMatrix.
 */
public class ScaleImageView extends ImageView {
	private static final short snap = 1;
	FullShow mfull = null;
	screenPaint m_sp = null;
	boolean bmain = false;
	boolean bshowfitxy = false;
	boolean mbinitshow = false;

    /**
     * Scratch matrix with two uses: a working transform and the target of
     * getImageMatrix().invert() for mapping points. Each invert overwrites any transform held
     * here.
     */
    private Matrix matrix = new Matrix();//图片移动的矩阵 
    /**
     * Image matrix captured when a gesture starts. DoDrag and zoom always rebuild from it, so
     * their offsets and scales are totals since the gesture began, not increments.
     */
    private Matrix savedMatrix = new Matrix();//图片初始化的矩阵 

    // 缩放图片的几个状态
    static final int NONE = 0;//初始状态 
    static final int DRAG = 1;//拖动 
    static final int ZOOM = 2;//缩放 
    static final int SCROLL = 3;
    /**
     * NONE makes ACTION_MOVE and ACTION_UP ignore the gesture, for example after a long press or
     * after zoom snapped.
     */
    int mode = NONE; 
    boolean bChage = false;
    boolean bDown = false;

    /**
     * Touch position when the gesture began. The pan offsets passed to DoDrag are measured from
     * here.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing at the second pointer-down. The zoom factor is the current spacing divided by
     * this value.
     */
    float oldDist = 1f;
    float curScale = 1.0f;

    //定义图片的中心类型，它会影像移到图片到边界时移动与否以及移动的跟手性
    private short mCenterType = 0;//0-两轴都可移动，1-不动，2-仅X轴可移动，3-仅Y轴可移动

    //保存本次的初始位置
    private Matrix curmtx = new Matrix();

    //记录位置及需要修正的位置
    private Matrix fixMatrix = new Matrix(); 

    /**
     * 长按定时任务
     */
    private Runnable mLongPressRunnable = null;

    /**
     * Long-press stage: 1 means the press is pending, 2 means the finger was released, 3 means it
     * moved past the slop, and 4 means zoom, double tap or a second finger. The long-click
     * listener acts only at 1.
     */
    int nStartRun = 0;
    /**
     * Time of the last ACTION_DOWN, used for double-tap detection. A value of 0 marks a second tap
     * that is being handled. A pointer-down sets it to 1, which is far in the past, so the next
     * tap cannot count as a double tap.
     */
    long clickTime = 0;
    float clickx, clicky;
    /**
     * Shared two-float buffer for mapping points. Code may rely on the last point mapped into it.
     */
    float[] mfp = new float[2];
    /**
     * Set once a single finger moves more than 8 px, or a pinch changes spacing by more than 20
     * percent.
     */
    boolean bMoved = false;
    boolean mbCtrl;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Long-press support stays inactive until this is called. The check on mLongPressRunnable
     * installs the listener and runnable only once.
     */
    public void startHand() {
        //长按处理
        if (mLongPressRunnable == null) {
            super.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Fills matrix with the inverse image matrix so the down point can be mapped
                    // into drawable coordinates.
                    getImageMatrix().invert(matrix);
                    // Acts only while the press is still pending. ACTION_UP, movement or a second
                    // finger change nStartRun, so a runnable that fires late does nothing.
                    if (nStartRun == 1) {
                         if( mbCtrl ) {
                        	mfp[0] = clickx;
                        	mfp[1] = clicky;
                            matrix.mapPoints(mfp);
                            // Clearing the mode makes the ACTION_UP that ends this press skip the
                            // DRAG branches, so no extra click is sent after the right click.
                            mode = NONE;
                            MainActivity.thisId.onMouseMove( (int)mfp[0], (int)mfp[1] );
                            MainActivity.thisId.onRightClick( (int)mfp[0], (int)mfp[1] );
                            MainActivity.thisId.onMouseDesc( "右键");
                        }
                    }
                    return true;
                }
            
            });
            
            // ACTION_DOWN posts this after the system long-press timeout. performLongClick then
            // invokes the listener above.
            this.mLongPressRunnable = new Runnable() {
                @Override
                public void run() {
                    performLongClick();
                }
            };
        }
    }


    /**
     * Keeps the screenPaint in m_sp, which supplies the cursor position, the drawable size and the
     * clip rectangle used elsewhere. bDown is cleared because a new drawable has no pressed
     * button.
     */
    public void setImageDrawable(screenPaint drawable) {
        bDown = false;
        m_sp = drawable;
        super.setImageDrawable(drawable);
    }
    
    /** 
     * 图片缩放时，两指之间的距离 
     */ 
    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1. Callers make sure two pointers exist first.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    
    public void setbCtrl( boolean bCtrl ) {
    	mbCtrl = bCtrl;
    }
    
    /**
     * Rounds to the nearest pixel. With density 2.0, 20 dp gives 40.5, which truncates to 40.
     */
    public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }  
    /**
     * Tests the point against a box around the cursor at m_sp.mx and m_sp.my that runs from mx - w
     * to mx + 2w, and the same on y. With w = 40 and mx = 100, x must lie strictly between 60 and
     * 180. Returns false when there is no m_sp.
     */
    private boolean checkMouse( int px, int py ) {
    	 if ( m_sp != null ) {
         	int w = dip2px( MainActivity.thisId, 20 );
         	if ( px > m_sp.mx - w && px < m_sp.mx + w + w
         			&& py > m_sp.my - w && py < m_sp.my + w + w ) {
         		return true;
         	}
         }
    	return false;
    }
    /**
     * Emulates a full click at the touch point: maps it to drawable coordinates and sends move,
     * down and up. It also stores the view-space point in start.
     */
    private void onClick( MotionEvent event ) {
    	mfp[0] = event.getX();
        mfp[1] = event.getY();
            
        start.x = mfp[0];
        start.y = mfp[1];
        
        getImageMatrix().invert(matrix);
        matrix.mapPoints(mfp);
        
        MainActivity.thisId.onMouseMove( (int)mfp[0], (int)mfp[1] );
        MainActivity.thisId.onMouseDown( (int)mfp[0], (int)mfp[1] );
        MainActivity.thisId.onMouseUp( (int)mfp[0], (int)mfp[1] );
    }
    /** 
     * 获取两指的中间点 
     */ 
    private void midPoint(PointF point, MotionEvent event){
        // Averages the first two pointers in view coordinates. Zoom uses this point as its pivot.
        float x = event.getX(0) + event.getX(1); 
        float y = event.getY(0) + event.getY(1); 
        point.set(x / 2, y / 2); 
    }
    
    /**
     * Until the first ACTION_MOVE sets bChage, every measure re-saves the current matrix. It then
     * either applies the one-time stretch fit or re-clamps the image.
     */
    @Override
    protected void onMeasure( int widthSpec, int heightSpec ) {
     	super.onMeasure( widthSpec, heightSpec );
     	
    	Rect r = new Rect();
    	getWindowVisibleDisplayFrame( r );
    	int headerHeight = getRootView().getHeight() - (r.bottom - r.top);
    	int headerWidth =  getRootView().getWidth() - (r.right - r.left);
    	if( !bChage ) {
    		saveMatrix();
    		if( bshowfitxy ) {
    			showfitxy();
             }else {
            	 // Because savedMatrix was just saved, a zero offset only clamps or centers the
            	 // current position.
            	 DoDrag( 0, 0 );
    		 }
    	}
    }
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked() ) {
        // A second down within 350 ms, when the previous gesture did not move, counts as a double
        // tap. For example, downs at 1000 and 1200 ms are 200 ms apart, so clickTime drops to 0
        // and the break skips the saving below. That leaves start at the first tap.
        case MotionEvent.ACTION_DOWN:
            mode = DRAG;
            clickx = event.getX();
            clicky = event.getY();
            if ( clickTime == 0 ) {
                clickTime = System.currentTimeMillis();
            } else {
                long ct = System.currentTimeMillis();
                if ( !bMoved && (ct - clickTime < 350) ) {
                    clickTime = 0;
                    break;
                } else {
                    clickTime = ct;
                }
            }
            // Cancels the long-press runnable posted by an earlier down before posting a new one.
            if ( nStartRun > 0 ) {
                removeCallbacks( mLongPressRunnable );
            }
            if (clickTime != 0) {
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                nStartRun = 1;
            }

            saveMatrix();
            start.set(event.getX(), event.getY());//开始点 
            bMoved = false;
            // When the imgs view is touched, img's matrix is also saved, so the drags computed
            // from imgs move img relative to its pose at touch-down.
            if( this == MainActivity.thisId.imgs && this.getDrawable() != null )
		    	MainActivity.thisId.img.saveMatrix();
            break;
        case MotionEvent.ACTION_UP:
            // Marks the press as released, so a long-press runnable that still fires is ignored by
            // the listener.
            if ( nStartRun == 1 ) {
                nStartRun = 2;
            }
            if( mbCtrl ) {
	            if (mode == DRAG) {
	                // clickTime 0 means this UP ends the second tap of a double tap.
	                if (clickTime == 0) {
	                    if (!bMoved) {
	                        nStartRun = 4;
	                        float fx = event.getX();
	                        float fy = event.getY();
	                        float dx = Math.abs(start.x - fx); 
	                        float dy = Math.abs(start.y - fy);
	                        // start still holds the first tap's position. mfp is not refilled on
	                        // this path, so the down and up reuse the last mapped point, which
	                        // after a plain first tap is where onClick mapped it.
	                        if (dx <= 8 && dy <= 8) {
	                            MainActivity.thisId.onMouseDesc( "双击");
	                        } else {
	                            mfp[0] = fx;
	                            mfp[1] = fy;
	                            getImageMatrix().invert(matrix);
	                            matrix.mapPoints(mfp);
	                            MainActivity.thisId.onMouseDesc( "连续单击");
	                            MainActivity.thisId.onMouseMove( (int)mfp[0], (int)mfp[1] );
	                        }
	                        MainActivity.thisId.onMouseDown( (int)mfp[0], (int)mfp[1] );
	                        MainActivity.thisId.onMouseUp( (int)mfp[0], (int)mfp[1] );
	                    } else {
	                    	// Ends a drag that began with a double tap, releasing the button only
	                    	// if ACTION_MOVE pressed it.
	                    	mfp[0] = event.getX();
	                        mfp[1] = event.getY();
	                        getImageMatrix().invert(matrix);
	                        matrix.mapPoints(mfp);
	                        if( bDown ) {
	                            bDown = false;
	                            MainActivity.thisId.onMouseUp( (int)mfp[0], (int)mfp[1] );
	                        }
	                        MainActivity.thisId.onMouseDesc( "双击拖动抬起");
	                    }
	                } else if (bMoved) {
	                	mfp[0] = event.getX();
	                    mfp[1] = event.getY();
	                    getImageMatrix().invert(matrix);
	                    matrix.mapPoints(mfp);
	                    if( bDown ) {
	                        bDown = false;
	                        MainActivity.thisId.onMouseUp( (int)mfp[0], (int)mfp[1] );
	                        MainActivity.thisId.onMouseDesc( "单击拖动抬起");
	                    } else {
	                        MainActivity.thisId.onMouseDesc( "移动抬起");
	                    }
	                } else {
	                    onClick( event );
	                    MainActivity.thisId.onMouseDesc( "单击");
	                    if( bmain ) 
	                    	MainActivity.thisId.onImgClick();
	                }
	            }
            } else if (mode == DRAG && !bMoved) {
            	// Tap on the imgs view: centers img on the tapped spot. start becomes the clip
            	// rectangle's center in this view's pixels, and the offset is scaled to img pixels
            	// and then by m_nCx over the clip width. For example, with imgs 200 px wide, img
            	// 1000 px wide, m_nCx 2000 and a clip 1000 wide, a tap 20 px right of center gives
            	// 100, then 200, so img is dragged 200 px left.
            	if( !bmain && mfull == null && this == MainActivity.thisId.imgs ) {
            		start.x = ( m_sp.m_rcClip.left + m_sp.m_rcClip.right ) / 2 * getWidth() / m_sp.m_nCx;
	    			start.y = ( m_sp.m_rcClip.top + m_sp.m_rcClip.bottom ) / 2 * getHeight() / m_sp.m_nCy;
	    			float fx = event.getX() - start.x;
	    			float fy = event.getY() - start.y;
                    float fxd = MainActivity.thisId.img.getWidth() * fx / getWidth();
                    float fyd = MainActivity.thisId.img.getHeight() * fy / getHeight();
                    fxd = m_sp.m_nCx * fxd / m_sp.m_rcClip.width(); 
                    fyd = m_sp.m_nCy * fyd / m_sp.m_rcClip.height();
	    			MainActivity.thisId.img.DoDrag( - fxd, - fyd );
            	}
            	if( mbCtrl) onClick( event );
            }
            // Every release ends the gesture, so later moves are ignored until the next down.
            mode = NONE;
            break;
            
        case MotionEvent.ACTION_MOVE:
                // The first move stops onMeasure from resetting the matrix.
                bChage = true;
                if (mode == DRAG) {//图片拖动事件 
                    float fx = event.getX();
                    float fy = event.getY();

                    boolean preMove = bMoved;
                    // 8 px slop around the down point. Moving past it marks a drag and sets
                    // nStartRun to 3, which stops the pending long press.
                    if ( !bMoved ) {
                        float dx = Math.abs(clickx - fx);
                        float dy = Math.abs(clicky - fy);

                        if ( dx <= 8 && dy <= 8 ) {
                            break;
                        } else {
                            bMoved = true;
                            nStartRun = 3;
                        }
                    }
                    if( mbCtrl ) {
                        mfp[0] = fx;
                        mfp[1] = fy;
                        getImageMatrix().invert(matrix);
                        matrix.mapPoints(mfp);
                        fx = mfp[0];
                        fy = mfp[1];
                        // On the first move past the slop, the down point decides the action. Near
                        // the cursor, the drag only moves it. Anywhere else, a button is pressed
                        // there and bDown records it for the release.
                        if ( !preMove ) {
                            mfp[0] = clickx;
                            mfp[1] = clicky;
                           getImageMatrix().invert(matrix);
                           matrix.mapPoints(mfp);
                            if ( checkMouse( (int)mfp[0], (int)mfp[1] ) ) {
                                MainActivity.thisId.onMouseDesc( "移动鼠标");
                            } else {
                                MainActivity.thisId.onMouseMove( (int)mfp[0], (int)mfp[1] );
                                MainActivity.thisId.onMouseDown( (int)mfp[0], (int)mfp[1] );
                                bDown = true;
                                MainActivity.thisId.onMouseDesc( "拖动");
                            }
                        }
                        
                        MainActivity.thisId.onMouseMove( (int)fx, (int)fy );
                    } else {
                        // An image that fits inside the view cannot be panned.
                        if (mCenterType == 1)
                            break;
                        fx = event.getX() - start.x;
                        fy = event.getY() - start.y;
                        // Dragging the imgs view pans img by the same conversion as a tap, with
                        // the sign flipped, so img's content moves against the finger.
                        if( this == MainActivity.thisId.imgs ) {
                            float fxd = MainActivity.thisId.img.getWidth() * fx / getWidth();
                            float fyd = MainActivity.thisId.img.getHeight() * fy / getHeight();
                            fxd = m_sp.m_nCx * fxd / m_sp.m_rcClip.width(); 
                            fyd = m_sp.m_nCy * fyd / m_sp.m_rcClip.height();
                            MainActivity.thisId.img.DoDrag( -fxd, -fyd );
                        } else {
                            DoDrag( fx, fy );
                        }
                    }
                    break;
                } else if (mode == ZOOM) {
                	// Zoom needs two pointers. The 10 px floor avoids a noisy ratio when the
                	// fingers are nearly touching.
                	if ( event.getPointerCount() < 2 ) break;
                    float newDist = spacing(event);
                    if (newDist > 10f) {//然后判断是否有图片碰撞了窗口边，有边(或X轴或Y轴)不动 
                        nStartRun = 4;
                        // For example, oldDist 200 and newDist 260 give 1.3, which is past the 1.2
                        // threshold, so zooming starts. Until the ratio leaves 0.8 to 1.2, the
                        // two-finger gesture pans instead, using the first finger's offset.
                        curScale = newDist / oldDist;
                        if ( !bMoved && ( curScale > 1.2 || curScale < 0.8 ) ) {
                            bMoved = true;
                            if( mbCtrl ) {
                                MainActivity.thisId.onMouseDesc( "缩放");
                            }
                        } 
                        if (bMoved) {
                            // Scales from the matrix saved at pointer-down about the initial
                            // midpoint, so the factor is always total rather than compounded per
                            // event.
                            matrix.set(savedMatrix);//从上次的数据开始变化 

                            matrix.postScale(curScale, curScale, mid.x, mid.y);

                            // If the new scale crosses the fitted size, the image snaps to
                            // fixMatrix and the zoom ends for the rest of this gesture.
                            if (CollisionTesting(matrix)) {
                                mode = NONE;
                                checkvideo( matrix );
                                break;
                            }

                            setImageMatrix(matrix);
                            // TurnToCenter centers or clamps the scaled image, reapplies it and
                            // updates mCenterType. checkvideo then refreshes the clip rectangle.
                            TurnToCenter(matrix);
                            checkvideo( matrix );
                            break;
                        } else {
                            if (mCenterType == 1)
                                break;
                            float fx = event.getX() - start.x;
                            float fy = event.getY() - start.y;
                            DoDrag( fx, fy );
                        }
                    }
                    break;
                } else if ( mode == SCROLL ) {
                	// Each move sends one scroll step. Direction 1 means the first finger rose
                	// since the last event, and clicky tracks the previous y.
                	float y = event.getY( 0 );
                	MainActivity.thisId.onScroll( y < clicky ? 1 : 0, 0 );
                    MainActivity.thisId.onMouseDesc( y < clicky ? "上滚动" : "下滚动" );
                    clicky = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The imgs view never zooms. The first pinch on another view runs startShow(true),
                // which resets the gesture state and builds fixMatrix from an identity matrix.
                if( this != MainActivity.thisId.imgs && event.getPointerCount() >= 2 ) {
                    if(!mbinitshow )
                        startShow( true );

                    oldDist = spacing(event);
                    
                    if (oldDist > 10f) {//记录临时矩阵到savedMatrix 
                        // The pinch starts from the live image matrix, not from whatever the
                        // one-finger gesture left in matrix.
                        matrix.set(getImageMatrix());
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        clickx = event.getX( 0 );
                        clicky = event.getY( 0 );
                        start.set(event.getX(), event.getY()); //记录两指中间点和开始点 

                        mode = ZOOM;
                        curScale = 1.0f;

                        bMoved = false;
                        clickTime = 1;
                    }
                    
                    // A second finger cancels the pending long-press action.
                    nStartRun = 4;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends zoom, and the remaining finger does nothing until a new
                // ACTION_DOWN.
                mode = NONE;
                break;
        }
        // Consumes every event, so this view receives the whole gesture stream.
        return true;
    }
    
    /**
     * pos packs x in its low 16 bits and y in the bits above them. For example, 0x00C80064 gives
     * left 100 and top 200.
     */
    void onCaret( int pos ) {
        if( m_sp == null ) return;
    	// Runs only between gestures and once the drawable size is known. Points outside the
    	// drawable are ignored.
    	if( mode == NONE && m_sp.m_nCx != 0 ) {
    		int left = pos & 0xFFFF;
    		int top = pos >> 16;
    		if( left < 0 || left > m_sp.m_nCx || top < 0 || top > m_sp.m_nCy ) return;
    		float vh = getHeight();
    		float vw = getWidth();
    		matrix.set(getImageMatrix());
    		float[] values = new float[9];
    		matrix.getValues(values);
    		Rect rect = getDrawable().getBounds();
    		final float width  = rect.width()  * values[0];
    		final float height = rect.height() * values[0];
    		// Moves only when the image overflows the view on both axes. The X scale is used for
    		// both dimensions.
    		if( width > vw && height > vh ) {
    			final float oldleft = values[2];
    			final float oldtop  = values[5];

    			// The target x is shifted 64 drawable pixels right before centering, after the
    			// range check. The new translation puts left * scale at the view center. For
    			// example, scale 2, left 100 + 64 and vw 800 give a translate of -(328 - 400) =
    			// 72.
    			left += 64;
    			float deltaX = -( left * values[0] - vw / 2 ) - oldleft;
    			float deltaY = -( top * values[0] - vh / 2 ) - oldtop;
    			matrix.postTranslate( deltaX, deltaY );
    			setImageMatrix(matrix);
    		}
    	}
    }
    
    // 获取屏幕像素高
    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
    // 获取屏幕像素宽	
    public int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 移动图片到中心点 将图片转换到中心点
     */
    private void TurnToCenter(Matrix mt) {
        Rect rect = getDrawable().getBounds();
        float[] values = new float[9];
        mt.getValues(values);
        final float left = values[2];
        final float top  = values[5];
        final float right = left + rect.width() * values[0];
        final float bottom = top + rect.height() * values[0];

        //然后判断是否有图片碰撞了窗口边，有边(或X轴或Y轴)不动 
        final float height = bottom - top;
        final float width  = right - left;

        final float vh = getHeight() - 2; 
        final float vw = getWidth() - 2;

        if (width <= vw && height <= vh) {//X,Y轴都居中 
            float deltaY = (vh - height) / 2 + 1 - top;
            float deltaX = (vw - width)/2 + 1 - left;
            mt.postTranslate(deltaX, deltaY);
            setImageMatrix(mt);
            this.mCenterType = 1;//中心没碰撞
        } else if (width > vw && height <= vh)//X轴居中，Y轴碰左右居中 
        {
            // Both axes are re-centered here, including the overflowing one. Later drags then move
            // only along X.
            float deltaY = (vh - height) / 2 - top;
            float deltaX = (vw - width)/2 - left;
            mt.postTranslate(deltaX, deltaY);
            setImageMatrix(mt);
            this.mCenterType = 2;//X轴碰撞到左右
        } else if (width <= vw && height > vh)//Y轴居中，X轴碰上下居中 
        {
            float deltaY = (vh - height) / 2 - top;
            float deltaX = (vw - width)/2 - left;
            mt.postTranslate(deltaX, deltaY);
            setImageMatrix(mt);
            this.mCenterType = 3;//Y轴碰撞到上下
        } else //X,Y轴都不居中 
        {
            float vright = getWidth() - 1;
            float vbottom = getHeight() - 1;
            // Both axes overflow, so any edge that has come inside the 1 px margin is pulled back
            // to the view border.
            if ( left >= 1 || top >= 1 || right <= vright || bottom <= vbottom ) {
                if (left >= 1) mt.postTranslate(1 - left, 0);
                if (top >= 1) mt.postTranslate(0, 1 - top);
                if (right <= vright) 
                    mt.postTranslate(vright - right, 0);
                if (bottom <= vbottom) 
                    mt.postTranslate(0, vbottom - bottom);
                setImageMatrix(mt);
            }
            this.mCenterType = 0;//两轴都超出窗口
        }
        // Records the settled matrix so the next zoom check compares against it.
        this.curmtx.set(mt);
    }
    void checkvideo( Matrix mt ) {
        updateRect( mt == null ? getImageMatrix() : mt );
    }
    /**
     * The nextmt argument is not read. The live image matrix is inverted instead, and the view's
     * corners are mapped into drawable coordinates.
     */
    private void updateRect( Matrix nextmt ) {
        if( m_sp == null || !bmain ) return;
        this.getImageMatrix().invert(matrix);
    	mfp[0] = 0;
    	mfp[1] = 0;
        matrix.mapPoints(mfp);
        
    	float left   = mfp[0];
    	float top    = mfp[1];   
    	mfp[0] = getWidth();
    	mfp[1] = getHeight();
        matrix.mapPoints(mfp);
        
    	float rt   = mfp[0];
    	float bt = mfp[1];
    	// If the view shows only part of the drawable, the visible part, clamped to 0 through
    	// m_nCx and 0 through m_nCy, becomes m_rcClip and checkImgs gets true. For example, at
    	// scale 2 with tx -500, a 1000 px wide view covers x 250 to 750.
    	if( left > 0 || top > 0 || rt < m_sp.m_nCx || bt < m_sp.m_nCy ) {
    		if( left < 0 ) left = 0;
    		if( top  < 0 ) top  = 0;
    		if( rt > m_sp.m_nCx ) rt = m_sp.m_nCx;
    		if( bt > m_sp.m_nCy ) bt = m_sp.m_nCy;
    		
    		m_sp.m_rcClip.left   = (int)left;
    		m_sp.m_rcClip.top    = (int)top;
    		m_sp.m_rcClip.right  = (int)rt;
    		m_sp.m_rcClip.bottom = (int)bt;
    		MainActivity.thisId.checkImgs( true );
    	} else MainActivity.thisId.checkImgs( false );
    }
    

    /** 保存图片当前的位置信息 
     */ 
    void saveMatrix(){ 
        // Also overwrites the scratch matrix with the live one.
        matrix.set(getImageMatrix());
        savedMatrix.set(matrix);
    }
    /**
     * fx and fy are totals measured from the gesture start and are applied to savedMatrix, not to
     * the current matrix. Each branch keeps the image edges at or beyond a 1 px margin.
     */
    void DoDrag( float fx, float fy ) {
        final float width = getWidth();
        final float height = getHeight();

        // Horizontal-only mode ignores fy. For example, in an 800 px view, an image 1200 px wide
        // with saved tx -200 dragged by +300 would have left at 100, so it is pulled back to 1.
        if( mCenterType == 2 ) { // 左右
            matrix.set(savedMatrix);
            matrix.postTranslate(fx, 0);

            Rect rect = getDrawable().getBounds();

            float[] values = new float[9];
            matrix.getValues(values);

            final float left  = values[2];
            final float top   = values[5];
            final float right = left + rect.width() * values[0];
            final float bottom= top + rect.height() * values[0];

            if( left  >= 1 ) { 
                float deltaX = 1- left;
                matrix.postTranslate(deltaX, 0);
            }
            if( right  <= width-1 ){ 
                float deltaX = width - 1 - right;
                matrix.postTranslate(deltaX, 0);
            }
        }else if( mCenterType == 3 ) { // 上下
            matrix.set(savedMatrix);
            matrix.postTranslate(0, fy);

            Rect rect = getDrawable().getBounds();

            float[] values = new float[9];
            matrix.getValues(values);

            final float left  = values[2];
            final float top   = values[5];
            final float right = left + rect.width() * values[0];
            final float bottom= top + rect.height() * values[0];

            if( top  >= 1 ) { 
                float deltaY = 1 - top;
                matrix.postTranslate(0, deltaY);
            }
            if( bottom  <= height - 1 ) {
                float deltaY = height - 1 - bottom;
                matrix.postTranslate(0, deltaY);
            }
        } else {
            // Only this branch checks for a missing drawable.
            Drawable db = this.getDrawable();
            if( db == null ) return;
            
            matrix.set(savedMatrix);
            matrix.postTranslate(fx, fy);
            
            Rect rect = db.getBounds();
            
            float[] values = new float[9];
            matrix.getValues(values);

            final float left   = values[Matrix.MTRANS_X];//获取上次的X,Y参数 

            final float top    = values[Matrix.MTRANS_Y];
            final float right  = left + rect.width() * values[0];
            final float bottom = top  + rect.height() * values[0];

            // 任一轴能放下时居中显示
            if ((height - 1 - 1 >= bottom - top)||(width - 1 - 1 >= right - left)){
                TurnToCenter( matrix );
                return;
            }
            if (left >= 1){//X轴往右移动碰左边 
                float deltaX = 1 - left;
                matrix.postTranslate(deltaX, 0);
            }

            if (top >= 1)//Y轴往下移动碰上面
            {
                float deltaY =1 - top;
                matrix.postTranslate(0, deltaY);
            }

            if (right <= width - 1)//X轴往左移动碰右边 
            {
                float deltaX = width - 1 - right;
                matrix.postTranslate( deltaX, 0);
            }
            if (bottom <= height-1)//Y轴往上移动碰下面 
            {
                float deltaY = height - 1 - bottom;
                matrix.postTranslate( 0, deltaY);
            }
        }
        // Applies the result and lets the main view recompute its clip rectangle.
        setImageMatrix(matrix);
        checkvideo( matrix );
    }
    /**
     * One-time stretch to fill the view, scaling X and Y independently from the saved matrix. For
     * example, 1280x720 in a 1920x1200 view scales by 1.5 and about 1.67. It runs only after
     * layout, with a non-empty drawable, and when the displayed size differs on both axes.
     */
    void showfitxy() {
        Rect rect = this.getDrawable().getBounds();
        float[] values = new float[9];
        matrix.getValues( values );
        final float curWidth  = rect.width() * values[0];
    	final float curHeight = rect.height() * values[0];
    	final float vh = getHeight();
    	final float vw = getWidth();
    	if( vw > 0 && vh > 0 && rect.width() > 0 && curWidth != vw && curHeight != vh ) {
            bshowfitxy = false;
            matrix.set(savedMatrix);
            matrix.postScale( vw / rect.width() , vh / rect.height() );
            this.setImageMatrix( matrix );
            Log.d( "img", curWidth + ":" + rect.width() + " / " + curHeight + ":" + rect.height() + " > " + vw + ":" + vh );
        }
    }
    /**
     * Each size is the drawable's bounds times the X scale of the current, proposed and fitted
     * matrices.
     */
    private boolean CollisionTesting( Matrix nextmt ) {
        Rect rect = this.getDrawable().getBounds();
        float[] values = new float[9];
        this.curmtx.getValues( values );
        final float curWidth  = rect.width() * values[0];
        final float curHeight = rect.height() * values[0];
        nextmt.getValues( values );
	 	final float nextWidth  = rect.width() * values[0];
	 	final float nextHeight = rect.height() * values[0];
        this.fixMatrix.getValues( values );
	 	final float fixWidth = rect.width() * values[0];
	 	final float fixHeight = rect.height() * values[0];
	 	
	 	// This snaps to the fitted matrix only when the proposed size passes the fitted size, that
	 	// is, lies on its other side from the current size, on both axes. For example, a current
	 	// width of 1000, fitted 500 and proposed 400. It returns false when fixMatrix equals
	 	// savedMatrix.
	 	if( 
	 		( nextWidth - fixWidth ) * ( curWidth - fixWidth ) < 0 &&
	 		( nextHeight - fixHeight ) * ( curHeight - fixHeight ) < 0 
	 		)
	 	{
	        if( !fixMatrix.equals( savedMatrix ) )
	        {
	            setImageMatrix( fixMatrix );
	            // Marking the image as fitted also blocks panning until TurnToCenter changes the
	            // mode.
	            mCenterType = 1;
	            return true;
	        }
	        return false;
	    }
	 	return false;
    }
    void startShow( boolean binit ) {
        // Resets all gesture state and replaces every matrix, so savedMatrix becomes identity
        // before the fit is computed.
        if( binit ) {
            matrix = new Matrix();//图片移动的矩阵 
            savedMatrix = new Matrix();//图片初始化的矩阵 

            mode = NONE;

            start = new PointF();
            mid = new PointF();
            oldDist = 1f;
            curScale = 1.0f;
            clickTime = 0;
            mfp = new float[2];
            bMoved = false;

            mCenterType = 0;

            //保存本次的初始位置
            curmtx = new Matrix();

            //记录位置及需要修正的位置
            fixMatrix = new Matrix(); 
        }

        Rect rect = this.getDrawable().getBounds();
        final float vwidth = this.getWidth() - 2; 
        final float vheight = this.getHeight() - 2;

        float [] values = new float[9];
        this.savedMatrix.getValues(values);

        final float left  = values[2];
        final float top   = values[5];
        final float scale = (float)rect.width() / rect.height();
        final float vscale = vwidth / vheight;

        final float height, width;
        // Fits the drawable's aspect ratio into the view minus 2 px. For example, 1600x900 in an
        // 802x602 view: 1.78 > 1.33, so width becomes 800, height 450 and the scale 0.5. With
        // identity saved, the image is offset by (600 - 450) / 2 + 1 = 76 vertically.
        if( scale > vscale ) {
            width = vwidth;
            height = width / scale;
        } else {
            height = vheight;
            width  = height * scale;
        }
        
        this.fixMatrix.set(savedMatrix);

        float curScale = width / rect.width();
        this.fixMatrix.postScale( curScale, curScale );

        float deltaY = (vheight - height) / 2 + 1 - top;
        float deltaX = (vwidth - width) / 2 + 1 - left;
        this.fixMatrix.postTranslate(deltaX, deltaY);
        // Marks the fit as built, so later pinches skip the reset.
        mbinitshow = true;
    }
}
