/*
 * Shows a dialog for entering FTP connection settings and keeps a history of past servers, loaded
 * from and saved to a base64-wrapped JSON file under the Documents server path. onCreate fills the
 * fields from MyFtpUtils.getFtpServerConfig and from preferences, reads the history into
 * m_ftpHistory and hands that list to the adapter. The connect button checks the input, merges the
 * entry into the history by its ftp:host:port url, saves, dismisses and then calls
 * MyFtpControl.connect. Handler messages with what 1, 2 and 3 reconnect to, delete or edit a
 * history row. dismiss saves the list and then nulls it, so any later save on this instance
 * returns at once.
 */
package kr.co.tordevex.mypsp.ftp.local;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.ParentDialog;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpActivity;
import kr.co.tordevex.mypsp.ftp.MyFtpControl;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.classFtpConnect;
import kr.co.tordevex.mypsp.utilsmy.Utils;
import kr.co.tordevex.mypsp.utilsmy.UtilsJson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the history list only between onCreate and dismiss; row actions from the list come back
 * through rxHandleMessage.
 */
public class FtpConnectSettings extends ParentDialog {
    /**
     * Receives every connect request made from this dialog; it is null-checked before each use, so
     * with a null control the connect actions only save and close.
     */
    private final MyFtpControl m_myFtpControl;

    /**
     * History file name, joined with a slash to the Documents path from MyFtpUtils.getServerPath
     * in both save and read.
     */
    private final String m_sz_fileName = "ftp_client_history.dat";
    /**
     * Created in onCreate over m_ftpHistory; the delete and modify handlers call
     * notifyDataSetChanged on it after changing the list in place.
     */
    private FtpConnectSettingsListAdapter m_ftpConnectSettingsListAdapter;
    /**
     * Saved connection entries. The list is null until onCreate and again after dismiss, and save
     * and read both return early on null, so its state gates all file I/O.
     */
    private List<classFtpConnect> m_ftpHistory;

    public FtpConnectSettings(final ParentActivity activity, final MyFtpControl ftpControl) {
        super(activity);
        // Hands this dialog to ParentDialog's handler setup; the what codes 1 to 3 are handled in
        // rxHandleMessage.
        this.createHandler(this);
        this.m_myFtpControl = ftpControl;
    }

    /**
     * Builds the form. Each field takes its initial value from MyFtpUtils.getFtpServerConfig or a
     * preference, the saved history is loaded, and listeners persist option changes at once, so
     * the connect button reads the options back from preferences.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentViewAttr(R.layout.server_check_ftp_dialog);

        // The list must exist before readServerConfig_ftp runs, because that method returns
        // without reading when the list is null.
        this.m_ftpHistory = new ArrayList<>();

        final EditText et_radio_url = this.findViewById(R.id.et_radio_url);
        if (et_radio_url != null) {
            // Shows the configured local_ftp value; no code in this dialog reads this field back.
            et_radio_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
        }

        // Fills m_ftpHistory from the history file, sorted newest first, before the adapter is
        // created over it further down.
        this.readServerConfig_ftp();

        final EditText et_radio_host = this.findViewById(R.id.et_radio_host);
        if (et_radio_host != null) {
            et_radio_host.setText(MyFtpUtils.getFtpServerConfig().local_ip);
            et_radio_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // DONE, NULL (as sent for a hardware Enter key), PREVIOUS and NEXT only hide the
            // keyboard and return true to consume the action, so focus does not jump to another
            // field; any other action returns false and keeps its default handling.
            et_radio_host.setOnEditorActionListener((v, actionId, event) -> {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_NEXT:
                        Utils.HideKeyboard(v);
                        return true;
                    default:
                        break;
                }

                return false;
            });
        }

        final EditText et_radio_port = this.findViewById(R.id.et_radio_port);
        if (et_radio_port != null) {
            et_radio_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
            et_radio_port.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Same keyboard handling as the host field.
            et_radio_port.setOnEditorActionListener((v, actionId, event) -> {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_NEXT:
                        Utils.HideKeyboard(v);
                        return true;
                    default:
                        break;
                }

                return false;
            });
        }

        final EditText et_radio_user = this.findViewById(R.id.et_radio_user);
        if (et_radio_user != null) {
            et_radio_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
            et_radio_user.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Same keyboard handling as the host field.
            et_radio_user.setOnEditorActionListener((v, actionId, event) -> {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_NEXT:
                        Utils.HideKeyboard(v);
                        return true;
                    default:
                        break;
                }

                return false;
            });
        }

        final EditText et_radio_pw = this.findViewById(R.id.et_radio_pw);
        if (et_radio_pw != null) {
            et_radio_pw.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
            et_radio_pw.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Same keyboard handling as the host field.
            et_radio_pw.setOnEditorActionListener((v, actionId, event) -> {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_PREVIOUS:
                    case EditorInfo.IME_ACTION_NEXT:
                        Utils.HideKeyboard(v);
                        return true;
                    default:
                        break;
                }

                return false;
            });
        }

        final CheckBox ck_anonymous = this.findViewById(R.id.ck_anonymous);
        if (ck_anonymous != null) {
            // The anonymous flag is a shared static in MyFtpUtils, seeded from the ftpany
            // preference; the connect button reads this static, not the checkbox.
            MyFtpUtils.is_only_anonymous = Utils.getBooleanPref(null, "ftpany", false);
            // Anonymous mode disables the user and password fields, and the new state is copied
            // into both the static flag and the preference so the three stay in step.
            ck_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    if (et_radio_user != null) {
                        et_radio_user.setEnabled(false);
                    }

                    if (et_radio_pw != null) {
                        et_radio_pw.setEnabled(false);
                    }
                } else {
                    if (et_radio_user != null) {
                        et_radio_user.setEnabled(true);
                    }

                    if (et_radio_pw != null) {
                        et_radio_pw.setEnabled(true);
                    }
                }

                MyFtpUtils.is_only_anonymous = isChecked;

                Utils.setBooleanPref(null, "ftpany", isChecked);
            });
            // The listener is registered first so that this call applies the enable state.
            // CheckBox fires the listener only when the state actually changes, so with a stored
            // false the fields simply keep their default enabled state.
            ck_anonymous.setChecked(MyFtpUtils.is_only_anonymous);
        }

        Spinner spinner = this.findViewById(R.id.spinner_ftp_buffer);
        if (spinner != null) {
            final List<String> items = new ArrayList<>();
            // Transfer buffer sizes are offered as strings; the chosen string is saved and later
            // passed unchanged to connect.
            items.add("1024");
            items.add("2048");
            items.add("4096");
            items.add("8192");
            items.add("16384");
            final ArrayAdapter<String> adspin_buffer = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, items);
            adspin_buffer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adspin_buffer);

            // Selects the item equal to the saved string, which defaults to 4096 at index 2; a
            // saved value that is not in the list leaves the spinner at its default position.
            String ftp_buffer = Utils.getStringPref(null, "ftp_buffer", "4096");
            for (int i = 0; i < items.size(); ++i) {
                if (ftp_buffer.equals(items.get(i))) {
                    spinner.setSelection(i);
                    break;
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parentView, final View view, final int position, final long id) {
                    // Each selection is written straight to the preference; the connect button
                    // reads it from there rather than from the spinner.
                    Utils.setStringPref(null, "ftp_buffer", adspin_buffer.getItem(position));
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {

                }
            });
        }

        spinner = this.findViewById(R.id.spinner_ftp_encode);
        if (spinner != null) {
            final List<String> items = new ArrayList<>();
            // Character set names offered as the connection encoding.
            items.add("UTF-8");
            items.add("EUC-KR");
            items.add("ISO-8859-1");
            final ArrayAdapter<String> adspin_encode = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, items);
            adspin_encode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adspin_encode);

            // Same restore pattern as the buffer spinner, with a default of UTF-8 at index 0.
            String ftp_encode = Utils.getStringPref(null, "ftp_encode", "UTF-8");
            for (int i = 0; i < items.size(); ++i) {
                if (ftp_encode.equals(items.get(i))) {
                    spinner.setSelection(i);
                    break;
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parentView, final View view, final int position, final long id) {
                    Utils.setStringPref(null, "ftp_encode", adspin_encode.getItem(position));
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {

                }
            });
        }

        // By this point the list already holds the loaded entries; every later change to it in
        // this dialog is followed by notifyDataSetChanged.
        m_ftpConnectSettingsListAdapter = new FtpConnectSettingsListAdapter(m_ftpHistory);
        final RecyclerView ftpList = findViewById(R.id.listview);
        if (ftpList != null) {
            ftpList.setLayoutManager(new LinearLayoutManager(this.getContext()));
            ftpList.setAdapter(m_ftpConnectSettingsListAdapter);
        }

        final Button btn_ftp_close = this.findViewById(R.id.btn_ftp_close);
        if (btn_ftp_close != null) {
            // Closing goes through the overridden dismiss, so the history is saved even when no
            // connection is made.
            btn_ftp_close.setOnClickListener(v -> this.dismiss());
        }

        final Button btn_ftp_qrcode = this.findViewById(R.id.btn_ftp_qrcode);
        if (btn_ftp_qrcode != null) {
            btn_ftp_qrcode.setOnClickListener(v -> {
                // Asks the current activity, cast to MyFtpActivity, to start its barcode
                // permission check.
                ParentActivity parentActivity = AppApplication.getCurrentActivity();
                if (parentActivity != null)
                {
                    MyFtpActivity mftpActivity = (MyFtpActivity) parentActivity;
                    mftpActivity.checkPermission_barcode();
                }
            });
        }

        final Button btn_ftp_connect = this.findViewById(R.id.btn_ftp_connect);
        if (btn_ftp_connect != null) {
            btn_ftp_connect.setOnClickListener(v -> {
                try {
                    // Buffer and encoding come from the preferences the spinners write, so they
                    // reflect the last selection, including one made in an earlier session.
                    String buffer = Utils.getStringPref(null, "ftp_buffer", "4096");
                    String encode = Utils.getStringPref(null, "ftp_encode", "UTF-8");
                    final boolean is_anonymous = MyFtpUtils.is_only_anonymous;

                    final String host = et_radio_host != null ? et_radio_host.getText().toString() : "";
                    final String port = et_radio_port != null ? et_radio_port.getText().toString() : "";
                    final String user = et_radio_user != null ? et_radio_user.getText().toString() : "";
                    final String pw = et_radio_pw != null ? et_radio_pw.getText().toString() : "";

                    // Host and port are always required, while user and password are required only
                    // when anonymous mode is off. The first empty field stops the connect and
                    // shows a snackbar.
                    if (TextUtils.isEmpty(host)) {
                        Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);

                        return;
                    } else if (TextUtils.isEmpty(port)) {
                        Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);

                        return;
                    } else if (!is_anonymous) {
                        if (TextUtils.isEmpty(user)) {
                            Utils.ShowSnackbar("Please enter id", Toast.LENGTH_SHORT);

                            return;
                        } else if (TextUtils.isEmpty(pw)) {
                            Utils.ShowSnackbar("Please enter pw", Toast.LENGTH_SHORT);

                            return;
                        }
                    }

                    if (m_ftpHistory != null) {
                        classFtpConnect item = new classFtpConnect();
                        // The number 1 is provisional: the renumbering below or the number of the
                        // matched entry replaces it.
                        item.nNo = 1;
                        item.host = host;
                        item.port = port;
                        item.user = user;
                        item.pw = pw;
                        item.url = String.format("ftp:%s:%s", item.host, item.port);
                        item.buffer = buffer;
                        item.encode = encode;
                        item.isAnonymous = is_anonymous;
                        item.date = MyFtpUtils.getDateTime();

                        classFtpConnect exist_item = null;

                        // Only the first row with the same url is matched.
                        for (classFtpConnect row : m_ftpHistory) {
                            if (row.url.equals(item.url)) {
                                exist_item = row;
                                break;
                            }
                        }

                        if (exist_item == null) {
                            // A new server is appended at the end and every row is renumbered from
                            // 1; for example, three existing rows plus one new row get 1, 2, 3, 4.
                            m_ftpHistory.add(item);

                            int nNo = 0;
                            for (classFtpConnect row : m_ftpHistory) {
                                ++nNo;
                                row.nNo = nNo;
                            }
                        } else {
                            // A known server keeps its number and its position, and the fresh item
                            // replaces the old object, bringing the new date, credentials and
                            // options.
                            item.nNo = exist_item.nNo;
                            m_ftpHistory.set(m_ftpHistory.indexOf(exist_item), item);
                        }

                        // Saved here, and saved again by dismiss just before it clears the list.
                        this.saveServerConfig_ftp();
                    }

                    // Dismissing first is fine because connect below uses the local copies of the
                    // field values, not the history list.
                    this.dismiss();

                    if (m_myFtpControl != null) {
                        m_myFtpControl.connect(host, port, user, pw, buffer, encode, is_anonymous);
                    }
                } catch (Exception ex) {
                }
            });
        }
    }

    public void ConnectQrcode(String qrcode)
    {
        try {
            if (TextUtils.isEmpty(qrcode))
                return;

            if (!qrcode.startsWith("ftp:"))
                return;

            // format: ftp:host:port[:a]
            String[] split = qrcode.split(":");
            if (split == null)
                return;

            String host = split[1];
            String port = split[2];
            boolean is_anonymous = false;
            if (split.length == 4 && Objects.equals(split[3], "a"))
                is_anonymous = true;

            EditText et_radio_host = this.findViewById(R.id.et_radio_host);
            if (et_radio_host != null)
                et_radio_host.setText(host);

            EditText et_radio_port = this.findViewById(R.id.et_radio_port);
            if (et_radio_port != null)
                et_radio_port.setText(port);

            EditText et_radio_user = this.findViewById(R.id.et_radio_user);
            EditText et_radio_pw = this.findViewById(R.id.et_radio_pw);

            final CheckBox ck_anonymous = this.findViewById(R.id.ck_anonymous);
            if (ck_anonymous != null) {
                // The static flag is set directly because setChecked below calls the listener only
                // when the box state changes; when it does change, the listener also writes the
                // ftpany preference.
                MyFtpUtils.is_only_anonymous = is_anonymous;
                // Replaces the listener set in onCreate with one of identical effect, bound to
                // freshly looked-up fields.
                ck_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        if (et_radio_user != null) {
                            et_radio_user.setEnabled(false);
                        }

                        if (et_radio_pw != null) {
                            et_radio_pw.setEnabled(false);
                        }
                    } else {
                        if (et_radio_user != null) {
                            et_radio_user.setEnabled(true);
                        }

                        if (et_radio_pw != null) {
                            et_radio_pw.setEnabled(true);
                        }
                    }

                    MyFtpUtils.is_only_anonymous = isChecked;

                    Utils.setBooleanPref(null, "ftpany", isChecked);
                });
                ck_anonymous.setChecked(is_anonymous);
            }

            // The prompt language follows Utils.getLanguageKo, and the user must still press
            // connect to use the scanned values.
            if (Utils.getLanguageKo()) {
                Utils.ShowToast("접속하기 버튼을 눌러주세요.", Toast.LENGTH_LONG);
            } else {
                Utils.ShowToast("Please press the connect button.", Toast.LENGTH_LONG);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Saves the history while the list still exists, then clears it and sets it to null, so any
     * later save or delete on this instance does nothing; super.dismiss runs last.
     */
    @Override
    public void dismiss() {
        this.saveServerConfig_ftp();

        if (m_ftpHistory != null) {
            m_ftpHistory.clear();
            m_ftpHistory = null;
        }

        super.dismiss();
    }

    /**
     * Serialises the whole history with Gson, passes it through Utils.base64Encoding and writes it
     * to the file at the Documents server path. FileWriter without an append flag truncates, so
     * the file holds only the current list. A null list, as after dismiss, writes nothing, and
     * write failures are caught and ignored.
     */
    private void saveServerConfig_ftp() {
        if (m_ftpHistory == null) {
            return;
        }

        final String json_ftpHistory = Utils.base64Encoding(new Gson().toJson(m_ftpHistory));

        FileWriter fw = null;
        try {
            String filePath = String.format("%s/%s", MyFtpUtils.getServerPath(this.getContext(), Environment.DIRECTORY_DOCUMENTS), this.m_sz_fileName);

            fw = new FileWriter(filePath);

            fw.write(json_ftpHistory);
            fw.flush();
        } catch (Exception ex) {
        } finally {
            try {
                if (fw != null) {
                    // close is attempted even after a failed write, and a failure while closing is
                    // ignored as well.
                    fw.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the history file into m_ftpHistory. The whole file is read into one byte array sized
     * by available(), turned into text with the platform charset, passed through
     * Utils.base64Decode and parsed as a JSON array of objects with the keys nNo, host, port,
     * user, pw, buffer, encode, isAnonymous and date. A missing or unreadable file throws, and the
     * catch leaves the list empty; if parsing fails partway, the rows added so far stay in the
     * list unsorted.
     */
    private void readServerConfig_ftp() {
        if (m_ftpHistory == null) {
            return;
        }

        FileInputStream fis = null;
        try {
            String filePath = String.format("%s/%s", MyFtpUtils.getServerPath(this.getContext(), Environment.DIRECTORY_DOCUMENTS), this.m_sz_fileName);

            File file = new File(filePath);
            fis = new FileInputStream(file);
            // available() is taken as the file length, so an empty file skips parsing but still
            // reaches the sort.
            int size = fis.available();
            if (size > 0) {
                byte[] buffer = new byte[size];
                fis.read(buffer);
                final String json_ftpHistory = new String(buffer);

                if (!TextUtils.isEmpty(json_ftpHistory)) {
                    final JSONArray jsonArray = UtilsJson.getJSONArray(Utils.base64Decode(json_ftpHistory));
                    if (jsonArray != null) {
                        for (int i = 0, size_i = jsonArray.length(); i < size_i; ++i) {
                            final JSONObject jsonObject = jsonArray.getJSONObject(i);

                            final classFtpConnect item = new classFtpConnect();
                            item.nNo = UtilsJson.getInt(jsonObject, "nNo");
                            item.host = UtilsJson.getString(jsonObject, "host");
                            item.port = UtilsJson.getString(jsonObject, "port");
                            item.user = UtilsJson.getString(jsonObject, "user");
                            item.pw = UtilsJson.getString(jsonObject, "pw");
                            // The url is rebuilt from host and port rather than read from the
                            // file, so it always matches the key format the connect button
                            // compares against.
                            item.url = String.format("ftp:%s:%s", item.host, item.port);
                            item.buffer = UtilsJson.getString(jsonObject, "buffer");
                            item.encode = UtilsJson.getString(jsonObject, "encode");
                            item.isAnonymous = UtilsJson.getBoolean(jsonObject, "isAnonymous");
                            item.date = UtilsJson.getLong(jsonObject, "date");

                            this.m_ftpHistory.add(item);
                        }
                    }
                }
            }

            // newest first
            this.m_ftpHistory.sort((left, right) -> {
                // The arguments are swapped so that larger dates sort first; for example, dates
                // 300, 100, 200 come out as 300, 200, 100.
                return Long.compare(right.date, left.date);
            });

            // Numbers count down from the list size, so the newest row gets the highest number and
            // three rows get 3, 2, 1. The connect and delete paths instead renumber upward from 1.
            int nNo = this.m_ftpHistory.size();
            for (classFtpConnect row : this.m_ftpHistory) {
                row.nNo = nNo--;
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Handles actions on a history row, passed in msg.obj: what 1 connects to it and closes the
     * dialog, what 2 asks before deleting it, and what 3 opens an edit dialog for it. Other what
     * values and a null row do nothing, except that what 1 still dismisses.
     */
    @Override
    public void rxHandleMessage(final Message msg) {
        if (msg.what == 1) {
            final classFtpConnect item = (classFtpConnect) msg.obj;
            if (item != null) {
                // The refreshed date is persisted by the save inside dismiss only when this object
                // is the one held in m_ftpHistory.
                item.date = MyFtpUtils.getDateTime();

                if (m_myFtpControl != null) {
                    // Connects before dismiss; the row's fields are read here, so clearing the
                    // list afterwards does not affect this call.
                    m_myFtpControl.connect(item.host, item.port, item.user, item.pw, item.buffer, item.encode, item.isAnonymous);
                }
            }

            this.dismiss();
        } else if (msg.what == 2) {
            final classFtpConnect item = (classFtpConnect) msg.obj;
            if (item != null) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
                // The positive button cancels and the negative button deletes.
                alert.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                    dialog.dismiss();
                });
                alert.setNegativeButton(R.string.str_popup_delete, (dialog, which) -> {
                    dialog.dismiss();

                    if (m_ftpHistory != null) {
                        // Removal uses classFtpConnect.equals; the remaining rows are renumbered
                        // from 1 and the list view is refreshed. The file is not rewritten here,
                        // so the deletion reaches it through the next save, such as the one in
                        // dismiss.
                        m_ftpHistory.remove(item);

                        int nNo = 0;
                        for (classFtpConnect row : m_ftpHistory) {
                            ++nNo;
                            row.nNo = nNo;
                        }

                        if (m_ftpConnectSettingsListAdapter != null) {
                            m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                alert.setTitle(R.string.str_popup_title);
                // The message shows the resource text, then the row's url on a second line.
                alert.setMessage(String.format("%s\n%s", Utils.getStringResId(R.string.str_popup_delete_message), item.url));
                alert.show();
            }
        } else if (msg.what == 3) {
            final classFtpConnect item = (classFtpConnect) msg.obj;
            if (item != null) {
                final LayoutInflater inflater = LayoutInflater.from(this.getContext());
                if (inflater == null) {
                    return;
                }

                final AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
                // The edit form is prefilled from the row, and nothing is written back to the row
                // until the modify button passes its checks.
                final View v = inflater.inflate(R.layout.server_ftp_modify_dialog, null);
                if (v != null) {
                    // One-element arrays let the spinner listeners, which can only capture
                    // effectively final variables, record the chosen buffer and encoding; both
                    // start from the row's own values.
                    final String[] buffer = {item.buffer};
                    final String[] encode = {item.encode};

                    final EditText et_radio_host = v.findViewById(R.id.et_radio_host);
                    if (et_radio_host != null) {
                        et_radio_host.setText(item.host);
                        et_radio_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // Same keyboard handling as the main form.
                        et_radio_host.setOnEditorActionListener((v2, actionId, event) -> {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_DONE:
                                case EditorInfo.IME_NULL:
                                case EditorInfo.IME_ACTION_PREVIOUS:
                                case EditorInfo.IME_ACTION_NEXT:
                                    Utils.HideKeyboard(v2);
                                    return true;
                                default:
                                    break;
                            }

                            return false;
                        });
                    }

                    final EditText et_radio_port = v.findViewById(R.id.et_radio_port);
                    if (et_radio_port != null) {
                        et_radio_port.setText(item.port);
                        et_radio_port.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_port.setOnEditorActionListener((v2, actionId, event) -> {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_DONE:
                                case EditorInfo.IME_NULL:
                                case EditorInfo.IME_ACTION_PREVIOUS:
                                case EditorInfo.IME_ACTION_NEXT:
                                    Utils.HideKeyboard(v2);
                                    return true;
                                default:
                                    break;
                            }

                            return false;
                        });
                    }

                    final EditText et_radio_user = v.findViewById(R.id.et_radio_user);
                    if (et_radio_user != null) {
                        et_radio_user.setText(item.user);
                        et_radio_user.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_user.setOnEditorActionListener((v2, actionId, event) -> {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_DONE:
                                case EditorInfo.IME_NULL:
                                case EditorInfo.IME_ACTION_PREVIOUS:
                                case EditorInfo.IME_ACTION_NEXT:
                                    Utils.HideKeyboard(v2);
                                    return true;
                                default:
                                    break;
                            }

                            return false;
                        });
                    }

                    final EditText et_radio_pw = v.findViewById(R.id.et_radio_pw);
                    if (et_radio_pw != null) {
                        et_radio_pw.setText(item.pw);
                        et_radio_pw.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_pw.setOnEditorActionListener((v2, actionId, event) -> {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_DONE:
                                case EditorInfo.IME_NULL:
                                case EditorInfo.IME_ACTION_PREVIOUS:
                                case EditorInfo.IME_ACTION_NEXT:
                                    Utils.HideKeyboard(v2);
                                    return true;
                                default:
                                    break;
                            }

                            return false;
                        });
                    }

                    final CheckBox ck_anonymous = v.findViewById(R.id.ck_anonymous);
                    if (ck_anonymous != null) {
                        boolean isAnonymous = item.isAnonymous;
                        // Unlike the main form, this listener only toggles the user and password
                        // fields. It leaves the static anonymous flag and the ftpany preference
                        // alone, and the box state is read only when modify is pressed.
                        ck_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) {
                                if (et_radio_user != null) {
                                    et_radio_user.setEnabled(false);
                                }

                                if (et_radio_pw != null) {
                                    et_radio_pw.setEnabled(false);
                                }
                            } else {
                                if (et_radio_user != null) {
                                    et_radio_user.setEnabled(true);
                                }

                                if (et_radio_pw != null) {
                                    et_radio_pw.setEnabled(true);
                                }
                            }
                        });
                        // Set after the listener so that an anonymous row opens with its
                        // credential fields disabled.
                        ck_anonymous.setChecked(isAnonymous);
                    }

                    Spinner spinner = v.findViewById(R.id.spinner_ftp_buffer);
                    if (spinner != null) {
                        final List<String> items = new ArrayList<>();
                        items.add("1024");
                        items.add("2048");
                        items.add("4096");
                        items.add("8192");
                        items.add("16384");
                        final ArrayAdapter<String> adspin_buffer = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, items);
                        adspin_buffer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adspin_buffer);

                        // Restores the row's buffer size in the spinner.
                        for (int i = 0; i < items.size(); ++i) {
                            if (buffer[0].equals(items.get(i))) {
                                spinner.setSelection(i);
                                break;
                            }
                        }

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(final AdapterView<?> parentView, final View view, final int position, final long id) {
                                // Selections go only into buffer[0], not the preference, so
                                // editing a row does not change the defaults used by the main
                                // form.
                                buffer[0] = adspin_buffer.getItem(position);
                            }

                            @Override
                            public void onNothingSelected(final AdapterView<?> parentView) {

                            }
                        });
                    }

                    spinner = v.findViewById(R.id.spinner_ftp_encode);
                    if (spinner != null) {
                        final List<String> items = new ArrayList<>();
                        items.add("UTF-8");
                        items.add("EUC-KR");
                        items.add("ISO-8859-1");
                        final ArrayAdapter<String> adspin_encode = new ArrayAdapter<>(getContext(), R.layout.spinner_item_large, items);
                        adspin_encode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adspin_encode);

                        for (int i = 0; i < items.size(); ++i) {
                            if (encode[0].equals(items.get(i))) {
                                spinner.setSelection(i);
                                break;
                            }
                        }

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(final AdapterView<?> parentView, final View view, final int position, final long id) {
                                // Same as the buffer spinner: the choice stays local to this edit.
                                encode[0] = adspin_encode.getItem(position);
                            }

                            @Override
                            public void onNothingSelected(final AdapterView<?> parentView) {

                            }
                        });
                    }

                    alert.setView(v);
                    alert.setPositiveButton(R.string.str_popup_cancel, (dialog, which) -> {
                        Utils.HideKeyboard(v);
                        dialog.dismiss();
                    });
                    // Modify finds the row in m_ftpHistory that equals the edited one and checks
                    // the input with the same rules as the connect button. It then overwrites the
                    // row's fields, rebuilds its url and stamps a new date. A failed check returns
                    // from the handler, skipping both the update and the explicit dismiss below;
                    // if no row matches, the list is left unchanged.
                    alert.setNegativeButton(R.string.str_popup_modify, (dialog, which) -> {
                        if (this.m_ftpHistory != null) {
                            try {
                                for (classFtpConnect row : this.m_ftpHistory) {
                                    if (row.equals(item)) {
                                        final boolean is_anonymous = ck_anonymous != null && ck_anonymous.isChecked();
                                        final String host, port, user, pw;
                                        host = et_radio_host != null ? et_radio_host.getText().toString() : "";
                                        port = et_radio_port != null ? et_radio_port.getText().toString() : "";
                                        user = et_radio_user != null ? et_radio_user.getText().toString() : "";
                                        pw = et_radio_pw != null ? et_radio_pw.getText().toString() : "";

                                        if (TextUtils.isEmpty(host)) {
                                            Utils.ShowSnackbar("Please enter host", Toast.LENGTH_SHORT);

                                            return;
                                        } else if (TextUtils.isEmpty(port)) {
                                            Utils.ShowSnackbar("Please enter port", Toast.LENGTH_SHORT);

                                            return;
                                        } else if (!is_anonymous) {
                                            if (TextUtils.isEmpty(user)) {
                                                Utils.ShowSnackbar("Please enter id", Toast.LENGTH_SHORT);

                                                return;
                                            } else if (TextUtils.isEmpty(pw)) {
                                                Utils.ShowSnackbar("Please enter pw", Toast.LENGTH_SHORT);

                                                return;
                                            }
                                        }

                                        row.host = host;
                                        row.port = port;
                                        row.user = user;
                                        row.pw = pw;
                                        // Rebuilding the url means a changed host or port changes
                                        // the key that later connects are matched against.
                                        row.url = String.format("ftp:%s:%s", row.host, row.port);
                                        row.buffer = buffer[0];
                                        row.encode = encode[0];
                                        row.isAnonymous = is_anonymous;
                                        // The new date puts this row first the next time the
                                        // history is loaded and sorted.
                                        row.date = MyFtpUtils.getDateTime();

                                        if (m_ftpConnectSettingsListAdapter != null) {
                                            m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                                        }

                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }

                        dialog.dismiss();
                    });
                }

                alert.setTitle(R.string.str_popup_modify_message);
                alert.show();
            }
        }
    }
}
