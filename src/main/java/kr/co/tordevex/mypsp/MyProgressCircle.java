/*
 * Shows a dialog built from layout_dialog_progress_circle, with a light dim behind it or none,
 * whose text can be changed through setMessage.
 */
package kr.co.tordevex.mypsp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MyProgressCircle extends Dialog {
    private TextView m_tv_progress_message = null;
    private final boolean m_is_show_dim;

    public MyProgressCircle(Context context) {
        super(context);
        m_is_show_dim = false;
    }

    public MyProgressCircle(Context context, boolean is_show_dim) {
        super(context);
        m_is_show_dim = is_show_dim;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // With dim on, only the dim amount is lowered, to 0.1; otherwise the dim flag is
            // cleared so nothing behind the dialog darkens.
            if (m_is_show_dim) {
                window.setDimAmount(0.1f);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        setContentView(R.layout.layout_dialog_progress_circle);

        m_tv_progress_message = findViewById(R.id.tv_progress_message);
    }

    public void setMessage(String str) {
        // The text view exists only after onCreate, so a message set before the dialog is first
        // shown is dropped.
        if (m_tv_progress_message != null) {
            m_tv_progress_message.setText(str);
        }
    }
}
