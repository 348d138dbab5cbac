/*
 * Shows a list of local file and folder entries (classExplorer) as RecyclerView rows with name,
 * date, size or item count and an icon, and turns row taps and per-row buttons into numeric codes
 * sent with a Bundle through a SeverMuxingResultReceiver. Three int fields hold selection state
 * shared by every row: the tapped row, the long-pressed row whose action strip is open, and
 * whether multi-select delete mode is on. Each listener updates that state and then calls
 * notifyDataSetChanged, so onBindViewHolder redraws every row from it. Rename, delete and copy go
 * through confirmation dialogs built on the current activity before anything is sent. The first
 * row is handled apart from the others: it never shows a checkbox, and tapping it in delete mode
 * ends that mode.
 */
package kr.co.tordevex.mypsp.ftp.local;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.ParentAdapter;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpActivity;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.SeverMuxingResultReceiver;
import kr.co.tordevex.mypsp.ftp.classExplorer;
import kr.co.tordevex.mypsp.utilsmy.Utils;

/**
 * The list passed to the constructor goes to ParentAdapter, and rows are read back through
 * contentSize and contentItem. Codes sent to the receiver here are 100 for opening a folder, 101
 * delete, 102 rename, 103 transfer, 104 exec, 206 copy, 500 zip and 601 unzip.
 */
public class LocalFolderListAdapter extends ParentAdapter
{
    /**
     * Looks up every child view of R.layout.server_ftp_local_item once per holder, so binding
     * reuses the references instead of searching the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView iv_thumb;
        TextView tv_count;
        TextView tv_name;
        TextView tv_size;
        TextView tv_date;

        ConstraintLayout ll_folder;
        /**
         * Per-row action menu, shown only on the row whose position equals m_rowindex_longclick.
         */
        HorizontalScrollView ll_controls_menu;
        /**
         * Strip shown only on the first row, and only after that row was long-pressed.
         */
        LinearLayout ll_controls_del;
        Button btn_menu_copy;
        Button btn_menu_zip;
        Button btn_menu_unzip;
        Button btn_delete;
        Button btn_modify;
        Button btn_transfer;
        Button btn_exec;
        Button btn_delete_select;

        /**
         * Visible only in delete mode on rows after the first, and mirrors the entry's isSelected
         * flag.
         */
        CheckBox cb_delete_select;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            this.iv_thumb = itemView.findViewById(R.id.iv_thumb);
            this.tv_count = itemView.findViewById(R.id.tv_count);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_size = itemView.findViewById(R.id.tv_size);
            this.tv_date = itemView.findViewById(R.id.tv_date);

            this.ll_folder = itemView.findViewById(R.id.ll_folder);
            this.ll_controls_menu = itemView.findViewById(R.id.ll_controls_menu);
            this.ll_controls_del = itemView.findViewById(R.id.ll_controls_del);
            this.btn_menu_copy = itemView.findViewById(R.id.btn_menu_copy);
            this.btn_menu_zip = itemView.findViewById(R.id.btn_menu_zip);
            this.btn_menu_unzip = itemView.findViewById(R.id.btn_menu_unzip);
            this.btn_delete = itemView.findViewById(R.id.btn_delete);
            this.btn_modify = itemView.findViewById(R.id.btn_modify);
            this.btn_transfer = itemView.findViewById(R.id.btn_transfer);
            this.btn_exec = itemView.findViewById(R.id.btn_exec);
            this.btn_delete_select = itemView.findViewById(R.id.btn_delete_select);

            this.cb_delete_select = itemView.findViewById(R.id.cb_delete_select);
        }
    }

    /**
     * Position of the last tapped or long-pressed row; that row gets the highlight color when
     * bound. It starts at 0, so the first row is highlighted until a tap or a reset, and -1
     * matches no row.
     */
    private int m_rowindex_click = 0;
    // -1000 means the first row was long-clicked
    private int m_rowindex_longclick = 0;
    // 1000 means multi-select delete mode is active
    private int m_rowindex_delete = 0;

    /**
     * May be null; every send below checks for that first.
     */
    private final SeverMuxingResultReceiver m_resultReceiver;

    /**
     * The list type is left generic and is handed unchanged to ParentAdapter.
     */
    public <T> LocalFolderListAdapter(T list, SeverMuxingResultReceiver resultReceiver)
    {
        super(list);
        this.m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount()
    {
        return this.contentSize();
    }

    /**
     * Clears the tapped and long-pressed rows and also leaves delete mode. It does not redraw, so
     * the caller must refresh the list for rows to change.
     */
    public void resetRowIndex()
    {
        this.m_rowindex_click = -1;
        this.m_rowindex_longclick = -1;
        this.m_rowindex_delete = -1;
    }

    /**
     * Same as resetRowIndex, but m_rowindex_delete is kept, so delete mode and its checkboxes stay
     * on.
     */
    public void resetRowIndexDel()
    {
        this.m_rowindex_click = -1;
        this.m_rowindex_longclick = -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = createContentView(parent, viewType, R.layout.server_ftp_local_item);
        return new ViewHolder(view);
    }

    /**
     * Fills one row from its entry and wires every button. Visibility is always set in both
     * directions because recycled holders keep whatever state the previous row left.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder _holder, final int position)
    {
        ViewHolder holder = null;
        if(_holder instanceof ViewHolder)
            holder = (ViewHolder)_holder;
        if(holder != null)
        {
            // Any exception during binding is swallowed, which can leave the row only partly
            // filled.
            try
            {
                // This position is captured at bind time and stored by the click listeners. The
                // comparisons further down use the position parameter instead.
                final int _position = _holder.getBindingAdapterPosition();
                final classExplorer m = (classExplorer)contentItem(position);
                if(m != null)
                {
                    holder.tv_name.setText(m.name);
                    holder.tv_date.setText(MyFtpUtils.getDateTimeToString(m.date));

                    // Each button carries its entry as a tag, and its listener reads the entry
                    // back from the clicked view rather than from the bind arguments.
                    holder.btn_delete.setTag(m);
                    // Deleting goes through a confirmation dialog, and code 101 is sent only on
                    // confirm.
                    holder.btn_delete.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null)
                        {
                            alertDelete(_m.isDirectory, _m.name);
                        }
                    });

                    holder.btn_modify.setTag(m);
                    holder.btn_modify.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null)
                        {
                            alertRename(_m.isDirectory, _m.name);
                        }
                    });

                    // Transfer sends immediately, with no dialog. The bundle carries the directory
                    // flag under "type" and the entry name.
                    holder.btn_transfer.setTag(m);
                    holder.btn_transfer.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null && m_resultReceiver != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("type", _m.isDirectory);
                            bundle.putString("name", _m.name);

                            m_resultReceiver.send(103, bundle);
                        }
                    });

                    // Exec is ignored for folders, and its bundle holds only the name.
                    holder.btn_exec.setTag(m);
                    holder.btn_exec.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null && !_m.isDirectory && m_resultReceiver != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", _m.name);

                            m_resultReceiver.send(104, bundle);
                        }
                    });

                    // Copy may first ask for storage permission, so the dialog or the send can be
                    // skipped.
                    holder.btn_menu_copy.setTag(m);
                    holder.btn_menu_copy.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null)
                        {
                            alertCopy(_m.isDirectory, _m.name);
                        }
                    });

                    // Zip sends at once with the same "type" and "name" keys as transfer.
                    holder.btn_menu_zip.setTag(m);
                    holder.btn_menu_zip.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null && m_resultReceiver != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("type", _m.isDirectory);
                            bundle.putString("name", _m.name);

                            m_resultReceiver.send(500, bundle);
                        }
                    });

                    // This button is made visible only for archive files, further down.
                    holder.btn_menu_unzip.setTag(m);
                    holder.btn_menu_unzip.setOnClickListener((view) -> {
                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null && m_resultReceiver != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("type", _m.isDirectory);
                            bundle.putString("name", _m.name);

                            m_resultReceiver.send(601, bundle);
                        }
                    });

                    // Enters delete mode, closes any open action strip, lets MyFtpActivity show
                    // its delete controls, and redraws so checkboxes appear.
                    holder.btn_delete_select.setTag(m);
                    holder.btn_delete_select.setOnClickListener((view) -> {
                        m_rowindex_delete = 1000;
                        m_rowindex_longclick = -1;

                        ParentActivity mActivity = AppApplication.getCurrentActivity();
                        if(mActivity != null && mActivity instanceof MyFtpActivity)
                        {
                            MyFtpActivity _Activity = (MyFtpActivity)mActivity;
                            _Activity.setVisibilityLocalDelete();
                        }

                        notifyDataSetChanged();
                    });

                    holder.ll_folder.setTag(m);
                    // Row tap: the position is stored before branching so the highlight follows
                    // the tap in both modes.
                    holder.ll_folder.setOnClickListener((view) -> {
                        m_rowindex_click = _position;
                        m_rowindex_longclick = -1;

                        classExplorer _m = (classExplorer)view.getTag();
                        if(_m != null)
                        {
                            // In delete mode, a tap on any row after the first flips its
                            // selection. A tap on the first row ends delete mode and asks the
                            // activity to reset the selection. That branch does not redraw here.
                            if(m_rowindex_delete == 1000)
                            {
                                if(m_rowindex_click > 0)
                                {
                                    _m.isSelected = !_m.isSelected;

                                    notifyDataSetChanged();
                                }
                                else
                                {
                                    m_rowindex_delete = -1;

                                    ParentActivity mActivity = AppApplication.getCurrentActivity();
                                    if(mActivity != null && mActivity instanceof MyFtpActivity)
                                    {
                                        ((MyFtpActivity) mActivity).requestSelectReset();
                                    }
                                }
                            }
                            else
                            {
                                // Outside delete mode, the list is redrawn to move the highlight.
                                // Only folders send code 100, so a tap on a file just highlights
                                // it.
                                notifyDataSetChanged();

                                if(_m.isDirectory && m_resultReceiver != null)
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", _m.name);

                                    m_resultReceiver.send(100, bundle);
                                }
                            }
                        }
                    });

                    // Long press opens the action strip for this row. The first row stores -1000
                    // instead of 0, which the visibility check below maps to the delete strip.
                    holder.ll_folder.setOnLongClickListener((view) -> {
                        m_rowindex_click = _position;

                        if(m_rowindex_delete != 1000)
                        {
                            if(_position == 0)
                                m_rowindex_longclick = -1000;
                            else
                                m_rowindex_longclick = _position;

                            notifyDataSetChanged();

                            // Consumed, so no click follows on release and the menu stays shown.
                            return true;
                        }

                        // In delete mode the long click is left unconsumed, so the click on
                        // release still toggles the row's checkbox.
                        return false;
                    });

                    // If the layout has no thumbnail view, the whole icon, size and
                    // button-visibility section is skipped.
                    if(holder.iv_thumb != null)
                    {
                        if(!m.isDirectory)
                        {
                            holder.tv_count.setText("");
                            holder.tv_size.setText(Utils.getFileSize(m.fileSize));
                            holder.tv_size.setVisibility(View.VISIBLE);

                            // The file counts as an archive when its extension equals any
                            // MyFtpUtils.MIME_ARCHIVE token, ignoring case.
                            boolean isZipFile = false;
                            String ext = Utils.getFileExtension(m.name);
                            for(String token : MyFtpUtils.MIME_ARCHIVE)
                            {
                                if(token.equalsIgnoreCase(ext))
                                {
                                    isZipFile = true;
                                    break;
                                }
                            }

                            // Archives swap exec for unzip, so the two buttons are never visible
                            // together on one row.
                            if(isZipFile)
                            {
                                holder.btn_exec.setVisibility(View.GONE);
                                holder.btn_menu_unzip.setVisibility(View.VISIBLE);

                                holder.iv_thumb.setBackgroundResource(R.drawable.vector_zip);
                            }
                            else
                            {
                                holder.btn_exec.setVisibility(View.VISIBLE);
                                holder.btn_menu_unzip.setVisibility(View.GONE);

                                holder.iv_thumb.setBackgroundResource(R.drawable.vector_file);
                            }

                            // Clears any bitmap left by a recycled row so the background drawable
                            // shows.
                            holder.iv_thumb.setImageBitmap(null);
                        }
                        else
                        {
                            // Folders show their item count and hide size, exec and unzip.
                            holder.tv_count.setText(MyFtpUtils.getLongToString(m.count));
                            holder.tv_size.setText("");
                            holder.tv_size.setVisibility(View.GONE);

                            holder.iv_thumb.setBackgroundResource(R.drawable.vector_folder);
                            holder.iv_thumb.setImageBitmap(null);

                            holder.btn_exec.setVisibility(View.GONE);
                            holder.btn_menu_unzip.setVisibility(View.GONE);
                        }
                    }

                    // Only the row equal to m_rowindex_click is tinted; every other row is reset
                    // to white.
                    if(m_rowindex_click == position)
                        holder.ll_folder.setBackgroundColor(0xFFFFF0F5);
                    else
                        holder.ll_folder.setBackgroundColor(Color.WHITE);

                    // Example: long-pressing row 3 stores 3, so row 3 shows its menu and every
                    // other row hides both strips. Long-pressing row 0 stores -1000, so no row
                    // shows the menu and row 0 shows the delete strip instead.
                    if(m_rowindex_longclick == position)
                    {
                        holder.ll_controls_del.setVisibility(View.GONE);
                        holder.ll_controls_menu.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(position == 0)
                        {
                            if(m_rowindex_longclick == -1000)
                            {
                                holder.ll_controls_del.setVisibility(View.VISIBLE);
                                holder.ll_controls_menu.setVisibility(View.GONE);
                            }
                            else
                            {
                                holder.ll_controls_del.setVisibility(View.GONE);
                                holder.ll_controls_menu.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            holder.ll_controls_del.setVisibility(View.GONE);
                            holder.ll_controls_menu.setVisibility(View.GONE);
                        }
                    }

                    // The checkbox state is reapplied from m.isSelected on every bind, so a
                    // recycled row never shows another entry's check.
                    if(m_rowindex_delete == 1000)
                    {
                        if(position > 0)
                        {
                            holder.cb_delete_select.setChecked(m.isSelected);
                            holder.cb_delete_select.setVisibility(View.VISIBLE);
                        }
                        else
                            holder.cb_delete_select.setVisibility(View.GONE);
                    }
                    else
                        holder.cb_delete_select.setVisibility(View.GONE);
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Shows a rename dialog prefilled with the current name. It returns silently when there is no
     * current activity.
     */
    private void alertRename(boolean isDirectory, String fileName)
    {
        final ParentActivity mActivity = AppApplication.getCurrentActivity();
        if(mActivity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        EditText et_ftp_name = null;
        View view = null;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if(inflater != null)
        {
            view = inflater.inflate(R.layout.server_ftp_rename_dialog, null);

            et_ftp_name = view.findViewById(R.id.et_ftp_name);
            if(et_ftp_name != null)
            {
                et_ftp_name.setText(fileName);
                // Makes the keyboard show a Done key for the single-line edit.
                et_ftp_name.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // Done, unspecified, previous and next actions only hide the keyboard and are
                // consumed. Other actions return false and get default handling.
                et_ftp_name.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
                    switch(actionId)
                    {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_UNSPECIFIED:
                        case EditorInfo.IME_ACTION_PREVIOUS:
                        case EditorInfo.IME_ACTION_NEXT:
                            Utils.HideKeyboard(textView);
                            return true;
                        default:
                            return false;
                    }
                });
            }

            // Copies the field into an effectively final local so the button lambda can capture
            // it.
            final EditText _ref_et_ftp_name = et_ftp_name;
            builder.setPositiveButton(R.string.str_btn_ftp_rename, (dialog, which) -> {
                if(_ref_et_ftp_name != null)
                {
                    String name_new = _ref_et_ftp_name.getText().toString();
                    // Code 102 is sent only for a non-empty name that differs from the old one.
                    // Entering "a.txt" unchanged, or clearing the field, sends nothing, and the
                    // dialog still closes. The text is not trimmed, so " a.txt" counts as a new
                    // name.
                    if(!name_new.isEmpty() && !name_new.equals(fileName))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", fileName);
                        bundle.putString("name_new", name_new);

                        if(m_resultReceiver != null)
                            m_resultReceiver.send(102, bundle);
                    }
                }

                dialog.dismiss();
            });
        }

        // The cancel button is added only when the layout was inflated, alongside the rename
        // field.
        if(view != null)
        {
            builder.setView(view);
            builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        }

        // Back and outside taps do not close the dialog; only its buttons do.
        builder.setCancelable(false);

        if(isDirectory)
            builder.setTitle(R.string.str_title_ftp_rename_folder);
        else
            builder.setTitle(R.string.str_title_ftp_rename_file);

        builder.show();
    }

    /**
     * Asks for confirmation with a folder or file prompt followed by the name on its own line. On
     * confirm it sends code 101 with the directory flag and name.
     */
    private void alertDelete(boolean isDirectory, String fileName)
    {
        final ParentActivity mActivity = AppApplication.getCurrentActivity();
        if(mActivity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        if(isDirectory)
            builder.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_delete_contents_folder), fileName));
        else
            builder.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_delete_contents), fileName));
        builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, which) -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", isDirectory);
            bundle.putString("name", fileName);

            if(m_resultReceiver != null)
                m_resultReceiver.send(101, bundle);

            dialog.dismiss();
        });
        builder.setCancelable(false);

        if(isDirectory)
            builder.setTitle(R.string.str_title_ftp_delete_folder);
        else
            builder.setTitle(R.string.str_title_ftp_delete_file);

        builder.show();
    }

    /**
     * Confirms copying the entry to the Downloads folder and sends code 206. Below Android 10,
     * WRITE_EXTERNAL_STORAGE must be granted first.
     */
    private void alertCopy(boolean isDirectory, String fileName)
    {
        final ParentActivity mActivity = AppApplication.getCurrentActivity();
        if(mActivity == null) return;

        // From Android 10 (API Q) on, the permission check is skipped and the copy dialog is shown
        // directly.
        final boolean android10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if(!android10 && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the permission is missing, this call never copies. It either explains the
            // denial with a link to app settings, or requests the permission with code 24. Nothing
            // here retries the copy afterwards.
            if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The message language follows Utils.getLanguageKo: Korean when it returns true,
                // English otherwise.
                String message = Utils.getLanguageKo()?
                        "권한(저장공간)이 거부되었습니다.\n파일을 다운로드 폴더로 복사하시려면, 앱 접근 권한을 허용해 주세요.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.":
                        "Permission(Storage) is denied.\nTo copy files to the Downloads folder, please allow access to the app.\nIf you want to use it, you need to manually grant the permission in the settings.";

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(message);
                builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                    try
                    {
                        // Opens this app's details page in system settings, in a new task that is
                        // kept out of history and recents. If no activity can handle it, the
                        // exception's message is shown in a snackbar.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        mActivity.startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                });
                // A null listener still closes the dialog when the button is pressed.
                builder.setNegativeButton(R.string.str_popup_cancel, null);
                builder.show();
            }
            else
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(String.format("%s\n%s", mActivity.getString(R.string.str_title_ftp_copy_contents), fileName));
            builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());
            // Sends code 206 with the directory flag and name, and only after the user confirms.
            builder.setPositiveButton(R.string.str_btn_ftp_copy_download, (dialog, which) -> {
                Bundle bundle = new Bundle();
                bundle.putBoolean("type", isDirectory);
                bundle.putString("name", fileName);

                if(m_resultReceiver != null)
                    m_resultReceiver.send(206, bundle);

                dialog.dismiss();
            });
            builder.setCancelable(false);

            builder.setTitle(R.string.str_title_ftp_copy_file);

            builder.show();
        }
    }
}
