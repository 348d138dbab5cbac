/*
 * Runs the local-file pane of an FTP screen. It lists a local folder into a RecyclerView and
 * handles create, rename, delete, open, FTP upload, copy from picked documents, copy into the
 * public Downloads folder, zip and unzip. Most requests become integer event IDs sent through a
 * SeverMuxingResultReceiver back to onReceiveResult. That method shows a progress dialog on the UI
 * thread, does the work on an RxJava computation thread under mStateLock, and finishes on the main
 * thread by moving the new listing into the adapter-backed list and dismissing the dialog.
 * m_is_request_once lets one request run at a time. m_is_cancel is set by a dialog's cancel and
 * checked by the copy loops.
 */
package kr.co.tordevex.mypsp.ftp.local;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.MyProgressDialog;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.editor.MyEditorActivity;
import kr.co.tordevex.mypsp.editor.texteditor.MimeTypes;
import kr.co.tordevex.mypsp.ftp.MyFtpActivity;
import kr.co.tordevex.mypsp.ftp.MyFtpControl;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.SeverMuxingResultReceiver;
import kr.co.tordevex.mypsp.ftp.classExplorer;
import kr.co.tordevex.mypsp.ftp.classZipItem;
import kr.co.tordevex.mypsp.utilsmy.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateArchiveZip;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItemAllFormats;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

/**
 * Acts as the receiver of its own local SeverMuxingResultReceiver, so every event the request
 * methods send arrives back at onReceiveResult.
 */
public class LocalExplorer implements SeverMuxingResultReceiver.Receiver {

    /**
     * The local event channel, final and created in the constructor; init also hands it to the
     * list adapter.
     */
    private final SeverMuxingResultReceiver m_localResultReceiver;
    /**
     * The remote pane's receiver, set in init; requestRemoteListFiles sends it event 99 after
     * local changes.
     */
    private SeverMuxingResultReceiver m_remoteResultReceiver;

    private MyFtpControl mMyFtpControl;
    private LocalFolderListAdapter mLocalFolderListAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Written on the UI thread by a dialog's cancel listener and read between buffers by the
     * background copy loops; volatile makes the write visible to the worker thread. It is reset to
     * false whenever a progress dialog opens and when a job with a dialog finishes.
     */
    private volatile boolean m_is_cancel = false;
    // Set by uploadFile and LocalCopySendDownloadFile when a file fails, so no success message is shown
    private boolean m_is_failed = false;
    /**
     * One-request-at-a-time guard. It is set on entry to onReceiveResult, requestSelectDelete and
     * requestSelectUpload, and cleared in their onSuccess or onError or when subscribing throws.
     * While it is true those entry points return at once, so a request arriving meanwhile is
     * dropped, not queued.
     */
    private boolean m_is_request_once = false;
    /**
     * The single dialog of the running job. It is created on the UI thread, its percentage is set
     * by transfer loops and archive callbacks, and it is dismissed and nulled in onSuccess;
     * setProgressText reads it when its posted task runs.
     */
    private MyProgressDialog mProgress = null;
    /**
     * Only the background body of onReceiveResult takes this lock, so two event jobs never run
     * their switch at the same time; the select-delete and select-upload jobs do not take it.
     */
    private final Object mStateLock = new Object();

    /**
     * false lists names ascending and true descending; it is passed to FileComparator on every
     * listing.
     */
    private boolean m_is_sort = false;
    /**
     * Toggled by requestSelectCheckAll and reset to false by every listing, so the first
     * select-all after a listing always selects.
     */
    private boolean m_is_select_all = false;
    /**
     * Folder of the last non-refresh listing; refresh listings read it again instead of asking
     * MyFtpControl for the current path.
     */
    private String m_szFilePath = "";

    /**
     * Items for the archive being created. p7zipCmd clears it before and after use, and
     * MyCreateCallback reads item i for archive index i. Each path is relative to the current
     * local path.
     */
    private final ArrayList<classZipItem> m_listZipItems = new ArrayList<>();
    /**
     * The rows the adapter shows, with ".." first after a listing. The same list object given to
     * the adapter in init is cleared and refilled in place, never replaced.
     */
    public List<classExplorer> m_listLocalExplorer;
    // Rows built by localListFiles, moved into the adapter's list on the main thread right before a notify
    private volatile List<classExplorer> m_listLocalNew;

    public LocalExplorer()
    {
        // new Handler() binds to the Looper of the thread running the constructor.
        m_localResultReceiver = new SeverMuxingResultReceiver(new Handler());
        m_localResultReceiver.setReceiver(this);
        m_listLocalExplorer = new ArrayList<>();
    }

    public SeverMuxingResultReceiver getResultReceiver() {
        return m_localResultReceiver;
    }

    private FTPClient getFtpControl() {
        if (mMyFtpControl != null) {
            return mMyFtpControl.getFTPClient();
        }

        return null;
    }

    private boolean isFtpClient() {
        if (mMyFtpControl != null) {
            return mMyFtpControl.isFTPClient();
        }

        return false;
    }

    /**
     * Stores the FTP control and the remote receiver first, because the listing started at the end
     * reads both. The adapter and layout manager are built only when an activity and a
     * RecyclerView are present.
     */
    public void init(RecyclerView rv, MyFtpControl ftpControl, SeverMuxingResultReceiver remoteResultReceiver) {

        mMyFtpControl = ftpControl;
        m_remoteResultReceiver = remoteResultReceiver;

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null && rv != null) {

            mLinearLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext());
            rv.setLayoutManager(mLinearLayoutManager);

            mLocalFolderListAdapter = new LocalFolderListAdapter(m_listLocalExplorer, m_localResultReceiver);
            rv.setAdapter(mLocalFolderListAdapter);
        }

        // The listing runs even without a RecyclerView; rows still reach m_listLocalExplorer
        // through the swap in onSuccess, and only the adapter notify is skipped.
        requestListFiles();
    }

    /**
     * Copies the pending rows from a background listing into the existing list object and clears
     * the pending reference, so a second call does nothing until the next listing. It is called
     * from main-thread callbacks, where the adapter reads the list.
     */
    private void localSwapList() {

        if (m_listLocalNew != null) {
            m_listLocalExplorer.clear();
            m_listLocalExplorer.addAll(m_listLocalNew);
            m_listLocalNew = null;
        }
    }

    /**
     * Used after listings: swaps in pending rows, then calls the adapter's resetRowIndex before
     * redrawing. Any exception from the adapter is swallowed.
     */
    public void localNotifyDataSetChanged() {

        localSwapList();
        try {

            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.resetRowIndex();
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same as localNotifyDataSetChanged but calls resetRowIndexDel; requestSelectDelete uses it
     * after removing selected entries.
     */
    public void localDeleteNotifyDataSetChanged() {

        localSwapList();
        try {

            if (mLocalFolderListAdapter != null) {
                mLocalFolderListAdapter.resetRowIndexDel();
                mLocalFolderListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Redraws without swapping, for changes made directly to existing rows such as selection
     * flags, so a pending listing is not applied here.
     */
    public void localOnlyNotifyDataSetChanged() {

        try {

            if (mLocalFolderListAdapter != null)
                mLocalFolderListAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {

        }
    }

    /**
     * Drops the current local path entry from MyFtpControl, empties the rows and redraws.
     */
    public void requestClose() {

        if (mMyFtpControl != null)
            mMyFtpControl.removeLocalPath();

        if (m_listLocalExplorer != null)
            m_listLocalExplorer.clear();

        localNotifyDataSetChanged();
    }

    /**
     * Returns "" when init has not supplied a MyFtpControl.
     */
    @SuppressWarnings("ConstantConditions")
    private String getLocalPath() {

        if (mMyFtpControl != null)
            return mMyFtpControl.getCurrentLocalPath();

        return "";
    }

    private String getRemotePath() {

        if (mMyFtpControl != null)
            return mMyFtpControl.getCurrentRemotePath();

        return "";
    }

    /**
     * Flips the sort order and relists; returns true when the new order is descending.
     */
    public boolean requestSort() {

        m_is_sort = !m_is_sort;

        requestListFiles();

        return m_is_sort;
    }

    /**
     * Does nothing unless MyFtpControl reports an FTP client.
     */
    public void requestRemoteListFiles() {

        if (!isFtpClient())
            return;

        if (m_remoteResultReceiver != null)
            m_remoteResultReceiver.send(99, null);
    }

    /**
     * Event 100 with no bundle makes onReceiveResult list the current local folder.
     */
    public void requestListFiles() {

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(100, null);
    }

    /**
     * Only scrolls the list to its first row, where the ".." entry sits.
     */
    public void requestUpFolder() {

        if (mLinearLayoutManager != null)
            mLinearLayoutManager.scrollToPosition(0);
    }

    /**
     * Builds a sorted row list for the local folder and publishes it to m_listLocalNew. It runs on
     * the worker thread, and a later localNotifyDataSetChanged on the main thread makes the rows
     * visible. With is_refresh true the folder from the previous listing is read again.
     */
    public void localListFiles(boolean is_refresh, String filenode) {

        if (m_listLocalExplorer == null || mMyFtpControl == null)
            return;

        // When addLocalPath reports false nothing is published, so the current rows stay.
        if (!mMyFtpControl.addLocalPath(filenode))
            return;

        List<classExplorer> listExplorer = new ArrayList<>();
        try {
            m_is_select_all = false;

            if (!is_refresh)
                m_szFilePath = getLocalPath();

            File dir = new File(m_szFilePath);

            // listFiles returns null for a path that is not a readable folder; then an empty list
            // with no ".." row is published, which checkListEmpty treats as empty.
            File[] lst = dir.listFiles();
            if (lst != null) {
                Arrays.sort(lst, new FileComparator(m_is_sort));

                // The ".." row gets number 0 and date 0, and it has no size or count.
                classExplorer fi = new classExplorer();
                fi.nNo = 0;
                fi.isDirectory = true;
                fi.date = 0;
                fi.name = "..";
                listExplorer.add(fi);

                // Real entries are numbered from 1 in sorted order, so the number is also the row
                // position.
                int i = 1;
                for (File file : lst) {
                    fi = new classExplorer();
                    fi.nNo = i++;
                    fi.isDirectory = file.isDirectory();
                    fi.date = file.lastModified();
                    fi.fileSize = file.length();
                    fi.name = file.getName();

                    // Only folders give a non-null array here, so count stays at its default for
                    // plain files.
                    File[] files = file.listFiles();
                    if (files != null)
                        fi.count = files.length;

                    listExplorer.add(fi);
                }
            }
        } catch (Exception ignored) {
        }
        // Published even when an exception cut the loop short, so a partial listing can appear.
        m_listLocalNew = listExplorer;
    }

    /**
     * Puts folders before files, then orders names case-insensitively. Example: folders "b" and
     * "A" with file "c.txt" sort ascending to A, b, c.txt and descending to b, A, c.txt; folders
     * stay first in both orders.
     */
    private static class FileComparator implements Comparator<File> {

        boolean m_is_desc;

        public FileComparator(boolean is_desc) {
            m_is_desc = is_desc;
        }

        public int compare(File f1, File f2) {

            if (f1.isDirectory() == f2.isDirectory()) {

                if (m_is_desc) {
                    return f2.getName().compareToIgnoreCase(f1.getName());
                } else {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            } else if (f1.isDirectory()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Fewer than two rows means only ".." or nothing, so there is nothing to select. It asks a
     * MyFtpActivity to reset its selection UI and returns true, and the caller stops.
     */
    private boolean checkListEmpty() {

        if (m_listLocalExplorer.size() < 2) {
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null && mActivity instanceof MyFtpActivity) {
                ((MyFtpActivity) mActivity).requestSelectReset();
            }
            return true;
        }

        return false;
    }

    /**
     * Sets every row except "." and ".." to the given selection state; rows are changed in place.
     */
    public void localListSelected(boolean is_selected) {

        if (m_listLocalExplorer == null)
            return;

        for (classExplorer explorer : m_listLocalExplorer) {

            if (explorer.name.equals(".") || explorer.name.equals(".."))
                continue;

            explorer.isSelected = is_selected;
        }
    }

    /**
     * Uses localNotifyDataSetChanged, so any pending listing is swapped in along with the cleared
     * selection.
     */
    public void requestSelectEmpty() {

        m_is_select_all = false;

        localListSelected(m_is_select_all);
        localNotifyDataSetChanged();
    }

    /**
     * Alternates between selecting and clearing all rows, redrawing without a swap.
     */
    public void requestSelectCheckAll() {

        if (checkListEmpty())
            return;

        m_is_select_all = !m_is_select_all;

        localListSelected(m_is_select_all);
        localOnlyNotifyDataSetChanged();
    }

    public int listFileSize() {
        return m_listLocalExplorer != null ? m_listLocalExplorer.size() : 0;
    }

    /**
     * Returns true on the first selected row other than "." or "..", and false for a null or empty
     * list.
     */
    public boolean isSelectFiles() {

        if (m_listLocalExplorer != null) {

            for (classExplorer explorer : m_listLocalExplorer) {

                if (explorer.name.equals(".") || explorer.name.equals(".."))
                    continue;

                if (explorer.isSelected)
                    return true;
            }
        }

        return false;
    }

    /**
     * Deletes every selected row on a computation thread, outside mStateLock. The result is true
     * when at least one row was selected, not when the deletes succeeded. On true, onSuccess
     * relists on the main thread, asks the remote pane to refresh, swaps with the delete notify
     * and shows a snackbar; on false nothing visible happens.
     */
    public void requestSelectDelete() {

        if (checkListEmpty())
            return;

        if (m_is_request_once)
            return;
        m_is_request_once = true;

        try {
            Single.fromCallable(() -> {

                boolean isReturn = false;

                if (m_listLocalExplorer != null) {

                    for (classExplorer explorer : m_listLocalExplorer) {

                        if (explorer.name.equals(".") || explorer.name.equals(".."))
                            continue;

                        if (explorer.isSelected) {

                            // The path uses the current local path at the time the background job
                            // runs.
                            String path = String.format("%s/%s", getLocalPath(), explorer.name);
                            if (explorer.isDirectory) {
                                deleteFolder(path);
                            } else {
                                deleteFileSelected(path);
                            }

                            isReturn = true;
                        }
                    }
                }

                return isReturn;
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Boolean>() {

                @Override
                public void onSuccess(@NonNull Boolean is_ok) {
                    m_is_request_once = false;

                    if (is_ok) {
                        localListFiles(true, "");
                        requestRemoteListFiles();
                        localDeleteNotifyDataSetChanged();

                        Utils.ShowSnackbar(R.string.str_ftp_delete_select_ok, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    m_is_request_once = false;
                }
            });
        } catch (Exception ignored) {
            // subscribe can throw before any callback runs; the guard is cleared here so later
            // requests are not blocked for good.
            m_is_request_once = false;
        }
    }

    /**
     * Uploads all selected rows to the current remote folder on a computation thread. The dialog
     * is built on the calling thread before the job starts. Success needs at least one selected
     * row and no upload that set m_is_failed.
     */
    public void requestSelectUpload() {

        if (checkListEmpty())
            return;

        if (m_is_request_once)
            return;
        m_is_request_once = true;

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {
            m_is_cancel = false;

            mProgress = new MyProgressDialog(mActivity);
            mProgress.setTitle(R.string.str_btn_ftp_upload);
            mProgress.setMessage("");
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancel sets m_is_cancel; each transfer loop stops after its current buffer, and
            // folder walks stop after the current file.
            mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
            mProgress.show();
        }

        try {
            Single.fromCallable(() -> {

                boolean isReturn = false;
                // Cleared here on the worker thread before the loop, so only failures from this
                // job count.
                m_is_failed = false;

                if (m_listLocalExplorer != null) {

                    for (classExplorer explorer : m_listLocalExplorer) {

                        if (explorer.name.equals(".") || explorer.name.equals(".."))
                            continue;

                        if (explorer.isSelected) {
                            selectUploadFolder(explorer.isDirectory, explorer.name);

                            isReturn = true;
                        }
                    }
                }

                return isReturn && !m_is_failed;
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableSingleObserver<Boolean>() {

                @Override
                public void onSuccess(@NonNull Boolean is_ok) {
                    m_is_request_once = false;
                    m_is_cancel = false;

                    // The dialog is dismissed on both success and failure; the snackbar and remote
                    // refresh happen only for a full success.
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress = null;
                    }

                    if (is_ok) {
                        requestRemoteListFiles();

                        Utils.ShowSnackbar(R.string.str_ftp_upload_select_ok, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    m_is_request_once = false;
                }
            });
        } catch (Exception ignored) {
            m_is_request_once = false;
        }
    }

    /**
     * Uploads one row. A folder goes to a free remote folder name from createNewFolderRemote, a
     * file to a free file name from createNewFileRemote. Example: uploading "docs" when the remote
     * folder already has "docs" sends it to ".../docs(1)".
     */
    private void selectUploadFolder(boolean is_folder, String szFoldername) {

        String szLocalFile = String.format("%s/%s", getLocalPath(), szFoldername);
        if (is_folder) {
            String szRemoteFile = createNewFolderRemote(getRemotePath(), szFoldername);

            // The special path applies only when MyFtpControl reports the same local and remote
            // address.
            if (mMyFtpControl != null &&
                mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {

                // same loopback ip
                String szpath = "";
                // split takes "files" as a pattern with no special characters, so it splits on
                // each literal "files"; element 1 is the part after the first occurrence.
                String[] files = szLocalFile.split("files");
                if (files.length > 1)
                    szpath = MyFtpUtils.getSplitSecondString(files[1], "/");

                String szRf = MyFtpUtils.getSplitSecondString(szRemoteFile, "/");

                // On a match uploadFolderSameIP is used, which sends only the files directly
                // inside the folder and skips its subfolders.
                if (szpath.equals(szRf)) {
                    uploadFolderSameIP(szLocalFile, szRemoteFile);
                } else {
                    uploadFolder(szLocalFile, szRemoteFile);
                }
            } else {
                uploadFolder(szLocalFile, szRemoteFile);
            }
        } else {
            String szRemoteFile = createNewFileRemote(getRemotePath(), szFoldername);
            setProgressText(szRemoteFile);
            uploadFile(szLocalFile, szRemoteFile);
        }
    }

    public void requestCreateNewFolder() {

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(200, null);
    }

    /**
     * Makes the first free folder name in the current local path. With the fallback name it tries
     * "Folder", then "Folder(1)" up to "Folder(999)". It returns true and shows a snackbar on
     * success; it returns false with no message when all 1000 names are taken.
     */
    private boolean createNewFolder() {

        String szpath = getLocalPath();

        String szFoldername;
        String szCompletion;
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {
            szFoldername = mActivity.getString(R.string.str_ftp_newfolder);
            szCompletion = mActivity.getString(R.string.str_ftp_make_complete);
        } else {
            szFoldername = "Folder";
            szCompletion = "Completion.";
        }

        for (int i = 0; i < 1000; i++) {
            try {
                String szFilename;
                if (i == 0)
                    szFilename = szFoldername;
                else
                    szFilename = String.format("%s(%d)", szFoldername, i);

                String szFullFilename = String.format("%s/%s", szpath, szFilename);
                File newFolder = new File(szFullFilename);
                if (!newFolder.exists()) {
                    // If mkdirs fails for a free name, the loop goes on to the next number.
                    if (newFolder.mkdirs()) {

                        Utils.ShowSnackbar(String.format("%s\n%s", szFilename, szCompletion), Toast.LENGTH_SHORT);

                        return true;
                    }
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }

        return false;
    }

    public void requestCreateNewFile() {

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(201, null);
    }

    /**
     * Same scheme as createNewFolder but makes an empty ".txt" file. With the fallback name it
     * tries "File.txt", then "File(1).txt" and so on; the number goes before the extension.
     */
    private boolean createNewFile() {

        String szpath = getLocalPath();

        String szFoldername;
        String szCompletion;
        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {
            szFoldername = mActivity.getString(R.string.str_ftp_newfile);
            szCompletion = mActivity.getString(R.string.str_ftp_make_complete);
        } else {
            szFoldername = "File";
            szCompletion = "Completion.";
        }

        for (int i = 0; i < 1000; i++) {
            try {
                String szFilename;
                if (i == 0)
                    szFilename = String.format("%s.txt", szFoldername);
                else
                    szFilename = String.format("%s(%d).txt", szFoldername, i);

                String szFullFilename = String.format("%s/%s", szpath, szFilename);
                File newFile = new File(szFullFilename);
                if (!newFile.exists()) {
                    if (newFile.createNewFile()) {

                        Utils.ShowSnackbar(String.format("%s\n%s", szFilename, szCompletion), Toast.LENGTH_SHORT);

                        return true;
                    }
                }
            } catch (Exception e) {
                Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
                break;
            }
        }

        return false;
    }

    /**
     * Deletes depth first: children go before their folder, because File.delete does not remove a
     * folder that still has entries. Delete results are not checked, so a child that stays keeps
     * its parent in place. All exceptions are swallowed.
     */
    private void deleteFolder(String szFilename) {

        try {
            File myFile = new File(szFilename);
            if (myFile.exists()) {
                File[] files = myFile.listFiles();
                if (files != null) {
                    for (File f : files) {

                        if (f.isDirectory()) {
                            deleteFolder(f.getAbsolutePath());
                        } else {
                            f.delete();
                        }
                    }
                }

                myFile.delete();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Takes an absolute path and deletes one entry silently; requestSelectDelete uses it for
     * selected files.
     */
    private void deleteFileSelected(String szFilename) {

        try {
            File myFile = new File(szFilename);
            if (myFile.exists()) {
                myFile.delete();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Takes a name relative to the current local path. Only a successful delete relists and asks
     * the remote pane to refresh; an exception is shown as a snackbar.
     */
    private void deleteFile(String szFilename) {

        try {

            String szFullFilename = String.format("%s/%s", getLocalPath(), szFilename);
            File myFile = new File(szFullFilename);
            if (myFile.exists()) {
                if (myFile.delete()) {
                    localListFiles(true, "");
                    requestRemoteListFiles();
                }
            }
        } catch (Exception e) {

            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Both names are relative to the current local path. Returns false when File.renameTo fails,
     * showing a snackbar only if an exception was thrown.
     */
    private boolean renameTo(String oldfile, String newfile) {

        try {

            String szPath = getLocalPath();

            File file1 = new File(String.format("%s/%s", szPath, oldfile));
            File file2 = new File(String.format("%s/%s", szPath, newfile));
            if (file1.renameTo(file2)) {
                return true;
            }
        } catch (Exception e) {

            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }

        return false;
    }

    /**
     * Makes the remote folder if needed, then uploads only the regular files directly inside the
     * local folder; subfolders are skipped. It returns early on cancel, without a client, or when
     * the remote folder cannot be made.
     */
    private void uploadFolderSameIP(String local_go, String remote_go) {

        if (m_is_cancel)
            return;

        try {

            FTPClient ftpClient = getFtpControl();
            if (ftpClient == null)
                return;

            // cwd returns the server's reply code; 550 (FILE_UNAVAILABLE) is taken as "folder
            // missing" and any other code as "folder exists".
            if (ftpClient.cwd(remote_go) == FTPReply.FILE_UNAVAILABLE) {

                if (!ftpClient.makeDirectory(remote_go))
                    return;
            }

            File dir = new File(local_go);
            File[] lst = dir.listFiles();
            if (lst != null) {

                for (File file : lst) {

                    String szFilename = file.getName();
                    if (szFilename.equals(".") || szFilename.equals(".."))
                        continue;

                    String szRemoteFile = String.format("%s/%s", remote_go, szFilename);
                    setProgressText(szRemoteFile);

                    if (!file.isDirectory()) {
                        String szLocalFile = String.format("%s/%s", local_go, szFilename);
                        uploadFile(szLocalFile, szRemoteFile);
                        // Cancel is checked after each file, so the current file's loop stops
                        // first and the folder walk stops next.
                        if (m_is_cancel)
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Recursive form of the folder upload: each subfolder calls this again with matching local and
     * remote paths, and files go through uploadFile. A folder whose remote directory cannot be
     * made is left out together with everything in it.
     */
    private void uploadFolder(String local_go, String remote_go) {

        if (m_is_cancel)
            return;

        try {

            FTPClient ftpClient = getFtpControl();
            if (ftpClient == null)
                return;

            if (ftpClient.cwd(remote_go) == FTPReply.FILE_UNAVAILABLE) {

                if (!ftpClient.makeDirectory(remote_go))
                    return;
            }

            File dir = new File(local_go);
            File[] lst = dir.listFiles();
            if (lst != null) {

                for (File file : lst) {

                    if (file.getName().equals(".") || file.getName().equals(".."))
                        continue;

                    String szRemoteFile = String.format("%s/%s", remote_go, file.getName());
                    String szLocalFile = String.format("%s/%s", local_go, file.getName());
                    setProgressText(szRemoteFile);

                    // Subfolders recurse before the cancel check; a cancel inside them makes each
                    // deeper call return at its start.
                    if (file.isDirectory()) {
                        uploadFolder(szLocalFile, szRemoteFile);
                    } else {
                        uploadFile(szLocalFile, szRemoteFile);
                        if (m_is_cancel)
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Streams one local file to a remote path. It sets m_is_failed when there is no client, the
     * server refuses the store (null stream), or an exception is thrown; the exception text is
     * also shown as a snackbar.
     */
    private void uploadFile(String local_go, String remote_go) {

        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null) {
            m_is_failed = true;
            return;
        }

        try {

            File file = new File(local_go);
            long total = file.length();

            // storeFileStream returns null when the server does not accept the STOR command.
            OutputStream ost = ftpClient.storeFileStream(remote_go);
            if (ost != null) {

                FileInputStream fis = new FileInputStream(local_go);

                byte[] buf = new byte[ftpClient.getBufferSize()];
                int len;
                long recv = 0;
                while ((len = fis.read(buf)) != -1) {
                    ost.write(buf, 0, len);
                    recv += len;

                    // Percentage from bytes sent so far over the file length, e.g. 3000 of 12000
                    // bytes gives 25.
                    int nPercent = (int) ((recv * 100) / total);
                    if (mProgress != null)
                        mProgress.setProgress(nPercent);

                    if (m_is_cancel)
                        break;
                }

                // Local and data streams are closed before completePendingCommand, which Commons
                // Net needs after storeFileStream to read the server's final reply for the
                // transfer.
                fis.close();

                ost.flush();
                ost.close();

                ftpClient.abort();
                ftpClient.completePendingCommand();
            } else {
                m_is_failed = true;
            }
        } catch (Exception e) {
            m_is_failed = true;
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Queues event 203. content carries the source Uri as a string, and name is the remote file
     * name used under the current remote path.
     */
    public void requestUploadSelectFile(String szContent, String szFilename) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", szFilename);
        bundle.putString("content", szContent);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(203, bundle);
    }

    /**
     * Uploads one document Uri through the content resolver to remote_go. It returns true once the
     * data stream opened and the copy loop ended, which includes a loop stopped by cancel. On
     * false it shows "Upload failed.".
     */
    private boolean uploadSelectFile(Uri uri, String remote_go) {

        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null)
            return false;

        boolean is_ok = false;
        ParcelFileDescriptor pfd = null;
        FileDescriptor fd = null;

        try {

            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity == null) {
                Utils.ShowSnackbar("Upload failed.", Toast.LENGTH_SHORT);
                return false;
            }

            pfd = mActivity.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null)
                fd = pfd.getFileDescriptor();

            if (fd != null) {

                // getStatSize gives the size used for the percentage.
                long total = pfd.getStatSize();

                OutputStream ost = ftpClient.storeFileStream(remote_go);
                if (ost != null) {

                    FileInputStream fis = new FileInputStream(fd);

                    byte[] buf = new byte[ftpClient.getBufferSize()];
                    int len;
                    long recv = 0;
                    while ((len = fis.read(buf)) != -1) {
                        ost.write(buf, 0, len);
                        recv += len;

                        int nPercent = (int) ((recv * 100) / total);
                        if (mProgress != null)
                            mProgress.setProgress(nPercent);

                        if (m_is_cancel)
                            break;
                    }

                    fis.close();

                    ost.flush();
                    ost.close();

                    ftpClient.abort();
                    ftpClient.completePendingCommand();

                    is_ok = true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The ParcelFileDescriptor is closed on every path, including early returns inside the
            // try.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (!is_ok)
            Utils.ShowSnackbar("Upload failed.", Toast.LENGTH_SHORT);

        return is_ok;
    }

    /**
     * Queues event 406; content carries the picked folder's tree Uri as a string.
     */
    public void requestUploadSelectFolder(String szFoldername) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("content", szFoldername);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(406, bundle);
    }

    /**
     * Uploads a picked document tree. The first call gets the tree Uri; each recursion gets the
     * child DocumentFile and the matching remote subpath. The remote folder is made when cwd
     * answers 550, and the walk stops on cancel.
     */
    private void DocumentUploadSelectFolder(Object object, String remote_go) {

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null)
            return;

        if (m_is_cancel)
            return;

        try {

            FTPClient ftpClient = getFtpControl();
            if (ftpClient == null)
                return;

            if (ftpClient.cwd(remote_go) == FTPReply.FILE_UNAVAILABLE) {

                if (!ftpClient.makeDirectory(remote_go))
                    return;
            }

            DocumentFile dir = null;
            // Any other object type leaves dir null, so nothing is uploaded.
            if (object instanceof Uri) {
                dir = DocumentFile.fromTreeUri(mActivity.getApplicationContext(), (Uri) object);
            } else if (object instanceof DocumentFile) {
                dir = (DocumentFile) object;
            }

            if (dir != null) {

                DocumentFile[] lst = dir.listFiles();
                // Each child goes to remote_go plus its display name; folders recurse and files go
                // through uploadSelectFile, whose failure only shows a snackbar.
                for (DocumentFile file : lst) {

                    String szRemoteFile = String.format("%s/%s", remote_go, file.getName());
                    setProgressText(szRemoteFile);

                    if (file.isDirectory()) {
                        DocumentUploadSelectFolder(file, szRemoteFile);
                    } else {
                        uploadSelectFile(file.getUri(), szRemoteFile);
                        if (m_is_cancel)
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Queues event 205; content is the source Uri string and name is the target file name in the
     * current local folder.
     */
    public void requestLocalCopySelectFile(String szContent, String szFilename) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", szFilename);
        bundle.putString("content", szContent);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(205, bundle);
    }

    /**
     * Copies a document Uri into a local file with a 4096-byte buffer. FileOutputStream creates
     * the file or truncates an existing one. Returns true once the copy loop ended, including
     * after cancel.
     */
    private boolean LocalCopySelectFile(Uri uri, String szFullFilename) {

        boolean is_ok = false;
        ParcelFileDescriptor pfd = null;
        FileDescriptor fd = null;

        try {

            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity == null)
                return false;

            pfd = mActivity.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null)
                fd = pfd.getFileDescriptor();

            if (fd != null) {

                long total = pfd.getStatSize();

                FileOutputStream fos = new FileOutputStream(szFullFilename);
                FileInputStream fis = new FileInputStream(fd);

                byte[] buf = new byte[4096];
                int len;
                long recv = 0;
                while ((len = fis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    recv += len;

                    int nPercent = (int) ((recv * 100) / total);
                    if (mProgress != null)
                        mProgress.setProgress(nPercent);

                    if (m_is_cancel)
                        break;
                }

                fis.close();

                fos.flush();
                fos.close();

                is_ok = true;
            }
        } catch (Exception ignored) {
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }

        return is_ok;
    }

    /**
     * Queues event 405; content is the picked folder's tree Uri string.
     */
    public void requestLocalCopySelectFolder(String szFoldername) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("content", szFoldername);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(405, bundle);
    }

    /**
     * Copies a picked document tree into local_go, making each folder first with mkdirs and
     * recursing into subfolders. A folder that cannot be made is skipped with its contents.
     */
    private void DocumentLocalCopySelectFolder(Object object, String local_go) {

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null)
            return;

        if (m_is_cancel)
            return;

        try {

            File newFolder = new File(local_go);
            if (!newFolder.exists()) {

                if (!newFolder.mkdirs())
                    return;
            }

            DocumentFile dir = null;
            if (object instanceof Uri) {
                dir = DocumentFile.fromTreeUri(mActivity.getApplicationContext(), (Uri) object);
            } else if (object instanceof DocumentFile) {
                dir = (DocumentFile) object;
            }

            if (dir != null) {

                DocumentFile[] lst = dir.listFiles();
                for (DocumentFile file : lst) {

                    String szLocalFile = String.format("%s/%s", local_go, file.getName());
                    setProgressText(szLocalFile);

                    if (file.isDirectory()) {
                        DocumentLocalCopySelectFolder(file, szLocalFile);
                    } else {
                        LocalCopySelectFile(file.getUri(), szLocalFile);
                        if (m_is_cancel)
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Queues event 303 with the picked Uris as a Parcelable list under content.
     */
    public void requestUploadSelectFileMulti(ArrayList<Uri> listUri) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", listUri);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(303, bundle);
    }

    /**
     * Uploads each picked Uri to the current remote folder under its display name. A failing Uri
     * is skipped by the empty catch and the loop goes on. Returns true when at least one upload
     * stream was opened, and shows "Upload failed." only when none was.
     */
    @SuppressWarnings("unchecked")
    private boolean uploadSelectFileMulti(ArrayList<Parcelable> lst) {

        if (lst == null)
            return false;

        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null)
            return false;

        boolean is_ok = false;

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {

            // The Parcelable list is cast through Object to a Uri list; each element must be a
            // Uri.
            for (Uri uri : (ArrayList<Uri>) (Object) lst) {

                ParcelFileDescriptor pfd = null;
                FileDescriptor fd = null;

                try {

                    pfd = mActivity.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null)
                        fd = pfd.getFileDescriptor();

                    if (fd != null) {

                        long total = pfd.getStatSize();

                        // The remote name comes from the Uri's display name, not from the Uri
                        // path.
                        String szSendFile = MyFtpUtils.getDisplayNameFromUri(mActivity.getApplicationContext(), uri);

                        String remote_go = String.format("%s/%s", getRemotePath(), szSendFile);
                        setProgressText(remote_go);

                        OutputStream ost = ftpClient.storeFileStream(remote_go);
                        if (ost != null) {

                            FileInputStream fis = new FileInputStream(fd);

                            byte[] buf = new byte[ftpClient.getBufferSize()];
                            int len;
                            long recv = 0;
                            while ((len = fis.read(buf)) != -1) {
                                ost.write(buf, 0, len);
                                recv += len;

                                int nPercent = (int) ((recv * 100) / total);
                                if (mProgress != null)
                                    mProgress.setProgress(nPercent);

                                if (m_is_cancel)
                                    break;
                            }

                            fis.close();

                            ost.flush();
                            ost.close();

                            ftpClient.abort();
                            ftpClient.completePendingCommand();

                            is_ok = true;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            if (!is_ok)
                Utils.ShowSnackbar("Upload failed.", Toast.LENGTH_SHORT);
        }

        return is_ok;
    }

    public void requestLocalCopySelectFileMulti(ArrayList<Uri> listUri) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", listUri);

        if (m_localResultReceiver != null)
            m_localResultReceiver.send(305, bundle);
    }

    /**
     * Copies each picked Uri into the current local folder under its display name, overwriting a
     * file of the same name. Returns true when at least one copy ran; unlike the upload version it
     * shows no failure message.
     */
    @SuppressWarnings("unchecked")
    private boolean LocalCopySelectFileMulti(ArrayList<Parcelable> lst) {

        if (lst == null)
            return false;

        boolean is_ok = false;

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {

            for (Uri uri : (ArrayList<Uri>) (Object) lst) {

                ParcelFileDescriptor pfd = null;
                FileDescriptor fd = null;

                try {

                    pfd = mActivity.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null)
                        fd = pfd.getFileDescriptor();

                    if (fd != null) {

                        long total = pfd.getStatSize();

                        String szSendFile = MyFtpUtils.getDisplayNameFromUri(mActivity.getApplicationContext(), uri);

                        String szLocalFile = String.format("%s/%s", getLocalPath(), szSendFile);
                        setProgressText(szLocalFile);

                        FileOutputStream fos = new FileOutputStream(szLocalFile);
                        FileInputStream fis = new FileInputStream(fd);

                        byte[] buf = new byte[4096];
                        int len;
                        long recv = 0;
                        while ((len = fis.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            recv += len;

                            int nPercent = (int) ((recv * 100) / total);
                            if (mProgress != null)
                                mProgress.setProgress(nPercent);

                            if (m_is_cancel)
                                break;
                        }

                        fis.close();

                        fos.flush();
                        fos.close();

                        is_ok = true;
                    }
                } catch (Exception ignored) {
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        return is_ok;
    }

    /**
     * Recreates a local folder tree under the public Downloads folder. szfolder is the source
     * folder, szPath the target path below Downloads starting with "/", and szFoldername the last
     * part of that path. Example: copying "A" with "b.txt" and "C/d.txt" gives szPath "/A", so
     * b.txt lands in Download/A and d.txt in Download/A/C.
     */
    public void LocalCopySendDownloadFolder(String szfolder, String szPath, String szFoldername) {

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity == null)
            return;

        if (m_is_cancel)
            return;

        try {

            Uri uri;

            // Before Android 10 the folder is made directly on the file system with mkdirs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String szLocalFile = String.format("%s%s",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
                        szPath);
                File newFolder = new File(szLocalFile);
                if (!newFolder.exists()) {

                    if (!newFolder.mkdirs())
                        return;
                }
                // This Uri is only tested for null below; files are not written through it.
                uri = Uri.parse(String.format("file://%s", szLocalFile));
            } else {

                // From Android 10 a MediaStore Downloads row is inserted with the folder name and
                // a relative path of Download plus szPath; only whether insert returned a Uri is
                // checked.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, szFoldername);
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, String.format("%s%s", Environment.DIRECTORY_DOWNLOADS, szPath));

                uri = mActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            if (uri != null) {

                File dir = new File(szfolder);
                File[] lst = dir.listFiles();
                if (lst != null) {

                    for (File file : lst) {

                        String szFilename = file.getName();
                        if (szFilename.equals(".") || szFilename.equals(".."))
                            continue;

                        String szLocalFile = String.format("%s/%s", szfolder, szFilename);

                        // A subfolder extends szPath by its name and recurses; a file keeps szPath
                        // and is copied by LocalCopySendDownloadFile.
                        if (file.isDirectory()) {
                            String szLocalPath = String.format("%s/%s", szPath, szFilename);
                            setProgressText(String.format("%s%s/%s", Environment.DIRECTORY_DOWNLOADS, szLocalPath, szFilename));
                            LocalCopySendDownloadFolder(szLocalFile, szLocalPath, szFilename);
                        } else {
                            String szLocalPath = String.format("%s", szPath);
                            setProgressText(String.format("%s%s/%s", Environment.DIRECTORY_DOWNLOADS, szLocalPath, szFilename));
                            LocalCopySendDownloadFile(szLocalFile, szLocalPath, szFilename);
                            if (m_is_cancel)
                                break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void LocalCopySendDownloadFile(String local_go, String szPath, String szFilename) {

        try {

            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity == null)
                return;

            Uri uri;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String szLocalFile = String.format("%s%s/%s",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
                        szPath, szFilename);
                uri = Uri.parse(String.format("file://%s", szLocalFile));
            } else {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, szFilename);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, Utils.getMimeType(szFilename));
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, String.format("%s%s", Environment.DIRECTORY_DOWNLOADS, szPath));

                uri = mActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            if (uri != null) {

                OutputStream ost = mActivity.getContentResolver().openOutputStream(uri);
                if (ost != null) {

                    FileInputStream fis = new FileInputStream(local_go);

                    // available() on a FileInputStream gives the bytes left to read, here the
                    // whole file, and this is the percentage base.
                    long total = fis.available();

                    byte[] buf = new byte[4096];
                    int len;
                    long recv = 0;
                    while ((len = fis.read(buf)) != -1) {
                        ost.write(buf, 0, len);
                        recv += len;

                        int nPercent = (int) ((recv * 100) / total);
                        if (mProgress != null)
                            mProgress.setProgress(nPercent);

                        if (m_is_cancel)
                            break;
                    }

                    fis.close();

                    ost.flush();
                    ost.close();
                }
            }
        } catch (Exception e) {
            m_is_failed = true;
            Utils.ShowSnackbar(e.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Posts the text change to the UI thread. mProgress is read when the post runs, so text sent
     * after the dialog is gone is dropped.
     */
    private void setProgressText(String szText) {

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                if (mProgress != null)
                    mProgress.setMessage(szText);
            });
        }
    }

    /**
     * Returns remote_go plus the first folder name for which cwd answers 550. It tries
     * szFoldername, then szFoldername(1) up to (999). If remote_go cannot be entered, no free name
     * is found, or an exception is thrown, the plain name is returned.
     */
    private String createNewFolderRemote(String remote_go, String szFoldername) {

        String szFilename;
        FTPClient ftpClient = getFtpControl();
        if (ftpClient != null) {
            try {
                if (ftpClient.changeWorkingDirectory(remote_go)) {
                    for (int i = 0; i < 1000; i++) {
                        if (i == 0)
                            szFilename = String.format("%s", szFoldername);
                        else
                            szFilename = String.format("%s(%d)", szFoldername, i);
                        if (ftpClient.cwd(String.format("%s/%s", remote_go, szFilename)) == FTPReply.FILE_UNAVAILABLE)
                            return String.format("%s/%s", remote_go, szFilename);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return String.format("%s/%s", remote_go, szFoldername);
    }

    /**
     * Returns remote_go plus the first file name that neither MLST nor LIST finds, with the number
     * inserted before the extension. Example: "notes.tar.gz" splits into base "notes.tar" and
     * extension ".gz", so the second try is "notes.tar(1).gz". Names are probed relative to
     * remote_go, which changeWorkingDirectory has just entered.
     */
    private String createNewFileRemote(String remote_go, String szFoldername) {

        String szFilename;
        FTPClient ftpClient = getFtpControl();
        if (ftpClient != null) {
            try {
                if (ftpClient.changeWorkingDirectory(remote_go)) {
                    String basename = FilenameUtils.getBaseName(szFoldername);
                    String extension = FilenameUtils.getExtension(szFoldername);
                    if (!extension.isEmpty())
                        extension = "." + extension;

                    for (int i = 0; i < 1000; i++) {
                        if (i == 0)
                            szFilename = String.format("%s%s", basename, extension);
                        else
                            szFilename = String.format("%s(%d)%s", basename, i, extension);
                        // free when neither MLST nor LIST finds it (LIST covers servers without MLST)
                        if (ftpClient.mlistFile(szFilename) == null && ftpClient.listFiles(szFilename).length == 0)
                            return String.format("%s/%s", remote_go, szFilename);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return String.format("%s/%s", remote_go, szFoldername);
    }

    /**
     * Dispatches one local event. Event 601 is handled at once on the receiving thread. Every
     * other event opens its progress dialog on the UI thread and then runs on a computation thread
     * under mStateLock. On success the main thread swaps in the new listing and closes the dialog.
     */
    @Override
    public void onReceiveResult(int nEventID, Bundle resultData) {

        // A second event arriving while one runs is dropped here.
        if (m_is_request_once)
            return;
        m_is_request_once = true;

        // name is read once for all events; the cases that need it use it as a path relative to
        // the current local or remote folder.
        String szFilename = MyFtpUtils.getBundleString(resultData, "name");

        // unzip request: ask for a password first if the archive is encrypted
        if (nEventID == 601) {

            // Opening the archive to test for encryption happens right here, before any background
            // job.
            boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
            String szSourceFile = String.format("%s/%s", getLocalPath(), szFilename);

            // An encrypted archive asks for a password and sends event 501 later when the user
            // confirms; otherwise 501 is sent now with a null password.
            if (checkOpenInArchiveEncrypted(szSourceFile)) {
                showUnzipPasswordDialog(is_folder, szFilename);
            } else {
                sendUnzip(is_folder, szFilename, null);
            }

            // Cleared here because 601 starts no background job and has no onSuccess to clear it.
            m_is_request_once = false;

            return;
        }

        // Upload events get a cancellable horizontal dialog titled for upload.
        if (nEventID == 103
                || nEventID == 203
                || nEventID == 303
                || nEventID == 406) {

            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setTitle(R.string.str_btn_ftp_upload);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        } else if (nEventID == 204) {

            // APK backup gets a spinner with no cancel listener.
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setMessage(mActivity.getString(R.string.str_ftp_backuping));
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgress.show();
                });
            }
        } else if (nEventID == 205
                || nEventID == 305
                || nEventID == 405) {

            // Copy-into-local events get a cancellable horizontal dialog titled for getting files.
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setTitle(R.string.str_btn_ftp_getfile);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        } else if (nEventID == 206) {

            // Copy-to-Downloads gets a cancellable horizontal dialog.
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setTitle(R.string.str_btn_ftp_setfile);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
                    mProgress.show();
                });
            }
        } else if (nEventID == 500) {

            // Zip and unzip dialogs have no cancel listener; the archive callbacks do not check
            // m_is_cancel.
            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setTitle(R.string.str_ftp_file_zip);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.show();
                });
            }
        } else if (nEventID == 501) {

            ParentActivity mActivity = AppApplication.getCurrentActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    m_is_cancel = false;

                    mProgress = new MyProgressDialog(mActivity);
                    mProgress.setTitle(R.string.str_ftp_file_unzip);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.show();
                });
            }
        }

        try {
            // The dialog post above and this job are started independently, so the job may already
            // be running when the dialog appears.
            Single.fromCallable(() -> {

                        synchronized (mStateLock) {

                            // Throwable is caught so a failing case still completes the Single,
                            // and onSuccess still dismisses the dialog and clears the guard.
                            try {
                                switch (nEventID) {
                                    case 100: // list the current local folder
                                        localListFiles(false, szFilename);
                                        break;
                                    case 200: // new folder
                                        if (createNewFolder()) {
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        }
                                        break;
                                    case 201: // new file
                                        if (createNewFile()) {
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        }
                                        break;
                                    case 99: // refresh
                                        localListFiles(true, "");
                                        break;
                                    case 101: // delete
                                        // type true means the row is a folder, removed
                                        // recursively; a file goes through deleteFile, which
                                        // relists only when the delete worked.
                                        boolean is_folder = MyFtpUtils.getBundleBoolean(resultData, "type");
                                        if (is_folder) {
                                            deleteFolder(String.format("%s/%s", getLocalPath(), szFilename));
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        } else {
                                            deleteFile(szFilename);
                                        }
                                        break;
                                    case 102: // rename
                                        String szFilenameNew = MyFtpUtils.getBundleString(resultData, "name_new");
                                        // The new name also comes from the bundle, under name_new;
                                        // both names are relative to the current local path.
                                        if (renameTo(szFilename, szFilenameNew)) {
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        }
                                        break;
                                    case 103: // upload a local file or folder
                                        // Same upload steps as selectUploadFolder, plus a long
                                        // snackbar on the same-address path; the folder is
                                        // relisted afterwards whatever the result.
                                        String szLocalFile = String.format("%s/%s", getLocalPath(), szFilename);
                                        boolean is_folder1 = MyFtpUtils.getBundleBoolean(resultData, "type");
                                        if (is_folder1) {
                                            String szRemoteFile = createNewFolderRemote(getRemotePath(), szFilename);

                                            if (mMyFtpControl != null &&
                                                mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {

                                                // same loopback ip
                                                String szpath = "";
                                                String[] files = szLocalFile.split("files");
                                                if (files.length > 1)
                                                    szpath = MyFtpUtils.getSplitSecondString(files[1], "/");

                                                String szRf = MyFtpUtils.getSplitSecondString(szRemoteFile, "/");

                                                if (szpath.equals(szRf)) {
                                                    uploadFolderSameIP(szLocalFile, szRemoteFile);
                                                    Utils.ShowSnackbar(R.string.str_ftp_folder_sameip, Toast.LENGTH_LONG);
                                                } else {
                                                    uploadFolder(szLocalFile, szRemoteFile);
                                                }
                                            } else {
                                                uploadFolder(szLocalFile, szRemoteFile);
                                            }
                                        } else {
                                            String szRemoteFile = createNewFileRemote(getRemotePath(), szFilename);
                                            setProgressText(szRemoteFile);
                                            uploadFile(szLocalFile, szRemoteFile);
                                        }
                                        localListFiles(true, "");
                                        requestRemoteListFiles();
                                        break;
                                    case 204: // apk backup
                                        String szApkname = MyFtpUtils.getBundleString(resultData, "content");
                                        // backupApk gets name and content; a listing follows only
                                        // on success.
                                        if (MyFtpUtils.backupApk(szFilename, szApkname))
                                            localListFiles(true, "");
                                        break;
                                    case 104: // open a file
                                        String szFullFilename = String.format("%s/%s", getLocalPath(), szFilename);
                                        ParentActivity mActivity2 = AppApplication.getCurrentActivity();
                                        if (mActivity2 != null) {
                                            // Opening starts activities, so it is posted to the UI
                                            // thread and the background job returns straight away.
                                            mActivity2.runOnUiThread(() -> {

                                                Context mContext = mActivity2.getApplicationContext();
                                                try {
                                                    boolean canEditText = false;

                                                    // find a "." to extract the extension
                                                    int dotLocation = szFilename.lastIndexOf(".");
                                                    // A name with no dot is opened in the editor;
                                                    // otherwise the extension is matched against the
                                                    // text, code, HTML and markdown lists in that order,
                                                    // and the first hit stops the search.
                                                    if (dotLocation == -1) {
                                                        // no dot, so assume it is a text file
                                                        canEditText = true;
                                                    } else {
                                                        // figure out the extension
                                                        String extension = Utils.getFileExtension(szFilename);

                                                        // check if the extension matches one of our known ones
                                                        for (String ext : MimeTypes.MIME_TEXT)
                                                            if (extension.equals(ext)) {
                                                                canEditText = true;
                                                                break;
                                                            }

                                                        if (!canEditText) {
                                                            for (String ext : MimeTypes.MIME_CODE)
                                                                if (extension.equals(ext)) {
                                                                    canEditText = true;
                                                                    break;
                                                                }
                                                        }

                                                        if (!canEditText) {
                                                            for (String ext : MimeTypes.MIME_HTML)
                                                                if (extension.equals(ext)) {
                                                                    canEditText = true;
                                                                    break;
                                                                }
                                                        }

                                                        if (!canEditText) {
                                                            for (String ext : MimeTypes.MIME_MARKDOWN)
                                                                if (extension.equals(ext)) {
                                                                    canEditText = true;
                                                                    break;
                                                                }
                                                        }
                                                    }

                                                    if (canEditText) {
                                                        // it has a file extension that we recognize to be a plain text file
                                                        Intent intent = new Intent(mActivity2, MyEditorActivity.class);
                                                        intent.putExtra("localfile", szFullFilename);
                                                        intent.putExtra("filename", szFilename);
                                                        // A MyFtpActivity launches through its editor result
                                                        // launcher so it gets the editor's result; other
                                                        // activities start the editor plainly.
                                                        if (mActivity2 instanceof MyFtpActivity) {
                                                            ((MyFtpActivity) mActivity2).startActivityResultMyEditor.launch(intent);
                                                        } else {
                                                            mActivity2.startActivity(intent);
                                                        }
                                                    } else {
                                                        Intent intent2 = new Intent();
                                                        Uri uri = Utils.getUriFromFile(mContext, szFullFilename);

                                                        // mp3, mp4, office, png, pdf
                                                        boolean is_view_action = true;
                                                        if (szFilename.endsWith("mp3")) {
                                                            intent2.setDataAndType(uri, "audio/*");
                                                        } else if (szFilename.endsWith("mp4")) {
                                                            intent2.setDataAndType(uri, "video/*");
                                                        } else if (szFilename.endsWith("jpg")
                                                                || szFilename.endsWith("jpeg")
                                                                || szFilename.endsWith("JPG")
                                                                || szFilename.endsWith("gif")
                                                                || szFilename.endsWith("png")
                                                                || szFilename.endsWith("bmp")) {
                                                            intent2.setDataAndType(uri, "image/*");
                                                        } else if (szFilename.endsWith("doc")
                                                                || szFilename.endsWith("docx")) {
                                                            intent2.setDataAndType(uri, "application/msword");
                                                        } else if (szFilename.endsWith("xls")
                                                                || szFilename.endsWith("xlsx")) {
                                                            intent2.setDataAndType(uri, "application/vnd.ms-excel");
                                                        } else if (szFilename.endsWith("ppt")
                                                                || szFilename.endsWith("pptx")) {
                                                            // Powerpoint file
                                                            intent2.setDataAndType(uri, "application/vnd.ms-powerpoint");
                                                        } else if (szFilename.endsWith("pdf")) {
                                                            intent2.setDataAndType(uri, "application/pdf");
                                                        } else {
                                                            intent2.setDataAndType(uri, "*/*");
                                                            is_view_action = false;
                                                        }

                                                        if (!is_view_action && MyFtpUtils.getFtpServerConfig().is_viewallfiles) {
                                                            intent2.setClass(mActivity2, MyEditorActivity.class);
                                                            intent2.putExtra("localfile", szFullFilename);
                                                            intent2.putExtra("filename", szFilename);
                                                            if (mActivity2 instanceof MyFtpActivity) {
                                                                ((MyFtpActivity) mActivity2).startActivityResultMyEditor.launch(intent2);
                                                            } else {
                                                                mActivity2.startActivity(intent2);
                                                            }
                                                        } else {
                                                            intent2.setAction(Intent.ACTION_VIEW);
                                                            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen
                                                            // viewer read the Uri; FLAG_ACTIVITY_NEW_TASK starts
                                                            // the viewer in its own task.
                                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            mActivity2.startActivity(intent2);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    Utils.ShowSnackbar(e.getMessage(), Toast.LENGTH_LONG);
                                                }
                                            });
                                        }
                                        break;
                                    case 303: // upload several picked files
                                        // The remote refresh happens only when at least one picked
                                        // file was uploaded.
                                        if (uploadSelectFileMulti(MyFtpUtils.getBundleArrayParcelable(resultData, "content"))) {
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        }
                                        break;
                                    case 203: // upload a picked file
                                        String szContent = MyFtpUtils.getBundleString(resultData, "content");
                                        String szRemotePath = String.format("%s/%s", getRemotePath(), szFilename);
                                        setProgressText(szRemotePath);
                                        if (uploadSelectFile(Uri.parse(szContent), szRemotePath)) {
                                            localListFiles(true, "");
                                            requestRemoteListFiles();
                                        }
                                        break;
                                    case 406: // upload a picked folder
                                        String szContent2 = MyFtpUtils.getBundleString(resultData, "content");
                                        String szRemotePath2 = getRemotePath();
                                        setProgressText(szRemotePath2);
                                        // The picked folder's contents go straight into the
                                        // current remote folder; no subfolder named after the
                                        // picked folder is made.
                                        DocumentUploadSelectFolder(Uri.parse(szContent2), szRemotePath2);
                                        localListFiles(true, "");
                                        requestRemoteListFiles();
                                        break;
                                    case 205: // copy a picked file here
                                        String szSourceUri = MyFtpUtils.getBundleString(resultData, "content");
                                        String szLocalFile2 = String.format("%s/%s", getLocalPath(), szFilename);
                                        setProgressText(szLocalFile2);
                                        if (LocalCopySelectFile(Uri.parse(szSourceUri), szLocalFile2))
                                            localListFiles(true, "");
                                        break;
                                    case 305: // copy several picked files here
                                        if (LocalCopySelectFileMulti(MyFtpUtils.getBundleArrayParcelable(resultData, "content")))
                                            localListFiles(true, "");
                                        break;
                                    case 405: // copy a picked folder here
                                        String szContent3 = MyFtpUtils.getBundleString(resultData, "content");
                                        String szLocalPath = getLocalPath();
                                        setProgressText(szLocalPath);
                                        // As with 406, the picked folder's contents land directly
                                        // in the current local folder.
                                        DocumentLocalCopySelectFolder(Uri.parse(szContent3), szLocalPath);
                                        localListFiles(true, "");
                                        break;
                                    case 206: // copy to the Downloads folder
                                        String szFilename3 = String.format("%s/%s", getLocalPath(), szFilename);
                                        boolean is_folder3 = MyFtpUtils.getBundleBoolean(resultData, "type");
                                        // Reset before the copy so the success snackbar reflects
                                        // only this job.
                                        m_is_failed = false;
                                        if (is_folder3) {
                                            // The folder is recreated under Downloads with its own
                                            // name as the first path part.
                                            LocalCopySendDownloadFolder(szFilename3, String.format("/%s", szFilename), szFilename);
                                        } else {
                                            setProgressText(
                                                    String.format("%s/%s", Environment.DIRECTORY_DOWNLOADS, szFilename));
                                            LocalCopySendDownloadFile(szFilename3, "/", szFilename);
                                        }
                                        if (!m_is_failed)
                                            Utils.ShowSnackbar(R.string.str_btn_ftp_copy_ok, Toast.LENGTH_SHORT);
                                        break;
                                    case 500: // zip
                                        // not ZIP_ENCRYPTED
                                        String szOutPath = "";
                                        boolean is_folder4 = MyFtpUtils.getBundleBoolean(resultData, "type");
                                        String szName2;
                                        if (is_folder4)
                                            szName2 = szFilename;
                                        else
                                            szName2 = Utils.getFileName(szFilename);

                                        // Picks the first free archive name in the current local
                                        // folder, e.g. "photos.zip", then "photos (1).zip" with a
                                        // space before the number. If all 1000 exist, the last one
                                        // tried, the "(999)" name, is used.
                                        for (int i = 0; i < 1000; i++) {

                                            if (i == 0) {
                                                szOutPath = String.format("%s/%s.zip", getLocalPath(), szName2);
                                            } else {
                                                szOutPath = String.format("%s/%s (%d).zip", getLocalPath(), szName2, i);
                                            }
                                            if (!new File(szOutPath).exists())
                                                break;
                                        }
                                        // The archive is built from name, which is relative to the
                                        // current local path; p7zipCmd relists when done.
                                        p7zipCmd(is_folder4, szFilename, szOutPath);
                                        break;
                                    case 501: // unzip
                                        String szPassword = MyFtpUtils.getBundleString(resultData, "password");

                                        String szSourcePath = String.format("%s/%s", getLocalPath(), szFilename);
                                        String szDestPath = String.format("%s/%s", getLocalPath(), Utils.getFileName(szFilename));
                                        // A first volume in these multi-part forms goes to the
                                        // volume reader with the full source path.
                                        if (szFilename.endsWith(".part1.rar") || szFilename.endsWith(".part01.rar") || szFilename.endsWith(".part001.rar") || szFilename.endsWith(".z01") || szFilename.endsWith(".z001")) {
                                            unzipCmd_volume_rar(szSourcePath, szDestPath, szPassword);
                                        } else if (szFilename.endsWith(".7z.001") || szFilename.endsWith(".zip.001")) {
                                            // Split 7z or zip archives pass only the file name;
                                            // ArchiveOpenVolumeCallback_7z adds the current local
                                            // path to each volume name.
                                            unzipCmd_volume_7z(szFilename, szDestPath, szPassword);
                                        } else {
                                            // Everything else is opened as a single archive, with
                                            // the format detected by the library; the output goes
                                            // to a folder in the current local path whose name
                                            // comes from Utils.getFileName on the archive name.
                                            p7unzipCmd(szSourcePath, szDestPath, szPassword);
                                        }
                                        break;
                                }
                            } catch (Throwable ignored) {
                            }
                        }

                        // The event ID is returned so onSuccess knows whether a dialog has to be
                        // closed.
                        return nEventID;
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<Integer>() {

                        @Override
                        public void onSuccess(@NonNull Integer nHandlerID) {

                            // Runs on the main thread and swaps in whatever listing the job
                            // published.
                            localNotifyDataSetChanged();

                            m_is_request_once = false;

                            // Exactly the events that opened a progress dialog above are closed
                            // here.
                            if (nHandlerID == 103
                                    || nHandlerID == 203
                                    || nHandlerID == 204
                                    || nHandlerID == 205
                                    || nHandlerID == 206
                                    || nHandlerID == 303
                                    || nHandlerID == 305
                                    || nHandlerID == 405
                                    || nHandlerID == 406
                                    || nHandlerID == 500
                                    || nHandlerID == 501) {
                                m_is_cancel = false;

                                if (mProgress != null) {
                                    mProgress.dismiss();
                                    mProgress = null;
                                }
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            m_is_request_once = false;
                        }
                    });
        } catch (Exception ignored) {
            // If subscribing throws no callback runs, so the guard is cleared here; a dialog that
            // was already posted stays open.
            m_is_request_once = false;
        }
    }

    /**
     * Builds a zip archive at szOutputFile from one file or a whole folder. It fills
     * m_listZipItems with paths relative to the current local path, streams them through
     * MyCreateCallback, shows an OK or FAILED snackbar, closes every resource and relists.
     */
    private void p7zipCmd(Boolean is_folder, String szFoldername, String szOutputFile) {

        // P7ZIP
        setProgressText(szOutputFile);

        // Cleared first so items from an earlier run never end up in this archive.
        m_listZipItems.clear();
        if (is_folder) {
            AddLocalCopySendDownloadFolder(szFoldername);
        } else {
            AddLocalCopySendDownloadFile(szFoldername);
        }

        RandomAccessFile randomAccessFile = null;
        RandomAccessFileOutStream randomAccessFileOutStream = null;
        IOutCreateArchiveZip outArchive = null;
        MyCreateCallback myCreateCallback = null;

        try {

            randomAccessFile = new RandomAccessFile(szOutputFile, "rw");
            randomAccessFileOutStream = new RandomAccessFileOutStream(randomAccessFile);

            outArchive = SevenZip.openOutArchiveZip();
            // Sets the zip compression level to 5 on the archive library's level scale.
            outArchive.setLevel(5);
            myCreateCallback = new MyCreateCallback(mProgress);
            // The item count tells the library how many indexes to request; each index reads the
            // matching entry of m_listZipItems.
            outArchive.createArchive(randomAccessFileOutStream, m_listZipItems.size(), myCreateCallback);
            Utils.ShowSnackbar("P7ZIP_OK", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            Utils.ShowSnackbar(String.format("P7ZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            // Closed in order: archive, output stream, output file, then the source files
            // MyCreateCallback opened; each close error is ignored so the rest still close.
            if (outArchive != null) {
                try {
                    outArchive.close();
                } catch (IOException ignored) {
                }
            }
            if (randomAccessFileOutStream != null) {
                try {
                    randomAccessFileOutStream.close();
                } catch (IOException ignored) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
            if (myCreateCallback != null) {
                try {
                    myCreateCallback.close();
                } catch (IOException ignored) {
                }
            }
            m_listZipItems.clear();
        }

        localListFiles(true, "");
    }

    /**
     * Adds the folder entry before its children, then walks the tree depth first. Example: folder
     * "A" with "b.txt" and "C/d.txt" gives A, A/b.txt, A/C, A/C/d.txt in listFiles order. Paths
     * stay relative so they become the entry paths inside the archive.
     */
    private void AddLocalCopySendDownloadFolder(String szFolderPath) {

        try {

            m_listZipItems.add(new classZipItem(true, szFolderPath));

            File dir = new File(String.format("%s/%s", getLocalPath(), szFolderPath));
            File[] lst = dir.listFiles();
            if (lst != null) {

                for (File file : lst) {

                    String szFilename = String.format("%s/%s", szFolderPath, file.getName());
                    if (file.isDirectory()) {
                        AddLocalCopySendDownloadFolder(szFilename);
                    } else {
                        AddLocalCopySendDownloadFile(szFilename);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void AddLocalCopySendDownloadFile(String szFilePath) {
        m_listZipItems.add(new classZipItem(false, szFilePath));
    }

    /**
     * Supplies item properties and input streams to the zip writer. It keeps every file it opens
     * so close() can release them after the archive is written, and turns byte counts into a
     * percentage on the dialog passed in.
     */
    private final class MyCreateCallback implements IOutCreateCallback<IOutItemAllFormats> {

        private final MyProgressDialog m_myProgressDialog;
        private long m_totalSize = 0;
        private final List<RandomAccessFile> m_openedRandomAccessFileList = new ArrayList<>();

        MyCreateCallback(MyProgressDialog myProgressDialog) {
            m_myProgressDialog = myProgressDialog;
        }

        @Override
        public IOutItemAllFormats getItemInformation(int index, OutItemFactory<IOutItemAllFormats> outItemFactory) {
            // Each item gets its directory flag and relative path from the matching m_listZipItems
            // entry.
            IOutItemAllFormats item = outItemFactory.createOutItem();
            classZipItem file = m_listZipItems.get(index);
            item.setPropertyIsDir(file.isDirectory());
            item.setPropertyPath(file.getPath());
            return item;
        }

        @Override
        public ISequentialInStream getStream(int i) {
            classZipItem file = m_listZipItems.get(i);
            // Folder entries carry no data, so they return no stream.
            if (file.isDirectory()) return null;
            RandomAccessFile randomAccessFile;
            try {
                randomAccessFile = new RandomAccessFile(String.format("%s/%s", getLocalPath(), file.getPath()), "r");
                // The percentage base grows as files are opened, not from setTotal.
                m_totalSize += randomAccessFile.length();
            } catch (IOException e) {
                // An unreadable source file is rethrown unchecked, which makes createArchive fail
                // and leads to the FAILED snackbar.
                throw new RuntimeException(e);
            }
            m_openedRandomAccessFileList.add(randomAccessFile);
            return new RandomAccessFileInStream(randomAccessFile);
        }

        @Override
        public void setOperationResult(boolean b) {

        }

        @Override
        public void setCompleted(long value) {
            // Skipped until a file has been opened. Example: 4096 bytes done of 8192 opened so far
            // shows 50.
            if (m_totalSize > 0) {

                int nPercent = (int) ((value * 100) / m_totalSize);
                if (m_myProgressDialog != null) {
                    m_myProgressDialog.setProgress(nPercent);
                }
            }
        }

        @Override
        public void setTotal(long l) {

        }

        /**
         * Closes every source file this callback opened; p7zipCmd calls it in its finally block.
         */
        private void close() throws IOException {
            for (RandomAccessFile stream : m_openedRandomAccessFileList)
                stream.close();
        }
    }

    // 압축풀기
    private void p7unzipCmd(String szInputFile, String szOutputPath, String szPassword) {

        // Extracts a single archive file into szOutputPath. A null format lets the library detect
        // the type from the content. extract with null indexes takes every item, and false means
        // real extraction, not a test. Any failure, including a wrong password reported by the
        // callback, ends in the FAILED snackbar.
        IInArchive inArchive = null;
        RandomAccessFileInStream randomAccessFileInStream = null;
        RandomAccessFile randomAccessFile = null;

        try {

            randomAccessFile = new RandomAccessFile(szInputFile, "r");
            randomAccessFileInStream = new RandomAccessFileInStream(randomAccessFile);
            inArchive = SevenZip.openInArchive(null, randomAccessFileInStream);
            if (inArchive != null) {
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, szOutputPath, szPassword));
            }
            // Shown only when extract returned without throwing.
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException ignored) {
                }
            }
            if (randomAccessFileInStream != null) {
                try {
                    randomAccessFileInStream.close();
                } catch (IOException ignored) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
        }

        localListFiles(true, "");
    }

    /**
     * Extracts a split 7z or zip archive. The first volume is named by szInputFile, a bare name
     * relative to the current local path; the callback opens every volume file and is closed
     * afterwards to release them.
     */
    private void unzipCmd_volume_7z(String szInputFile, String szOutputPath, String szPassword) {

        IInArchive inArchive = null;
        ArchiveOpenVolumeCallback_7z archiveOpenVolumeCallback = null;

        try {

            archiveOpenVolumeCallback = new ArchiveOpenVolumeCallback_7z(getLocalPath());
            VolumedArchiveInStream volumedArchiveInStream = new VolumedArchiveInStream(szInputFile, archiveOpenVolumeCallback);
            inArchive = SevenZip.openInArchive(null, volumedArchiveInStream, archiveOpenVolumeCallback);
            if (inArchive != null) {
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, szOutputPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException ignored) {
                }
            }
            if (archiveOpenVolumeCallback != null) {
                try {
                    archiveOpenVolumeCallback.close();
                } catch (IOException ignored) {
                }
            }
        }

        localListFiles(true, "");
    }

    /**
     * Extracts a multi-part archive whose first volume is given by full path. The callback opens
     * that volume and any further volumes the library asks for, and keeps each file open until
     * close().
     */
    private void unzipCmd_volume_rar(String szInputFile, String szOutputPath, String szPassword) {

        IInArchive inArchive = null;
        ArchiveOpenVolumeCallback_rar archiveOpenVolumeCallback = null;

        try {

            archiveOpenVolumeCallback = new ArchiveOpenVolumeCallback_rar();
            inArchive = SevenZip.openInArchive(null, archiveOpenVolumeCallback.getStream(szInputFile), archiveOpenVolumeCallback);
            if (inArchive != null) {
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, szOutputPath, szPassword));
            }
            Utils.ShowSnackbar("P7UNZIP_OK", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            Utils.ShowSnackbar(String.format("P7UNZIP_FAILED => \n%s", e.getMessage()), Toast.LENGTH_SHORT);
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException ignored) {
                }
            }
            if (archiveOpenVolumeCallback != null) {
                try {
                    archiveOpenVolumeCallback.close();
                } catch (IOException ignored) {
                }
            }
        }

        localListFiles(true, "");
    }

    /**
     * Opens archive volumes by the name given, caching one RandomAccessFile per name. NAME reports
     * the volume opened last.
     */
    private static class ArchiveOpenVolumeCallback_rar implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {

        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        private String m_szFileName;

        @Override
        public Object getProperty(PropID propID) throws SevenZipException {
            switch (propID) {
                case NAME:
                    return m_szFileName;
            }
            return null;
        }

        /**
         * A cached volume is rewound to offset 0 before being handed out again, so each new stream
         * reads from the start.
         */
        public IInStream getStream(String filename) throws SevenZipException {
            try {
                RandomAccessFile stream = m_openedRandomAccessFileList.get(filename);
                if (stream != null) {

                    stream.seek(0);
                    m_szFileName = filename;

                    return new RandomAccessFileInStream(stream);
                }

                stream = new RandomAccessFile(filename, "r");
                m_openedRandomAccessFileList.put(filename, stream);
                m_szFileName = filename;

                return new RandomAccessFileInStream(stream);
            } catch (FileNotFoundException e) {
                // A missing file returns null instead of throwing; other errors are rethrown
                // unchecked.
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setCompleted(Long files, Long bytes) throws SevenZipException {
        }

        @Override
        public void setTotal(Long files, Long bytes) throws SevenZipException {
        }

        /**
         * Releases every cached volume file.
         */
        private void close() throws IOException {
            for (RandomAccessFile stream : m_openedRandomAccessFileList.values())
                stream.close();
        }
    }

    /**
     * Like the rar callback, but each volume name is taken relative to m_szPathZip, the local
     * folder holding the volumes.
     */
    private static class ArchiveOpenVolumeCallback_7z implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {

        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        private final String m_szPathZip;
        private String m_szFileName;

        ArchiveOpenVolumeCallback_7z(String szPathZip) {
            m_szPathZip = szPathZip;
        }

        @Override
        public Object getProperty(PropID propID) throws SevenZipException {
            switch (propID) {
                case NAME:
                    return m_szFileName;
            }
            return null;
        }

        @Override
        public IInStream getStream(String filename) throws SevenZipException {
            try {
                RandomAccessFile stream = m_openedRandomAccessFileList.get(filename);
                if (stream != null) {

                    stream.seek(0);
                    m_szFileName = filename;

                    return new RandomAccessFileInStream(stream);
                }

                // The cache key stays the bare name, while the file opened is m_szPathZip plus "/"
                // plus that name.
                stream = new RandomAccessFile(String.format("%s/%s", m_szPathZip, filename), "r");
                m_openedRandomAccessFileList.put(filename, stream);
                m_szFileName = filename;

                return new RandomAccessFileInStream(stream);
            } catch (FileNotFoundException e) {
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setCompleted(Long files, Long bytes) throws SevenZipException {
        }

        @Override
        public void setTotal(Long files, Long bytes) throws SevenZipException {
        }

        private void close() throws IOException {
            for (RandomAccessFile stream : m_openedRandomAccessFileList.values())
                stream.close();
        }
    }

    /**
     * Writes extracted items under m_szPathZip. It holds at most one open output file, refuses
     * entries whose resolved path leaves the target folder, turns byte counts into a dialog
     * percentage and hands the stored password to the library.
     */
    private class ArchiveExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {

        private final MyProgressDialog m_myProgressDialog;
        private final IInArchive m_inArchive;
        private final String m_szPathZip;
        private final String m_szPassword;
        private long m_totalSize = 0;
        private FileOutputStream m_fos = null;

        ArchiveExtractCallback(MyProgressDialog myProgressDialog, IInArchive inArchive, String szPathZip, String szPassword) {
            m_myProgressDialog = myProgressDialog;
            m_inArchive = inArchive;
            m_szPathZip = szPathZip;
            m_szPassword = szPassword;
        }

        /**
         * Only EXTRACT requests get a stream; folders are created and get no stream; for a file,
         * its parent folders are made and the file is opened before the write callback is
         * returned.
         */
        public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
            if (extractAskMode != ExtractAskMode.EXTRACT) {
                return null;
            }

            final String path = (String) m_inArchive.getProperty(index, PropID.PATH);
            final boolean isFolder = (Boolean) m_inArchive.getProperty(index, PropID.IS_FOLDER);

            setProgressText(path);

            final File file = new File(m_szPathZip, path);
            // The check runs before any folder or file is created, so a rejected entry writes
            // nothing and aborts the whole extraction.
            if (!isInsideOutputPath(file)) {
                throw new SevenZipException(String.format("Entry is outside of the target directory: %s", path));
            }
            if (isFolder) {
                createDirectory(file);
                return null;
            }

            File parent = file.getParentFile();
            createDirectory(parent);

            openOutputStream(file);

            // Each chunk is appended to the open file and the full chunk length is reported as
            // consumed.
            return data -> {

                try {

                    if (m_fos != null)
                        m_fos.write(data);
                } catch (IOException e) {
                    throw new SevenZipException(String.format("Error writing to file: %s, %s", file.getAbsolutePath(), e.getMessage()));
                }

                return data.length;
            };

        }

        //
        // Private Methods
        //

        private boolean isInsideOutputPath(File file) throws SevenZipException {
            // Compares canonical paths, with a separator added so a sibling folder sharing the
            // prefix does not pass. Example: base /x/out and entry "../y" resolve to /x/y, which
            // is rejected; /x/outer is rejected too because it does not start with "/x/out/".
            try {
                String base = new File(m_szPathZip).getCanonicalPath();
                String target = file.getCanonicalPath();
                return target.equals(base) || target.startsWith(base + File.separator);
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
        }

        /**
         * A null parent is skipped, and an existing folder is left as it is; only a failed mkdirs
         * throws.
         */
        private void createDirectory(File file) throws SevenZipException {
            if (file != null && !file.exists() && !file.mkdirs()) {
                throw new SevenZipException(String.format("Error creating directory: %s", file.getAbsolutePath()));
            }
        }

        /**
         * Any earlier output file is closed first, so only one file is open at a time.
         */
        private void openOutputStream(File file) throws SevenZipException {
            closeOutputStream();
            try {
                m_fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new SevenZipException(String.format("Error opening file: %s, %s", file.getAbsolutePath(), e.getMessage()));
            }
        }

        private void closeOutputStream() throws SevenZipException {
            try {
                if (m_fos != null) {
                    m_fos.close();
                    m_fos = null;
                }
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
        }

        /**
         * The item's file is closed before the result is checked; a result other than OK aborts
         * extraction with that result's name as the message.
         */
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            closeOutputStream();
            if (extractOperationResult != ExtractOperationResult.OK) {
                throw new SevenZipException(extractOperationResult.toString());
            }
        }

        // IProgress

        public void setTotal(long total) {
            // The library reports the total byte count here, and setCompleted uses it as the
            // percentage base.
            m_totalSize = total;
        }

        /**
         * Example: 750 of 3000 bytes shows 25. Nothing is shown while the total is still 0.
         */
        public void setCompleted(long value) throws SevenZipException {
            if (m_totalSize > 0) {

                int nPercent = (int) ((value * 100) / m_totalSize);
                if (m_myProgressDialog != null) {
                    m_myProgressDialog.setProgress(nPercent);
                }
            }
        }

        public void prepareOperation(ExtractAskMode extractAskMode) {
        }

        /**
         * Returns the password given to the constructor, which is null when the archive was not
         * found encrypted.
         */
        public String cryptoGetTextPassword() throws SevenZipException {
            return m_szPassword;
        }
    }

    /**
     * Checks the archive-wide ENCRYPTED property first, then each item's; the first true ends the
     * check.
     */
    private boolean checkZipEncrypted(IInArchive iInArchive) throws SevenZipException {

        if (Boolean.TRUE.equals(iInArchive.getArchiveProperty(PropID.ENCRYPTED)))
            return true;

        for (int i = 0; i < iInArchive.getNumberOfItems(); ++i) {
            if (Boolean.TRUE.equals(iInArchive.getProperty(i, PropID.ENCRYPTED)))
                return true;
        }

        return false;
    }

    /**
     * Opens the archive only to check for encryption and closes it again. Any error opening or
     * reading the archive gives false, so unreadable archives go straight to unzip, where the
     * failure is reported.
     */
    private boolean checkOpenInArchiveEncrypted(String szSourcePath) {

        boolean is_encrypted = false;

        RandomAccessFileInStream randomAccessFileInStream = null;
        RandomAccessFile randomAccessFile = null;
        IInArchive inArchive = null;

        try {

            randomAccessFile = new RandomAccessFile(szSourcePath, "r");

            randomAccessFileInStream = new RandomAccessFileInStream(randomAccessFile);
            inArchive = SevenZip.openInArchive(null, randomAccessFileInStream);
            if (inArchive != null)
                is_encrypted = checkZipEncrypted(inArchive);
        } catch (Exception ignored) {
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException ignored) {
                }
            }
            if (randomAccessFileInStream != null) {
                try {
                    randomAccessFileInStream.close();
                } catch (IOException ignored) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
        }

        return is_encrypted;
    }

    /**
     * Asks for the archive password in a dialog. OK with text sends event 501 with that password;
     * OK with an empty field or Cancel only shows a snackbar, so nothing is extracted.
     */
    private void showUnzipPasswordDialog(boolean is_folder, String szFilename) {

        ParentActivity mActivity = AppApplication.getCurrentActivity();
        if (mActivity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            EditText input = new EditText(mActivity.getApplicationContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setGravity(Gravity.CENTER);
            builder.setView(input);
            builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                String szPass = input.getText().toString();
                if (szPass.length() > 0) {
                    sendUnzip(is_folder, szFilename, szPass);
                } else {
                    Utils.ShowSnackbar(R.string.str_ftp_zip_password_error, Toast.LENGTH_SHORT);
                }
            });
            builder.setNeutralButton(R.string.str_popup_cancel2, (dialog, which) -> Utils.ShowSnackbar(R.string.str_ftp_zip_password_cancel, Toast.LENGTH_SHORT));
            builder.setTitle(R.string.str_ftp_zip_password);
            builder.setMessage(String.format(
                    mActivity.getApplicationContext().getString(R.string.str_ftp_zip_password_filename)
                    , szFilename));
            builder.show();
        }

    }

    /**
     * Queues event 501 with the name, the folder flag and the password, which may be null;
     * onReceiveResult reads name and password for the extraction.
     */
    private void sendUnzip(boolean is_folder, String szFilename, String szPass) {

        if (m_localResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", is_folder);
            bundle.putString("name", szFilename);
            bundle.putString("password", szPass);
            m_localResultReceiver.send(501, bundle);
        }
    }
}
