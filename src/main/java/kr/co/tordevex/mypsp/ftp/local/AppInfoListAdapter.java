/*
 * Fills a RecyclerView with installed-application entries and lets the user back up each app's APK
 * from its row. onCreateViewHolder inflates the server_ftp_app_item layout through the parent
 * adapter, and onBindViewHolder puts the app's label, package name and icon into the row. When the
 * row's backup button is tapped, the adapter either sends the app name and source path to the
 * optional result receiver or calls MyFtpUtils.backupApk itself. Item count and item lookup are
 * handled by the ParentAdapter helpers.
 */
package kr.co.tordevex.mypsp.ftp.local;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.mypsp.ParentAdapter;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.SeverMuxingResultReceiver;

public class AppInfoListAdapter extends ParentAdapter {

    /**
     * Field initializers run only after super(content) returns, so this reads m_view_default as
     * the parent constructor left it; the same manager then loads every label and icon.
     */
    private final PackageManager m_packageManager = m_view_default.getContext().getPackageManager();
    /**
     * Chooses how a backup is handled: when non-null, the click is sent to this receiver; when
     * null, the adapter runs the backup itself.
     */
    private final @Nullable SeverMuxingResultReceiver m_resultReceiver;

    public <T> AppInfoListAdapter(T content, @Nullable SeverMuxingResultReceiver resultReceiver)
    {
        super(content);
        m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // view 객체 생성.
        return new AppInfoListAdapter.ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_app_item));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        AppInfoListAdapter.ViewHolder viewHolder = null;
        // A holder of any other type is left untouched rather than cast.
        if( holder instanceof AppInfoListAdapter.ViewHolder) {
            viewHolder = (AppInfoListAdapter.ViewHolder) holder;
        }

        if( viewHolder != null ) {
            try {
                // A wrong item type throws ClassCastException, which the outer catch swallows, so
                // the row stays unbound without any error shown.
                final ApplicationInfo applicationInfo = (ApplicationInfo)contentItem(position);
                if( applicationInfo != null ) {

                    viewHolder.tv_name.setText(applicationInfo.loadLabel(m_packageManager));
                    viewHolder.tv_package.setText(applicationInfo.packageName);
                    // The listener reads the app from the button's tag at click time, so a
                    // recycled row always backs up the app it was last bound to.
                    viewHolder.btn_backup.setTag(applicationInfo);
                    viewHolder.btn_backup.setOnClickListener(view -> {
                        final ApplicationInfo checkApplicationInfo = (ApplicationInfo)view.getTag();
                        if( checkApplicationInfo != null ) {
                            // Stays empty if the label cannot be loaded; the backup still
                            // proceeds with an empty name.
                            String name = "";
                            try {
                                name = checkApplicationInfo.loadLabel(m_packageManager).toString();
                            } catch (Exception ex) {
                            }
                            final Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("content", checkApplicationInfo.publicSourceDir);
                            // Result code 204 carries the bundle with the keys "name" and
                            // "content", where "content" holds the APK's publicSourceDir.
                            if( m_resultReceiver != null ) {
                                m_resultReceiver.send(204, bundle );
                            } else {
                                MyFtpUtils.backupApk(name, checkApplicationInfo.publicSourceDir);
                            }
                        }
                    });
                    // The icon is set after the text and button, so an exception while loading the
                    // icon still leaves the name, package and backup button bound.
                    viewHolder.iv_thumb.setBackground(applicationInfo.loadIcon(m_packageManager));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Looks up the row's child views once at creation so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView   iv_thumb;
        TextView    tv_name, tv_package;
        Button      btn_backup;

        public ViewHolder(View view) {
            super(view);
            iv_thumb   = view.findViewById(R.id.iv_thumb);
            tv_name    = view.findViewById(R.id.tv_name);
            tv_package = view.findViewById(R.id.tv_package);
            btn_backup = view.findViewById(R.id.btn_backup);
        }
    }
}
