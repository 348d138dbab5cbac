package kr.co.tordevex.mypsp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Virtual analog stick that reports one of eight directions, or centre, as -1, 0 or 1 values on
 * axes 0 and 1.
 */
public class classJoystick {
    private int m_fingerId = -1;
    private float mPosX, mPosY, mCenterX, mCenterY;
    private float mButtonRadius, mRadius;
    private int mPercentage = 40;
    public static final int numAxes = 2;
    private int mAxisIds[] = null;
    private float mValues[] = null;
    private final Paint mPaint = new Paint();
    private int mPadColor, mButtonColor;

    public classJoystick() {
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

    public void setJoystickAlpha(int alpha) {
        // The alpha is limited to 230 so the stick never becomes fully opaque.
        int cappedAlpha = Math.min(230, alpha);
        mPadColor = Color.argb(cappedAlpha, 0x88, 0x88, 0x88);
        mButtonColor = Color.argb(cappedAlpha, 0x8a, 0xd5, 0xdd);
    }

    /**
     * The centre is the middle of the rectangle. With mPercentage 40 and width 300, the centre is
     * iX + 150, the knob radius 60 and the travel radius 90.
     */
    public void setRect(int iX, int iY, int iWidth, int iHeight) {
        mCenterX = (float) iX + (float) (iWidth) / 2.0f;
        mCenterY = (float) iY + (float) (iHeight) / 2.0f;

        mPosX = mCenterX;
        mPosY = mCenterY;
        mButtonRadius = ((float) (mPercentage) / 100.0f) * ((float) (iWidth) / 2.0f);
        mRadius = ((100.0f - (float) (mPercentage)) / 100.0f) * ((float) (iWidth) / 2.0f);
    }

    public void onDraw(Canvas canvas) {
        mPaint.setColor(mPadColor);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);

        mPaint.setColor(mButtonColor);
        canvas.drawCircle(mPosX, mPosY, mButtonRadius, mPaint);
    }

    public void move(int iX, int iY) {
        mPosX = (float) iX;
        mPosY = (float) iY;

        float distance = (float)Math.sqrt(((mPosX - mCenterX) * (mPosX - mCenterX)) + ((mPosY - mCenterY) * (mPosY - mCenterY)));
        // Clamps the knob to the edge of the travel circle along the same direction from the
        // centre.
        if (distance > mRadius) {
            mPosX = ((mPosX - mCenterX) * mRadius) / distance + mCenterX;
            mPosY = ((mPosY - mCenterY) * mRadius) / distance + mCenterY;
        }
        // atan2 takes centre minus position, so the angle points away from the touch; 0 degrees
        // means the touch is to the left, which maps to x = -1. A touch on the centre has no
        // angle: NaN matches no sector, so both axes stay 0.
        calculateDirection(distance == 0 ? Double.NaN : Math.toDegrees(Math.atan2(mCenterY - mPosY, mCenterX - mPosX)));
    }

    /**
     * Any new touch takes over the stick, replacing the pointer that held it before.
     */
    public void onTouchEventDown(int x, int y, int pointerId) {
        m_fingerId = pointerId;
        move(x, y);
    }

    public void onTouchEventMove(int x, int y, int pointerId) {
        if (m_fingerId == pointerId) {
            move(x, y);
        }
    }

    /**
     * Resets both axes to 0 and centres the knob, but only for the pointer that owns the stick.
     */
    public void onTouchEventUp(int pointerId) {
        if (m_fingerId == pointerId) {
            m_fingerId = -1;
            mValues[1] = 0.0f;
            mValues[0] = 0.0f;
            NativeApp.joystickAxis(NativeActivity.DEVICE_ID, mAxisIds, mValues, numAxes);
            mPosX = mCenterX;
            mPosY = mCenterY;
        }
    }

    private void calculateDirection(double angle) {
        int x = 0, y = 0;

        // Each 45-degree sector around a multiple of 45 maps to one direction. A NaN angle (a touch
        // exactly at the centre) matches none and stays 0, 0.
        if ((angle >= 0 && angle < 22.5) || (angle < 0 && angle > -22.5)) {
            x = -1;
            y = 0;
        } else if (angle >= 22.5 && angle < 67.5) {
            x = -1;
            y = -1;
        } else if (angle >= 67.5 && angle < 112.5) {
            x = 0;
            y = -1;
        } else if (angle >= 112.5 && angle < 157.5) {
            x = 1;
            y = -1;
        } else if ((angle >= 157.5 && angle <= 180) || (angle >= -180 && angle < -157.5)) {
            x = 1;
            y = 0;
        } else if (angle >= -157.5 && angle < -112.5) {
            x = 1;
            y = 1;
        } else if (angle >= -112.5 && angle < -67.5) {
            x = 0;
            y = 1;
        } else if (angle >= -67.5 && angle < -22.5) {
            x = -1;
            y = 1;
        }
        mValues[0] = x;
        mValues[1] = y;

        NativeApp.joystickAxis(NativeActivity.DEVICE_ID, mAxisIds, mValues, numAxes);
    }
}
