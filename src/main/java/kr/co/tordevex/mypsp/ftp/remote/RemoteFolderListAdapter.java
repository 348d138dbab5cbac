/*
 * Binds remote directory entries (classExplorer items held by ParentAdapter) into RecyclerView
 * rows and turns row taps into integer-coded requests sent through a SeverMuxingResultReceiver. A
 * tap on a row highlights it and, for a directory, sends code 100 with its name. A long tap
 * highlights the row and reveals its delete, rename and transfer buttons, which send 101 after a
 * confirming dialog, 102 after a rename dialog, and 103 directly. Two row indexes shared by all
 * rows hold the highlight and the open control strip, and each change to them triggers a full
 * rebind so every row repaints against the new values.
 */
package kr.co.tordevex.mypsp.ftp.remote;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.ParentAdapter;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.SeverMuxingResultReceiver;
import kr.co.tordevex.mypsp.ftp.classExplorer;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class RemoteFolderListAdapter extends ParentAdapter {
    private final SeverMuxingResultReceiver m_resultReceiver;
    /**
     * Position of the highlighted row, compared with each bound position in onBindViewHolder; -1
     * matches no row.
     */
    private int m_rowindex_click;
    /**
     * Position whose control strip is visible; -1 shows none.
     */
    private int m_rowindex_longclick;

    public <T> RemoteFolderListAdapter(T content, SeverMuxingResultReceiver resultReceiver) {
        super(content);
        // Starting both at 0 means the first bound row is highlighted and shows its control strip
        // until a tap or resetRowIndex changes them.
        m_rowindex_click = 0;
        m_rowindex_longclick = 0;
        m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    /**
     * Setting both to -1 clears the highlight and hides every control strip, but only on the next
     * bind; this method does not notify, so the caller must trigger a rebind itself.
     */
    public void resetRowIndex() {
        m_rowindex_click = -1;
        m_rowindex_longclick = -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder looks up the child views of the inflated server_ftp_remote_item once, so
        // binding only sets values.
        return new ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_remote_item));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = null;

        // Holders of any other type are left untouched.
        if (holder instanceof ViewHolder) {
            viewHolder = (ViewHolder) holder;
        }
        if (viewHolder == null) {
            return;
        }

        try {
            // rowindex is captured at bind time and used by the listeners below, so each listener
            // records the adapter position this row had when it was last bound; the full rebind
            // after every tap refreshes it.
            int rowindex = holder.getBindingAdapterPosition();

            Object objectItem = contentItem(position);
            // Items that are not classExplorer return early and leave the row showing whatever it
            // was last bound with.
            classExplorer listItem = (objectItem instanceof classExplorer) ? (classExplorer) objectItem : null;
            if (listItem == null) {
                return;
            }

            viewHolder.tv_name.setText(listItem.name);
            viewHolder.tv_date.setText(MyFtpUtils.getDateTimeToString(listItem.date));

            // Each button carries its own entry as a tag, so its listener reads the entry from the
            // clicked view rather than from a position that may have changed.
            viewHolder.btn_delete.setTag(listItem);
            viewHolder.btn_delete.setOnClickListener(view -> {
                classExplorer explorer = (classExplorer) view.getTag();
                if (explorer == null) {
                    return;
                }

                alertDelete(explorer.isDirectory, explorer.name);
            });

            viewHolder.btn_modify.setTag(listItem);
            viewHolder.btn_modify.setOnClickListener(view -> {
                classExplorer explorer = (classExplorer) view.getTag();
                if (explorer == null) {
                    return;
                }

                alertRename(explorer.isDirectory, explorer.name);
            });

            viewHolder.btn_transfer.setTag(listItem);
            viewHolder.btn_transfer.setOnClickListener(view -> {
                classExplorer explorer = (classExplorer) view.getTag();
                if (explorer == null) {
                    return;
                }
                if (m_resultReceiver == null) {
                    return;
                }

                // Transfer needs no dialog: code 103 goes out with the type key (true for a
                // directory) and the name.
                Bundle bundle = new Bundle();
                bundle.putBoolean("type", explorer.isDirectory);
                bundle.putString("name", explorer.name);
                m_resultReceiver.send(103, bundle);
            });

            viewHolder.ll_folder.setTag(listItem);
            viewHolder.ll_folder.setOnClickListener(view -> {
                // A plain tap moves the highlight here and closes any open control strip; this
                // happens before the directory check, so files get highlighted too.
                m_rowindex_click = rowindex;
                m_rowindex_longclick = -1;
                notifyDataSetChanged();

                classExplorer explorer = (classExplorer) view.getTag();
                if (explorer == null) {
                    return;
                }
                // Only directories are reported, as code 100 with their name; a file tap just
                // changes the highlight.
                if (!explorer.isDirectory) {
                    return;
                }
                if (m_resultReceiver == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("name", explorer.name);
                m_resultReceiver.send(100, bundle);
            });

            viewHolder.ll_folder.setOnLongClickListener(view -> {
                m_rowindex_click = rowindex;
                // A long tap on position 0 highlights it but never opens its control strip; any
                // other position gets its buttons shown.
                if (rowindex == 0) {
                    m_rowindex_longclick = -1;
                } else {
                    m_rowindex_longclick = rowindex;
                }
                notifyDataSetChanged();
                return true; // 소비해야 손을 뗄 때 클릭이 다시 실행되지 않음
            });

            // If the layout has no iv_thumb, the icon, count and size texts are all left as they
            // were.
            if (viewHolder.iv_thumb != null) {
                // Files show a formatted size and an empty count, and their icon depends on the
                // extension.
                if (!listItem.isDirectory) {
                    viewHolder.tv_count.setText("");
                    viewHolder.tv_size.setText(Utils.getFileSize(listItem.fileSize));
                    viewHolder.tv_size.setVisibility(View.VISIBLE);
                    String ext = Utils.getFileExtension(listItem.name);
                    boolean found = false;

                    // The extension is matched case-insensitively, so an upper-case extension
                    // matches a lower-case MIME_ARCHIVE entry and gets the zip icon.
                    for (String format : MyFtpUtils.MIME_ARCHIVE) {
                        if (format.equalsIgnoreCase(ext)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_zip);
                    } else {
                        viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_file);
                    }
                    // Clearing the bitmap removes any image a recycled holder still carried, so
                    // only the background drawable shows.
                    viewHolder.iv_thumb.setImageBitmap(null);
                } else {
                    // Directories show their entry count and hide the size view with GONE, so it
                    // takes no space.
                    viewHolder.tv_count.setText(MyFtpUtils.getLongToString(listItem.count));
                    viewHolder.tv_size.setText("");
                    viewHolder.tv_size.setVisibility(View.GONE);
                    viewHolder.iv_thumb.setBackgroundResource(R.drawable.vector_folder);
                    viewHolder.iv_thumb.setImageBitmap(null);
                }
            }

            int rowcolor;
            // Highlight colour and strip visibility are worked out again on every bind from the
            // shared indexes, which is how the notifyDataSetChanged calls in the listeners repaint
            // all rows; 0xFFFFF0F5 is an opaque ARGB tint.
            if (m_rowindex_click == position) {
                rowcolor = 0xFFFFF0F5;
            } else {
                rowcolor = Color.WHITE;
            }

            viewHolder.ll_folder.setBackgroundColor(rowcolor);

            if (m_rowindex_longclick == position) {
                viewHolder.ll_controls.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ll_controls.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a non-cancelable dialog filled in with the current name. The rename button sends code
     * 102 with name and name_new only when the edited text is non-empty and different from the old
     * name; otherwise it just closes. Without a current activity nothing is shown.
     */
    private void alertRename(boolean isDirectory, final String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = null;

        LayoutInflater inflater = activity.getLayoutInflater();
        if (inflater != null) {
            dialogLayout = inflater.inflate(R.layout.server_ftp_rename_dialog, null);

            EditText edittext = dialogLayout.findViewById(R.id.et_ftp_name);
            if (edittext != null) {
                edittext.setText(name);
                edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // These IME actions only hide the keyboard and are consumed; they do not submit
                // the rename.
                edittext.setOnEditorActionListener((v, actionId, event) -> {
                    boolean bRet = false;

                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_NULL ||
                            actionId == EditorInfo.IME_ACTION_PREVIOUS ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        Utils.HideKeyboard(v);
                        bRet = true;
                    }
                    return bRet;
                });
            }

            builder.setPositiveButton(R.string.str_btn_ftp_rename, (dialog, i) -> {
                if (edittext != null) {
                    String name_new = edittext.getText().toString();
                    if (!name_new.isEmpty() && !name_new.equals(name)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("name_new", name_new);
                        if (m_resultReceiver != null) {
                            m_resultReceiver.send(102, bundle);
                        }
                    }
                }
                dialog.dismiss();
            });
        }

        if (dialogLayout != null) {
            builder.setView(dialogLayout);
            builder.setNegativeButton(R.string.str_popup_cancel, (dialog, i) -> dialog.dismiss());
        }

        builder.setCancelable(false);

        if (isDirectory) {
            builder.setTitle(R.string.str_title_ftp_rename_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_rename_file);
        }

        builder.show();
    }
    /**
     * Asks for confirmation with a localized prompt and the entry name on separate lines. Delete
     * sends code 101 with the type and name keys; cancel sends nothing, and without a current
     * activity no dialog appears.
     */
    private void alertDelete(final boolean isDir, final String name) {
        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (isDir) {
            builder.setMessage(String.format("%s\n%s", activity.getString(R.string.str_title_ftp_delete_contents_folder), name));
        } else {
            builder.setMessage(String.format("%s\n%s", activity.getString(R.string.str_title_ftp_delete_contents), name));
        }

        builder.setNegativeButton(R.string.str_popup_cancel, (dialog, i) -> dialog.dismiss());
        builder.setPositiveButton(R.string.str_btn_ftp_delete, (dialog, i) -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", isDir);
            bundle.putString("name", name);
            if (m_resultReceiver != null) {
                m_resultReceiver.send(101, bundle);
            }
            dialog.dismiss();
        });

        builder.setCancelable(false);

        if (isDir) {
            builder.setTitle(R.string.str_title_ftp_delete_folder);
        } else {
            builder.setTitle(R.string.str_title_ftp_delete_file);
        }

        builder.show();
    }

    /**
     * Holds the row's child views found once per inflated row; iv_thumb may be null, which
     * onBindViewHolder checks.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_count;
        TextView tv_name;
        TextView tv_size;
        TextView tv_date;

        LinearLayout ll_folder;
        LinearLayout ll_controls;
        Button btn_delete;
        Button btn_modify;
        Button btn_transfer;

        public ViewHolder(View view) {
            super(view);
            iv_thumb = view.findViewById(R.id.iv_thumb);
            tv_count = view.findViewById(R.id.tv_count);
            tv_name = view.findViewById(R.id.tv_name);
            tv_size = view.findViewById(R.id.tv_size);
            tv_date = view.findViewById(R.id.tv_date);

            ll_folder = view.findViewById(R.id.ll_folder);
            ll_controls = view.findViewById(R.id.ll_controls);
            btn_delete = view.findViewById(R.id.btn_delete);
            btn_modify = view.findViewById(R.id.btn_modify);
            btn_transfer = view.findViewById(R.id.btn_transfer);
        }
    }
}
