/*
 * Runs the remote pane of an FTP file browser. UI actions send numeric request codes through a
 * result receiver back into onReceiveResult. That method runs the matching FTP work on an RxJava
 * computation thread while holding mStateLock: listing, entering a folder, deleting, renaming,
 * downloading, or creating a folder or file. The worker leaves new rows in m_listRemoteNew. The
 * main thread then copies them into m_listRemoteExplorer, the list the adapter shares, and
 * refreshes the adapter. While one request runs, any others that arrive are dropped. init must
 * supply the MyFtpControl, otherwise the FTP methods return early.
 */
package kr.co.tordevex.mypsp.ftp.remote;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.MyProgressDialog;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpControl;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;
import kr.co.tordevex.mypsp.ftp.SeverMuxingResultReceiver;
import kr.co.tordevex.mypsp.ftp.classExplorer;
import kr.co.tordevex.mypsp.utilsmy.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Registers itself as the Receiver of its own m_remoteResultReceiver, so every request... method
 * here sends its code back into onReceiveResult.
 */
public class RemoteExplorer implements SeverMuxingResultReceiver.Receiver {

    /**
     * Set to true by the download dialog's cancel listener and polled by the download loops. It is
     * cleared when that dialog is built and when a download request finishes.
     */
    private boolean m_is_cancel = false;
    /**
     * Gate that is true while a request is being processed. onReceiveResult sets it, and
     * onSuccess, onError or a failed subscribe clears it.
     */
    private boolean m_is_request_once = false;
    /**
     * Held for the whole body of each background request, so two requests never use the FTPClient
     * at the same time.
     */
    private final Object mStateLock = new Object();
    /**
     * Toggled by requestSort and passed to FileComparator as its descending flag.
     */
    private boolean m_is_sort = false;
    /**
     * Directory that the last listing changed into. A listing with is_init true reuses it, so the
     * same folder is listed again after a delete, rename or create.
     */
    private String m_szFilePath="";

    private RemoteFolderListAdapter mRemoteFolderListAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * reassigned.
     */
    public List<classExplorer> m_listRemoteExplorer;
    // Rows built by remoteListFiles on the worker thread, moved into the adapter's list on the main thread
    private volatile List<classExplorer> m_listRemoteNew;

    private LinearLayoutManager mLinearLayoutManager;
    private MyProgressDialog mProgress;
    private MyFtpControl mMyFtpControl;
    private SeverMuxingResultReceiver m_localResultReceiver;
    private final SeverMuxingResultReceiver m_remoteResultReceiver;
    public SeverMuxingResultReceiver getResultReceiver(){
        return m_remoteResultReceiver;
    }

    public RemoteExplorer() {
        // A Handler built with no arguments binds to the constructing thread's Looper, so results
        // arrive on that thread and it must have a Looper.
        m_remoteResultReceiver = new SeverMuxingResultReceiver(new Handler());
        m_remoteResultReceiver.setReceiver(this);
        m_listRemoteExplorer = new ArrayList<>();
    }

    /**
     * Returns null until init has supplied a controller.
     */
    private FTPClient getFtpControl(){
        return (mMyFtpControl != null) ? mMyFtpControl.getFTPClient() : null;
    }

    /**
     * The adapter and layout manager exist only if a current activity and a RecyclerView were
     * given. Otherwise the refresh and scroll methods skip them.
     */
    public void init(RecyclerView recyclerView, MyFtpControl myFtpControl, SeverMuxingResultReceiver localResultReceiver){
        mMyFtpControl = myFtpControl;
        m_localResultReceiver = localResultReceiver;

        ParentActivity pActivity = AppApplication.getCurrentActivity();
        if(pActivity != null && recyclerView != null) {
            mLinearLayoutManager = new LinearLayoutManager(pActivity.getApplicationContext());
            recyclerView.setLayoutManager(mLinearLayoutManager);
            mRemoteFolderListAdapter = new RemoteFolderListAdapter(m_listRemoteExplorer, m_remoteResultReceiver);
            recyclerView.setAdapter(mRemoteFolderListAdapter);
        }
    }

    /**
     * Runs on the main thread. When no new rows are pending, as after a failed listing, the old
     * rows stay, but the selection is still reset and the adapter redrawn.
     */
    private void remoteNotifyDataSetChanged(){
        if(m_listRemoteNew!=null){
            m_listRemoteExplorer.clear();
            m_listRemoteExplorer.addAll(m_listRemoteNew);
            m_listRemoteNew = null;
        }
        if(mRemoteFolderListAdapter!=null){
            mRemoteFolderListAdapter.resetRowIndex(); //선택된 내역 초기화
            mRemoteFolderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the controller's remote path state and the shown rows, then redraws the adapter with
     * the empty list.
     */
    public void requestClose(){
        if(mMyFtpControl!=null)
            mMyFtpControl.removeRemotePath();
        if(m_listRemoteExplorer!=null)
            m_listRemoteExplorer.clear();
        remoteNotifyDataSetChanged();
    }

    private String getAddLocalPath(){
        return (mMyFtpControl!=null) ? mMyFtpControl.getAddLocalPath() : "";
    }
    private String getLocalPath(){
        return (mMyFtpControl!=null) ? mMyFtpControl.getCurrentLocalPath() : "";
    }
    private String getRemotePath(){
        return (mMyFtpControl!=null) ? mMyFtpControl.getCurrentRemotePath() : "";
    }

    /**
     * Flips the sort order, queues a relisting with code 100, and returns the new descending flag.
     */
    public boolean requestSort(){
        m_is_sort = !m_is_sort;
        requestListFiles();
        return m_is_sort;
    }

    /**
     * Sends code 99 to the receiver given to init as the local one, so the other pane refreshes
     * after a change here.
     */
    public void requestLocalListFiles(){
        if(m_localResultReceiver!=null)
            m_localResultReceiver.send(99, null);
    }

    /**
     * Code 100 is handled as remoteListFiles(false, name) on the worker thread.
     */
    public void requestListFiles(){
        if(m_remoteResultReceiver!=null)
            m_remoteResultReceiver.send(100, null);
    }

    /**
     * Only scrolls the list back to its first row. The remote path is not changed here.
     */
    public void requestUpFolder(){
        if(mLinearLayoutManager!=null)
            mLinearLayoutManager.scrollToPosition(0); //리스트 중 가장 인덱스가 낮은 아이템이 보여지게 한다(초기 위치 지정)
    }

    /**
     * Called on the worker thread under mStateLock. With is_init false, the directory to list
     * comes from the controller's path stack after szRenameFilePath has been pushed. With is_init
     * true, m_szFilePath is listed again.
     */
    public void remoteListFiles(boolean is_init, String szRenameFilePath) {
        if(m_listRemoteExplorer==null || mMyFtpControl==null)
            return;

        // The path stack is pushed before the directory change. If that change fails or throws,
        // removeRemotePathLast pops the entry again and m_szFilePath follows the stack, so the
        // stack matches the server.
        if(!mMyFtpControl.addRemotePath(szRenameFilePath))
            return;

        // Stays null unless the directory change succeeds, and null means the screen keeps its old
        // rows.
        List<classExplorer> listExplorer = null;
        try {
            FTPClient ftpControl = getFtpControl();
            if (ftpControl == null) return;

            // When is_init is true, m_szFilePath keeps its earlier value, so the same folder is
            // listed again.
            if (!is_init)
                m_szFilePath = getRemotePath();
            // New rows replace the list only after a successful directory change and listing, so
            // a failed change or listing keeps the old listing on screen.
            boolean isSuccess = ftpControl.changeWorkingDirectory(m_szFilePath);
            if (isSuccess) {
                listExplorer = new ArrayList<>();

                FTPFile[] files = ftpControl.listFiles();
                // A null array leaves listExplorer empty but not null, so the screen is cleared
                // instead of kept.
                if (files != null) {
                    // Directories come before files, and names within each group are ordered
                    // case-insensitively, ascending or descending.
                    Arrays.sort(files, new FileComparator(m_is_sort));

                    // A synthetic ".." directory row with nNo 0 always comes first. Example:
                    // sorted entries Dir, a.txt, b.txt become "..":0, Dir:1, a.txt:2, b.txt:3.
                    classExplorer info0 = new classExplorer();
                    info0.nNo = 0;
                    info0.isDirectory = true;
                    info0.date = 0;
                    info0.name = "..";
                    listExplorer.add(info0);

                    int i = 1;
                    for (FTPFile file : files) {
                        classExplorer info = new classExplorer();
                        info.nNo = i;
                        info.isDirectory = file.isDirectory();
                        // getTimestamp() can be null on some listing formats. Such an entry
                        // gets date 0 and the rest of the list is still read.
                        info.date = (file.getTimestamp() != null) ? file.getTimestamp().getTimeInMillis() : 0;
                        info.fileSize = file.getSize();
                        info.name = file.getName();
                        listExplorer.add(info);
                        ++i;
                    }
                }
            } else {
                mMyFtpControl.removeRemotePathLast();
                m_szFilePath = getRemotePath();
            }
        } catch (Exception exception) {
            listExplorer = null;
            mMyFtpControl.removeRemotePathLast();
            m_szFilePath = getRemotePath();
        }
        // The volatile write hands the rows to the main thread, which reads them in
        // remoteNotifyDataSetChanged from onSuccess.
        if (listExplorer != null)
            m_listRemoteNew = listExplorer;
    }

    /**
     * Code 200 is handled by createNewFolder, followed by a relisting on success.
     */
    public void requestCreateNewFolder(){
        if(m_remoteResultReceiver!=null)
            m_remoteResultReceiver.send(200, null);
    }
    /**
     * Probes "Folder", "Folder(1)" up to "Folder(999)" with CWD. Only a FILE_UNAVAILABLE reply
     * counts as free, and MKD is then tried. If MKD fails, the next name is tried. Example: with
     * "Folder" and "Folder(1)" present, "Folder(2)" is made. A probe that succeeds leaves the
     * client's working directory inside that folder. The relisting after success changes back to
     * m_szFilePath.
     */
    private boolean createNewFolder(){
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return false;

        String szBasePath = getRemotePath();

        // Fallback names used when there is no current activity to read string resources from.
        String szDefaultFolder = "Folder";
        String szCompletion = "Completion.";
        ParentActivity pActivity = AppApplication.getCurrentActivity();
        if(pActivity!=null){
            szDefaultFolder = pActivity.getString(R.string.str_ftp_newfolder);
            szCompletion = pActivity.getString(R.string.str_ftp_make_complete);
        }

        try {
            for(int i=0; i<1000; ++i){
                String szGenFolder = (i==0) ? szDefaultFolder : String.format("%s(%d)", szDefaultFolder, i) ;
                String szPath = String.format("%s/%s", szBasePath, szGenFolder);
                int nRes = ftpControl.cwd(szPath);
                if(nRes==FTPReply.FILE_UNAVAILABLE){
                    boolean isSuccess = ftpControl.makeDirectory(szPath);
                    if(isSuccess) {
                        String szDisplayMsg = String.format("%s\n%s", szGenFolder, szCompletion);
                        Utils.ShowSnackbar(szDisplayMsg, Toast.LENGTH_SHORT);
                        return isSuccess;
                    }
                }
            }
        } catch (Exception exception){
            Utils.ShowSnackbar(exception.toString(), Toast.LENGTH_SHORT);
        }

        return false;
    }

    /**
     * Code 201 is handled by createNewFile, followed by a relisting on success.
     */
    public void requestCreateNewFile(){
        if(m_remoteResultReceiver!=null)
            m_remoteResultReceiver.send(201, null);
    }
    /**
     * Tries "File.txt", then "File(1).txt" up to "File(999).txt" in the current remote folder.
     * Returns false when the client is missing, all names are taken, or an error occurs, which is
     * shown in a snackbar.
     */
    private boolean createNewFile(){
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return false;

        String szBasePath = getRemotePath();

        String szDefaultFile = "File";
        String szCompletion = "Completion.";
        ParentActivity pActivity = AppApplication.getCurrentActivity();
        if(pActivity!=null){
            szDefaultFile = pActivity.getString(R.string.str_ftp_newfile);
            szCompletion = pActivity.getString(R.string.str_ftp_make_complete);
        }

        try {
            for(int i=0; i<1000; ++i){
                String szGenFile = (i==0) ? String.format("%s.txt", szDefaultFile) : String.format("%s(%d).txt", szDefaultFile, i) ;
                String szPath = String.format("%s/%s", szBasePath, szGenFile);
                // A name is free when neither MLST nor LIST finds it (LIST covers servers without
                // MLST). The file is created by uploading zero bytes. The completion message is
                // shown only when storeFile succeeds.
                FTPFile ftpFile = ftpControl.mlistFile(szPath);
                if(ftpFile == null && ftpControl.listFiles(szPath).length == 0){
                    InputStream inputStream = new ByteArrayInputStream(new byte[0]);
                    boolean isSuccess = ftpControl.storeFile(szPath, inputStream);
                    inputStream.close();

                    if(isSuccess) {
                        String szDisplayMsg = String.format("%s\n%s", szGenFile, szCompletion);
                        Utils.ShowSnackbar(szDisplayMsg, Toast.LENGTH_SHORT);
                    }
                    // Returns at the first free name whatever storeFile reports, so a failed
                    // upload is not retried under the next name.
                    return isSuccess;
                }
            }
        } catch (Exception exception){
            Utils.ShowSnackbar(exception.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Depth-first delete. The listing uses the full path built from getRemotePath. deleteFile, the
     * recursive call and removeDirectory get the path relative to it, which the server resolves
     * against the client's working directory. A folder is removed only after its children. Errors
     * are swallowed, so a folder may be left partly deleted. The caller relists in any case.
     */
    private void deleteFolder(String szRemoteFolder) {
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return;

        try {
            String szRemotePath = String.format("%s/%s", getRemotePath(), szRemoteFolder);

            FTPFile[] ftpFiles = ftpControl.listFiles(szRemotePath);
            if (ftpFiles != null) {
                for (FTPFile file : ftpFiles) {
                    // Self and parent entries, which some servers list, are skipped as in the downloads.
                    if (file.getName().equals(".") || file.getName().equals("..")) continue;
                    String szFile = String.format("%s/%s", szRemoteFolder, file.getName());
                    if (file.isDirectory()) {
                        deleteFolder(szFile);
                    } else {
                        ftpControl.deleteFile(szFile);
                    }
                }
                ftpControl.removeDirectory(szRemoteFolder);
            }
        } catch (Exception exception) { }
    }

    /**
     * Joins the name to the current remote path. Returns false on any error, and the caller
     * relists only on true.
     */
    private boolean deleteFile(String file) {
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return false;

        try {
            String szRemotePath = String.format("%s/%s", getRemotePath(), file);
            return ftpControl.deleteFile(szRemotePath);
        } catch (Exception exception) { }
        return false;
    }

    /**
     * Both names are joined to the same current remote path, so this renames within one folder.
     * Errors are shown in a snackbar and give false.
     */
    private boolean renameTo(String rename_old, String rename_new) {
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return false;

        try {
            String szRemoteOldPath = String.format("%s/%s", getRemotePath(), rename_old);
            String szRemoteNewPath = String.format("%s/%s", getRemotePath(), rename_new);
            boolean isSuccess = ftpControl.rename(szRemoteOldPath, szRemoteNewPath);
            if (isSuccess)
                return isSuccess;
        } catch (Exception exception) {
            Utils.ShowSnackbar(exception.toString(), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Flat download. Only the files directly in szRemotePath are written into szLocalRootFolder,
     * and subfolders are skipped. szRelatePath only forms the progress text. Cancellation is
     * checked on entry and after each file.
     */
    private void downloadFolderSameIP(String szRemotePath, String szLocalRootFolder, String szRelatePath)
    {
        if(m_is_cancel)
            return;

        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return;

        try {
            File f = new File(szLocalRootFolder);
            if(!f.exists()) f.mkdirs();

            // 파일 리스트 추출
            FTPFile[] files = ftpControl.listFiles(szRemotePath, FTPFileFilters.ALL);
            if(files!=null){
                for (FTPFile file : files) {
                    if(!file.getName().equals(".") && !file.getName().equals("..")) {
                        setProgressText(String.format("%s/%s", szRelatePath, file.getName()));

                        if (!file.isDirectory()) { // 하위 폴더는 받지 않고 파일만 받음
                            String szRemoteFileName = String.format("%s/%s", szRemotePath, file.getName());
                            String szLocalFileName = String.format("%s/%s", szLocalRootFolder, file.getName());
                            // A name that would resolve outside the target folder, such as one
                            // with "../", is skipped.
                            if (!isInsideFolder(szLocalRootFolder, szLocalFileName)) continue;
                            downloadFile(szRemoteFileName, szLocalFileName);
                            if (m_is_cancel) return;
                        }
                    }
                }
            }
        } catch (Exception exception) { }
    }
    /**
     * Recursive mirror of szRemoteFolder into szLocalFolder, creating local folders as it goes.
     * szDisplayFolder only builds the progress text. After a cancel, the check after a file
     * returns from this level, and any deeper call returns on entry.
     */
    private void downloadFolder(String szRemoteFolder, String szLocalFolder, String szDisplayFolder)
    {
        if(m_is_cancel)
            return;

        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return;

        try {
            File f = new File(szLocalFolder);
            if(!f.exists()) f.mkdirs();

            // 파일 리스트 추출
            FTPFile[] files = ftpControl.listFiles(szRemoteFolder, FTPFileFilters.ALL);
            if(files!=null){
                for (FTPFile file : files) {
                    if(!file.getName().equals(".") && !file.getName().equals("..")) {
                        String szRemoteFileNameTmp = String.format("%s/%s", szRemoteFolder, file.getName());
                        String szLocalFileNameTmp = String.format("%s/%s", szLocalFolder, file.getName());
                        // Checked for folders and files alike, so neither a file nor a recursion
                        // target can land outside szLocalFolder.
                        if (!isInsideFolder(szLocalFolder, szLocalFileNameTmp)) continue;
                        String szDisplayFileNameTmp = String.format("%s/%s", szDisplayFolder, file.getName());
                        setProgressText(szDisplayFileNameTmp);

                        if (file.isDirectory()) {
                            downloadFolder(szRemoteFileNameTmp, szLocalFileNameTmp, szDisplayFileNameTmp);
                        } else {
                            downloadFile(szRemoteFileNameTmp, szLocalFileNameTmp);
                            if (m_is_cancel) return;
                        }
                    }
                }
            }
        } catch (Exception exception) { }
    }

    /**
     * Streams one remote file into szLocalFile. The total size comes from MLST and stays 0 when
     * MLST gives nothing, in which case no progress is set. A cancel stops the copy and leaves a
     * partial local file. Every error is swallowed.
     */
    private void downloadFile(String szRemoteFile, String szLocalFile) {
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null)
            return;

        try {
            long totSize = 0;
            FTPFile ftpFile = ftpControl.mlistFile(szRemoteFile);
            if (ftpFile != null)
                totSize = ftpFile.getSize();

            InputStream inputStream = ftpControl.retrieveFileStream(szRemoteFile);
            if (inputStream != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(szLocalFile);
                OutputStream outputStream = new BufferedOutputStream(fileOutputStream);

                int line_buf_len = ftpControl.getBufferSize();
                byte[] readline_buf = new byte[line_buf_len];
                long curSize = 0;
                while(true) {
                    int rsize = inputStream.read(readline_buf);
                    if(rsize == -1) break;
                    outputStream.write(readline_buf, 0, rsize);
                    curSize+=rsize;

                    if (totSize > 0) {
                        // Computed in long, so large files do not overflow before dividing.
                        // Example: 300 of 1200 bytes gives 300*100/1200 = 25.
                        int nProgress = (int)(curSize * 100L / totSize);
                        if(mProgress!=null)
                            mProgress.setProgress(nProgress);
                    }
                    if(m_is_cancel)
                        break;
                }

                outputStream.flush();
                outputStream.close();
                fileOutputStream.close();
                inputStream.close();
                // Runs after both a finished and a cancelled copy. completePendingCommand reads
                // the transfer's final reply so the control connection is ready for the next
                // command.
                ftpControl.abort();
                ftpControl.completePendingCommand();
            }
        } catch (Exception exception) { }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator keeps "/a/b"
     * from matching "/a/bc". A path equal to the folder itself returns false, as does any
     * IOException.
     */
    private static boolean isInsideFolder(String szFolder, String szPath) {
        try {
            String szBase = new File(szFolder).getCanonicalPath();
            String szTarget = new File(szPath).getCanonicalPath();
            if (!szBase.endsWith(File.separator))
                szBase = szBase + File.separator;
            return szTarget.startsWith(szBase);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Called from the worker thread, so the dialog is updated on the UI thread. The null check
     * covers a dialog already dismissed by then.
     */
    private void setProgressText(String szDisplay){
        ParentActivity pActivity = AppApplication.getCurrentActivity();
        if(pActivity!=null){
            pActivity.runOnUiThread(()-> {
                if(mProgress != null)
                    mProgress.setMessage(szDisplay);
            });
        }
    }

    /**
     * Returns the first local path that does not exist among name, name(1) up to name(999). If all
     * exist, it falls back to the plain name. Example: with "Game" taken, "Game(1)" is returned.
     */
    private String createNewFolderLocal(String szLocalBasePath, String szRemoteFolder){
        try {
            for(int i=0; i<1000; ++i){
                String szLocalPath = (i==0) ? String.format("%s/%s", szLocalBasePath, szRemoteFolder) : String.format("%s/%s(%d)", szLocalBasePath, szRemoteFolder, i);
                File f = new File(szLocalPath);
                if(!f.exists())
                    return szLocalPath;
            }
        } catch (Exception exception){ }
        return String.format("%s/%s", szLocalBasePath, szRemoteFolder);
    }

    /**
     * If all 1000 candidates exist or an error occurs, the plain base/name path is returned, even
     * though it exists.
     */
    private String createNewFileLocal(String szLocalBasePath, String szRemoteFile){
        try {
            String szBase = FilenameUtils.getBaseName(szRemoteFile); //확장자를 제외한 파일명만 추출
            String szExt = FilenameUtils.getExtension(szRemoteFile); //파일명 제외, 확장자만 추출
            if(!szExt.isEmpty()) szExt = "." + szExt;
            for(int i=0; i<1000; ++i){
                // Example: "save.bin" is tried as "save.bin", then "save(1).bin". A name without
                // an extension gets no dot: "save", then "save(1)".
                String szLocalPath =  (i==0) ? String.format("%s/%s%s", szLocalBasePath, szBase, szExt) : String.format("%s/%s(%d)%s", szLocalBasePath, szBase, i, szExt);
                File f = new File(szLocalPath);
                if(!f.exists())
                    return szLocalPath;
            }
        } catch (Exception exception){ }
        return String.format("%s/%s", szLocalBasePath, szRemoteFile);
    }

    /**
     * Requests are handled one at a time, and a code that arrives while m_is_request_once is set
     * is dropped. Every code runs on a computation thread under mStateLock. The main-thread
     * observer then publishes the new rows and reopens the gate.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (m_is_request_once) return;
        m_is_request_once = true;

        // Only a download shows a progress dialog. It is built on the UI thread, and the worker
        // may start before it is shown.
        if (resultCode == 103) {
            ParentActivity pActivity = AppApplication.getCurrentActivity();
            if(pActivity!=null){
                pActivity.runOnUiThread(()-> {
                    m_is_cancel = false;
                    mProgress = new MyProgressDialog(pActivity);
                    mProgress.setTitle(R.string.str_btn_ftp_download_full);
                    mProgress.setMessage("");
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Cancelling the dialog only sets the flag. The download loops notice it at
                    // their next check.
                    mProgress.setOnCancelListener((dialogInterface)-> m_is_cancel=true);
                    mProgress.show();
                });
            }
        }

        try {
            // Every Throwable inside is caught, so the callable returns resultCode even when an
            // operation fails, and onSuccess still runs.
            Single.fromCallable(() -> {
                    synchronized (mStateLock) {
                        try {
                            String sFileName = MyFtpUtils.getBundleString(resultData, "name");

                            // The codes are 99 to relist, 100 to enter the named entry, 101 to
                            // delete, 102 to rename, 103 to download, 200 to create a folder and
                            // 201 to create a file.
                            switch (resultCode) {
                                case 99:
                                    remoteListFiles(true, "");
                                    break;
                                case 100: {
                                    remoteListFiles(false, sFileName);
                                }
                                break;
                                // deleteFolder reports nothing, so a folder delete is always
                                // followed by a relisting. A file delete is relisted only when it
                                // succeeds.
                                case 101: {
                                    boolean isFolder = MyFtpUtils.getBundleBoolean(resultData, "type");
                                    if (isFolder) {
                                        deleteFolder(sFileName);
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    } else if (deleteFile(sFileName)) {
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    }
                                }
                                break;
                                case 102: {
                                    String sFileNameNew = MyFtpUtils.getBundleString(resultData, "name_new");
                                    boolean isSuccess = renameTo(sFileName, sFileNameNew);
                                    if (isSuccess) {
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    }
                                }
                                break;
                                case 103: {
                                    // The bundle's "name" is joined to the current remote path.
                                    // The local target gets an unused name in the current local
                                    // folder.
                                    String szRemoteFile = String.format("%s/%s", getRemotePath(), sFileName);
                                    boolean isFolder = MyFtpUtils.getBundleBoolean(resultData, "type");
                                    if (isFolder) {
                                        String szLocalFolder = createNewFolderLocal(getLocalPath(), sFileName);

                                        if (isInsideFolder(getLocalPath(), szLocalFolder)) {
                                            boolean isSameIP = false;
                                            if(mMyFtpControl!=null){
                                                String szHostNameLocal = mMyFtpControl.getLocalAddress();
                                                String szHostNameRemote = mMyFtpControl.getRemoteAddress();
                                                // When both addresses are equal, the part of the
                                                // local folder after "files" and the remote path are
                                                // each passed through
                                                // MyFtpUtils.getSplitSecondString and compared. Only
                                                // when the hosts and these parts both match is the
                                                // flat download used.
                                                isSameIP = szHostNameLocal.equals(szHostNameRemote);
                                                if(isSameIP){
                                                    // String.split cuts at every "files", and index 1 is
                                                    // the text between the first and second occurrence.
                                                    // Example: "/x/files/PSP/Game" gives ["/x/",
                                                    // "/PSP/Game"].
                                                    String szMultiPath[] = szLocalFolder.split("files"); //local base이후의 절대위치만 추출
                                                    String szAddLocalPathTmp = (szMultiPath.length>1) ? MyFtpUtils.getSplitSecondString(szMultiPath[1], "/") : "";
                                                    String szAddRemotePathTmp = MyFtpUtils.getSplitSecondString(szRemoteFile, "/");
                                                    isSameIP = szAddLocalPathTmp.equals(szAddRemotePathTmp);
                                                }
                                            }
                                            String szDisplayFileNameTmp = String.format("%s/%s", getAddLocalPath(), sFileName);
                                            if(isSameIP) { // IP와 폴더가 같으면 하위 폴더 없이 파일만 받음
                                                downloadFolderSameIP(szRemoteFile, szLocalFolder, szDisplayFileNameTmp);
                                                Utils.ShowSnackbar(R.string.str_ftp_folder_sameip, Toast.LENGTH_LONG);
                                            } else {
                                                downloadFolder(szRemoteFile, szLocalFolder, szDisplayFileNameTmp);
                                            }
                                        }
                                    }
                                    else {
                                        String szLocalFile = createNewFileLocal(getLocalPath(), sFileName);
                                        if (isInsideFolder(getLocalPath(), szLocalFile)) {
                                            setProgressText(String.format("%s/%s", getAddLocalPath(), sFileName));
                                            downloadFile(szRemoteFile, szLocalFile);
                                        }
                                    }
                                    // Both panes are refreshed even when the target was skipped or
                                    // the download was cancelled.
                                    remoteListFiles(true, "");
                                    requestLocalListFiles();
                                }
                                break;
                                case 200: {
                                    boolean isSuccess = createNewFolder();
                                    if (isSuccess) {
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    }
                                }
                                break;
                                case 201: {
                                    boolean isSuccess = createNewFile();
                                    if (isSuccess) {
                                        remoteListFiles(true, "");
                                        requestLocalListFiles();
                                    }
                                }
                                break;
                            }
                        } catch (Throwable ignored) { }
                        // The result code reaches onSuccess so it knows whether a download dialog
                        // needs closing.
                        return resultCode;
                  }
                })
                   .subscribeOn(Schedulers.computation())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(new DisposableSingleObserver<Integer>() {
                       @Override
                       public void onSuccess(@NonNull Integer result){
                           // Runs on the main thread. The rows the worker built are moved into the
                           // adapter's list here, right before the adapter is refreshed.
                           remoteNotifyDataSetChanged();
                           // Reopened only after the rows are published, so the next request
                           // cannot start before this one's rows reach the adapter.
                           m_is_request_once = false;
                           if (result == 103) {
                               // Resets the cancel flag and closes the dialog that was opened when
                               // code 103 arrived.
                               m_is_cancel = false;
                               if (mProgress != null) {
                                   mProgress.dismiss();
                                   mProgress = null;
                               }
                           }
                       }
                       @Override
                       public void onError(@NonNull Throwable e) {
                           // Clears the gate so later requests are not dropped.
                           m_is_request_once = false;
                       }
                   });
        } catch (Exception exception) { m_is_request_once=false; }
    }

    /**
     * Directories always sort before files, whichever order is chosen. Only the name order within
     * each group is reversed by the descending flag. Example: ascending gives Dir, a.txt, B.txt,
     * and descending gives Dir, B.txt, a.txt.
     */
    private static class FileComparator implements Comparator<FTPFile> {
        boolean m_is_desc = false;

        public FileComparator(boolean is_desc) {
            m_is_desc = is_desc;
        }

        @Override
        public int compare(FTPFile object1, FTPFile object2) {
            if(object1.isDirectory() == object2.isDirectory()) {
                if (m_is_desc)
                    return object2.getName().compareToIgnoreCase(object1.getName()); //내림차순
                return object1.getName().compareToIgnoreCase(object2.getName()); //오름차순
            } else if (object1.isDirectory()) {
                return -1;
            }
            return 1;
        }
    }
}
