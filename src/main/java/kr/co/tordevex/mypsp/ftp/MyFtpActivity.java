/*
 * Runs a screen with two independent FTP roles: a server that runs in a foreground service, and a
 * client that shows a local file explorer beside a remote one. onCreate wires every button to one
 * of the two explorers or to the shared MyFtpControl. It cross-links the explorers so each one
 * gets the other's result receiver. Server state comes back through onReceiveResult, client state
 * comes back through rxHandleMessage, and these set m_is_server and m_is_ftp, which the toggle
 * buttons read. Activity-result launchers pass picked document URIs to the local explorer.
 * onDestroy unregisters the Wi-Fi receiver and then tears down through closeFtp, which leaves the
 * explorer and control fields null.
 */
package kr.co.tordevex.mypsp.ftp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.tordevex.mypsp.BackPressCloseHandler;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.local.AppInfoListAdapter;
import kr.co.tordevex.mypsp.ftp.local.FtpConnectSettings;
import kr.co.tordevex.mypsp.ftp.local.LocalExplorer;
import kr.co.tordevex.mypsp.ftp.remote.RemoteExplorer;
import kr.co.tordevex.mypsp.utilsmy.Utils;

/**
 * Receives server-service results through SeverMuxingResultReceiver.Receiver and client events
 * through rxHandleMessage, and keeps its UI in step with both.
 */
public class MyFtpActivity extends ParentActivity implements SeverMuxingResultReceiver.Receiver {

    /**
     * Created in onCreate; onKeyDown passes every back-key press to it instead of letting the
     * activity close directly.
     */
    private BackPressCloseHandler m_backPressCloseHandler = null;

    /**
     * True only after the service reports code 100 to onReceiveResult; cleared on codes -100 and
     * 101 and by the server button's off branch.
     */
    private boolean m_is_server = false;
    /**
     * Set by rxHandleMessage on code 200 and cleared on -200 and 201 or by the client button's off
     * branch. The client button reads it to pick connect or disconnect, and closeFtp reads it to
     * decide whether the control must be closed.
     */
    private boolean m_is_ftp = false;

    private Button m_btn_server = null;
    private Button m_btn_ftp = null;

    /**
     * Selection action bar for the local list. It starts hidden, and requestSelectReset hides it
     * again before most explorer actions.
     */
    private LinearLayout m_ll_local_del_select = null;

    private TextView m_tv_ftp_url = null;

    private ConstraintLayout rl_server_main = null;

    /**
     * The control and both explorers are built with the activity, so they are non-null until
     * closeFtp sets them to null. Every later callback checks for null because a callback can
     * still arrive after teardown.
     */
    private MyFtpControl mMyFtpControl = new MyFtpControl();
    private LocalExplorer mLocalExplorer = new LocalExplorer();
    private RemoteExplorer mRemoteExplorer = new RemoteExplorer();

    private SeverMuxingResultReceiver resultReceiver = null;

    /**
     * Holds at most one connect dialog. The client button dismisses and drops the old one before
     * it builds a new one, and the QR scan launcher sends scanned contents to whichever instance
     * is current.
     */
    private FtpConnectSettings m_ftpConnectSettings = null;

    /**
     * Registered in onCreate and unregistered in onDestroy through MyFtpUtils.setBroadcastReceiver
     * with true and false. It handles only the deprecated CONNECTIVITY_ACTION broadcast.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                // Only Wi-Fi changes matter because the server URL shown to users depends on the
                // Wi-Fi address; broadcasts for other network types are ignored.
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Network info is refreshed before setLocalFtpUrl runs, because the label
                    // reads local_ftp from the shared server config that this call is expected to
                    // update.
                    MyFtpUtils.getNetworkInfo(context, ni);
                    setLocalFtpUrl();

                    Utils.ShowSnackbar(getString(R.string.str_check_wifi_state), Toast.LENGTH_SHORT);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_ftp_main);

        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

        // The Handler is built here on the main thread, so results the service sends through this
        // receiver reach onReceiveResult on the UI thread.
        resultReceiver = new SeverMuxingResultReceiver(new Handler());
        resultReceiver.setReceiver(this);

        // The order matters: the saved config is read first, the network URL is derived next, and
        // the receiver is registered after that. All of this happens before setLocalFtpUrl reads
        // local_ftp a few lines below.
        MyFtpUtils.readServerConfig(getApplicationContext());
        MyFtpUtils.getNetworkURL(getApplicationContext());
        MyFtpUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

        m_tv_ftp_url = findViewById(R.id.tv_ftp_url);
        setLocalFtpUrl();

        rl_server_main = findViewById(R.id.rl_server_main);

        // Keep-screen-on starts enabled so that it matches the toggle, which is set to checked
        // further down.
        if(rl_server_main != null) {
            rl_server_main.setKeepScreenOn(true);
        }

        TextView tv_local_path = findViewById(R.id.tv_local_path);
        TextView tv_remote_path = findViewById(R.id.tv_remote_path);

        // Gives the control the two path labels so that it can show the current local and remote
        // directories.
        if(mMyFtpControl != null) {
            mMyFtpControl.init(tv_local_path, tv_remote_path);
        }

        RecyclerView local_folder = findViewById(R.id.local_folder);
        RecyclerView remote_folder = findViewById(R.id.remote_folder);

        // Each explorer is initialised with the other's result receiver, so both must exist before
        // either init runs. For example, a local upload reports to the remote explorer, and a
        // remote download reports to the local one.
        if(mLocalExplorer != null && mRemoteExplorer != null) {
            mLocalExplorer.init(local_folder, mMyFtpControl, mRemoteExplorer.getResultReceiver());
            mRemoteExplorer.init(remote_folder, mMyFtpControl, mLocalExplorer.getResultReceiver());
        }

        ImageButton button_finish = findViewById(R.id.btn_ftp_finish);
        if(button_finish != null) {
            // closeFtp runs before finish so that the explorers and the server stop at once.
            // onDestroy calls closeFtp again later, and that second call finds the fields already
            // null.
            button_finish.setOnClickListener((view)->{
                runOnUiThread(()->{
                    closeFtp();
                    this.finish();
                });
            });
        }

        ToggleButton button_keepscreen = findViewById(R.id.btn_keepscreen);
        if(button_keepscreen != null) {
            button_keepscreen.setChecked(true);
            // Each tap reads the toggle's new checked state and applies it to the root layout,
            // then shows a snackbar naming the new mode. Nothing happens if the root layout was
            // not found.
            button_keepscreen.setOnClickListener(view -> {

                if(rl_server_main != null) {
                    String ts = "";

                    if (button_keepscreen.isChecked()) {
                        ts = getString(R.string.str_keepscreen_on);
                        rl_server_main.setKeepScreenOn(true);
                    } else {
                        ts = getString(R.string.str_keepscreen_off);
                        rl_server_main.setKeepScreenOn(false);
                    }

                    Utils.ShowSnackbar(ts, Toast.LENGTH_LONG);
                }
            });
        }

        Button btn_qrcode = findViewById(R.id.btn_qrcode);
        if(btn_qrcode != null) {
            // Shows the current local_ftp URL as a QR code so that another device can scan it and
            // connect.
            btn_qrcode.setOnClickListener((view)->{
                runOnUiThread(()->{
                    MyFtpUtils.showBarcodeAlertDialog(this, MyFtpUtils.getFtpServerConfig().local_ftp);
                });
            });
        }

        Button btn_browser = findViewById(R.id.btn_file_homepage);
        if(btn_browser != null) {
            // Opens the configured ROM homepage in a Custom Tab.
            btn_browser.setOnClickListener((v)->{
                runOnUiThread(()->{
                    Utils.execCustomTabsIntent(MyFtpUtils.getFtpServerConfig().homepage_roms);
                });
            });
        }

        Button btn_file_browser = findViewById(R.id.btn_file_browser);
        if(btn_file_browser != null) {
            btn_file_browser.setOnClickListener((v)->{
                runOnUiThread(()->{
                    // Tries the device maker's file manager first, opened at the public Downloads
                    // folder, but only when the manufacturer string matches and that app's launch
                    // intent exists. Otherwise it falls back to the system downloads view. Any
                    // exception, such as no activity handling the intent, is shown as a snackbar.
                    try {
                        String manufacturer = Build.MANUFACTURER;

                        boolean is_start = false;
                        if(manufacturer != null) {
                            if (manufacturer.equalsIgnoreCase("samsung")) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                                if (intent != null) {
                                    intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                                    intent.putExtra("samsung.myfiles.intent.extra.START_PATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                                    startActivity(intent);
                                    is_start = true;
                                }
                            }
                        }

                        if(!is_start) {
                            Intent browserIntent = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
                            startActivity(browserIntent);
                        }

                    } catch (Exception e) {
                       Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                    }
                });
            });
        }

        Button btn_settings = findViewById(R.id.btn_settings);
        if(btn_settings != null) {
            btn_settings.setOnClickListener((view)->{
                runOnUiThread(()->{
                    // The settings dialog gets the URL label so that it can refresh it, and gets
                    // the current server state; the state is a snapshot taken at the moment of the
                    // tap.
                    new MyFtpSettings(
                            MyFtpActivity.this,
                            m_tv_ftp_url,
                            m_is_server).show();
                });
            });
        }

        ImageButton button_local_home = findViewById(R.id.button_local_home);
        if(button_local_home != null) {
            button_local_home.setOnClickListener((view)->{
                runOnUiThread(()->{
                    // Clears any selection, drops the stored local path so that the explorer
                    // returns to its root, and relists the files.
                    requestSelectReset();

                    if(mMyFtpControl != null) {
                        mMyFtpControl.removeLocalPath();
                        if(mLocalExplorer != null) mLocalExplorer.requestListFiles();
                    }

                    // Shows an informational dialog with the local server path after each home
                    // tap. Once the user picks "don't show", the preference becomes true and the
                    // dialog is skipped from then on.
                    final String STR_KEY = "local_home_gone";

                    final boolean bChkAlert = Utils.getBooleanPref(getApplicationContext(), STR_KEY, false);
                    if(!bChkAlert) {
                        AlertDialog.Builder alert_normal = new AlertDialog.Builder(MyFtpActivity.this);
                        alert_normal.setMessage(MyFtpUtils.getServerPath(getApplicationContext(), ""));

                        alert_normal.setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> {

                            Utils.setBooleanPref(getApplicationContext(), STR_KEY, true);

                            dialog.dismiss();
                        });

                        alert_normal.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        alert_normal.setTitle(R.string.str_ftp_local_home);
                        alert_normal.show();
                    }
                });
            });
        }

        ImageButton btn_local_newfolder = findViewById(R.id.btn_local_newfolder);
        if(btn_local_newfolder != null) {
            btn_local_newfolder.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mLocalExplorer != null) mLocalExplorer.requestCreateNewFolder();
                });
            });
        }

        ImageButton btn_local_newfile = findViewById(R.id.btn_local_newfile);
        if(btn_local_newfile != null) {
            btn_local_newfile.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mLocalExplorer != null) mLocalExplorer.requestCreateNewFile();
                });
            });
        }

        // Unlike the other local actions, going up a folder does not reset the selection first.
        ImageButton btn_local_upfolder = findViewById(R.id.btn_local_upfolder);
        if(btn_local_upfolder != null) {
            btn_local_upfolder.setOnClickListener((view)->{
                runOnUiThread(()->{
                    if(mLocalExplorer != null) mLocalExplorer.requestUpFolder();
                });
            });
        }

        ImageButton btn_local_refresh = findViewById(R.id.btn_local_refresh);
        if(btn_local_refresh != null) {
            btn_local_refresh.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mLocalExplorer != null) mLocalExplorer.requestListFiles();
                });
            });
        }

        ImageButton btn_local_sort = findViewById(R.id.btn_local_sort);
        if(btn_local_sort != null) {
            btn_local_sort.setOnClickListener((view)->{
                runOnUiThread(()->{
                   requestSelectReset();

                   if(mLocalExplorer != null) {
                       // requestSort flips the sort direction and returns the new one: true shows
                       // the up arrow and false shows the down arrow.
                       if(mLocalExplorer.requestSort()) {
                           btn_local_sort.setImageResource(R.drawable.vector_ftp_sort_up);
                       } else {
                           btn_local_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
                       }
                   }
                });
            });
        }

        ImageButton btn_local_select = findViewById(R.id.btn_local_select);
        if(btn_local_select != null) {
            btn_local_select.setOnClickListener((view)->{
                runOnUiThread(()->{
                    // The upload dialog chooses between folder mode and file mode with a checkbox
                    // whose state is stored in the ftp_use_folder preference.
                    requestSelectReset();

                    // An AtomicReference is used because the lambdas below must both change and
                    // read this flag, and local variables captured by lambdas must stay
                    // effectively final.
                    AtomicReference<Boolean> checkedItem = new AtomicReference<>(Utils.getBooleanPref(getApplicationContext(), "ftp_use_folder", false));

                    try {
                        View ftpLayout = getLayoutInflater().inflate(R.layout.ftp_upload_dialog, null, false);

                        CheckBox cb_use_folder = ftpLayout.findViewById(R.id.cb_use_folder);
                        cb_use_folder.setChecked(checkedItem.get());
                        cb_use_folder.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            checkedItem.set(isChecked);
                            Utils.setBooleanPref(getApplicationContext(), "ftp_use_folder", isChecked);
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);
                        builder.setMessage(R.string.str_ftp_select_upload_message);
                        builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> {
                            dialog.dismiss();
                        });
                        // The positive button uploads and the neutral button copies locally. Each
                        // uses a folder-tree picker or a multi-file picker, chosen by the
                        // checkbox. For example, checked plus neutral runs
                        // startActivityResultLocalFolderCopy, which passes the tree URI to
                        // requestLocalCopySelectFolder.
                        builder.setPositiveButton(R.string.str_popup_select, (dialog, which) -> {
                            dialog.dismiss();
                            if(checkedItem.get()) {
                                // The folder picker asks for read and write grants with prefix and
                                // persistable flags, and it is limited to local storage.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                startActivityResultLocalFolderUpload.launch(intent);
                            } else {
                                // The file picker accepts any MIME type and allows several items;
                                // several items come back as ClipData, which the launchers handle.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setType("*/*");
                                startActivityResultLocalFileUpload.launch(intent);
                            }
                        });

                        builder.setNeutralButton(R.string.str_btn_ftp_getfile, (dialog, which) -> {
                            dialog.dismiss();
                            if(checkedItem.get()) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                startActivityResultLocalFolderCopy.launch(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setType("*/*");
                                startActivityResultLocalFileCopy.launch(intent);
                            }
                        });

                        builder.setTitle(R.string.str_btn_ftp_upload);
                        builder.setView(ftpLayout);
                        builder.show();
                    } catch (Exception ignore) { }
                });
            });
        }

        ImageButton button_remote_apk = findViewById(R.id.button_remote_apk);
        if(button_remote_apk != null) {
            // The app-list button starts hidden, but its listener is still attached, so it works
            // if some other code makes it visible.
            button_remote_apk.setVisibility(View.GONE);
            button_remote_apk.setOnClickListener((view)->{
                runOnUiThread(this::AlertApkList);
            });
        }

        ImageButton button_remote_home = findViewById(R.id.button_remote_home);
        if(button_remote_home != null) {
            button_remote_home.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();

                    // Clears the stored remote path. The list is reloaded only while the control
                    // reports a client connection; without one there is nothing to list.
                    if(mMyFtpControl != null) {
                        mMyFtpControl.removeRemotePath();
                        if(mMyFtpControl.isFTPClient()) {
                            if(mRemoteExplorer != null) mRemoteExplorer.requestListFiles();
                        }
                    }

                    // Same one-time hint pattern as local home, with its own preference key. The
                    // message is the remote root "/".
                    final String STR_KEY = "remote_home_gone";
                    final boolean bChkAlert = Utils.getBooleanPref(getApplicationContext(), STR_KEY, false);

                    if(!bChkAlert) {
                        AlertDialog.Builder alert_normal = new AlertDialog.Builder(MyFtpActivity.this);
                        alert_normal.setMessage("/");

                        alert_normal.setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> {

                            Utils.setBooleanPref(getApplicationContext(), STR_KEY, true);

                            dialog.dismiss();
                        });

                        alert_normal.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        alert_normal.setTitle(R.string.str_ftp_remote_home);
                        alert_normal.show();
                    }
                });
            });
        }

        ImageButton button_remote_newfolder = findViewById(R.id.btn_remote_newfolder);
        if(button_remote_newfolder != null) {
            button_remote_newfolder.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mRemoteExplorer != null) mRemoteExplorer.requestCreateNewFolder();
                });
            });
        }

        ImageButton button_remote_newfile = findViewById(R.id.btn_remote_newfile);
        if(button_remote_newfile != null) {
            button_remote_newfile.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mRemoteExplorer != null) mRemoteExplorer.requestCreateNewFile();
                });
            });
        }

        ImageButton button_remote_upfolder = findViewById(R.id.btn_remote_upfolder);
        if(button_remote_upfolder != null) {
            button_remote_upfolder.setOnClickListener((view)->{
                runOnUiThread(()->{
                    // Like its local counterpart, going up a remote folder keeps the current
                    // selection.
                    if(mRemoteExplorer != null) mRemoteExplorer.requestUpFolder();
                });
            });
        }

        ImageButton button_remote_refresh = findViewById(R.id.btn_remote_refresh);
        if(button_remote_refresh != null) {
            button_remote_refresh.setOnClickListener((view)->{
                runOnUiThread(()->{
                    requestSelectReset();
                    if(mRemoteExplorer != null) mRemoteExplorer.requestListFiles();
                });
            });
        }

        ImageButton btn_remote_sort = findViewById(R.id.btn_remote_sort);
        if(btn_remote_sort != null) {
            btn_remote_sort.setOnClickListener((view)->{
                runOnUiThread(()->{
                   requestSelectReset();

                   if(mRemoteExplorer != null) {
                       if(mRemoteExplorer.requestSort()) {
                           btn_remote_sort.setImageResource(R.drawable.vector_ftp_sort_up);
                       } else {
                           btn_remote_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
                       }
                   }
                });
            });
        }

        m_btn_server = findViewById(R.id.btn_server);
        if(m_btn_server != null) {
            m_btn_server.setOnClickListener((v)-> {
                // Turning the server off stops the service and clears the flag at once. Turning it
                // on only starts the service, and m_is_server becomes true only when the service
                // sends result code 100.
                if (m_is_server) {
                    //OFF
                    stopServer();
                    m_is_server = false;
                } else {
                    //On
                    Intent pIntent = new Intent(getApplicationContext(), MyFtpServerService.class);
                    // The service uses these extras: the result receiver to reply through, a
                    // request name, a start command and a request code.
                    pIntent.putExtra("RECEIVER", resultReceiver);
                    pIntent.putExtra("REQ_NAME", "FTP SERVER");
                    pIntent.putExtra("REQ_CONTROL", "SERVER_START");
                    pIntent.putExtra("REQ_CODE", 1);

                    startServerMuxingService(pIntent);
                }
            });
        }

        m_btn_ftp = findViewById(R.id.btn_ftp);
        if(m_btn_ftp != null) {
            m_btn_ftp.setOnClickListener((view)->{
                // Disconnecting closes the control immediately, while connecting opens
                // FtpConnectSettings. m_is_ftp becomes true only when rxHandleMessage receives
                // code 200.
                if(m_is_ftp) {
                    //OFF
                    stopFtp();
                    m_is_ftp = false;
                } else {
                    //On
                    if(m_ftpConnectSettings != null) {
                        if(m_ftpConnectSettings.isShowing()) {
                            m_ftpConnectSettings.dismiss();
                        }
                        m_ftpConnectSettings = null;
                    }
                    m_ftpConnectSettings = new FtpConnectSettings(MyFtpActivity.this, mMyFtpControl);
                    m_ftpConnectSettings.show();
                }
            });
        }

        m_ll_local_del_select = findViewById(R.id.ll_local_del_select);
        // Hides the selection bar on startup; the explorer is expected to show it later through
        // setVisibilityLocalDelete.
        setVisibilityLocalDelete(false);

        Button btn_del_select_cancel = findViewById(R.id.btn_del_select_cancel);
        if(btn_del_select_cancel != null) {
            btn_del_select_cancel.setOnClickListener((v)->{
                runOnUiThread(this::requestSelectReset);
            });
        }

        Button btn_del_select_all = findViewById(R.id.btn_del_select_all);
        if(btn_del_select_all != null) {
            btn_del_select_all.setOnClickListener((view)->{
                runOnUiThread(()->{
                    // Marks every local entry as selected; the bar stays visible.
                    if(mLocalExplorer != null) mLocalExplorer.requestSelectCheckAll();
                });
            });
        }

        Button btn_del_select_del = findViewById(R.id.btn_del_select_del);
        if(btn_del_select_del != null) {
            btn_del_select_del.setOnClickListener((view)->{
                runOnUiThread(()->{

                    if(mLocalExplorer != null) {
                        // With more than one entry in the list, the action needs at least one
                        // selected file and a confirmation dialog. With one entry or none, the
                        // explorer's delete runs directly with no prompt. For example,
                        // listFileSize 3 with nothing selected shows the "not selected" snackbar.
                        if(mLocalExplorer.listFileSize() > 1) {
                            if(mLocalExplorer.isSelectFiles()) {
                                alertSelectDelete();
                            } else {
                                Utils.ShowSnackbar(R.string.str_ftp_delete_not_select, Toast.LENGTH_SHORT);
                            }
                        } else {
                            mLocalExplorer.requestSelectDelete();
                        }
                    }
                });
            });
        }

        Button btn_del_select_up = findViewById(R.id.btn_del_select_up);
        if(btn_del_select_up != null) {
            btn_del_select_up.setOnClickListener((view)->{
                runOnUiThread(()->{

                    if(mLocalExplorer != null) {
                        // The upload button follows the same rule as delete: more than one entry
                        // needs a selection and a confirmation, and otherwise requestSelectUpload
                        // runs directly.
                        if(mLocalExplorer.listFileSize() > 1) {
                            if(mLocalExplorer.isSelectFiles()) {
                                alertSelectUpload();
                            } else {
                                Utils.ShowSnackbar(R.string.str_ftp_upload_not_select, Toast.LENGTH_SHORT);
                            }
                        } else {
                            mLocalExplorer.requestSelectUpload();
                        }
                    }

                });
            });
        }
    }

    /**
     * Confirms a multi-item local delete. The explorer acts only on the positive button, and
     * cancel just closes the dialog.
     */
    private void alertSelectDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);

        builder.setTitle(R.string.str_ftp_delete_select_title);
        builder.setMessage(getString(R.string.str_title_ftp_delete_contents));
        builder.setNegativeButton(R.string.str_popup_cancel2, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, which) -> {
            dialog.dismiss();

            if(mLocalExplorer != null) {
                mLocalExplorer.requestSelectDelete();
            }
        });

        builder.show();
    }

    /**
     * Confirms a multi-item upload of the selected local entries, with the same cancel-or-act
     * pattern as alertSelectDelete.
     */
    private void alertSelectUpload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);

        builder.setTitle(R.string.str_ftp_upload_select_title);
        builder.setMessage(getString(R.string.str_title_ftp_upload_contents));
        builder.setNegativeButton(R.string.str_popup_cancel2, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(R.string.str_btn_ftp_upload, (dialog, which) -> {
            dialog.dismiss();

            if(mLocalExplorer != null) {
                mLocalExplorer.requestSelectUpload();
            }
        });

        builder.show();
    }

    /**
     * Lists the apps that have launcher activities, sorted by label ignoring case, in a dialog.
     * The adapter reports picks to the local explorer's result receiver.
     */
    private void AlertApkList() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            final PackageManager pm = this.getPackageManager();
            final List<ResolveInfo> ril = pm.queryIntentActivities(intent, 0);
            List<ApplicationInfo> filterInfo = new ArrayList<>();

            // Each launcher activity adds its application's info. The ResolveInfo list is cleared
            // afterwards because only the ApplicationInfo entries are kept.
            for (ResolveInfo info : ril) {
                filterInfo.add(info.activityInfo.applicationInfo);
            }

            ril.clear();
            // Labels are loaded through the PackageManager inside the comparator, so each
            // comparison loads two labels.
            filterInfo.sort((info1, info2) -> {
                final String s1 = info1.loadLabel(pm).toString();
                final String s2 = info2.loadLabel(pm).toString();
                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(MyFtpActivity.this);

            LayoutInflater pLayoutInflater = getLayoutInflater();
            View dialogView = null;
            if(pLayoutInflater != null) {
                dialogView = pLayoutInflater.inflate(R.layout.applist_ftp_dialog, null);
            }

            if(dialogView != null) {
                RecyclerView recyclerView = dialogView.findViewById(R.id.listview );
                if(recyclerView != null) {
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(layoutManager);

                    AppInfoListAdapter adapter = new AppInfoListAdapter(
                            filterInfo,
                            mLocalExplorer != null ? mLocalExplorer.getResultReceiver() : null
                    );
                    recyclerView.setAdapter(adapter);
                }

                builder.setView(dialogView);
                builder.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                    filterInfo.clear();
                    dialog.dismiss();
                });
            }

            // The dialog cannot be closed by back or by an outside touch, so the cancel button,
            // which also empties the list, is the intended way out.
            builder.setCancelable(false);
            builder.setTitle(R.string.str_ftp_backup_title);
            builder.show();

        } catch (Exception e) {
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only closes the client connection; the caller clears m_is_ftp, and the button text changes
     * when rxHandleMessage reports the disconnect.
     */
    private void stopFtp() {
        if(mMyFtpControl != null) {
            mMyFtpControl.close();
        }
    }

    /**
     * Reads local_ftp from the shared config each time, so calling it after the config or network
     * info changes refreshes the label.
     */
    public void setLocalFtpUrl() {
        if(m_tv_ftp_url != null) {
            m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        }
    }

    /**
     * Toggle overload: it flips the selection bar between visible and gone from its current state.
     */
    public void setVisibilityLocalDelete() {
        if(m_ll_local_del_select != null) {
            if(m_ll_local_del_select.getVisibility() == View.VISIBLE) {
                m_ll_local_del_select.setVisibility(View.GONE);
            } else {
                m_ll_local_del_select.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Explicit overload: true shows the bar and false removes it from layout with GONE.
     */
    public void setVisibilityLocalDelete(boolean show) {
        if(m_ll_local_del_select != null) {
            m_ll_local_del_select.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the local list to its no-selection state. Most explorer buttons call this first so
     * that a pending multi-select never applies to a new action.
     */
    public void requestSelectReset() {
        setVisibilityLocalDelete(false);
        if(mLocalExplorer != null)  mLocalExplorer.requestSelectEmpty();
    }

    /**
     * Starts the service with startForegroundService; Android expects a service started this way
     * to call startForeground soon after.
     */
    private void startServerMuxingService(Intent intent) {
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Stops the service directly, with no result-code round trip; callers that track m_is_server
     * update it themselves.
     */
    private void stopServer() {
        stopService(new Intent(getApplicationContext(), MyFtpServerService.class));
    }

    /**
     * Called when settings change. It stops the server only if it is running and tells the user in
     * Korean or English, depending on Utils.getLanguageKo.
     */
    public void stopServer_settings() {
        if(m_is_server) {
            stopServer();
            if(Utils.getLanguageKo()) {
                Utils.ShowSnackbar("설정이 변경되어 서버실행을 종료합니다.", Toast.LENGTH_SHORT);
            } else {
                Utils.ShowSnackbar("The setting has been changed and the server execution ends.", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is always consumed, and BackPressCloseHandler decides whether to close;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(m_backPressCloseHandler != null) {
                m_backPressCloseHandler.onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The network receiver is unregistered first so that no Wi-Fi broadcast touches the views
        // during teardown. After that, closeFtp runs and then the superclass.
        MyFtpUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);

        closeFtp();
        super.onDestroy();
    }

    /**
     * Synchronized because it is reached both from the finish button and from onDestroy. The
     * server service is stopped unconditionally, and the control is closed only while m_is_ftp
     * is true. Exceptions during teardown are swallowed.
     */
    private synchronized void closeFtp() {
        // Stopping the server happens before the guarded block, so an exception while closing an
        // explorer cannot stop the service shutdown from running.
        stopServer();
        try {

            if(mLocalExplorer != null) {
                mLocalExplorer.requestClose();
                // Setting each field to null after closing makes a second closeFtp call, as from
                // the finish button followed by onDestroy, skip these steps.
                mLocalExplorer = null;
            }

            if(mRemoteExplorer != null) {
                mRemoteExplorer.requestClose();
                mRemoteExplorer = null;
            }

            if(mMyFtpControl != null) {
                if(m_is_ftp) {
                    mMyFtpControl.close();
                }
                mMyFtpControl = null;
            }

        } catch (Exception ignore) { }
    }

    /**
     * Posts through runOnUiThread so that callers can use it from any thread; the button is
     * checked for null when the post runs.
     */
    private void setTextButtonServer(final int resId) {
        runOnUiThread(() -> {
            if(m_btn_server != null) {
                m_btn_server.setText(getString(resId));
            }
        });
    }

    /**
     * Along with the client button text, it resets the remote sort icon to the down arrow, so the
     * icon starts from its default after each connect or disconnect.
     */
    private void setTextButtonClient(final int resId) {
        runOnUiThread(() -> {
            if(m_btn_ftp != null) {
                m_btn_ftp.setText(getString(resId));
            }

            ImageButton btn_remote_sort = findViewById(R.id.btn_remote_sort);
            if(btn_remote_sort != null) {
                btn_remote_sort.setImageResource(R.drawable.vector_ftp_sort_dn);
            }
        });
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Runs under the activity's monitor, the same lock that closeFtp takes, so a service
        // result and teardown never change state at the same time.
        synchronized (this) {

            switch (resultCode) {
                // Code -100 means a server error: the service is stopped, the flag is cleared, the
                // button goes back to "start" and the error is shown. Codes other than -100, 100
                // and 101 are ignored.
                case -100: {
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_error), Toast.LENGTH_LONG);
                    break;
                }

                // Code 100 is the only place where m_is_server becomes true, and the button
                // switches to "stop".
                case 100: {
                    m_is_server = true;
                    setTextButtonServer(R.string.str_btn_server_stop);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_ready), Toast.LENGTH_SHORT);
                    break;
                }

                // Code 101 is a normal server end and is handled like -100, with the end message
                // instead of the error message.
                case 101: {
                    stopServer();
                    m_is_server = false;
                    setTextButtonServer(R.string.str_btn_server_start);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_end), Toast.LENGTH_SHORT);
                    break;
                }
            }
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {

        switch (msg.what) {
            // Code 200 means the client connected: the remote list loads, m_is_ftp becomes true
            // and the button switches to "stop".
            case 200: {
                if(mRemoteExplorer != null) {
                    mRemoteExplorer.requestListFiles();
                }
                m_is_ftp = true;
                setTextButtonClient(R.string.str_btn_ftp_stop);
                Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_ready), Toast.LENGTH_SHORT);
                break;
            }

            case -200: {
                // Code -200 means the connection attempt ended without a connection. The flag and
                // button are reset, and an error is shown only when arg1 is -2, so other arg1
                // values reset the UI silently.
                m_is_ftp = false;
                setTextButtonClient(R.string.str_btn_ftp_start);

                if(msg.arg1 == -2) {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_error), Toast.LENGTH_SHORT);
                }

                break;
            }

            case 201: {
                // Code 201 means an established session closed: the remote explorer is closed and
                // the UI is reset. When arg1 is 1 the end-with-error message is shown, and any
                // other value shows the normal end message.
                if(mRemoteExplorer != null) {
                    mRemoteExplorer.requestClose();
                }

                m_is_ftp = false;
                setTextButtonClient(R.string.str_btn_ftp_start);

                if(msg.arg1 == 1) {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end_error), Toast.LENGTH_SHORT);
                } else {
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end), Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    }

    /**
     * Result of the folder-tree picker for a local copy. On RESULT_OK with a non-empty tree URI
     * string, it calls requestLocalCopySelectFolder. Cancellation, empty data and exceptions all
     * do nothing.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK) {
                    try {

                        Intent data = result.getData();
                        if(data != null) {
                            String sDataString = data.getDataString();
                            if(!TextUtils.isEmpty(sDataString)) {
                                if(mLocalExplorer != null) {
                                    mLocalExplorer.requestLocalCopySelectFolder(sDataString);
                                }
                            }
                        }

                    } catch (Exception ignore) { }
                }
            });

    /**
     * Result of the multi-file picker for a local copy. Several picks arrive as ClipData and a
     * single pick arrives as the intent's data URI.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK) {
                    try {

                        Intent data = result.getData();
                        if(data != null) {
                            ClipData clipData = data.getClipData();
                            if(clipData != null) {
                                final ArrayList<Uri> pList = new ArrayList<>();
                                final int count = clipData.getItemCount();
                                // Items with a null URI are skipped. If no URI is left, for
                                // example ClipData with two items and both null, nothing is
                                // requested.
                                for (int i = 0; i < count; i++) {
                                    Uri item = clipData.getItemAt(i).getUri();
                                    if(item != null) pList.add(item);
                                }

                                if(pList.size() > 0) {

                                    if(mLocalExplorer != null) {
                                        mLocalExplorer.requestLocalCopySelectFileMulti(pList);
                                    }
                                }

                            } else {
                                // A single pick passes the URI string together with a display name
                                // looked up from the same URI. Failures here are shown as a
                                // snackbar, unlike the folder launchers, which swallow them.
                                String sDataString = data.getDataString();
                                if(!TextUtils.isEmpty(sDataString)) {
                                    if(mLocalExplorer != null) {
                                        mLocalExplorer.requestLocalCopySelectFile(sDataString, MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), data.getData()));
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                    }
                }
            });


    /**
     * Tree-URI counterpart for upload: on RESULT_OK with a non-empty URI string, the folder goes
     * to requestUploadSelectFolder.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderUpload = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if(data != null) {
                            String sDataString = data.getDataString();
                            if(!TextUtils.isEmpty(sDataString)) {
                                if(mLocalExplorer != null) {
                                    mLocalExplorer.requestUploadSelectFolder(sDataString);
                                }
                            }
                        }

                    } catch (Exception ignore) { }
                }
            });

    /**
     * Upload counterpart of the file-copy launcher: ClipData leads to the multi-file request, and
     * a single data URI leads to the single-file request with its display name.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileUpload = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if(data != null) {
                            ClipData clipData = data.getClipData();
                            if(clipData != null) {
                                final ArrayList<Uri> pList = new ArrayList<>();
                                final int count = clipData.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    final Uri item = clipData.getItemAt(i).getUri();
                                    if(item != null) pList.add(item);
                                }

                                if(pList.size() > 0) {
                                    if(mLocalExplorer != null) {
                                        mLocalExplorer.requestUploadSelectFileMulti(pList);
                                    }
                                }

                            } else {
                                final String sDataString = data.getDataString();
                                if(!TextUtils.isEmpty(sDataString)) {
                                    if(mLocalExplorer != null) {
                                        mLocalExplorer.requestUploadSelectFile(sDataString, MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), data.getData()));
                                    }
                                }
                            }

                        }
                    } catch (Exception ignore) { }
                }
            });

    /**
     * Result of the QR scanner. Null contents means the scan was cancelled, and the user sees a
     * toast in Korean or English. Otherwise the scanned text goes to the current connect dialog,
     * if one exists.
     */
    public final ActivityResultLauncher<ScanOptions> startActivityResultFtpConnect = registerForActivityResult(
            new ScanContract(),
            result -> {
                if(result.getContents() == null) {
                    if(Utils.getLanguageKo()) {
                        Utils.ShowToast("QRcode 읽어오기 취소되었습니다.", Toast.LENGTH_LONG);
                    } else {
                        Utils.ShowToast("QRcode read canceled.", Toast.LENGTH_LONG);
                    }
                } else {
                    if(m_ftpConnectSettings != null) {
                        m_ftpConnectSettings.ConnectQrcode(result.getContents());
                    }
                }
            });

    /**
     * Launches the QR scanner once the camera permission is granted. If the user denied it before,
     * this shows a dialog that links to the app's settings page. Otherwise it requests the
     * permission with code 14, which onRequestPermissionsResult handles.
     */
    public void checkPermission_barcode() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA )
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                String sMessage = Utils.getLanguageKo()
                        ? "권한(카메라)이 거부되었습니다.\nQRCODE를 스캔하려면 카메라에 액세스할 수 있어야 합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다."
                        : "Permission(Camera) is denied.\nThe camera must be accessible to scan qrcode.\nIf you want to use it, you need to manually grant the permission in the settings.";

                AlertDialog.Builder alert = new AlertDialog.Builder(MyFtpActivity.this);
                alert.setTitle(R.string.str_popup_title);
                alert.setMessage(sMessage);
                alert.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {

                    try {
                        // Opens this app's details page in system settings as a new task that
                        // stays out of history and recents. If no activity can handle this intent,
                        // the error is shown as a toast.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }

                });
                alert.setNegativeButton(R.string.str_popup_cancel, null);
                alert.show();

            } else {
                // Request code 14 must match the branch in onRequestPermissionsResult that starts
                // the scan after the user grants access.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, 14);
            }

        } else {
            runOnUiThread(()->{
                ScanOptions options = new ScanOptions();
                options.setBeepEnabled(true);
                startActivityResultFtpConnect.launch(options);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 14 is the camera request from checkPermission_barcode: a grant starts the scan, and
        // anything else shows a toast. An empty grantResults array, as when the request is
        // interrupted, counts as denied.
        if (requestCode == 14) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                runOnUiThread(()->{
                    ScanOptions options = new ScanOptions();
                    options.setBeepEnabled(true);
                    startActivityResultFtpConnect.launch(options);
                });

            } else {
                //일부 요구한 permission 을 승낙하지 않았을경우의 플로우 진행.
                Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
            }
        } else if(requestCode == 24) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                //일부 요구한 permission 을 승낙하였을경우의 플로우 진행.
                Utils.ShowToast(getString(R.string.str_permission_storage_ok), Toast.LENGTH_LONG);
            } else {
                //일부 요구한 permission 을 승낙하지 않았을경우의 플로우 진행.
                Utils.ShowToast(getString(R.string.str_permission_storage), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Whatever result the editor returns, the local list is reloaded so that edits made there show
     * up.
     */
    public final ActivityResultLauncher<Intent> startActivityResultMyEditor = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(mLocalExplorer != null) {
                    mLocalExplorer.requestListFiles();
                }
            });
}
