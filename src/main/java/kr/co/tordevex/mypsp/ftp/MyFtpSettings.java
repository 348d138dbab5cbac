/*
 * A dialog for editing the shared FTP server config held by MyFtpUtils, which also shows the local
 * and public FTP URLs built from it. onCreate refreshes the config and network URL, then
 * setSettingUI() fills each field. Each field's listener writes straight into the config and
 * rebuilds both URLs. Closing through dismiss() recomputes the local URL, copies it into the
 * caller's TextView and saves the config. If the current activity is MyFtpActivity, it then calls
 * that activity's stopServer_settings(). The nested AsyncTaskConnectServer checks on a background
 * thread whether the public IP and port accept a TCP connection, with a timeout and a cancellable
 * progress dialog.
 */
package kr.co.tordevex.mypsp.ftp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.ParentDialog;
import kr.co.tordevex.mypsp.ParentThread;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MyFtpSettings extends ParentDialog {
    /**
     * An optional label owned by the caller; dismiss() writes the final local FTP URL into it.
     */
    private final TextView m_tv_ftp_url;
    /**
     * Fixed at construction; the public port check refuses to run when it is false.
     */
    private final boolean m_is_server;
    private TextView m_tv_local_ftp;
    private TextView m_tv_public_ftp;

    public MyFtpSettings(Context context, TextView tv_ftp_url, boolean is_server) {
        super(context);

        createHandler(this);

        m_tv_ftp_url = tv_ftp_url;
        m_is_server = is_server;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewAttr(R.layout.server_ftp_settings);

        Button btn_public_ip = findViewById(R.id.btn_public_ip);
        if (btn_public_ip != null) {
            btn_public_ip.setOnClickListener(v -> {
                // Does nothing while Utils reports no network.
                if (!Utils.getNetworkState()) return;
                MyFtpUtils.checkPublicIP();
            });
        }
        Button btn_default = findViewById(R.id.btn_default);
        if (btn_default != null) {
            btn_default.setOnClickListener(v -> {
                // The reset only changes the in-memory config. The dismiss() call below recomputes
                // the local URL and saves the reset values.
                MyFtpUtils.getFtpServerConfig().reset();
                MyFtpUtils.getNetworkURL(getContext());
                MyFtpUtils.getFtpServerConfig().is_viewallfiles = false;
                if (Utils.getLanguageKo())
                    Utils.ShowSnackbar("설정값이 초기화 되었습니다.", Toast.LENGTH_LONG);
                else Utils.ShowSnackbar("The settings have been reset.", Toast.LENGTH_LONG);
                dismiss();
            });
        }
        Button btn_close = findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(v -> {
                // Closing still goes through the overridden dismiss(), so edits are saved and not
                // discarded.
                dismiss();
            });
        }

        // The config and network URL are refreshed before setSettingUI() copies them into the
        // fields.
        MyFtpUtils.readServerConfig(getContext());
        MyFtpUtils.getNetworkURL(getContext());

        setSettingUI();
    }

    @Override
    public void dismiss() {
        // local_ftp is recomputed first so the caller's label shows the URL for the final port and
        // credentials.
        MyFtpUtils.setLocal();
        if (m_tv_ftp_url != null) {
            m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        }

        // Each button that closes the dialog ends here, and a back-press cancel also ends in
        // dismiss(), so edits are saved on every close.
        MyFtpUtils.saveServerConfig(getContext());
        super.dismiss();

        // Only when the foreground activity is MyFtpActivity is it told, through
        // stopServer_settings(), that settings were closed.
        ParentActivity parentActivity = AppApplication.getCurrentActivity();
        if (parentActivity != null) {
            if (parentActivity instanceof MyFtpActivity) {
                ((MyFtpActivity) parentActivity).stopServer_settings();
            }
        }
    }

    /**
     * setLocal() rebuilds local_ftp from the current config before it is shown. The public variant
     * below does the same for public_ftp.
     */
    private void setText_Ftp_Local() {
        MyFtpUtils.setLocal();
        if (m_tv_local_ftp != null) {
            m_tv_local_ftp.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        }
    }

    private void setText_Ftp_Public() {
        MyFtpUtils.setPublic();
        if (m_tv_public_ftp != null) {
            m_tv_public_ftp.setText(MyFtpUtils.getFtpServerConfig().public_ftp);
        }
    }

    /**
     * Looks up each view, shows its config value and attaches a listener. Any view missing from
     * the layout is skipped.
     */
    private void setSettingUI() {
        m_tv_local_ftp = findViewById(R.id.tv_local_ftp);
        m_tv_public_ftp = findViewById(R.id.tv_public_ftp);
        EditText et_ftp_port = findViewById(R.id.et_ftp_port);
        if (et_ftp_port != null) {
            et_ftp_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
            // Every edit writes the port into the config at once and refreshes both URL labels.
            et_ftp_port.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // An emptied box stores 2221 while the box itself stays empty. For example,
                    // clearing the port makes both URLs show port 2221 until a new value is typed.
                    if (!value.isEmpty()) MyFtpUtils.getFtpServerConfig().ftp_port = value;
                    else MyFtpUtils.getFtpServerConfig().ftp_port = "2221";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();
                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }
            });
        }
        EditText et_ftp_user = findViewById(R.id.et_ftp_user);
        if (et_ftp_user != null) {
            et_ftp_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
            et_ftp_user.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // Same rule for the user name: an empty box stores admin.
                    if (!value.isEmpty()) MyFtpUtils.getFtpServerConfig().ftp_user = value;
                    else MyFtpUtils.getFtpServerConfig().ftp_user = "admin";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();
                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }
            });
        }
        EditText et_ftp_password = findViewById(R.id.et_ftp_password);
        if (et_ftp_password != null) {
            et_ftp_password.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
            et_ftp_password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // An emptied password box stores the built-in default password instead of an
                    // empty one.
                    if (!value.isEmpty()) MyFtpUtils.getFtpServerConfig().ftp_password = value;
                    else MyFtpUtils.getFtpServerConfig().ftp_password = "12345678";
                    MyFtpUtils.setLocal();
                    MyFtpUtils.setPublic();
                    setText_Ftp_Local();
                    setText_Ftp_Public();
                }
            });
        }
        CheckBox ck_anonymous_onoff = findViewById(R.id.ck_anonymous_onoff);
        if (ck_anonymous_onoff != null) {
            ck_anonymous_onoff.setChecked(MyFtpUtils.getFtpServerConfig().is_anonymous);
            // The initial state mirrors the click handler below. With anonymous on, the user and
            // password boxes are disabled, since MyFtpServer.run() then ignores those values.
            if (MyFtpUtils.getFtpServerConfig().is_anonymous) {
                ck_anonymous_onoff.setText("ON");
                if (et_ftp_user != null) et_ftp_user.setEnabled(false);
                if (et_ftp_password != null) et_ftp_password.setEnabled(false);
            } else {
                ck_anonymous_onoff.setText("OFF");
                if (et_ftp_user != null) et_ftp_user.setEnabled(true);
                if (et_ftp_password != null) et_ftp_password.setEnabled(true);
            }
            ck_anonymous_onoff.setOnClickListener(v -> {
                CheckBox ck_onoff = (CheckBox) v;
                // Toggling only flips the flag and refreshes the URLs. User and password values
                // stay in the config and apply again when anonymous is turned off.
                MyFtpUtils.getFtpServerConfig().is_anonymous = ck_onoff.isChecked();
                if (MyFtpUtils.getFtpServerConfig().is_anonymous) {
                    ck_onoff.setText("ON");
                    if (et_ftp_user != null) et_ftp_user.setEnabled(false);
                    if (et_ftp_password != null) et_ftp_password.setEnabled(false);
                } else {
                    ck_onoff.setText("OFF");
                    if (et_ftp_user != null) et_ftp_user.setEnabled(true);
                    if (et_ftp_password != null) et_ftp_password.setEnabled(true);
                }
                setText_Ftp_Local();
                setText_Ftp_Public();
            });
        }

        CheckBox checkbox_viewallfiles = findViewById(R.id.ck_viewallfiles_onoff);
        if (checkbox_viewallfiles != null) {
            checkbox_viewallfiles.setChecked(MyFtpUtils.getFtpServerConfig().is_viewallfiles);
            if (MyFtpUtils.getFtpServerConfig().is_viewallfiles) checkbox_viewallfiles.setText("ON");
            else checkbox_viewallfiles.setText("OFF");
            checkbox_viewallfiles.setOnClickListener(view -> {
                CheckBox ck_onoff = (CheckBox) view;
                // This flag is saved with the config but does not change either displayed URL.
                MyFtpUtils.getFtpServerConfig().is_viewallfiles = ck_onoff.isChecked();
                if (MyFtpUtils.getFtpServerConfig().is_viewallfiles) ck_onoff.setText("ON");
                else ck_onoff.setText("OFF");
            });
        }

        TextView tv_file_path = findViewById(R.id.tv_full_path);
        if (tv_file_path != null) {
            // file_path is display-only here; nothing in this dialog edits it.
            tv_file_path.setText(MyFtpUtils.getFtpServerConfig().file_path);
        }
        EditText ed_homepage_roms = findViewById(R.id.et_homepage_roms);
        if (ed_homepage_roms != null) {
            ed_homepage_roms.setText(MyFtpUtils.getFtpServerConfig().homepage_roms);
            ed_homepage_roms.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // An empty box falls back to the Google homepage URL, which the button below
                    // then opens.
                    if (!value.isEmpty()) MyFtpUtils.getFtpServerConfig().homepage_roms = value;
                    else MyFtpUtils.getFtpServerConfig().homepage_roms = "https://www.google.com";
                }
            });
        }

        Button btn_homepage_roms = findViewById(R.id.btn_homepage_roms);
        if (btn_homepage_roms != null) {
            btn_homepage_roms.setOnClickListener(view -> {
                Utils.execCustomTabsIntent(MyFtpUtils.getFtpServerConfig().homepage_roms);
            });
        }
        // Each label is filled before its barcode button is wired. Every click reads the config at
        // click time, so the barcode reflects later edits.
        setText_Ftp_Local();
        Button btn_ftpurl_local = findViewById(R.id.btn_local_ftp_barcode);
        if (btn_ftpurl_local != null) {
            btn_ftpurl_local.setOnClickListener(view -> {
                MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().local_ftp);
            });
        }
        setText_Ftp_Public();
        Button btn_ftpurl_public = findViewById(R.id.btn_public_ftp_barcode);
        if (btn_ftpurl_public != null) {
            btn_ftpurl_public.setOnClickListener(view -> {
                MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().public_ftp);
            });
        }

        Button btn_ftpurl_check = findViewById(R.id.btn_public_ftp_port);
        if (btn_ftpurl_check != null) {
            btn_ftpurl_check.setOnClickListener(view -> {
                // m_is_server reflects the server state when the dialog was created, not any start
                // or stop since then.
                if (!m_is_server) {
                    Utils.ShowAlertOk(Utils.getLanguageKo() ? "서버가 실행되고 있지 않습니다.\n[ 서버 시작 ] 버튼을 눌러 주세요." : "The server is not running.\nPress the [ START SERVER ] button.");
                    return;
                }
                if (MyFtpUtils.getFtpServerConfig().public_ip.equals("127.0.0.1")) {
                    Utils.ShowAlertOk(Utils.getLanguageKo() ? "[ 외부 IP ] 버튼을 눌러주세요." : "Press [ PUBLIC IP ] button.");
                    return;
                }
                // The port goes in as the config string and is parsed on the worker thread.
                new AsyncTaskConnectServer().execute(MyFtpUtils.getFtpServerConfig().public_ip, MyFtpUtils.getFtpServerConfig().ftp_port);
            });
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // A what of 1 refreshes the public URL label and confirms it. Any other value only shows a
        // hint to check the public IP.
        if (msg.what == 1) {
            setText_Ftp_Public();
            if (Utils.getLanguageKo()) Utils.ShowToast("외부 IP 확인되었습니다.", Toast.LENGTH_SHORT);
            else Utils.ShowToast("The public IP has been verified.", Toast.LENGTH_SHORT);
        } else {
            Utils.ShowToast("Check public IP.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * A one-shot connectivity probe. execute() runs on the calling thread, shows a cancellable
     * dialog and starts the thread. run() tries a TCP connect and passes a text report to
     * callResult(), and onResult() shows m_result_string in an OK alert.
     */
    public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener {
        /**
         * Passed to createTimer() and also used as the connect timeout, which Socket.connect reads
         * in milliseconds.
         */
        private final int m_nTimeOut = 20000;
        /**
         * Shared with onCancel(), which closes it from another thread to abort a pending connect;
         * volatile so each thread sees the current socket.
         */
        private volatile Socket m_socket;

        public AsyncTaskConnectServer() {
        }

        public void execute(String... args) {
            super.execute(args);
            String message = Utils.getLanguageKo() ? "[외부 IP, PORT]에서 서버로의 접속을 시도중입니다." : "Attempting to connect to server from [PUBLIC IP, PORT].";
            createTimer(m_nTimeOut);
            // This object is the dialog's cancel listener, so cancelling the dialog reaches
            // onCancel() below.
            showDialog(this, message);
            start();
        }

        @Override
        public void run() {
            String result_string = "";
            // m_args[0] is the IP and m_args[1] the port string, in the order execute() was given
            // them.
            String ip = m_args[0];
            int port = Utils.parseInt(m_args[1]);
            try {
                startTimer_wait();

                m_socket = new Socket();
                // If cancelled before connecting, closing the socket makes connect() throw, so the
                // catch reports a user cancellation.
                if (isCancelled()) m_socket.close();
                SocketAddress socketAddress = new InetSocketAddress(ip, port);
                // Blocks up to m_nTimeOut ms. On success the report reads, for example, PORT=>2221
                // with MESSAGE=>OK.
                m_socket.connect(socketAddress, m_nTimeOut);
                result_string = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s", ip, port, "OK");

            } catch (Exception e) {
                // A close from onCancel() also arrives here as an exception. The cancelled flag
                // decides whether it is reported as a cancellation or as a port-forwarding error.
                if (isCancelled()) {
                    result_string = String.format("Cancelled by user.\n%s", e.toString());
                } else {
                    String errorMessage = Utils.getLanguageKo() ? "공유기 포트포워드 설정이 필요합니다." : "Router port forward setting is required.";
                    result_string = String.format("IP=>%s, PORT=>%s\nMESSAGE=>%s\nERROR MESSAGE=>%s", ip, port, errorMessage, e.toString());
                }
            } finally {
                try {
                    // The socket is closed and cleared before reporting, so a later onCancel()
                    // finds null and does nothing.
                    if (m_socket != null && !m_socket.isClosed()) m_socket.close();
                    m_socket = null;
                } catch (IOException ignored) {
                }
                // Runs on success, failure and cancellation alike, so exactly one report string is
                // passed on.
                callResult(result_string);
            }
        }

        public void onResult(boolean timeout, Object arg) {
            super.onResult(timeout, arg);
            Utils.ShowAlertOk(m_result_string);
        }

        public void onCancel(DialogInterface dialog) {
            setCancelled(true);
            // The field is read once so the worker's finally block cannot set it to null between
            // the check and close().
            Socket socket = m_socket;
            try {
                // Closing a socket blocked in connect() makes that call throw, which ends run()
                // early.
                if (socket != null && !socket.isClosed()) socket.close();
            } catch (IOException e) {
            }
        }
    }
}
