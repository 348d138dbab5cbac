/*
 * Lists saved FTP connection settings in a RecyclerView, with delete, modify and connect buttons
 * on each row. onCreateViewHolder inflates server_ftp_connect_settings_data through the parent
 * adapter. onBindViewHolder shows the entry number, URL and login mode, and stores the
 * classFtpConnect on each button as its tag. On a click, Utils.SendMessageDialog receives the
 * tagged entry with a code that depends on the button: 2 for delete, 3 for modify and 1 for
 * connect. Only the connect button also closes the dialog.
 */
package kr.co.tordevex.mypsp.ftp.local;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import kr.co.tordevex.mypsp.ParentAdapter;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.classFtpConnect;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class FtpConnectSettingsListAdapter extends ParentAdapter {

    public <T> FtpConnectSettingsListAdapter(T content) {
        super(content);
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // view 객체 생성.
        return new FtpConnectSettingsListAdapter.ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_connect_settings_data));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        FtpConnectSettingsListAdapter.ViewHolder viewHolder = null;
        // Holders of other types are skipped, which leaves them with whatever they showed before.
        if( holder instanceof FtpConnectSettingsListAdapter.ViewHolder) {
            viewHolder = (FtpConnectSettingsListAdapter.ViewHolder) holder;
        }

        if( viewHolder != null ) {
            try {
                // A non-classFtpConnect item throws here, and the catch at the end discards the
                // exception, so that row stays blank.
                final classFtpConnect classFtpConnect = (classFtpConnect) contentItem(position);
                if( classFtpConnect != null ) {
                    // The number is inserted with %s, so for example nNo 3 is shown as "no.3".
                    viewHolder.tv_no.setText(String.format(Locale.KOREA,"no.%s", classFtpConnect.nNo));
                    viewHolder.tv_url_info.setText(classFtpConnect.url);
                    if( classFtpConnect.isAnonymous ) {
                        viewHolder.tv_login_info.setText(R.string.str_popup_ftp_connect_anonymous);
                    } else {
                        // Only the fixed text "ID:PW" appears for non-anonymous logins, so the row
                        // never displays the stored credentials.
                        viewHolder.tv_login_info.setText("ID:PW");
                    }
                    // Each button gets the entry as its tag, and its listener reads the tag at
                    // click time, so a recycled row acts on the entry it was last bound to.
                    viewHolder.btn_delete.setTag(classFtpConnect);
                    viewHolder.btn_delete.setOnClickListener(view -> {
                        final classFtpConnect checkClassFtpConnect = (classFtpConnect)view.getTag();
                        if( checkClassFtpConnect != null ) {
                            // The delete request goes out with code 2, and the list does not
                            // change here; removing the entry is left to the receiver of the
                            // message.
                            Utils.SendMessageDialog(2,0,0, checkClassFtpConnect);
                        }
                    });
                    viewHolder.btn_modify.setTag(classFtpConnect);
                    viewHolder.btn_modify.setOnClickListener(view -> {
                        final classFtpConnect checkClassFtpConnect = (classFtpConnect)view.getTag();
                        if( checkClassFtpConnect != null ) {
                            Utils.SendMessageDialog(3,0,0, checkClassFtpConnect);
                        }
                    });
                    viewHolder.btn_connect.setTag(classFtpConnect);
                    viewHolder.btn_connect.setOnClickListener(view -> {
                        final classFtpConnect checkClassFtpConnect = (classFtpConnect)view.getTag();
                        if( checkClassFtpConnect != null ) {
                            Utils.SendMessageDialog(1,0,0, checkClassFtpConnect);
                            // The dialog is closed only after the connect message has been sent,
                            // so the receiver gets the entry before the list disappears.
                            closeDialog();
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Finds the row's three text views and three buttons once, when the row is created.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView    tv_no, tv_url_info, tv_login_info;
        Button btn_delete, btn_modify, btn_connect;

        public ViewHolder(View view) {
            super(view);
            tv_no         = view.findViewById(R.id.tv_no);
            tv_login_info = view.findViewById(R.id.tv_login_info);
            tv_url_info   = view.findViewById(R.id.tv_url_info);
            btn_delete    = view.findViewById(R.id.btn_delete);
            btn_modify    = view.findViewById(R.id.btn_modify);
            btn_connect   = view.findViewById(R.id.btn_connect);
        }
    }
}
