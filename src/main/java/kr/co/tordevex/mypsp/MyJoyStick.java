/*
 * Draws a circular pad with a movable knob and reports the touch direction to the native side as
 * two axis values through NativeApp.joystickAxis. onMeasure fixes the centre and both radii.
 * onTouchEvent moves and clamps the knob and turns its angle into one of eight directions. Lifting
 * or cancelling snaps the knob back and sends zeros.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyJoyStick extends View {
	private float mRadius;
	private float mButtonRadius;
	private float mCenterX;
	private float mCenterY;
	/**
	 * Knob centre; it starts at the pad centre and returns there on release.
	 */
	private float mPosX, mPosY;
	private int mPadColor;
	private int mButtonColor;
	
	private Paint mPaint;
	private int mType = TYPE_8_AXIS;
	/**
	 * Knob radius as a percent of half the smaller side; the pad ring gets the rest.
	 */
	private int mPercentage = 40;
	/**
	 * Axis ids 0 and 1 are sent together with mValues, whose entries are only ever -1, 0 or 1.
	 */
	private int[] mAxisIds = null;
	private float[] mValues = null;

	static public final int TYPE_8_AXIS = 11;
	static public final int numAxes = 2;

	public MyJoyStick(Context context) {
        super(context);
        myInit();
    }
	
	public MyJoyStick(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit();
    }
	
	public MyJoyStick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
 
        myInit();
    }
	
	private void myInit() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        
        mPadColor = Color.parseColor("#ffffff");
        mButtonColor = Color.parseColor("#0000ff");
        
        mValues = new float[numAxes];
        mAxisIds = new int[numAxes];
        mAxisIds[0] = 0;
        mAxisIds[1] = 1;
    }
	
	public void setType(int type) {
        mType = type;
    }
	
	/**
	 * alpha from 0 to 255 goes into both colours, replacing the white and blue defaults set in
	 * myInit.
	 */
	public void setJoystickAlpha(int alpha) {
        mPadColor = Color.argb(alpha, 0x88, 0x88, 0x88);
        mButtonColor = Color.argb(alpha, 0x8a, 0xd5, 0xdd);
        invalidate();
    }
	
	/**
	 * Clamped to the range 25 to 50, so 60 becomes 50; the radii only change at the next
	 * onMeasure.
	 */
	public void setButtonRadiusScale(int size) {
		mPercentage = size;
		if (mPercentage > 50) mPercentage = 50;
		if (mPercentage < 25) mPercentage = 25;
	}
	
	// override onMeasure to get view size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int wDimension = MeasureSpec.getSize(widthMeasureSpec);
        final int hDimension = MeasureSpec.getSize(heightMeasureSpec);
        
        // Both radii derive from mCenterX, half the smaller side. With width 200, height 300 and
        // 40%, the centre is (100,150), the knob radius 40 and the pad radius 60.
        mCenterX = Math.min(wDimension, hDimension) / 2.0f;
        mCenterY = hDimension / 2.0f;
        mPosX = mCenterX;
        mPosY = mCenterY;
        mButtonRadius = (mPercentage / 100.0f) * mCenterX;
        mRadius = ((100.0f - mPercentage) / 100.0f) * mCenterX;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
	    mPaint.setColor(mPadColor);
	    canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
	    mPaint.setColor(mButtonColor);
	    canvas.drawCircle(mPosX, mPosY, mButtonRadius, mPaint);
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_MOVE:
    		mPosX = event.getX();
		    mPosY = event.getY();
		    
		    // Touches past the pad radius are pulled onto the ring along the same line. With
		    // centre (100,100), radius 60 and a touch at (200,100), the distance is 100, so the
		    // knob lands at (160,100).
		    float distance = (float) Math.sqrt( ( mPosX - mCenterX) * (mPosX - mCenterX) + (mPosY - mCenterY) * (mPosY - mCenterY) );
		    if (distance > mRadius) {
		    	mPosX = (mPosX - mCenterX)*mRadius/distance + mCenterX;
		    	mPosY = (mPosY - mCenterY)*mRadius/distance + mCenterY;
		    }
		    
		    // A touch on the centre has no angle: NaN matches no direction, so both axes stay 0.
		    double angle_deg = distance == 0 ? Double.NaN : Math.toDegrees(Math.atan2(mCenterY - mPosY, mCenterX - mPosX));
		    calculateDirection(angle_deg);
		    invalidate();
		    break;
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_UP:
    		// Release sends a neutral stick, then draws the knob back at the centre.
    		mValues[0] = mValues[1] = 0.0f;
    		NativeApp.joystickAxis(NativeActivity.DEVICE_ID, mAxisIds, mValues, numAxes);
			mPosX = mCenterX;
			mPosY = mCenterY;
    		invalidate();
    		break;
    	}
    	return true;
    }
    
    // angle points from the touch position towards the center, so the axis values are inverted
    private void calculateDirection(double angle) {
    	// Eight 45-degree sectors are centred on the axes. A touch right of centre gives 180
    	// degrees and x = 1, and a touch above it (smaller y) gives 90 degrees and y = -1. NaN
    	// fails every test, so both values stay 0.
    	float x=0.0f, y=0.0f;
		if ((angle >= 0.0 && angle < 22.5) || (angle < 0.0 && angle > -22.5) ) {
			x = -1.0f; y = 0.0f;
		} else if (angle >= 22.5 && angle < 67.5) {
			x = -1.0f; y = -1.0f;
		} else if (angle >= 67.5 && angle < 112.5) {
			x = 0.0f; y = -1.0f;
		} else if (angle >= 112.5 && angle < 157.5) {
			x = 1.0f; y = -1.0f;
		} else if ((angle >= 157.5 && angle <= 180.0) || (angle >= -180.0 && angle < -157.5)) {
			x = 1.0f; y = 0.0f;
		} else if (angle >= -157.5 && angle < -112.5) {
			x = 1.0f; y = 1.0f;
		} else if (angle >= -112.5 && angle < -67.5) {
			x = 0.0f; y = 1.0f;
		} else if (angle >= -67.5 && angle < -22.5) {
			x = -1.0f; y = 1.0f;
		}
		
		mValues[0] = x;
		mValues[1] = y;
		NativeApp.joystickAxis(NativeActivity.DEVICE_ID, mAxisIds, mValues, numAxes);
    }
}
