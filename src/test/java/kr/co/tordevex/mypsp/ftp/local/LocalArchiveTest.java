/*
 * Tests zipping and unzipping from the local explorer's row menu, driven through FtpScreen. Inputs
 * are a zip made with java.util.zip and one-file 7z archives built in memory with 7-Zip-JBinding,
 * optionally encrypted or split into .001 and .002 volumes. Results are checked as files on disk,
 * list names and snackbar texts. The class installs FtpScreen's PostingResultReceiver shadow, and
 * resets RxJava's plugins after each test, because FtpScreen installs a global schedule handler to
 * count pending work.
 */
package kr.co.tordevex.mypsp.ftp.local;

import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.read;
import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.root;
import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FtpScreen.PostingResultReceiver.class)
public class LocalArchiveTest {

	@After
	public void resetRx() {
		// Removes the counting schedule handler FtpScreen set, so it does not carry into other
		// tests.
		RxJavaPlugins.reset();
	}

	@Test
	public void zipAFileAndAFolderIntoNextFreeZipName() throws Exception {
		write(new File(root(), "a.txt"), "alpha");
		write(new File(root(), "Dir/in/b.txt"), "beta");
		FtpScreen screen = new FtpScreen();

		screen.menu("a.txt", R.id.btn_menu_zip);
		// Zipping the same file again takes the next free name, "a (1).zip", with a space, unlike
		// the FTP transfer's "a(1).txt".
		screen.menu("a.txt", R.id.btn_menu_zip);
		screen.menu("Dir", R.id.btn_menu_zip);

		assertTrue(screen.names().containsAll(Arrays.asList("a.zip", "a (1).zip", "Dir.zip")));
		assertEquals("alpha", unzipped(new File(root(), "a (1).zip"), "a.txt"));
		// A folder's entries keep the folder name in their paths, here "Dir/in/b.txt".
		assertEquals("beta", unzipped(new File(root(), "Dir.zip"), "Dir/in/b.txt"));
		assertTrue(screen.snackbars().contains("P7ZIP_OK"));
		// No source file is left open once the archives are written
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = Files.readSymbolicLink(fd.toPath()).toString();
				assertFalse(target, target.startsWith(root().getPath()) && target.endsWith(".txt"));
			} catch (java.io.IOException closed) {
			}
		}
	}

	private static String unzipped(File zip, String entry) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			ZipEntry found = file.getEntry(entry);
			// The entry list is the failure message, so a wrong path shows what the archive holds.
			assertTrue(Collections.list(file.entries()).toString(), found != null);
			return new String(file.getInputStream(found).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void unzipZipSevenZipAndSplitSetIntoFolderOfTheName() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root(), "p.zip")))) {
			zip.putNextEntry(new ZipEntry("sub/x.txt"));
			zip.write("zipped".getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(root(), "s.7z").toPath(), sevenZip("y.txt", "seven", null));
		split(sevenZip("big.txt", "split set", null), "set.7z");
		FtpScreen screen = new FtpScreen();

		screen.menu("p.zip", R.id.btn_menu_unzip);
		screen.menu("s.7z", R.id.btn_menu_unzip);
		screen.menu("set.7z.001", R.id.btn_menu_unzip);

		// Each archive unpacks into a folder named after it minus its last extension: p.zip goes
		// to p, s.7z to s, and set.7z.001 to set.7z.
		assertEquals("zipped", read(new File(root(), "p/sub/x.txt")));
		assertEquals("seven", read(new File(root(), "s/y.txt")));
		assertEquals("split set", read(new File(root(), "set.7z/big.txt")));
		assertTrue(screen.names().containsAll(Arrays.asList("p", "s", "set.7z")));
	}

	@Test
	public void passwordArchiveAsksAndExtractsOnlyWithTheRightPassword() throws Exception {
		Files.write(new File(root(), "locked.7z").toPath(), sevenZip("secret.txt", "hidden", "pw"));
		FtpScreen screen = new FtpScreen();

		screen.menu("locked.7z", R.id.btn_menu_unzip);
		// A password-protected archive opens a prompt naming the archive before anything is
		// extracted.
		assertEquals("Enter the password for locked.7z", shadowOf(FtpScreen.dialog()).getMessage().toString());
		answer(screen, "wrong");
		// The snackbar list is the failure message; a wrong password ends in the failed status.
		assertTrue(screen.snackbars().toString(), last(screen).startsWith("P7UNZIP_FAILED"));

		screen.menu("locked.7z", R.id.btn_menu_unzip);
		answer(screen, "pw");
		assertEquals("hidden", read(new File(root(), "locked/secret.txt")));
		assertEquals("P7UNZIP_OK", last(screen));
	}

	/**
	 * The prompt's custom view is the password EditText; setting it and pressing the positive
	 * button submits the answer.
	 */
	private static void answer(FtpScreen screen, String password) {
		AlertDialog dialog = FtpScreen.dialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		screen.press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Returns the most recent snackbar text, or an empty string when none is shown.
	 */
	private static String last(FtpScreen screen) {
		List<String> texts = screen.snackbars();
		return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
	}

	@Test
	public void archiveNameKeepsAFolderNameWholeAndDropsAFileExtension() throws Exception {
		write(new File(root(), "v1.0/f.txt"), "f");
		write(new File(root(), "notes.v1.txt"), "n");
		FtpScreen screen = new FtpScreen();

		screen.menu("v1.0", R.id.btn_menu_zip);
		screen.menu("notes.v1.txt", R.id.btn_menu_zip);

		assertTrue(new File(root(), "v1.0.zip").isFile());
		assertTrue(new File(root(), "notes.v1.zip").isFile());
	}

	@Test
	public void volumeRoutingGoesByTheFileName() throws Exception {
		byte[] archive = sevenZip("big.txt", "joined", null);
		split(archive, "two.7z");
		Files.write(new File(root(), "half.7z").toPath(), Arrays.copyOf(archive, archive.length / 2));
		FtpScreen screen = new FtpScreen();

		// only the first volume offers unzip; the same bytes under a plain name are not joined
		assertEquals(View.GONE, screen.row("two.7z.002").findViewById(R.id.btn_menu_unzip).getVisibility());
		screen.menu("half.7z", R.id.btn_menu_unzip);
		assertTrue(last(screen).startsWith("P7UNZIP_FAILED"));
		assertFalse(new File(root(), "half/big.txt").exists());
	}

	/** Writes the archive as <name>.001 and <name>.002, as 7-Zip splits a set. */
	private static void split(byte[] archive, String name) throws Exception {
		// Integer halving gives the second volume any odd extra byte: a 101-byte archive splits
		// into 50 and 51 bytes.
		int half = archive.length / 2;
		Files.write(new File(root(), name + ".001").toPath(), Arrays.copyOf(archive, half));
		Files.write(new File(root(), name + ".002").toPath(), Arrays.copyOfRange(archive, half, archive.length));
	}

	/** A one-file .7z made with 7-Zip-JBinding, AES-encrypted when a password is given. */
	static byte[] sevenZip(String path, String content, String password) throws Exception {
		// Builds the archive into a 65536-byte (1 << 16) in-memory stream with one item. The
		// callback is chosen by whether a password was given, and close releases the archive
		// before the bytes are taken.
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		ByteArrayStream out = new ByteArrayStream(1 << 16);
		IOutCreateArchive7z archive = SevenZip.openOutArchive7z();
		archive.createArchive(out, 1, password == null ? new Create(path, data) : new Locked(path, data, password));
		archive.close();
		return out.getBytes();
	}

	/**
	 * Describes the archive's single item: its size and path come from getItemInformation and its
	 * bytes from getStream. The progress and result callbacks do nothing.
	 */
	private static class Create implements IOutCreateCallback<IOutItem7z> {
		final String path;
		final byte[] data;

		Create(String path, byte[] data) {
			this.path = path;
			this.data = data;
		}

		public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> factory) {
			IOutItem7z item = factory.createOutItem();
			item.setDataSize((long) data.length);
			item.setPropertyPath(path);
			return item;
		}

		public ISequentialInStream getStream(int index) {
			return new ByteArrayStream(data, true);
		}

		public void setOperationResult(boolean ok) {
		}

		public void setTotal(long total) {
		}

		public void setCompleted(long done) {
		}
	}

	/**
	 * The same item, plus ICryptoGetTextPassword, which hands the library the password the archive
	 * is written with.
	 */
	private static class Locked extends Create implements ICryptoGetTextPassword {
		final String password;

		Locked(String path, byte[] data, String password) {
			super(path, data);
			this.password = password;
		}

		public String cryptoGetTextPassword() {
			return password;
		}
	}
}
