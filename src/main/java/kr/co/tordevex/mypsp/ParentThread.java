/*
 * Base worker thread that holds arguments and results and drives a loading dialog whose message
 * can show a countdown or a progress percentage. callResult stores a Bitmap or String result and
 * posts onResult to the current activity's UI thread, where the base onResult stops the timer and
 * closes the dialog. The message text is set by showDialog or setMessage and turned into a format
 * template by startTimer_wait or startProgress. onProgressUpdate fills the template's number and
 * pushes the text to the dialog on the UI thread.
 */
package kr.co.tordevex.mypsp;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class ParentThread extends Thread implements ArgsInterface {

    protected String[] m_args = null;
    protected Double[] m_args_double = null;

    private MyProgressCircle m_progressDialog = null;

    protected Bitmap m_result_bitmap = null;
    protected String m_result_string = "";

    private boolean m_is_cancelled = false;

    protected List<Object> m_listContents = null;

    /**
     * Default timeout of 60000 ms, used whenever createTimer receives zero or a negative value.
     */
    private int m_nTimeOut = 60000;
    private CountDownTimer m_timerOut = null;

    private String m_sz_timer_original = "";
    private String m_sz_timer_message= "";

    public int contentSize() {
        if (m_listContents != null) return m_listContents.size();
        return 0;
    }

    public void addContent(Object object) {
        if (m_listContents == null) m_listContents = new ArrayList<Object>();
        m_listContents.add(object);
    }

    @Override
    public void execute(String... args) {
        m_args = args;
    }

    @Override
    public void execute(Double... args) {
        m_args_double = args;
    }

    @Override
    public void execute() {
    }

    @Override
    public void onResult(boolean bSuccess, Object result) {
        cancelTimer();
        dismissDialog();
    }

    public void callResult(Object result)
    {
        // Results of other types are not stored but are still passed to onResult.
        if (result instanceof Bitmap) m_result_bitmap = (Bitmap) result;
        else if (result instanceof String) m_result_string = (String) result;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This path always reports success as false; subclasses that override onResult
                    // must call super to stop the timer and close the dialog.
                    onResult(false, result);
                }
            });
        }
    }

    protected void showDialog(DialogInterface.OnCancelListener cancelListener, String sz_timer_message) {
        m_sz_timer_original = sz_timer_message;
        // Any dialog already shown is closed first, so only one loading dialog is held at a time.
        dismissDialog();
        m_progressDialog = Utils.ShowAlertLoading(true, sz_timer_message);
        if (m_progressDialog != null) {
            try {
                m_progressDialog.setOnCancelListener(cancelListener);
            } catch (Exception e) {
            }
        }
    }

    protected void setMessage(String sz_timer_message) {
        m_sz_timer_original = sz_timer_message;
    }

    protected void updateMessage(final String sz_message) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Read into a local because dismissDialog may clear the field between the post
                    // and this run.
                    MyProgressCircle progressDialog = m_progressDialog;
                    if (progressDialog != null) {
                        progressDialog.setMessage(sz_message);
                    }
                }
            });
        }
    }

    protected void dismissDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    // here timeout is in milliseconds
    protected void createTimer(int timeout_ms) {
        if (timeout_ms > 0) m_nTimeOut = timeout_ms;
        m_timerOut = new CountDownTimer(m_nTimeOut, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds remaining, truncated: a tick with 2500 ms left reports 2, and
                // onFinish reports 0.
                onProgressUpdate((int)(millisUntilFinished/1000));
            }
            @Override
            public void onFinish() {
                onProgressUpdate(0);
            }
        };
    }

    protected int startTimer() {
        if (m_timerOut != null) {
            m_timerOut.start();
        }
        return m_nTimeOut;
    }

    protected int startTimer_wait() {
        if (m_timerOut != null) {
            // Without an original message the template keeps its earlier value, so ticks show no
            // countdown unless a previous call set one.
            if (!TextUtils.isEmpty(m_sz_timer_original)) {
                m_sz_timer_message = m_sz_timer_original;
                if (Utils.getLanguageKo()) {
                    m_sz_timer_message = m_sz_timer_message.concat(". \n[ 대기시간: %d초 남음 ]");
                } else {
                    m_sz_timer_message = m_sz_timer_message.concat(". \n[ Waiting time %d seconds ]");
                }
            }
            m_timerOut.start();
        }
        return m_nTimeOut;
    }

    protected void startProgress() {
        cancelTimer();
        if (!TextUtils.isEmpty(m_sz_timer_original)) {
            m_sz_timer_message = m_sz_timer_original;
            // For example, "Loading" becomes "Loading. %d%%", which formats with 42 as "Loading.
            // 42%".
            m_sz_timer_message = m_sz_timer_message.concat(". %d%%");
        }
        onProgressUpdate(0);
    }

    protected void onProgressUpdate(int percent) {
        // Only templates containing a placeholder are formatted; negative values are clamped to 0,
        // and if formatting fails the unformatted template is shown.
        if (!TextUtils.isEmpty(m_sz_timer_message) && m_sz_timer_message.contains("%")) {
            String sz_message = m_sz_timer_message;
            try {
                sz_message = String.format(Locale.KOREA, m_sz_timer_message, Math.max(0, percent));
            } catch (Exception e) {
            }
            updateMessage(sz_message);
        }
    }

    protected void cancelTimer() {
        if (m_timerOut != null) {
            m_timerOut.cancel();
            // Set to null so a later startTimer does nothing until createTimer builds a new timer.
            m_timerOut = null;
        }
    }

    protected void setCancelled(boolean is_cancelled) {
        m_is_cancelled = is_cancelled;
    }

    protected boolean isCancelled() {
        return (m_is_cancelled);
    }
}
