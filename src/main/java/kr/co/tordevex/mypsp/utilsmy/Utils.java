/*
 * Static helpers used across the app: dp conversion, typed SharedPreferences access, dialogs,
 * snackbars and toasts, network checks, string, file and date formatting, and launching browser
 * tabs or the media screen. Most helpers take no context argument because they look up the
 * foreground activity through AppApplication.getCurrentActivity(), and they do nothing or return a
 * default when it is null. Most UI work is posted with runOnUiThread, so those helpers can be
 * called from any thread. SendMessage and SendMessageDialog carry a Message through RxJava to the
 * current activity's or dialog's rxHandleMessage on the main thread.
 */
package kr.co.tordevex.mypsp.utilsmy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.MyProgressCircle;
import kr.co.tordevex.mypsp.NativeApp;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.ParentDialog;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.customtabsclient.CustomTabsActivityHelper;
import kr.co.tordevex.mypsp.homepage.HomepageMedia;

public class Utils {

    // dp -> pixel conversion (12 if it fails).
    public static int getDpToPixel(int nDP) {
        // The value 12 is returned only when the resource lookup or conversion throws. Otherwise
        // the result is dp times the display density, truncated by the int cast: 10 dp at density
        // 1.5 gives 15, and 3 dp at 1.5 gives 4, since 4.5 is cut down.
        float fResult = 12;
        try {
            final ParentActivity activity = AppApplication.getCurrentActivity();
            Resources r;
            // With no foreground activity the system resources are used, so the helper still works
            // before any activity is registered.
            if(activity == null) {
                r = Resources.getSystem();
            } else {
                r = activity.getResources();
            }
            fResult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDP,  r.getDisplayMetrics());
        } catch (Exception ignored) {}
        return (int) fResult;
    }
    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp at 320 dpi gives 20.0. Unlike
     * getDpToPixel, the result is not truncated, and the context must be non-null.
     */
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT );
    }

    // 키보드 숨기기 처리.
    public static void HideKeyboard(View vw) {
        // Null views are ignored. The keyboard is hidden through the foreground activity's input
        // method service, and focus is cleared even when no activity is available.
        if(vw == null)
            return;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
            }
        }

        vw.clearFocus();
    }


    // Pref Setting.
    public static void setBooleanPref(Context context, String szKey, boolean bData) {
        // All pref setters and getters use the default SharedPreferences. A null context falls
        // back to the foreground activity's application context. apply() updates memory at once
        // and writes to disk in the background, so a following read already sees the new value.
        // With no context and no foreground activity, the write is silently dropped.
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(szKey, bData);
            editor.apply();
        } catch (Exception ignored) {}
    }
    public static boolean getBooleanPref(Context context, String szKey, boolean defData) {
        // With no context and no activity this returns false, not defData; the other getters
        // return 0 or "" in the same case. Exceptions, such as a key stored under a different
        // type, also leave that fallback in place instead of defData.
        boolean result = false;

        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return result;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getBoolean(szKey, defData);
        } catch (Exception ignored) {}

        return result;
    }

    public static void setIntPref(Context context, String szKey, int nData) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(szKey, nData);
            editor.apply();
        } catch (Exception ignored) {}
    }
    public static int getIntPref(Context context, String szKey, int defData) {
        int result = 0;

        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return result;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getInt(szKey, defData);
        } catch (Exception ignored) {}

        return result;
    }

    public static void setLongPref(Context context, String szKey, long nData) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(szKey, nData);
            editor.apply();
        } catch (Exception ignored) {}
    }
    public static long getLongPref(Context context, String szKey, long defData) {
        long result = 0;

        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return result;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getLong(szKey, defData);
        } catch (Exception ignored) {}

        return result;
    }

    public static void setFloatPref(Context context, String szKey, float fData) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(szKey, fData);
            editor.apply();
        } catch (Exception ignored) {}
    }
    public static float getFloatPref(Context context, String szKey, float defData) {
        float result = 0;

        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return result;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getFloat(szKey, defData);
        } catch (Exception ignored) {}

        return result;
    }

    public static void setStringPref(Context context, String szKey, String szData) {
        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(szKey, szData);
            editor.apply();
        } catch (Exception ignored) {}
    }
    public static String getStringPref(Context context, String szKey, String defData) {
        String result = "";

        if(context == null) {
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity == null)
                return result;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Can return null when the key is absent and defData is null.
            result = prefs.getString(szKey, defData);
        } catch (Exception ignored) {}

        return result;
    }

    // 로딩중
    public static MyProgressCircle ShowAlertLoading(boolean bCancel, String szData) {
        // Builds and shows the dialog directly on the calling thread, without runOnUiThread. It
        // returns null when there is no foreground activity, so callers must null-check before
        // dismissing. bCancel controls both back-button and outside-touch cancellation.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            MyProgressCircle loading = new MyProgressCircle(activity);
            loading.setCancelable(bCancel);
            loading.setCanceledOnTouchOutside(bCancel);
            loading.show();
            loading.setMessage(szData);
            return loading;
        }

        return null;
    }

    public static void ShowAlertOk(String szData) {
        // The dialog is built inside runOnUiThread on the activity captured at call time. It has a
        // fixed title and an OK button that only dismisses it.
        final Activity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(R.string.str_popup_title);
                // 메세지
                alertDialog.setMessage(szData);
                // OK 클릭시.
                alertDialog.setPositiveButton(R.string.str_popup_ok,
                    (dialog, which) -> {
                        // Close
                        dialog.dismiss();
                    });
                // Showing Alert Message
                alertDialog.show();
            });
        }
    }

    /**
     * 스낵바.
     * @param szData - String / R.string.
     * @param nDuration - duration used for the toast fallback.
     */
    @SuppressLint("RestrictedApi")
    public static void ShowSnackbar(Object szData, int nDuration) {
        // Input that is neither a String nor an Integer, including null, is shown as an empty
        // message. An Integer is resolved as a string resource of the foreground activity.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                String result = "";
                if(szData instanceof String) {
                    result = (String)szData;
                } else if(szData instanceof Integer) {
                    result = activity.getString((int)szData);
                }

                makeTextAndShow(activity, result, nDuration);
            });
        }
    }

    /**
     * 스낵바 바디 처리 부분.
     * @param activity -
     * @param text -
     * @param duration -
     */
    @SuppressLint("RestrictedApi")
    private static void makeTextAndShow(Activity activity, String text, int duration) {
        // duration is used only by the toast fallback; the snackbar itself always uses
        // LENGTH_LONG. Any exception drops the message silently.
        try {
            // The snackbar is anchored to the activity's root content view.
            final View content = activity.findViewById(android.R.id.content);
            if(content != null) {
                // Snackbar 객체 생성
                Snackbar snackbar = Snackbar.make(content, text, Snackbar.LENGTH_LONG);
                View snackbarLayout = snackbar.getView();

                // 배경 색상 설정
                snackbarLayout.setBackgroundColor(Color.parseColor("#cc009688"));

                // The text view is found through the Material library's internal id, so the
                // styling is skipped when that lookup returns nothing.
                TextView txt = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text);
                if(txt != null) {
                    txt.setTextColor(Color.WHITE);
                    txt.setShadowLayer(1.f, 0, 0, Color.DKGRAY);
                    txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txt.setGravity(Gravity.CENTER_HORIZONTAL);

                    // Messages longer than three lines are cut off.
                    txt.setMaxLines(3);
                }

                // 스낵바 터치시 제거.
                snackbarLayout.setOnClickListener(v -> {
                    // 스낵바 닫기 설정.
                    snackbar.dismiss();
                });

                snackbar.show();
            } else {
                // Content 가 널이면 토스트 출력.
                Toast.makeText(activity.getApplicationContext(), text, duration).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * 토스트 출력.
     * @param szData - String / R.string.
     * @param nTime - Toast.LENGTH_SHORT / Toast.LENGTH_LONG
     */
    public static void ShowToast(Object szData, int nTime) {
        // Handles a String or a resource id the same way ShowSnackbar does. nTime is passed
        // straight to Toast, and any toast failure is swallowed.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {

                String result = "";
                if(szData instanceof String) {
                    result = (String)szData;
                } else if(szData instanceof Integer) {
                    result = activity.getString((int)szData);
                }

                try {
                    Toast.makeText(activity.getApplicationContext(), result, nTime).show();
                } catch (Exception ignored) {}
            });
        }
    }

    public static Boolean getNetworkState() {
        // Returns true only when a foreground activity exists and isNetworkAvailable reports a
        // usable transport. When offline, a short error toast is also shown; with no activity the
        // result is false and no toast appears.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            if(Utils.isNetworkAvailable(activity.getApplicationContext())) {
                return true;
            } else {
                Utils.ShowToast(R.string.str_network_error, Toast.LENGTH_SHORT);
            }
        }

        return false;
    }

    public static Boolean isNetworkAvailable(Context context) {
        if(context != null) {
            try {
                // Only the active network is checked. It counts as available when it has a Wi-Fi,
                // cellular, Ethernet or Bluetooth transport; a null network, null capabilities,
                // any other transport or an exception all give false.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network net = cm.getActiveNetwork();
                if(net != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(net);
                    if(capabilities != null) {
                        return (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
                    }
                }
            } catch (Exception ignored) {}

        }
        return false;
    }

    public static boolean getLanguageKo() {
        // Compares only the language code, ignoring case, so any Korean-language locale matches
        // whatever its region.
        String szLang = Locale.getDefault().getLanguage();
        return szLang.compareToIgnoreCase("ko") == 0;
    }

    public static String getStringResId(final int RID) {
        // Returns "" when there is no foreground activity; an unknown id still throws from
        // getString.
        ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            return activity.getString(RID);
        }
        return "";
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // String Control.
    public static String base64Encoding(String szData) {
        // Bytes come from the platform default charset, and NO_WRAP keeps the output on one line.
        // Null or empty input gives "".
        if(!TextUtils.isEmpty(szData)) {
            try {
                return Base64.encodeToString(szData.getBytes(), Base64.NO_WRAP);
            } catch (Exception ignored) {}
        }
        return "";
    }

    public static String base64Decode(String szData) {
        if(!TextUtils.isEmpty(szData)) {
            try {
                // Malformed Base64 raises IllegalArgumentException, which is caught so the result
                // is "". The decoded bytes are read with the default charset.
                byte[] decode = Base64.decode(szData, Base64.NO_WRAP);
                return new String(decode);
            } catch (Exception ignored) {}
        }
        return "";
    }

    public static String replaceAll(String szData) {
        // Removes every run of whitespace, so " a b\n" becomes "ab". Null or empty input gives "".
        if(!TextUtils.isEmpty(szData))
            return szData.replaceAll("\\s+", "");
        return "";
    }

    /**
     * 스트링을 int 형 변환.
     **/
    public static int parseInt(String szData) {
        // Null, non-numeric or out-of-range text such as "2147483648" returns 0.
        int result = 0;
        try {
            result = Integer.parseInt(szData);
        } catch(Exception ignored) { }
        return result;
    }

    /**
     * 스트링을 int로 변환하는 부분 (숫자 이상은 0으로 처리).
     **/
    public static int getStringToInt(String szData) {
        // Each non-digit character is turned into "0" rather than removed: "12a3" gives 1203, and
        // "-5" gives 5 because it is parsed from "05". Values beyond the int range still come back
        // as 0 from parseInt.
        int result = 0;
        if(TextUtils.isEmpty(szData))
            return result;

        try {
            result = parseInt(szData.replaceAll("[^0-9]", "0"));
        } catch(NumberFormatException ignored) { }

        return result;
    }
    /**
     * 날자 정보 현재 핸드폰 로케이션 기준으로 가져오는 부분.
     **/
    public static String getDateTimeFormat(long nMillis) {
        String date = "";
        try {
            // "a h" puts the AM/PM marker before a 12-hour hour, for example "2024-01-02 PM
            // 1:05:00".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss", Locale.getDefault());
            // Formatting uses the device's default time zone, so the same millis show different
            // times in different zones.
            Date res = new Date(nMillis);
            date = sdf.format(res);
        } catch(Exception ignored) { }
        return date;
    }

    public static Uri getUriFromFile(Context context, String szData) {

        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared in the manifest. FileProvider throws IllegalArgumentException for files outside
        // its configured paths, and that is not caught here.
        return FileProvider.getUriForFile(context,String.format("%s.provider",context.getPackageName()), new File(szData));
    }

    public static String getFileSize(long nBytes) {
        // Thresholds are powers of 1024, and at most two decimals are kept: 1536 gives "1.5KB",
        // 1048576 gives "1MB" and 999 gives "999Bytes". DecimalFormat follows the default locale,
        // so grouping and decimal separators vary.
        NumberFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        double nFileSize = nBytes;
        try {
            if(nBytes < 1024) {
                return String.format("%sBytes", formatter.format(nBytes));
            } else if(nBytes < 1048576) { // KiloBytes
                nFileSize /= 1024.0;
                return String.format("%sKB", formatter.format(nFileSize));
            } else if(nBytes < 1073741824) { // MegaBytes
                nFileSize /= 1048576.0;
                return String.format("%sMB", formatter.format(nFileSize));
            } else if(nBytes < 1099511627776L) { // GigaBytes
                nFileSize /= 1073741824.0;
                return String.format("%sGB", formatter.format(nFileSize));
            } else { // TeraBytes
                nFileSize /= 1099511627776.0;
                return String.format("%sTB", formatter.format(nFileSize));
            }
        } catch(Exception ignored) { }

        // Reached only if formatting throws; it gives the raw byte count.
        return String.format("%sBytes", nBytes);
    }
    public static String getMimeType(String szData) {
        String result = "";
        // When no extension is found, the MIME lookup yields null and the result stays "".
        String szExt = MimeTypeMap.getFileExtensionFromUrl(szData);
        if(szExt != null) {
            String szDataType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(szExt);
            if(szDataType != null)
                result = szDataType;
        }
        return result;
    }

    public static String getFileExtension(String szData) {
        // Null or empty input returns the literal text "null". Otherwise the part after the last
        // dot is returned, so "a.tar.gz" gives "gz"; names without a dot, or ending in a dot, come
        // back unchanged.
        if(TextUtils.isEmpty(szData))
            return "null";

        if(szData.contains(".")) {
            if(!szData.endsWith(".")) {
                szData = szData.substring(szData.lastIndexOf(".") + 1);
            }
        }

        return szData;
    }

    public static String getFileName(String szData) {
        // Cuts at the last dot anywhere in the string: "a.tar.gz" gives "a.tar", and a path like
        // "dir.v2/file" gives "dir".
        if(TextUtils.isEmpty(szData))
            return "null";

        if(szData.contains(".")) {
            if(!szData.endsWith(".")) {
                szData = szData.substring(0, szData.lastIndexOf("."));
            }
        }

        return szData;
    }

    public static void SendMessage(int nWhat, int nArg1, int nArg2, Object obj) {
        // The activity is captured when the message is sent. The Message has no target Handler and
        // is delivered to that activity's rxHandleMessage on the main thread. Because Single.just
        // already holds the value, the computation scheduler only decides where the subscription
        // starts. Errors are ignored.
        final ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            Single.just(Message.obtain(null, nWhat, nArg1, nArg2, obj))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Message>() {
                    @Override
                    public void onSuccess(@NonNull Message message) {
                        activity.rxHandleMessage(message);
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                    }
                });
        }
    }

    public static void SendMessageDialog(int nWhat, int nArg1, int nArg2, Object obj) {
        // Uses the same delivery path as SendMessage, but targets the dialog registered as current
        // in AppApplication; nothing is sent when there is none.
        final ParentDialog _dialog = AppApplication.getCurrentDialog();
        if(_dialog != null) {
            Single.just(Message.obtain(null, nWhat, nArg1, nArg2, obj))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Message>() {
                    @Override
                    public void onSuccess(@NonNull Message message) {
                        _dialog.rxHandleMessage(message);
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                    }
                });
        }
    }

    public static void execCustomTabsIntent(String szUrl) {
        // The tab hides sharing and the page title and lets the URL bar collapse on scroll. The
        // callback passed to openCustomTab opens the uri with a plain ACTION_VIEW intent in a new
        // task, and failures there are swallowed.
        final ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(false)
                .setUrlBarHidingEnabled(true)
                .build();
            Uri urlUri = Uri.parse(szUrl);

            CustomTabsActivityHelper.openCustomTab(activity, customTabsIntent, urlUri,
                (activity1, uri) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity1.startActivity(intent);
                } catch (Exception ignored) {}
            });
        }
    }

    public static void sendKeyAction(View v, int code, int act, int nFlag) {
        // ACTION_DOWN marks the view pressed and sends a key-down to native code. ACTION_UP and
        // ACTION_CANCEL both release the key, so a touch cancelled by the system still ends the
        // press. Other actions such as ACTION_MOVE are ignored, and v must be non-null.
        if(act == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            NativeApp.keyDown(code, nFlag, false);
        } else if(act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false);
            NativeApp.keyUp(code, nFlag);
        }
    }

    public static void hideSystemBars(Window window, int systemBars) {
        if(window != null) {
            try {
                // systemBars is a WindowInsetsCompat.Type mask. Hidden bars reappear for a while
                // when the user swipes from the edge. A null window or any error leaves the bars
                // unchanged.
                WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());

                // Configure the behavior of the hidden system bars
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

                // Hide the requested system bar types
                windowInsetsController.hide(systemBars);
            } catch (Exception ignored) {}
        }
    }

    public static String getBundleString(Bundle bn, String key) {
        // A null bundle and a missing key both give "" here (and 0 in getBundleInt), so callers
        // cannot tell an absent value from an empty one.
        if(bn == null)
            return "";
        return bn.getString(key, "");
    }
    public static int getBundleInt(Bundle bn, String key) {
        if(bn == null)
            return 0;
        return bn.getInt(key, 0);
    }

    public static boolean isWebHost(String szData) {
        return szData.startsWith("http://") ||
        szData.startsWith("https://") ||
        szData.startsWith("rtsp://") ||
        szData.startsWith("rtmp://");
    }

    public static void exec_homepage_media(String szUrl) {
        final ParentActivity activity = AppApplication.getCurrentActivity();
        if(activity != null) {
            try {
                // The extras carry the URL under "media_url" and the key "youtube" set to 1. A
                // launch failure is shown as a short snackbar with the exception's message.
                Intent intent = new Intent(activity.getApplicationContext(), HomepageMedia.class);
                Bundle bn = new Bundle();
                bn.putString("media_url", szUrl);
                bn.putInt("youtube", 1);
                intent.putExtras(bn);
                activity.startActivity(intent);
            } catch (Exception e) {
                ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
            }
        }
    }
}
