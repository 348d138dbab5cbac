/*
 * Lets a WebView's custom view, such as fullscreen video, take over the whole window, and answers
 * page requests for microphone access. onShowCustomView wraps the page-supplied view in a black
 * container laid over the activity's decor view and saves the current requested orientation.
 * onHideCustomView removes the container, fires the page's callback and restores that orientation,
 * and onBackPressed sends a back press down that hide path while the flag set by setFullscreen is
 * on. onPermissionRequest grants audio capture after checking, and possibly asking for, the
 * RECORD_AUDIO runtime permission.
 */
package kr.co.tordevex.mypsp.homepage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity mActivity;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    private boolean mIsFullScreen = false;
    /**
     * One MATCH_PARENT params object is reused for the view inside the container and for the
     * container inside the decor view.
     */
    private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public FullscreenableChromeClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            // A second show while one is active is refused by telling the new callback its view is
            // hidden; the return inside the try also skips the super call at the end.
            if (this.mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Saved so onHideCustomView can restore it.
            this.mOriginalOrientation = this.mActivity.getRequestedOrientation();

            this.mFullscreenContainer = new FullscreenHolder(this.mActivity);
            this.mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);

            // Adding to the decor view lays the container over all of the activity's content, not
            // just the WebView.
            FrameLayout decor = (FrameLayout) this.mActivity.getWindow().getDecorView();
            decor.addView(this.mFullscreenContainer, COVER_SCREEN_PARAMS);

            this.mCustomView = view;
            setFullscreen(true);
            this.mCustomViewCallback = callback;
        } catch (Exception ignored) {
        }

        // Reached after a successful show and after a swallowed exception, but not after the early
        // return above.
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if ((this.mCustomView == null)) {
            return;
        }

        // The fields are cleared so the next onShowCustomView is not refused, then the page is
        // told its view is gone, and orientation is restored last.
        try {
            setFullscreen(false);

            FrameLayout decor = (FrameLayout) this.mActivity.getWindow().getDecorView();
            decor.removeView(this.mFullscreenContainer);
            this.mFullscreenContainer = null;
            this.mCustomView = null;

            this.mCustomViewCallback.onCustomViewHidden();

            this.mActivity.setRequestedOrientation(this.mOriginalOrientation);
        } catch (Exception ignored) {
        }
    }

    private void setFullscreen(boolean enabled) {
        // The flag is what onBackPressed reads; the window is then passed to Utils.hideSystemBars
        // with the systemBars inset type.
        mIsFullScreen = enabled;
        if (mActivity != null) {
            Window window = mActivity.getWindow();
            Utils.hideSystemBars(window, WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Returns true when it used the back press to leave fullscreen, so the caller should skip its
     * own back handling.
     */
    public boolean onBackPressed() {
        if (mIsFullScreen) {
            onHideCustomView();
            return true;
        }

        return false;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        String[] requestedResources = request.getResources();
        // Only requests that include audio capture are answered here; others get neither a grant
        // nor a deny from this method. If the runtime permission is held, every requested resource
        // is granted, otherwise only audio capture.
        for (String r : requestedResources) {
            if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                if (checkRecordAudioPermission()) {
                    request.grant(request.getResources());
                } else {
                    request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                }

                break;
            }
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    /**
     * Returns true when there is no current activity or RECORD_AUDIO is already granted. Otherwise
     * it either shows a rationale dialog with a button to the app's settings page or asks the
     * system for the permission, and returns false without waiting for the answer.
     */
    private boolean checkRecordAudioPermission() {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) {
            return true;
        }

        if (PackageManager.PERMISSION_GRANTED != activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                String strMessage;
                if (Utils.getLanguageKo()) {
                    strMessage = "권한(마이크)이 거부되었습니다.\n홈페이지에서 마이크를 사용하시려면, 마이크 접근 권한을 허용해 주세요.";
                } else {
                    strMessage = "Permission(Microphone) is denied.\nIf you want to use the microphone on the homepage, Please allow access to the microphone.";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(strMessage);
                builder.setNeutralButton(R.string.str_setting_popup, (dialogInterface, i) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    }
                });
                builder.setNegativeButton(R.string.str_popup_cancel, null);
                builder.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 27);
            }
            return false;
        }

        return true;
    }

    /**
     * Black backing, so any area the custom view leaves uncovered shows black instead of the page
     * behind it.
     */
    private static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }
    }
}
