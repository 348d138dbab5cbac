/*
 * Forwards results delivered to this ResultReceiver to the one listener given through setReceiver,
 * on the supplied Handler's thread. Results that arrive before a listener is set, or after it is
 * set to null, are dropped.
 */
package kr.co.tordevex.mypsp.ftp;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SeverMuxingResultReceiver extends ResultReceiver {

    private Receiver m_receiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public SeverMuxingResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        m_receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        if (m_receiver != null) {
            m_receiver.onReceiveResult(resultCode, resultData);
        }

    }
}
