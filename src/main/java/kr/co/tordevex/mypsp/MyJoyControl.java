/*
 * Draws an on-screen game controller made of three parts (a joystick, a button group and a pad)
 * and routes multi-touch input to them. Each part has a hit rectangle in m_rects_control, indexed
 * by the CONTROL_ constants. setButtonPosition computes these rectangles from the measured view
 * size; until onMeasure runs they are empty and no touch reaches a part. onTouchEvent tracks every
 * finger by pointer id. A finger inside a part's rectangle presses that part; outside it, the
 * joystick receives a move while the buttons and pad receive a release. The three state flags hide
 * a part from both drawing and touch handling.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MyJoyControl extends View
{
    private final static int CONTROL_JOYSTICK = 0;
    private final static int CONTROL_BUTTONS = 1;
    private final static int CONTROL_PAD = 2;
    private final static int MAX_CONTROL = 3; //조이스틱, 버튼, 패드
    private final classJoystick m_joystick = new classJoystick();
    private final classJoyButtons m_joyButtons = new classJoyButtons();
    private final classJoyPad m_joyPad = new classJoyPad();
    private Rect[] m_rects_control;
    /**
     * These are the enabled flags. A disabled part is neither drawn nor sent touches, and the
     * joystick flag also decides where the pad sits.
     */
    private boolean m_joystickstate = true;
    private boolean m_joybuttonstate = true;
    private boolean m_joypadstate = true;
    /**
     * Zero until onMeasure, which keeps setButtonPosition from laying out anything before then.
     */
    private float mHeight;
    private float mWidth;

    public MyJoyControl(Context context)
    {
        super(context);
        myInit();
    }

    public MyJoyControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        myInit();
    }

    public MyJoyControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        myInit();
    }

    /**
     * Calls setButtonPosition again so the parts are positioned after the type change. Before the
     * first measure this only stores the type.
     */
    public void setJoyPadType(int iType)
    {
        if(this.m_joyPad != null) this.m_joyPad.setType(iType);
        this.setButtonPosition(this.m_joystickstate);
        this.invalidate();
    }

    public void setJoybuttonType(int iType)
    {
        if(this.m_joyButtons != null) this.m_joyButtons.setType(iType);
        this.setButtonPosition(this.m_joystickstate);
        this.invalidate();
    }

    /**
     * The view's alpha is clamped to 10..255 and scaled to 0..1. For example, 0 gives 10/255,
     * about 0.04, so the controls never vanish fully. The joystick receives iAlpha as passed.
     */
    public void setJoystickAlpha(int iAlpha)
    {
        int alpha = Math.min(Math.max(10, iAlpha), 255);
        this.setAlpha((float)alpha / (float)255);
        if(this.m_joystick != null) this.m_joystick.setJoystickAlpha(iAlpha);
        this.invalidate();
    }

    /**
     * Also moves the pad, which takes the joystick's place when the joystick is hidden.
     */
    public void setJoystickState(boolean iState)
    {
        this.m_joystickstate = iState;
        this.setButtonPosition(iState);
        this.invalidate();
    }

    /**
     * Only drawing and touch routing change here; positions stay as they are.
     */
    public void setJoybuttonState(boolean iState)
    {
        this.m_joybuttonstate = iState;
        this.invalidate();
    }

    public void setJoypadState(boolean iState)
    {
        this.m_joypadstate = iState;
        this.invalidate();
    }

    /**
     * Empty Rects contain no point, so touches are ignored until the first layout.
     */
    private void myInit()
    {
        this.mHeight = 0;
        this.mWidth = 0;
        this.m_rects_control = new Rect[MAX_CONTROL];
        for(int i=0;i<MAX_CONTROL;i++)
        {
            this.m_rects_control[i] = new Rect();
        }
    }

    /**
     * Sizes are in dp, converted by Utils.getDpToPixel. The joystick area is 200 by 150 dp at the
     * bottom-left, with a 150 dp square starting at its top-left corner. The buttons take 300 by
     * 240 dp at the bottom-right, and the pad is a 150 dp square at the left. On a view narrower
     * than 500 dp the joystick and button rectangles overlap, and a touch there reaches both
     * parts.
     */
    public void setButtonPosition(boolean bJoystickState)
    {
        if(this.mWidth != 0 && this.mHeight != 0)
        {
            int iMinus = 0;
            { //조이스틱
                int iWidth = Utils.getDpToPixel(200);
                int iHeight = Utils.getDpToPixel(150);
                // This is the top edge of the joystick area. For example, a 1000 px tall view
                // where 150 dp is 450 px gives 550.
                iMinus = (int)(this.mHeight - iHeight);
                int Size = Math.min(iWidth, iHeight);
                this.m_rects_control[CONTROL_JOYSTICK].set(0, iMinus, iWidth, iHeight+ iMinus);

                if(this.m_joystick != null) this.m_joystick.setRect(0, iMinus, Size, Size);
            }
            { //버튼
                int iWidth = Utils.getDpToPixel(300);
                int iHeight = Utils.getDpToPixel(240);
                int x = (int)(this.mWidth - iWidth);
                int y = (int)(this.mHeight - iHeight);
                this.m_rects_control[CONTROL_BUTTONS].set(x, y, x+iWidth, y+iHeight);
                if(this.m_joyButtons != null) this.m_joyButtons.setDefine(this.getContext(), x, y, iWidth, iHeight);
            }
            { //조이패드
                int iWidth = Math.min(Utils.getDpToPixel(200), Utils.getDpToPixel(150));
                // Above the joystick when it is shown, otherwise in its place
                iMinus -= iWidth;
                // With the joystick shown, the pad's top is 550 - 450 = 100 in the example above.
                // With it hidden, the top stays at 550, level with the joystick area.
                if(!bJoystickState) iMinus += iWidth;
                this.m_rects_control[CONTROL_PAD].set(0, iMinus, iWidth, iWidth + iMinus);
                if(this.m_joyPad != null) this.m_joyPad.setDefine(this.getContext(), 0, iMinus, iWidth);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes rather than the measured size, so the layout follows the size
        // offered by the parent.
        this.mWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.mHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setButtonPosition(this.m_joystickstate);
    }

    /**
     * Later parts draw over earlier ones: the pad over the buttons, and the buttons over the
     * joystick.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if (this.m_joystick != null && this.m_joystickstate) this.m_joystick.onDraw(canvas);
        if (this.m_joyButtons != null && this.m_joybuttonstate) this.m_joyButtons.onDraw(canvas);
        if (this.m_joyPad != null && this.m_joypadstate) this.m_joyPad.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(this.m_rects_control == null) return false;
        // True only when some pointer fell inside an enabled part. Returning false from
        // ACTION_DOWN makes Android stop sending the rest of that gesture to this view.
        boolean bSet = false;
        try
        {
            int iAction = event.getActionMasked();
            switch (iAction)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // Every pointer is checked on each event, not just the one that changed, so
                    // each part sees the current position of all fingers.
                    int pointer_count = event.getPointerCount();
                    for (int i = 0; i < pointer_count; i++)
                    {
                        int fingerid = event.getPointerId(i);
                        int iXpoint = (int) event.getX(i);
                        int iYpoint = (int) event.getY(i);
                        // A finger is tested against all three rectangles. It can press one part
                        // while being moved on the joystick or released on the buttons and pad.
                        for(int control=0;control<MAX_CONTROL;control++)
                        {
                            if (this.m_rects_control[control].contains(iXpoint, iYpoint))
                            {
                                if(control == CONTROL_JOYSTICK)
                                {
                                    if(this.m_joystick != null && this.m_joystickstate)
                                    {
                                        this.m_joystick.onTouchEventDown(iXpoint, iYpoint, fingerid);
                                        bSet = true;
                                    }
                                }
                                else if(control == CONTROL_BUTTONS)
                                {
                                    if(this.m_joyButtons != null && this.m_joybuttonstate)
                                    {
                                        this.m_joyButtons.onTouchEventDown(iXpoint, iYpoint, fingerid);
                                        bSet = true;
                                    }
                                }
                                else if(control == CONTROL_PAD)
                                {
                                    if(this.m_joyPad != null && this.m_joypadstate)
                                    {
                                        this.m_joyPad.onTouchEventDown(iXpoint, iYpoint, fingerid);
                                        bSet = true;
                                    }
                                }
                            }
                            else
                            {
                                if(control == CONTROL_JOYSTICK)
                                {
                                    if(this.m_joystick != null && this.m_joystickstate)
                                    {
                                        // Outside its area the joystick still receives the
                                        // finger's position as a move. The buttons and pad receive
                                        // onTouchEventUp for that finger id instead.
                                        this.m_joystick.onTouchEventMove(iXpoint, iYpoint, fingerid);
                                    }
                                }
                                else if(control == CONTROL_BUTTONS)
                                {
                                    if(this.m_joyButtons != null && this.m_joybuttonstate)
                                    {
                                        this.m_joyButtons.onTouchEventUp(fingerid);
                                    }
                                }
                                else if(control == CONTROL_PAD)
                                {
                                    if(this.m_joyPad != null && this.m_joypadstate)
                                    {
                                        this.m_joyPad.onTouchEventUp(fingerid);
                                    }
                                }
                            }
                        }
                    }
                    this.invalidate();
                }
                return bSet;

                case MotionEvent.ACTION_UP               :
                case MotionEvent.ACTION_CANCEL           :
                case MotionEvent.ACTION_POINTER_UP       :
                {
                    // For ACTION_UP and ACTION_CANCEL the pointer index bits are 0, so this yields
                    // the first pointer. ACTION_CANCEL ends the gesture of every finger, so it
                    // releases all pointers from that one on.
                    int iIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int iLast = (iAction == MotionEvent.ACTION_CANCEL) ? event.getPointerCount() - 1 : iIndex;
                    // Each enabled part is told of the release whether or not the finger was over
                    // it. ACTION_UP and ACTION_POINTER_UP release only the lifting finger.
                    for (; iIndex <= iLast; iIndex++)
                    {
                        int fingerid = event.getPointerId(iIndex);
                        if (this.m_joystick != null && this.m_joystickstate) this.m_joystick.onTouchEventUp(fingerid);
                        if (this.m_joyButtons != null && this.m_joybuttonstate) this.m_joyButtons.onTouchEventUp(fingerid);
                        if (this.m_joyPad != null && this.m_joypadstate) this.m_joyPad.onTouchEventUp(fingerid);
                    }
                    this.invalidate();
                }
                break;


            }
        }
        catch(Exception e)
        {

        }
        // Release events reach here with bSet still false. So does any exception thrown before the
        // down/move branch returns.
        return bSet;
    }

}
