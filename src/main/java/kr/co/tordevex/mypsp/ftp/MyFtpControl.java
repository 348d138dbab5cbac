/*
 * Drives one FTP client session and tracks the local and remote directory paths shown in two text
 * views. connect, close and closeFtpNull pack a request into a numeric code (100 connect, 201
 * close, 202 close after a dead session) and send it to a result receiver whose callback is this
 * object. onReceiveResult runs the FTP calls on a computation thread under mStateLock. It then
 * dismisses the progress dialog on the main thread and reports the outcome through
 * Utils.SendMessage. Each path is a list of directory names used as a stack, where ".." pops the
 * last entry.
 */
package kr.co.tordevex.mypsp.ftp;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.MyProgressCircle;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.utilsmy.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class MyFtpControl implements SeverMuxingResultReceiver.Receiver {

    /**
     * Null whenever no session is open; disconnect sets it back to null, including after a failed
     * connect.
     */
    private FTPClient mFTPClient;

    /**
     * Base directory from MyFtpUtils.getServerPath, set in init; the joined local list is appended
     * to it.
     */
    private String m_sz_local_path = "";
    /**
     * Local subdirectory names below the base, with the innermost name last.
     */
    private final List<String> m_list_local_path = new ArrayList<>();

    private TextView m_tvLocalPath;
    private TextView m_tvRemotePath;
    private final List<String> m_list_remote_path = new ArrayList<>();

    private MyProgressCircle mProgress;
    /**
     * True while a request is being processed; onReceiveResult ignores every result that arrives
     * before onSuccess, onError or the outer catch clears it.
     */
    private boolean m_is_request_once = false;

    /**
     * Makes the background work of separate requests run one at a time.
     */
    private final Object mStateLock = new Object();

    private final SeverMuxingResultReceiver mResultReceiver;

    public MyFtpControl() {
        mResultReceiver = new SeverMuxingResultReceiver(new Handler());
        mResultReceiver.setReceiver(this);
    }

    /**
     * Probes the session with a NOOP command and returns the client only if that succeeds;
     * otherwise it asks for a 202 close and returns null.
     */
    public FTPClient getFTPClient() {
        if (mFTPClient != null) {
            try {
                mFTPClient.sendNoOp();
                return mFTPClient;
            } catch (IOException e) {
            }
        }
        // Also reached when mFTPClient is already null, so a 202 request goes out even with no
        // session and ends in Utils.SendMessage(201, 1, ...).
        closeFtpNull();
        return null;
    }

    public boolean isFTPClient() {
        return mFTPClient != null;
    }

    /**
     * Must run before the path getters for the text views to be updated; if there is no current
     * activity, the local base stays empty.
     */
    public void init(TextView tvLocalPath, TextView tvRemotePath) {
        m_tvLocalPath = tvLocalPath;
        m_tvRemotePath = tvRemotePath;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            m_sz_local_path = MyFtpUtils.getServerPath(activity.getApplicationContext(), "");
        }
    }

    public String getLocalAddress() {
        return MyFtpUtils.getFtpServerConfig().local_ip;
    }

    public String getRemoteAddress() {
        String szRemoteAddress = "";

        if (mFTPClient != null) {
            InetAddress address = mFTPClient.getRemoteAddress();
            if (address != null) {
                szRemoteAddress = address.getHostAddress();
            }
        }

        return szRemoteAddress;
    }

    /**
     * Joins the local list with leading slashes, so [a, b] gives /a/b and an empty list gives an
     * empty string.
     */
    public String getAddLocalPath() {
        StringBuilder builder = new StringBuilder();
        for (String Path : m_list_local_path) {
            builder.append("/").append(Path);
        }
        return builder.toString();
    }

    /**
     * Returns the base plus the joined list, and as a side effect posts a view update. The view
     * shows the joined path, or the local IP from the server config when the list is empty.
     */
    public String getCurrentLocalPath() {
        String path = getAddLocalPath();

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (m_tvLocalPath != null) {
                    if (path.length() > 0) {
                        m_tvLocalPath.setText(path);
                    } else {
                        m_tvLocalPath.setText(MyFtpUtils.getFtpServerConfig().local_ip);
                    }

                }
            });
        }

        return String.format("%s%s", m_sz_local_path, path);
    }

    /**
     * Pushes a directory name, or pops one for "..". It returns false only for ".." at the base,
     * and an empty name changes nothing but still returns true. This method does not refresh the
     * view.
     */
    public boolean addLocalPath(String szPath) {
        if (!szPath.isEmpty()) {
            if (szPath.equals("..")) {
                int size = m_list_local_path.size();
                if (size <= 0) {
                    return false;
                }
                // size is at least 1 here, so [a, b] drops b.
                m_list_local_path.remove(Math.max(0, m_list_local_path.size() - 1));
            } else {
                m_list_local_path.add(szPath);
            }
        }
        return true;
    }

    /**
     * Returns to the base and refreshes the local view through getCurrentLocalPath.
     */
    public void removeLocalPath() {
        if (m_list_local_path != null) {
            m_list_local_path.clear();
        }
        getCurrentLocalPath();
    }

    /**
     * Unlike the local getter, this returns only the joined remote list with no base prefix, so
     * [pub, docs] gives /pub/docs.
     */
    public String getCurrentRemotePath() {
        StringBuilder builder = new StringBuilder();
        for (String Path : m_list_remote_path) {
            builder.append("/").append(Path);
        }

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (m_tvRemotePath != null) {
                    // With an empty list the view shows the server's host address, or empty text
                    // when there is no client or no address.
                    if (builder.length() > 0) {
                        m_tvRemotePath.setText(builder);
                    } else {
                        if (mFTPClient != null) {
                            InetAddress address = mFTPClient.getRemoteAddress();
                            if (address != null) {
                                m_tvRemotePath.setText(address.getHostAddress());
                            } else {
                                m_tvRemotePath.setText("");
                            }
                        } else {
                            m_tvRemotePath.setText("");
                        }
                    }
                }
            });
        }

        return builder.toString();
    }

    /**
     * Follows the same stack rules as addLocalPath, applied to the remote list.
     */
    public boolean addRemotePath(String szPath) {
        if (!szPath.isEmpty()) {
            if (szPath.equals("..")) {
                int size = m_list_remote_path.size();
                if (size <= 0) {
                    return false;
                }
                m_list_remote_path.remove(Math.max(0, m_list_remote_path.size() - 1));
            } else {
                m_list_remote_path.add(szPath);
            }

        }
        return true;
    }

    public void removeRemotePath() {
        if (m_list_remote_path != null) {
            m_list_remote_path.clear();
        }
        getCurrentRemotePath();
    }

    /**
     * Pops one remote directory if there is one and refreshes the view; unlike
     * addRemotePath(".."), it reports nothing at the root.
     */
    public void removeRemotePathLast() {
        if (m_list_remote_path != null) {
            int s_size = m_list_remote_path.size();
            if (s_size > 0) {
                m_list_remote_path.remove(Math.max(0, s_size - 1));
            }
        }
        getCurrentRemotePath();
    }

    /**
     * Only sends request 100 to the receiver. The connection is made in onReceiveResult, which
     * reports through Utils.SendMessage: 200 on success, or -200 with -1 or -2 on failure.
     */
    public void connect(String hostname, String port, String id, String pw, String bufferSize, String controlEncoding, boolean isAnonymous) {
        Bundle bundle = new Bundle();
        bundle.putString("host", Utils.replaceAll(hostname)); // Hostname
        bundle.putString("port", Utils.replaceAll(port)); // Port
        bundle.putString("user", Utils.replaceAll(id)); // Username
        bundle.putString("pw", Utils.replaceAll(pw)); // Password
        bundle.putString("buffer", bufferSize);
        bundle.putString("encode", controlEncoding);
        bundle.putBoolean("isAnonymous", isAnonymous);

        if (mResultReceiver != null)
            mResultReceiver.send(100, bundle);
    }

    /**
     * Logout and disconnect are tried separately, so a failed logout still closes the connection
     * before the reference is cleared.
     */
    private void disconnect() {
        if (mFTPClient != null) {
            try {
                mFTPClient.logout();
            } catch (IOException e) {
            }
            try {
                mFTPClient.disconnect();
            } catch (IOException e) {
            }
            mFTPClient = null;
        }
    }

    /**
     * Requests a disconnect that is reported as Utils.SendMessage(201, 0, ...).
     */
    public void close() {
        if (mResultReceiver != null)
            mResultReceiver.send(201, null);
    }

    /**
     * Same as close, but reported as Utils.SendMessage(201, 1, ...), with 1 in the second
     * argument.
     */
    public void closeFtpNull() {
        if (mResultReceiver != null) {
            mResultReceiver.send(202, null);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Drops this result while another is still in progress. The flag is set here on the
        // receiver's callback thread and cleared on the main thread.
        if (m_is_request_once) return;
        m_is_request_once = true;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            // Only the connect request shows a loading dialog.
            activity.runOnUiThread(() -> {
                if (resultCode == 100) {
                    try {
                        mProgress = Utils.ShowAlertLoading(false, activity.getString(R.string.str_ftp_connect_message));
                    } catch (Exception e) {
                    }
                }
            });
        }

        try {
            Single<Integer> observable = Single.fromCallable(() -> {
                synchronized (mStateLock) {

                    try {
                        if (resultCode == 100) {
                            String hostname = MyFtpUtils.getBundleString(resultData, "host");
                            String port = MyFtpUtils.getBundleString(resultData, "port");
                            String id = MyFtpUtils.getBundleString(resultData, "user");
                            String pw = MyFtpUtils.getBundleString(resultData, "pw");
                            String bufferSize = MyFtpUtils.getBundleString(resultData, "buffer");
                            String controlEncoding = MyFtpUtils.getBundleString(resultData, "encode");
                            boolean isAnonymous = MyFtpUtils.getBundleBoolean(resultData, "isAnonymous");

                            // When the bundle holds no value, the defaults are a 4096-byte buffer
                            // and UTF-8 control encoding.
                            if (TextUtils.isEmpty(bufferSize)) bufferSize = "4096";
                            if (TextUtils.isEmpty(controlEncoding)) controlEncoding = "UTF-8";

                            int result = -1;

                            boolean isError = true;
                            try {
                                //연결 전에 무조건 해제
                                disconnect();

                                // A new client is built for each connect, after the previous one
                                // was torn down above.
                                mFTPClient = new FTPClient();
                                mFTPClient.setControlEncoding(controlEncoding);

                                mFTPClient.setBufferSize(Utils.parseInt(bufferSize));
                                // Allows 25000 ms for opening the connection.
                                mFTPClient.setConnectTimeout(25000);
                                mFTPClient.connect(hostname, Utils.parseInt(port));

                                boolean isLoggedIn = false;
                                // Login is tried only after a positive connect reply; otherwise
                                // isLoggedIn stays false and the finally block disconnects.
                                if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                                    // Anonymous login uses the name "anonymous" with an empty
                                    // password and ignores id and pw.
                                    if (isAnonymous)
                                        isLoggedIn = mFTPClient.login("anonymous", "");
                                    else
                                        isLoggedIn = mFTPClient.login(id, pw);
                                }

                                // The server's last reply is shown in a snackbar with CRLF pairs
                                // removed.
                                String sz_message = mFTPClient.getReplyString();
                                if (!TextUtils.isEmpty(sz_message)) {
                                    Utils.ShowSnackbar(sz_message.replace("\r\n", ""), Toast.LENGTH_SHORT);
                                }

                                // Binary file type and local passive mode are set only after a
                                // successful login.
                                if (isLoggedIn) {
                                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                                    mFTPClient.enterLocalPassiveMode();
                                    result = 1;
                                }
                                // a failed login also drops the connection
                                isError = result != 1;
                            } catch (Exception err) {
                                // Any exception during connect or login gives -2 and shows its
                                // text in a snackbar; isError stays true, so the finally block
                                // disconnects.
                                result = -2;
                                Utils.ShowSnackbar(err.toString(), Toast.LENGTH_SHORT);
                            } finally {
                                // Both failure results, -1 and -2, leave mFTPClient null.
                                if (isError) {
                                    disconnect();
                                }
                            }
                            return result;
                        } else if (resultCode == 201 || resultCode == 202) {
                            disconnect();
                        }
                    } catch (Throwable ignored) {
                    }


                    // Close requests return their own code, 201 or 202, so onSuccess can tell them
                    // apart.
                    return resultCode;
                }
            });
            // The work runs on a computation thread, and the result is observed on the main
            // thread, where the dialog and messages are handled.
            observable.subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<Integer>() {
                        @Override
                        public void onSuccess(Integer value) {
                            if (mProgress != null) {
                                mProgress.dismiss();
                                mProgress = null;
                            }
                            // Cleared before reporting, so the next request can be accepted.
                            m_is_request_once = false;

                            // Maps the outcome: 1 to message 200, 201 to 201 with 0, 202 to 201
                            // with 1, and anything else, such as -1, to -200 with the value as the
                            // first argument.
                            if (value == 1) {
                                Utils.SendMessage(200, 0, 0, "");
                            } else if (value == 201) {
                                Utils.SendMessage(201, 0, 0, "");
                            } else if (value == 202) {
                                Utils.SendMessage(201, 1, 0, "");
                            } else {
                                Utils.SendMessage(-200, value, 0, "");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mProgress != null) {
                                mProgress.dismiss();
                                mProgress = null;
                            }
                            m_is_request_once = false;
                        }
                    });
        } catch (Exception e) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            m_is_request_once = false;
        }
    }
}
