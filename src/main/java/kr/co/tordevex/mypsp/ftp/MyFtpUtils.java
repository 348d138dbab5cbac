/*
 * Manages one shared FTP server configuration. It saves the configuration's exposed fields as JSON
 * in the Documents folder of app storage and loads them back from there. The in-memory address
 * fields are filled from the device's Wi-Fi connection or from a public-address lookup. Each
 * address change ends in setLocal and setPublic, which rebuild the connection strings from the
 * address, port and anonymous flag. readServerConfig may replace the shared object with a parsed
 * one, and it fills the addresses only when no saved file is found or the file fails to load. The
 * class also bundles small helpers for storage paths, QR dialogs, Bundle access, content URIs, app
 * backups and connectivity receivers.
 */
package kr.co.tordevex.mypsp.ftp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.utilsmy.HttpURLConnectionUtil;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MyFtpUtils {

    /**
     * Archive extensions, lowercase and without a leading dot, so a file name's suffix must be
     * reduced the same way before it can match an entry.
     */
    public static final String[] MIME_ARCHIVE = {
            "7z",
            "arj",
            "bz2",
            "gz",
            "rar",
            "tar",
            "tgz",
            "zip",
            "xz",
            "bzip2",
            "gzip",
            "wim",
            "iso",
            "apk",
            "001",
            "z01",
            "z001"
    };

    public static boolean is_only_anonymous = false;

    /**
     * The single configuration object that the methods here read and write. readServerConfig may
     * swap it for a newly parsed instance, so fetch it through getFtpServerConfig instead of
     * keeping an old reference.
     */
    private static classMyFtpConfig server_config = new classMyFtpConfig();

    /**
     * Returns the shared config, first rebuilding a default one if the field has become null, for
     * instance after Gson parsed a JSON body of null.
     */
    public static classMyFtpConfig getFtpServerConfig() {

        if (server_config == null) {
            server_config = new classMyFtpConfig();
        }

        return server_config;

    }

    /**
     * Creates the directory if needed, ignoring any failure, and points the current config's
     * file_path at the settings file inside it. If readServerConfig then loads a saved file, this
     * value is replaced by the one stored in JSON.
     */
    public static void makeServerPath(String path) {

        try {
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

        } catch (Exception e) {

        }

        server_config.file_path = String.format("%s/%s", path, "ftp_server_settings.dat");

    }

    /**
     * Resolves the bare files directory for the current activity. The empty sub-path selects the
     * root itself.
     */
    public static String getRootPath() {

        return getServerPath(AppApplication.getCurrentActivity(), "");

    }

    /**
     * Uses external app storage when it is mounted and internal storage otherwise, joining a
     * non-empty sub-path with a slash. For example, "Documents" gives "<files dir>/Documents".
     * Returns an empty string if anything throws, such as a null context.
     */
    public static String getServerPath(Context context, String path) {

        String serverPath = "";

        try {

            if (isExternalMemoryAvailable()) {
                if (!TextUtils.isEmpty(path)) {
                    serverPath = String.format("%s/%s", context.getExternalFilesDir(null), path);
                } else {
                    serverPath = String.valueOf(context.getExternalFilesDir(null));
                }
            } else {
                if (!TextUtils.isEmpty(path)) {
                    serverPath = String.format("%s/%s", context.getFilesDir(), path);
                } else {
                    serverPath = String.valueOf(context.getFilesDir());
                }
            }

        } catch (Exception e) {

        }

        return serverPath;

    }

    /**
     * Loads the saved settings. When the file is empty, missing, unreadable or not valid JSON, it
     * fills in the network addresses instead.
     */
    public static void readServerConfig(Context context) {

        // The directory is created before reading so that a later saveServerConfig has somewhere
        // to write.
        String serverPath = getServerPath(context, Environment.DIRECTORY_DOCUMENTS);
        MyFtpUtils.makeServerPath(serverPath);

        String path = String.format("%s/%s", serverPath, "ftp_server_settings.dat");
        File dataFile = new File(path);

        try {

            // A missing file and an empty file both report length zero, and both go to the address
            // lookup below.
            int size = (int) dataFile.length();
            if (size > 0) {

                byte[] buffer = new byte[size];
                try (FileInputStream fis = new FileInputStream(dataFile)) {
                    fis.read(buffer);
                }

                // Decoded with the platform default charset, the same one getBytes uses in
                // saveServerConfig.
                String value = new String(buffer);
                if (!TextUtils.isEmpty(value)) {
                    // Only @Expose fields are read. Gson builds the object through its no-argument
                    // constructor, so the address and connection-string fields keep reset's empty
                    // values. getNetworkURL is not called on this path.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    Type type = new TypeToken<classMyFtpConfig>() {
                    }.getType();
                    // Replaces the shared object, so any change made to the previous instance and
                    // not yet saved is lost.
                    server_config = gson.fromJson(value, type);
                }

            } else {

                getNetworkURL(context);

            }

        } catch (IOException | JsonParseException e) {

            getNetworkURL(context);

        }

    }

    public static void saveServerConfig(Context context) {

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        String value = gson.toJson(server_config);

        String serverPath = MyFtpUtils.getServerPath(context, Environment.DIRECTORY_DOCUMENTS);
        MyFtpUtils.makeServerPath(serverPath);

        String path = String.format("%s/%s", serverPath, "ftp_server_settings.dat");
        File dataFile = new File(path);

        try {

            try (FileOutputStream fos = new FileOutputStream(dataFile)) {
                fos.write(value.getBytes());
                fos.flush();
            }

        } catch (IOException e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Fills both addresses and rebuilds the connection strings. Every branch without usable data
     * falls back to loopback, and the public address is always loopback here; checkPublicIP sets
     * the real one later.
     */
    public static void getNetworkURL(Context mContext) {

        String local_ip = "127.0.0.1";
        String public_ip = "127.0.0.1";

        if (mContext != null) {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mConnectivityManager != null) {

                // With a usable active network the Wi-Fi address is read directly. Otherwise the
                // first network known to the system is handed to getNetworkInfo.
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

                    WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    if (wm != null) {

                        WifiInfo wifiInfo = wm.getConnectionInfo();

                        if (wifiInfo != null) {

                            int ipAddress = wifiInfo.getIpAddress();

                            if (ipAddress == 0) {

                                local_ip = "127.0.0.1";

                            } else {

                                // The Wi-Fi address holds its first octet in the lowest byte, and
                                // each shift happens before its mask by precedence. For example,
                                // 0x0100A8C0 gives 192.168.0.1. Masking also removes the sign bits
                                // of a negative int.
                                local_ip = String.format("%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24 & 0xff);

                            }

                        } else {

                            local_ip = "127.0.0.1";

                        }

                        public_ip = "127.0.0.1";

                    } else {

                        local_ip = "127.0.0.1";
                        public_ip = "127.0.0.1";

                    }

                } else {

                    Network[] networks = mConnectivityManager.getAllNetworks();

                    if (networks != null) {

                        if (networks.length > 0) {

                            if (networks[0] != null) {

                                // Returns at once because getNetworkInfo assigns the addresses and
                                // rebuilds the strings itself, so the code at the end must not run
                                // again.
                                getNetworkInfo(mContext, mConnectivityManager.getNetworkInfo(networks[0]));

                                return;

                            } else {

                                local_ip = "127.0.0.1";
                                public_ip = "127.0.0.1";

                            }

                        } else {

                            local_ip = "127.0.0.1";
                            public_ip = "127.0.0.1";

                        }

                    } else {

                        local_ip = "127.0.0.1";
                        public_ip = "127.0.0.1";

                    }

                }

            } else {

                local_ip = "127.0.0.1";
                public_ip = "127.0.0.1";

            }

        } else {

            local_ip = "127.0.0.1";
            public_ip = "127.0.0.1";

        }

        server_config.local_ip = local_ip;
        server_config.public_ip = public_ip;

        // Must follow the assignments above, since both calls read the new addresses.
        setLocal();
        setPublic();

    }

    /**
     * Performs the same Wi-Fi lookup as getNetworkURL, but gated on the given NetworkInfo. The
     * address still comes from the Wi-Fi manager, not from the network passed in. Null or
     * unavailable info leaves both addresses at loopback.
     */
    public static void getNetworkInfo(Context mContext, NetworkInfo mNetworkInfo) {

        String local_ip = "127.0.0.1";
        String public_ip = "127.0.0.1";

        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {

                WifiInfo wifiInfo = wm.getConnectionInfo();

                if (wifiInfo != null) {

                    int ipAddress = wifiInfo.getIpAddress();
                    if (ipAddress == 0) {

                        local_ip = "127.0.0.1";

                    } else {

                        local_ip = String.format("%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24 & 0xff);

                    }

                } else {

                    local_ip = "127.0.0.1";

                }

                public_ip = "127.0.0.1";

            } else {

                local_ip = "127.0.0.1";
                public_ip = "127.0.0.1";

            }

        } else {

            local_ip = "127.0.0.1";
            public_ip = "127.0.0.1";

        }

        server_config.local_ip = local_ip;
        server_config.public_ip = public_ip;

        setLocal();
        setPublic();

    }

    public static void setLocal() {

        if (MyFtpUtils.server_config.is_anonymous) {

            server_config.local_ftp = String.format("ftp:%s:%s:a", server_config.local_ip, server_config.ftp_port);

        } else {

            server_config.local_ftp = String.format("ftp:%s:%s", server_config.local_ip, server_config.ftp_port);

        }

    }

    /**
     * Uses the same format as setLocal, built from public_ip instead.
     */
    public static void setPublic() {

        if (MyFtpUtils.server_config.is_anonymous) {

            server_config.public_ftp = String.format("ftp:%s:%s:a", server_config.public_ip, server_config.ftp_port);

        } else {

            server_config.public_ftp = String.format("ftp:%s:%s", server_config.public_ip, server_config.ftp_port);

        }

    }

    /**
     * Sets both addresses to loopback and rebuilds both connection strings to match.
     */
    public static void resetIp() {

        server_config.local_ip = "127.0.0.1";
        server_config.public_ip = "127.0.0.1";

        setLocal();
        setPublic();

    }

    public static boolean isExternalMemoryAvailable() {

        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);

    }

    /**
     * Current time in milliseconds since the epoch.
     */
    public static long getDateTime() {

        Date date = new Date();
        return date.getTime();

    }

    /**
     * Zero and negative values count as unset and become an empty string.
     */
    public static String getLongToString(long value) {

        if (value > 0) {

            return String.valueOf(value);

        }

        return "";

    }

    /**
     * Follows the same rule as getLongToString: non-positive times give an empty string.
     */
    public static String getDateTimeToString(long value) {

        if (value > 0) {

            return Utils.getDateTimeFormat(value);

        }

        return "";

    }

    /**
     * Shows value as a 600 by 600 QR code with its text underneath. Returns quietly on a null
     * context, and any inflation or dialog error is swallowed.
     */
    @SuppressLint("InflateParams")
    public static void showBarcodeAlertDialog(Context context, String value) {

        if (context == null) return;

        try {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.dialog_barcode, null);
            if (view != null) {

                ImageView iv_Barcode = view.findViewById(R.id.iv_barcode);
                if (iv_Barcode != null) {
                    iv_Barcode.setImageBitmap(createBarcodeBitmap(value, 600));
                }

                TextView tv_Message = view.findViewById(R.id.tv_message);
                if (tv_Message != null) {
                    tv_Message.setText(value);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.str_setting_barcode)
                        .setView(view);

                // Back, an outside tap and the close button all free the bitmap. dismiss() does
                // not fire the cancel listener, so the button handler recycles the bitmap itself.
                alertDialog.setOnCancelListener(dialog -> recycleBarcodeBitmap(iv_Barcode));
                AlertDialog alert = alertDialog.show();

                // Wired after show() because the handler needs the created dialog to dismiss it.
                Button btn_OK = view.findViewById(R.id.btn_close);
                if (btn_OK != null) {
                    btn_OK.setOnClickListener(v -> {
                        recycleBarcodeBitmap(iv_Barcode);
                        alert.dismiss();
                    });
                }

            }

        } catch (Exception e) {

        }

    }

    /**
     * Frees the memory of the bitmap the view shows and detaches the drawable's callback, so the
     * view must not draw it afterwards. The isRecycled check makes a second call harmless.
     */
    public static void recycleBarcodeBitmap(ImageView view) {

        if (view == null) {
            return;
        }

        try {

            Drawable drawable = view.getDrawable();
            if (drawable != null) {

                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                drawable.setCallback(null);

            }

        } catch (Exception e) {

        }

    }

    /**
     * Returns null when encoding throws. Passing null to setImageBitmap then leaves the image
     * empty.
     */
    public static Bitmap createBarcodeBitmap(String value, int size) {

        Bitmap bitmap = null;

        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.encodeBitmap(value, BarcodeFormat.QR_CODE, size, size);
        } catch (Exception e) {

        }

        return bitmap;
    }

    /**
     * A null bundle or a missing key gives an empty string.
     */
    @SuppressWarnings("ConstantConditions")
    public static String getBundleString(Bundle bundle, String key) {

        if (bundle != null) {
            return bundle.getString(key, "");
        } else {
            return "";
        }

    }

    public static boolean getBundleBoolean(Bundle bundle, String key) {

        if (bundle != null) {
            return bundle.getBoolean(key, false);
        } else {
            return false;
        }

    }

    /**
     * Returns null for a null bundle, a missing key or a lookup that throws, so callers must check
     * for null.
     */
    public static ArrayList<Parcelable> getBundleArrayParcelable(Bundle bundle, String key) {

        if (bundle != null) {
            try {
                return bundle.getParcelableArrayList(key);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Reads the display-name column of the first row. A null context, an empty result or any
     * exception leaves an empty string, and the cursor is closed in finally on every path.
     */
    public static String getDisplayNameFromUri(Context context, Uri uri) {

        String displayName = "";
        Cursor returnCursor = null;

        if (context != null) {
            try {
                returnCursor = context.getContentResolver().query(uri, null, null, null, null);
                if (returnCursor != null) {
                    returnCursor.moveToFirst();
                    int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    displayName = returnCursor.getString(index);
                }
            } catch (Exception e) {
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }

        return displayName;

    }

    /**
     * Copies the file at local_path into "Appsbackup" under the storage root. The name is appName
     * with its spaces removed plus ".apk", so "My App" becomes "MyApp.apk"; with no appName, the
     * source file's name is used. An existing file of that name is overwritten. Returns false when
     * there is no current activity or any step throws.
     */
    public static boolean backupApk(String appName, String local_path) {

        boolean result = true;

        ParentActivity mParentActivity = AppApplication.getCurrentActivity();
        if (mParentActivity != null) {

            String displayName = "";

            try {

                if (TextUtils.isEmpty(appName)) {
                    File file = new File(local_path);
                    displayName = file.getName();
                } else {
                    String appTitle = appName.replace(" ", "");
                    displayName = String.format("%s.apk", appTitle);
                }

                String dr_path = String.format("%s/%s", MyFtpUtils.getServerPath(mParentActivity.getApplicationContext(), ""), "Appsbackup");

                File dr = new File(dr_path);
                if (!dr.exists()) {
                    dr.mkdirs();
                }

                String dst_path = String.format("%s/%s", dr.getPath(), displayName);

                File dst = new File(dst_path);

                // createNewFile returns false only when it could not make the file.
                if (!dst.exists() && !dst.createNewFile()) {
                    return false;
                }

                try (FileInputStream ins = new FileInputStream(local_path);
                     FileOutputStream fos = new FileOutputStream(dst)) {

                    byte[] buffer = new byte[4096];
                    int size;

                    // read returns -1 at end of stream, which stops the loop; each chunk is
                    // written up to the number of bytes actually read.
                    while ((size = ins.read(buffer)) > 0) {
                        fos.write(buffer, 0, size);
                    }

                    fos.flush();
                }

            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                return false;
            }

            // The copy has succeeded at this point, so a failing notice does not change the result
            try {
                String message = String.format(mParentActivity.getString(R.string.str_ftp_app_backup_completion), "Appsbackup", displayName);
                Utils.ShowSnackbar(message, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
            }

        } else {
            result = false;
        }

        return result;

    }

    /**
     * The delimiter is a regular expression, as with String.split, so "." must be escaped. For
     * example, "host:2221" split on ":" gives "2221". The result is empty when there is no second
     * piece.
     */
    public static String getSplitSecondString(String value, String delimiter) {

        if (!TextUtils.isEmpty(value)) {

            String[] split = value.split(delimiter);
            if (split.length > 1) {
                return split[1];
            }

        }

        return "";

    }

    /**
     * Registers the receiver for connectivity changes, or unregisters it. Errors are swallowed,
     * such as unregistering a receiver that was never registered, so each registration should be
     * paired with one unregister on the same context.
     */
    public static void setBroadcastReceiver(Context context, BroadcastReceiver bcReceiver, boolean isRegister) {

        try {

            if (isRegister) {

                IntentFilter mMediaFilter = new IntentFilter();
                mMediaFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(bcReceiver, mMediaFilter);

            } else {

                context.unregisterReceiver(bcReceiver);

            }

        } catch (Exception e) {
        }

    }

    /**
     * Sends dialog message 0 before the lookup and message 1 after a non-empty reply. An empty
     * reply or an error sends no follow-up. The request runs on the computation scheduler and its
     * result is handled on the main thread.
     */
    public static void checkPublicIP() {

        Utils.SendMessageDialog(0, 0, 0, 0);

        Single.fromCallable(() -> {

            String result = "";

            try {

                HttpURLConnectionUtil util = new HttpURLConnectionUtil("http://www.publicip.example/mobile/publicinet.php");
                // Any failure leaves an empty string, which onSuccess ignores.
                result = util.execute("");

            } catch (Exception e) {

            }

            return result;

        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<String>() {

                    @Override
                    public void onSuccess(@NonNull String value) {
                        if (!TextUtils.isEmpty(value)) {
                            // Removes every whitespace character, including a trailing newline.
                            String addr = value.replaceAll("\\s+", "");
                            // Any reply longer than 16 characters without its whitespace is taken
                            // as not being an address and falls back to loopback.
                            if (addr.length() > 16) {
                                addr = "127.0.0.1";
                            }

                            // Updates only the public side; the local address and its string are
                            // left untouched.
                            MyFtpUtils.getFtpServerConfig().public_ip = addr;

                            MyFtpUtils.setPublic();

                            Utils.SendMessageDialog(1, 0, 0, 0);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                });

    }

}
