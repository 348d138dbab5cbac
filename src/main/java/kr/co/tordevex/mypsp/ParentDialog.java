/*
 * Base full-screen dialog without a title that registers itself as AppApplication's current
 * dialog, optionally remembering the dialog it was stacked over so that dismissing it makes that
 * one current again.
 */
package kr.co.tordevex.mypsp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

abstract public class ParentDialog extends Dialog {

    ParentDialog m_prev_dialog = null;

    public ParentDialog(Context context) {
        super(context);
    }

    protected void createHandler(ParentDialog parentDialog)
    {
        AppApplication.setCurrentDialog(parentDialog);
    }


    protected void createRxHandlerSub(ParentDialog parentDialog, ParentDialog prevDialog)
    {
        // Remembering prevDialog is what lets dismiss hand the current-dialog slot back;
        // createHandler leaves it null, so such a dialog restores nothing.
        m_prev_dialog = prevDialog;
        AppApplication.setCurrentDialog(parentDialog);
    }

    abstract public void rxHandleMessage(Message m);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void setContentViewAttr(int layout_id) {
        setContentView(layout_id);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Both dimensions are forced to MATCH_PARENT after the content is set, so the dialog
            // fills the window.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        if (m_prev_dialog != null) {
            AppApplication.setCurrentDialog(m_prev_dialog);
        }
        super.dismiss();
    }
}
