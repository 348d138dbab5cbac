/*
 * Base activity that records itself in AppApplication as the current activity on create and again
 * on resume, so returning to a screen makes it current again; subclasses supply rxHandleMessage.
 */
package kr.co.tordevex.mypsp;

import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ParentActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.setCurrentActivity(this);
    }

    protected void onResume() {
        super.onResume();
        AppApplication.setCurrentActivity(this);
    }

    abstract public void rxHandleMessage(Message m);
}
