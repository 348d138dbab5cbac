/*
 * Opens a local text file in an editor screen, detects its charset, loads it off the main thread,
 * and lets the user edit it and write it back. onCreate reads the path and display name from the
 * launching Intent and wires the toolbar buttons. It then hands off to startFileRead, after a
 * confirmation dialog for large files. startFileRead detects the charset and calls ReadTextFile on
 * a computation thread, then puts the highlighted text into the editor on the main thread.
 * mIsCancel links these stages: the loading dialog's cancel or a read error sets it, the read loop
 * stops on it, and WriteTextFile and FileSave then refuse to write. m_szEncoding likewise carries
 * the detected charset from loading through to saving.
 */
package kr.co.tordevex.mypsp.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.editor.texteditor.AccessoryView;
import kr.co.tordevex.mypsp.utilsmy.AutoRepeatButton;
import kr.co.tordevex.mypsp.utilsmy.Utils;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Editor Activity
 */
public class MyEditorActivity extends ParentActivity
        implements AccessoryView.IAccessoryView {
    /**
     * The editor view is null-checked before each use because findViewById returns null when the
     * layout has no view with that id.
     */
    private MyEditorText mMyEditorText = null;
    /**
     * Both scroll views are kept as fields because the wrap toggle moves the editor between them
     * at runtime.
     */
    public ScrollView mScrollViewVertical = null;
    public HorizontalScrollView mScrollViewHorizontal = null;
    /**
     * While this is false, the wrap toggle expects the editor to sit inside mScrollViewHorizontal,
     * which itself sits inside mScrollViewVertical.
     */
    private boolean mIsTextwrap = false;
    /**
     * Volatile because the loading dialog's cancel listener sets it on the main thread while
     * ReadTextFile polls it on a computation thread. Nothing ever resets it to false, so once set,
     * this activity can no longer save the file.
     */
    private volatile boolean mIsCancel = false;
    /**
     * Path from the "localfile" extra; the same file is read at start and overwritten on save.
     */
    private String m_szLocalfile = "";
    /**
     * Display name from the "filename" extra, shown in the title and in the save prompt.
     */
    private String m_szFilename = "";
    /**
     * Stays UTF-8 until getDetectedEncoding replaces it on the loading thread; saving uses
     * whatever value it holds at that moment.
     */
    private String m_szEncoding = "UTF-8";
    /**
     * True means editing is allowed. Undo, redo, tab and accessory inserts act only while it is
     * true, and the note button disables the editor view when it turns false.
     */
    private boolean m_isNoteMode = true;

    /**
     * Required by the parent class; this screen reacts to no messages.
     */
    @Override
    public void rxHandleMessage(Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_httpd_editor);
        // The accessory bar starts hidden whatever the orientation; only onConfigurationChanged
        // makes it visible later.
        AccessoryView av = findViewById(R.id.vi_accessory);
        if (av != null) {
            av.setInterface(this);
            av.setVisibility(View.GONE);
        }
        ImageButton btnTab = findViewById(R.id.button_editor_tab);
        if (btnTab != null) {
            // Inserts four spaces at the cursor rather than a tab character, and only in note
            // mode, because setAccessoryAddText checks the flag.
            btnTab.setOnClickListener(view -> {
                setAccessoryAddText("    ");
            });
        }
        mMyEditorText = findViewById(R.id.vi_editortext);
        mScrollViewVertical = findViewById(R.id.vertical_scroll);
        mScrollViewHorizontal = findViewById(R.id.horizontal_scroll);
        Intent i = this.getIntent();
        if (i != null) {
            // getStringExtra returns null for a missing extra, so both fields can become null
            // here, replacing their empty defaults.
            m_szLocalfile = i.getStringExtra("localfile");
            m_szFilename = i.getStringExtra("filename");
        }
        TextView tvfile = findViewById(R.id.tv_file_title);
        if (tvfile != null) {
            tvfile.setText(m_szFilename);
        }
        ImageButton btnEditorExit = findViewById(R.id.button_editor_exit);
        if (btnEditorExit != null) {
            // The exit button takes the same path as the back key: FileSave asks before leaving.
            btnEditorExit.setOnClickListener(view -> {
                FileSave();
            });
        }
        ImageButton btnEditorSave = findViewById(R.id.button_editor_save);
        if (btnEditorSave != null) {
            btnEditorSave.setOnClickListener(view -> {
                // The listener already runs on the main thread, so runOnUiThread calls
                // WriteTextFile at once. Its boolean result is not needed here because the
                // snackbar reports success or failure.
                this.runOnUiThread(this::WriteTextFile);
            });
        }
        ImageButton btnEditorNote = findViewById(R.id.button_editor_note);
        if (btnEditorNote != null) {
            setNoteImage(btnEditorNote, m_isNoteMode);
            btnEditorNote.setOnClickListener(view -> {
                // Turning note mode off disables the view, making it read-only; the button image
                // and a snackbar show which mode is now active.
                m_isNoteMode = !m_isNoteMode;
                if (mMyEditorText != null) {
                    mMyEditorText.setEnabled(m_isNoteMode);
                }
                setNoteImage(btnEditorNote, m_isNoteMode);
                if (m_isNoteMode) {
                    Utils.ShowSnackbar(getString(R.string.str_btn_editor_note_edit), Snackbar.LENGTH_LONG);
                } else {
                    Utils.ShowSnackbar(getString(R.string.str_btn_editor_note_view), Snackbar.LENGTH_LONG);
                }
            });
        }
        ImageButton btnEditorWrap = findViewById(R.id.button_editor_wrap);
        if (btnEditorWrap != null) {
            btnEditorWrap.setOnClickListener(view -> {
                runOnUiThread(() -> {
                    mIsTextwrap = !mIsTextwrap;
                    if (mMyEditorText != null) {
                        mMyEditorText.setTextWrap(mIsTextwrap);
                        // Any exception while moving the views is swallowed, after the flag and
                        // the editor's wrap setting have already been changed.
                        try {
                            if (mScrollViewHorizontal != null && mScrollViewVertical != null) {
                                // Wrap on takes the editor out of the horizontal scroller, removes
                                // that scroller, and places the editor directly in the vertical
                                // one. Wrap off restores the nesting vertical, then horizontal,
                                // then editor. Each view is detached from its old parent before
                                // being added to a new one.
                                if (mIsTextwrap) {
                                    mScrollViewHorizontal.removeView(mMyEditorText);
                                    mScrollViewVertical.removeView(mScrollViewHorizontal);
                                    mScrollViewVertical.addView(mMyEditorText);
                                    Utils.ShowSnackbar(getString(R.string.str_editor_text_wrap_on), Snackbar.LENGTH_LONG);
                                } else {
                                    mScrollViewVertical.removeView(mMyEditorText);
                                    mScrollViewVertical.addView(mScrollViewHorizontal);
                                    mScrollViewHorizontal.addView(mMyEditorText);
                                    Utils.ShowSnackbar(getString(R.string.str_editor_text_wrap_off), Snackbar.LENGTH_LONG);
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                });
            });
        }
        ImageButton btnEditorUndo = findViewById(R.id.button_editor_undo);
        if (btnEditorUndo != null) {
            btnEditorUndo.setOnClickListener(view -> {
                // Undo and redo are ignored in view mode so the read-only text cannot change.
                if (m_isNoteMode) {
                    if (mMyEditorText != null) {
                        mMyEditorText.undo();
                    }
                }
            });
        }
        ImageButton btnEditorRedo = findViewById(R.id.button_editor_redo);
        if (btnEditorRedo != null) {
            btnEditorRedo.setOnClickListener(view -> {
                if (m_isNoteMode) {
                    if (mMyEditorText != null) {
                        mMyEditorText.redo();
                    }
                }
            });
        }
        ImageButton btnEditorMinus = findViewById(R.id.button_editor_minus);
        if (btnEditorMinus != null) {
            btnEditorMinus.setOnClickListener(view -> {
                // Font size steps are handled by the editor view and work in both modes.
                if (mMyEditorText != null) {
                    mMyEditorText.setTextSizeMinus();
                }
            });
        }
        ImageButton btnEditorPlus = findViewById(R.id.button_editor_plus);
        if (btnEditorPlus != null) {
            btnEditorPlus.setOnClickListener(view -> {
                if (mMyEditorText != null) {
                    mMyEditorText.setTextSizePlus();
                }
            });
        }
        AutoRepeatButton btnCursorLeft = findViewById(R.id.button_cursor_Left);
        if (btnCursorLeft != null) {
            btnCursorLeft.setOnClickListener(view -> {
                if (mMyEditorText != null) {
                    // Moves the cursor one character left, clamped at 0: at position 5 the result
                    // is 4, and at 0 it stays 0. A selection collapses to one position before its
                    // start.
                    int next = (Math.max(0, mMyEditorText.getSelectionStart() - 1));
                    next = Math.min(next, mMyEditorText.getSelectionStart());
                    // An exception from setSelection, such as an out-of-range index, is ignored
                    // and the cursor stays where it was.
                    try {
                        mMyEditorText.setSelection(next);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
        AutoRepeatButton btnCursorRight = findViewById(R.id.button_cursor_right);
        if (btnCursorRight != null) {
            btnCursorRight.setOnClickListener(view -> {
                if (mMyEditorText != null) {
                    Editable ed = mMyEditorText.getText();
                    if (ed != null) {
                        // One step right, clamped to the text length: with 10 characters and the
                        // cursor at 10, the value 11 is cut back to 10, so the cursor stays at the
                        // end.
                        int next = (Math.max(0, mMyEditorText.getSelectionStart() + 1));
                        next = Math.min(next, ed.length());
                        try {
                            mMyEditorText.setSelection(next);
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        }
        // Files larger than 2 MB ask for confirmation before loading
        if (new File(m_szLocalfile).length() > (1024 * 1024 * 2)) {
            // The limit is 2,097,152 bytes. File.length() returns 0 for a missing file, so that
            // case skips the dialog and fails later in ReadTextFile.
            startAlertDialog();
        } else {
            startFileRead();
        }
    }

    /**
     * Shows the edit icon when note mode is on and the view icon when it is off; a null button is
     * ignored.
     */
    private void setNoteImage(ImageButton view, boolean isNoteMode) {
        if (view != null) {
            if (isNoteMode) {
                view.setImageResource(R.drawable.button_editor_note_edit);
            } else {
                view.setImageResource(R.drawable.button_editor_note_view);
            }
        }
    }

    /**
     * Not cancelable, so the user must choose: exit closes the activity without reading anything,
     * and continue starts the normal load.
     */
    private void startAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_btn_editor_read_limit_title);
        builder.setMessage(R.string.str_btn_editor_read_limit_msg);
        builder.setNegativeButton(R.string.str_btn_editor_exit, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setPositiveButton(R.string.str_btn_editor_continue, (dialog, which) -> {
            dialog.dismiss();
            startFileRead();
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void startFileRead() {
        // The loading dialog is shown before the background work starts and is dismissed in
        // onSuccess.
        final Dialog loadingDialog = Utils.ShowAlertLoading(true, getString(R.string.str_btn_editor_read));
        if (loadingDialog != null) {
            try {
                // Cancelling the dialog only sets the flag; the read loop notices it at the next
                // line, and onSuccess then leaves the editor empty.
                loadingDialog.setOnCancelListener(dialog -> {
                    mIsCancel = true;
                });
            } catch (Exception ignore) {
            }
        }
        // Runs on a computation thread. A first pass over the file only detects the charset;
        // ReadTextFile then opens the file again from the start and decodes it with that charset.
        Single.fromCallable(() -> {

            FileInputStream is = null;
            try {
                is = new FileInputStream(m_szLocalfile);
                // getDetectedEncoding closes the stream itself, so the close calls that follow act
                // on an already closed stream and have no further effect.
                m_szEncoding = getDetectedEncoding(is);
                is.close();
            } catch (Exception ignore) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            // View changes belong on the main thread, so the charset label is posted there; it can
            // appear before the text has finished loading.
            this.runOnUiThread(() -> {
                Button btnEnc = findViewById(R.id.button_editor_file_enc);
                if (btnEnc != null) {
                    btnEnc.setText(m_szEncoding);
                }
            });
            // The returned string, which is partial after a cancel, is delivered to onSuccess on
            // the main thread.
            return ReadTextFile(m_szLocalfile, m_szEncoding);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(@NonNull String text) {
                        // The text is only applied when loading was not cancelled and did not fail.
                        // Otherwise the dialog is still dismissed, the editor stays empty, and
                        // WriteTextFile and FileSave treat mIsCancel as "nothing loaded".
                        if (!mIsCancel && mMyEditorText != null) {
                            mMyEditorText.setupEditor();
                            // The whole loaded text is highlighted at once and then swapped in
                            // through replaceTextKeepCursor.
                            final Editable text_editable = mMyEditorText.highlight(Editable.Factory.getInstance().newEditable(text), true);
                            mMyEditorText.replaceTextKeepCursor(text_editable);
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }
                });
    }

    /**
     * Every line gets a "\n" appended, including the last. CRLF files therefore come back with LF
     * endings, and a file without a final newline gains one. A cancel returns whatever was
     * collected so far. A read error (also a missing file) sets mIsCancel, like a cancel, and says
     * so, so the partial text is neither shown nor saved over the file.
     */
    private String ReadTextFile(String filename, String encode) {
        // The three handles are declared outside the try so finally can close whichever ones were
        // opened before a failure.
        FileInputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufreader = null;
        StringBuilder text = new StringBuilder();

        try {
            in = new FileInputStream(filename);
            // An unknown charset name makes this constructor throw, which the catch handles as a
            // read error.
            inReader = new InputStreamReader(in, encode);
            bufreader = new BufferedReader(inReader);
            String strLine;
            while ((strLine = bufreader.readLine()) != null) {
                // The flag is tested after each readLine, so a cancel stops the loop between lines
                // and drops the line that was just read.
                if (mIsCancel) {
                    break;
                }
                text.append(strLine).append("\n");
            }
            bufreader.close();
            inReader.close();
            in.close();
        } catch (Exception ignored) {
            mIsCancel = true;
            Utils.ShowSnackbar(getString(R.string.str_editor_cannot_saved), Snackbar.LENGTH_LONG);
        } finally {
            if (bufreader != null) {
                try {
                    bufreader.close();
                } catch (IOException ignore) {
                }
            }
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (IOException ignore) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return text.toString();
    }

    /**
     * This writes the whole editor content back over m_szLocalfile. If loading was cancelled, the
     * buffer is partial or empty, so saving is refused to avoid truncating the file. Returns true
     * only when the file was written; a write error is shown in the snackbar.
     */
    public boolean WriteTextFile() {
        if (mIsCancel) {
            Utils.ShowSnackbar(getString(R.string.str_editor_cannot_saved), Snackbar.LENGTH_LONG);
            return false;
        }
        if (mMyEditorText != null) {
            Editable ed = mMyEditorText.getText();
            // An editor with no Editable writes an empty string.
            String fileValue = "";
            if (ed != null) {
                fileValue = ed.toString();
            }
            FileOutputStream out = null;
            try {
                File file = new File(m_szLocalfile);
                // Opening a FileOutputStream truncates the existing file before anything is
                // written.
                out = new FileOutputStream(file);
                // The text is encoded in m_szEncoding, the charset it was read with, so a file
                // detected in another encoding is saved in that same one.
                out.write(fileValue.getBytes(m_szEncoding));
                out.close();
                Utils.ShowSnackbar(getString(R.string.str_btn_editor_save_ok), Snackbar.LENGTH_LONG);
                return true;
            } catch (Exception e) {
                // I/O failures land here, and so does an unknown charset name in getBytes; the
                // snackbar shows the exception's own message.
                Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return false;
    }

    private void FileSave() {
        // After a cancelled or failed load there is nothing to save, so leaving skips the prompt.
        if (mIsCancel) {
            finish();
            return;
        }
        AlertDialog.Builder editor_Save_Dlg = new AlertDialog.Builder(this);
        // The file name fills the format placeholder in the save message.
        editor_Save_Dlg.setMessage(String.format(getString(R.string.str_editor_save_content),
                m_szFilename));
        editor_Save_Dlg.setNegativeButton(R.string.str_btn_editor_exit, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        editor_Save_Dlg.setPositiveButton(R.string.str_btn_editor_save, (dialog, which) -> {
            dialog.dismiss();
            // WriteTextFile runs before finish() on the same thread, so the write completes before
            // the activity closes. If it fails, the editor stays open with the error shown.
            if (WriteTextFile()) {
                finish();
            }
        });
        // Cancel keeps the editor open with its unsaved text.
        editor_Save_Dlg.setNeutralButton(R.string.str_popup_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        // Not cancelable, so back or a touch outside cannot dismiss it; one of the three buttons
        // must be chosen.
        editor_Save_Dlg.setCancelable(false);
        editor_Save_Dlg.setTitle(R.string.str_editor_save_title);
        editor_Save_Dlg.show();
    }

    /**
     * Inserts at the selection start, keeping any selected text rather than replacing it. Does
     * nothing in view mode.
     */
    private void setAccessoryAddText(String value) {
        if (m_isNoteMode) {
            if (mMyEditorText != null) {
                Editable ed = mMyEditorText.getText();
                if (ed != null) {
                    ed.insert(mMyEditorText.getSelectionStart(), value);
                }
            }
        }
    }

    /**
     * Accessory-bar buttons pass their text here, so they obey the same note-mode check as the tab
     * button.
     */
    @Override
    public void onButtonAccessoryViewClicked(String text) {
        setAccessoryAddText(text);
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AccessoryView av = findViewById(R.id.vi_accessory);
        if (av != null) {
            // Landscape hides the accessory bar and shows the file title, and portrait does the
            // opposite. Any other orientation value shows both.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                av.setVisibility(View.GONE);
            } else {
                av.setVisibility(View.VISIBLE);
            }
        }
        TextView tvfile = findViewById(R.id.tv_file_title);
        if (tvfile != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                tvfile.setVisibility(View.GONE);
            } else {
                tvfile.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the default finish does not run; FileSave
        // decides whether and when to close.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                FileSave();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Feeds the stream to the detector in 4096-byte chunks until end of file or until the detector
     * is sure, then asks for its guess. A 10,000-byte file, for example, is fed as 4096, 4096 and
     * 1808 bytes unless detection finishes early.
     */
    private String getDetectedEncoding(InputStream is) {
        String strResult = null;
        try {
            UniversalDetector detector = new UniversalDetector(null);
            byte[] buf = new byte[4096];
            int nread;
            // The read comes before the isDone test, so once the detector is done one more chunk
            // is read and dropped. Decoding is unaffected because ReadTextFile opens the file
            // anew.
            while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            strResult = detector.getDetectedCharset();
            // reset clears the detector's state after the result has been copied out.
            detector.reset();
        } catch (IOException ignored) {
        } finally {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }

        // When the detector gives no charset, or an I/O error left the result unset, the platform
        // default charset is used.
        if (strResult == null) {
            strResult = Charset.defaultCharset().name();
        }
        return strResult;
    }

    /**
     * Returns the local path's extension from Utils.getFileExtension in lower case, or an empty
     * string when the path is null or empty.
     */
    public String getFileExtension() {
        String strExt = "";
        if (!TextUtils.isEmpty(m_szLocalfile)) {
            strExt = Utils.getFileExtension(m_szLocalfile);
        }
        strExt = strExt.toLowerCase();
        return strExt;
    }
}
