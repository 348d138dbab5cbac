package kr.co.tordevex.mypsp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of the FTP explorers (upload, download, zip, unzip). The explorers use only
 * ProgressDialog's own members; setProgress may be called from their worker threads, which
 * ProgressDialog allows (ProgressBar posts the update to the UI thread), while setMessage is
 * posted to the UI thread by the callers.
 */
@SuppressWarnings("deprecation")
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
}
