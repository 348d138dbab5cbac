/*
 * Shows one media address in a WebView, turning a bare YouTube video id into a watch or embed URL
 * when asked. onCreate reads the extras, sets up the view and attaches a WebViewClient and a
 * fullscreen-capable chrome client. Both clients hold the activity through a WeakReference, so
 * callbacks that arrive after it is collected simply return. The clients drive the shared progress
 * bar, and on embed pages a synthetic tap is sent once loading finishes. Back presses go first to
 * the chrome client, then to the page history, then to the close handler; pull-to-refresh reloads
 * the page and is enabled only for touches that start near the top.
 */
package kr.co.tordevex.mypsp.homepage;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;

import kr.co.tordevex.mypsp.BackPressCloseHandler;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class HomepageMedia extends ParentActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ProgressBar m_progressBar = null;
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private WebView m_webViewMedia = null;
    /**
     * Set only when the id was wrapped as an embed URL; onPageFinished reads it to decide whether
     * to send the synthetic tap.
     */
    private boolean m_isYoutube_embed = false;

    private BackPressCloseHandler m_backPressCloseHandler = null;

    public HomepageMedia(){
    }

    @Override
    public void rxHandleMessage(Message msg) {
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Button btn_close = findViewById(R.id.btn_close);
        if(btn_close != null){
            // The close button is shown only in portrait and hidden in landscape; nothing happens
            // if the layout has no such button.
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                btn_close.setVisibility(View.VISIBLE);
            }else{
                btn_close.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Runs after the superclass teardown; closeFrameLayout copes with a null refresh layout,
        // so this also works when onCreate finished early.
        closeFrameLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_media);
        Utils.hideSystemBars(getWindow(), WindowInsetsCompat.Type.systemBars());

        m_backPressCloseHandler = new BackPressCloseHandler(this,  R.string.backbutton_homepage);

        // 인텐트 확인
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String media_url = Utils.getBundleString(bundle, "media_url");
        int youtube = Utils.getBundleInt(bundle, "youtube");
        if(youtube > 0 && !Utils.isWebHost(media_url)) {
            if (youtube == 2) {
                media_url = String.format("https://www.youtube.com/watch?v=%s", media_url);
            } else {
                m_isYoutube_embed = true;
                media_url = String.format("https://www.youtube.com/embed/%s", media_url);
            }
        }
        // 주소가 비어 있으면 종료한다.
        if(TextUtils.isEmpty(media_url)){
            finish();
            return;
        }

        Button btn_close = findViewById(R.id.btn_close);
        if(btn_close != null) {
            btn_close.setOnClickListener(v -> finish());
        }
        m_progressBar = findViewById(R.id.pb_loading);
        // Starts at zero; the chrome client raises it as the page loads.
        if(m_progressBar != null) m_progressBar.setProgress(0);

        m_swipeRefreshLayout = findViewById(R.id.swiperefresh_media);
        if(m_swipeRefreshLayout != null) m_swipeRefreshLayout.setOnRefreshListener(this);

        m_webViewMedia = findViewById(R.id.webview_media);
        if(m_webViewMedia != null){
            WebSettings webSettings = m_webViewMedia.getSettings();
            if(webSettings != null){
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setUseWideViewPort(true); // HTML 타겟이 wide viewport 를 사용합니다.
                webSettings.setLoadWithOverviewMode(true); // WebView는 컨텐츠가 매우 큰 경우라도 화면에 이를 맞춥니다.
                webSettings.setJavaScriptEnabled(true);

                webSettings.setSupportMultipleWindows(true); //자식 윈도우를 지원한다.
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                webSettings.setDomStorageEnabled(true); // Enable HTML5 support
                webSettings.setDatabaseEnabled(true); // Enable HTML5 support
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setGeolocationEnabled(true);
                // Allows playback to begin without a user gesture.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                // Every load bypasses the cache, so a refresh always goes to the network.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            m_webViewMedia.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            m_webViewMedia.setWebViewClient(new MyWebViewClient(this));

            FullscreenableChromeClient chromeClient = new MyFullscreenableChromeClient(this);
            m_webViewMedia.setWebChromeClient(chromeClient);
            // getWebChromeClient only exists from API 26, so older releases also keep the client
            // in the view tag for onKeyDown; removeWebView clears the tag again.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                m_webViewMedia.setTag(chromeClient);
            }
            m_webViewMedia.loadUrl(media_url);
        }else{
            finish();
        }

    }

    /**
     * Shows the progress bar while a page loads and hides it when loading ends, refuses
     * certificate errors, and handles loss of the render process.
     */
    protected static class MyWebViewClient extends WebViewClient {
        protected WeakReference<HomepageMedia> m_activityRef = null;

        public MyWebViewClient(HomepageMedia activity){
            m_activityRef = new WeakReference<HomepageMedia>(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            final HomepageMedia activity = m_activityRef.get();
            if(activity == null) return;

            if(activity.m_progressBar != null) activity.m_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            final HomepageMedia activity = m_activityRef.get();
            if(activity == null) return;

            if(activity.m_progressBar != null) activity.m_progressBar.setVisibility(View.GONE);

            // Only for embed URLs: once the page has loaded, a tap is sent to the centre of the
            // WebView.
            if(activity.m_isYoutube_embed) activity.setTouchView(view);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)  {
            // The request is cancelled first, so a certificate error always aborts the load even
            // when the activity is gone; the dialog only informs the user and offers no way to
            // continue.
            handler.cancel();
            final HomepageMedia activity = m_activityRef.get();
            if(activity == null) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton(R.string.str_popup_ssl_cancel, null);
            builder.show();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // not crashed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(!detail.didCrash()){
                    final HomepageMedia activity = m_activityRef.get();
                    if(activity != null){
                        activity.closeFrameLayout();
                    }

                    // 크래시가 아니면 true 로 앱이종료되지 않게 한다.
                    return true;
                }
            }
            // 실제 크래시 처리 (WebView 만 크래시 발생해도 앱이 종료되는 버그 발생....)
            return false;
        }
    }

    /**
     * Forwards load progress, 0 to 100, to the progress bar; other behaviour comes from
     * FullscreenableChromeClient, whose onBackPressed is consulted in onKeyDown.
     */
    protected static class MyFullscreenableChromeClient extends FullscreenableChromeClient {
        protected WeakReference<HomepageMedia> m_activityRef = null;

        public MyFullscreenableChromeClient(HomepageMedia activity){
            super(activity);
            m_activityRef = new WeakReference<HomepageMedia>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int progress){
            final HomepageMedia activity = m_activityRef.get();
            if(activity == null) return;

            if(activity.m_progressBar != null) activity.m_progressBar.setProgress(progress);
        }

    }

    /**
     * Builds a down event and an up event at the view's centre, computed from getLeft/getTop plus
     * half the size, and dispatches them in that order as one tap. For a view at left 0, top 0,
     * sized 1080 by 600, both events land at x 540, y 300. They share one downTime, with event
     * times 100 and 102 ms after it.
     */
    private void setTouchView(View view) {
        if (view == null) return;
        long downTime = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getWidth() * 0.5f;
        float y = view.getTop() + view.getHeight() * 0.5f;
        int metaState = 0;

        MotionEvent event = MotionEvent.obtain(downTime,
                downTime + 100,
                MotionEvent.ACTION_DOWN,
                x, y, metaState);
        event.setSource(InputDevice.SOURCE_CLASS_POINTER);

        MotionEvent upEvent = MotionEvent.obtain(downTime,
                downTime + 102,
                MotionEvent.ACTION_UP,
                x, y, metaState);
        upEvent.setSource(InputDevice.SOURCE_CLASS_POINTER);

        view.dispatchTouchEvent(event);
        view.dispatchTouchEvent(upEvent);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is handled only while the WebView exists; other keys, or a missing view, go to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && m_webViewMedia != null){
            FullscreenableChromeClient chromeClient;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                chromeClient = (FullscreenableChromeClient)m_webViewMedia.getWebChromeClient();
            }else{
                chromeClient = (FullscreenableChromeClient) m_webViewMedia.getTag();
            }
            // The chrome client gets the first chance to consume the press, then the page history;
            // only at the first page does the close handler receive it.
            if(chromeClient != null && chromeClient.onBackPressed()){
                return true;
            }else if(m_webViewMedia.canGoBack()){
                m_webViewMedia.goBack();
                return true;
            }else {
                // All three branches return true, so while a WebView exists Back never reaches the
                // superclass.
                if(this.m_backPressCloseHandler != null) this.m_backPressCloseHandler.onBackPressed();
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Detaches the chrome client and tag and clears cache, form data, history and SSL choices
     * before destroy. The view must already be out of the hierarchy, which closeFrameLayout
     * ensures by removing it first.
     */
    private void removeWebView(WebView webView){
        if(webView != null){
            webView.setTag(null);
            webView.setWebChromeClient(null);
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.clearSslPreferences();
            webView.removeAllViews();
            webView.destroy();
        }
    }
    /**
     * Detaches and destroys the first WebView child of the refresh layout and stops there, so the
     * loop never indexes a list that has just shrunk. A second call, for example from onDestroy
     * after the render process was lost, finds no WebView and does nothing.
     */
    private void closeFrameLayout(){
        if(m_swipeRefreshLayout != null) {
            int nums = m_swipeRefreshLayout.getChildCount();
            for (int nIndex = 0; nIndex < nums; ++nIndex) {
                View view = m_swipeRefreshLayout.getChildAt(nIndex);
                if (view instanceof WebView) {
                    m_swipeRefreshLayout.removeView(view);
                    removeWebView((WebView) view);
                    break;
                }
            }
        }
    }

    @Override
    public void onRefresh(){
        if(m_swipeRefreshLayout != null) {
            int nums = m_swipeRefreshLayout.getChildCount();
            for (int nIndex = 0; nIndex < nums; ++nIndex) {
                View view = m_swipeRefreshLayout.getChildAt(nIndex);
                if (view instanceof WebView) {
                    WebView webView = (WebView) view;
                    // Reloads the current URL of the WebView found in the refresh layout; with no
                    // WebView child nothing is loaded, but the spinner is still cleared.
                    webView.loadUrl(webView.getUrl());
                    break;
                }
            }

            // 새로고침 아이콘이 표시 안되도록 설정합니다.
            m_swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);

        // Views get every event first; then each touch-down turns pull-to-refresh on only if it
        // starts above raw y 500. For example, y 300 enables it and y 800 disables it, so a
        // downward drag lower on the screen scrolls the page instead.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if (m_swipeRefreshLayout != null) {
                if (ev.getRawY() < 500.0f) {
                    m_swipeRefreshLayout.setEnabled(true);
                } else {
                    m_swipeRefreshLayout.setEnabled(false);
                }
            }

        }
        return false;
    }

}
