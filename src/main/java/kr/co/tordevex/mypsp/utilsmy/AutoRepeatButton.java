package kr.co.tordevex.mypsp.utilsmy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that clicks once when pressed and then keeps clicking while it is held: after
 * REPEAT_INITIAL_DELAY, once every REPEAT_INTERVAL, until the finger is lifted or the touch is
 * cancelled.
 */
public class AutoRepeatButton extends AppCompatImageButton {

    private static final long REPEAT_INITIAL_DELAY = 300; // ms, 첫 반복까지
    private static final long REPEAT_INTERVAL = 100;      // ms, 이후 반복 간격

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_isRepeating = false;

    private final Runnable m_repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!m_isRepeating) {
                return;
            }
            performClick();
            m_handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                // 누르는 즉시 한 번, 그 뒤로는 떼기 전까지 반복
                performClick();
                stopRepeat();
                m_isRepeating = true;
                m_handler.postDelayed(m_repeatRunnable, REPEAT_INITIAL_DELAY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 클릭은 이미 ACTION_DOWN 에서 보냈으므로 super 로 넘기지 않는다
                stopRepeat();
                setPressed(false);
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void stopRepeat() {
        m_isRepeating = false;
        m_handler.removeCallbacks(m_repeatRunnable);
    }
}
