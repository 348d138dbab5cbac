/*
 * Tests the FTP server run by the service and the settings that configure it, logging in with a
 * real Apache Commons Net client over loopback. Settings typed into MyFtpSettings are saved as
 * JSON in Documents/ftp_server_settings.dat under the files folder, read back after the config is
 * reset, and used by the next startServer. The fixture's login and listening helpers check which
 * port and credentials the running server accepts.
 */
package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.TextView;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest extends FtpScreenFixture {

	@Test
	public void serverButtonStartsAnFtpServerOnTheFilesFolder() throws Exception {
		// A file written before the start must appear in the listing, which shows that the
		// server's home is the files folder.
		Files.write(new File(activity.getFilesDir(), "old.txt").toPath(), "old".getBytes());
		startServer();
		assertEquals("ftp:127.0.0.1:2221", ((TextView) activity.findViewById(R.id.tv_ftp_url)).getText().toString());

		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", PORT);
		assertTrue(client.login("admin", "12345678"));
		// Passive mode makes the client open the data connections, as listNames, storeFile and
		// retrieveFile each need one.
		client.enterLocalPassiveMode();
		assertTrue(Arrays.asList(client.listNames()).contains("old.txt"));
		assertTrue(client.storeFile("new.txt", new ByteArrayInputStream("hello".getBytes())));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("new.txt", read));
		client.logout();
		client.disconnect();
		assertEquals("hello", read.toString());
		// The upload must land on disk in the files folder, not just be readable back over FTP.
		assertEquals("hello", new String(Files.readAllBytes(new File(activity.getFilesDir(), "new.txt").toPath())));
	}

	@Test
	public void serverButtonStopsTheServer() throws Exception {
		startServer();
		click(R.id.btn_server);
		serviceStopped();
		assertEquals(activity.getString(R.string.str_btn_server_start), serverButton());
		assertFalse(listening(PORT));
	}

	@Test
	public void aSecondStartRequestKeepsTheRunningServerSoStopFreesThePort() throws Exception {
		startServer();
		// Reads the service's private starter thread by reflection. The test waits until that
		// thread has ended before issuing a second start.
		Thread starter = ReflectionHelpers.getField(service.get(), "m_myftpserver");
		waitFor(() -> !starter.isAlive()); // the server runs on, its starter thread has ended
		// Sends a second start request, with start id 2, to the running service. The login below
		// must still succeed, and destroy must free the port, so no second server is left bound.
		service.startCommand(0, 2);
		assertTrue(login(PORT, "admin", "12345678"));
		service.destroy();
		service = null;
		assertFalse(listening(PORT));
	}

	@Test
	public void settingsAreKeptAndUsedByTheNextStart() throws Exception {
		MyFtpSettings settings = openSettings();
		type(settings, R.id.et_ftp_port, "2241");
		type(settings, R.id.et_ftp_user, "bob");
		type(settings, R.id.et_ftp_password, "secret");
		click(settings, R.id.ck_viewallfiles_onoff);
		type(settings, R.id.et_homepage_roms, "https://roms.example/list");
		click(settings, R.id.btn_close);
		File saved = new File(activity.getFilesDir(), "Documents/ftp_server_settings.dat");
		String json = new String(Files.readAllBytes(saved.toPath()));
		// The JSON is used as the assertion message, so a failure prints what was saved.
		assertTrue(json, json.contains("\"ftp_port\":\"2241\"") && json.contains("\"ftp_user\":\"bob\"")
				&& json.contains("\"is_viewallfiles\":true") && json.contains("roms.example/list"));

		MyFtpUtils.getFtpServerConfig().reset(); // the dialog reads the file again
		settings = openSettings();
		assertEquals("2241", text(settings, R.id.et_ftp_port));
		assertEquals("bob", text(settings, R.id.et_ftp_user));
		assertEquals("secret", text(settings, R.id.et_ftp_password));
		assertTrue(((CheckBox) settings.findViewById(R.id.ck_viewallfiles_onoff)).isChecked());
		assertEquals("https://roms.example/list", text(settings, R.id.et_homepage_roms));
		// The dialog shows the full path of the settings file it read.
		assertEquals(saved.getPath(), text(settings, R.id.tv_full_path));
		click(settings, R.id.btn_close);

		startServer();
		assertTrue(login(2241, "bob", "secret"));
		assertFalse(login(2241, "bob", "wrong"));
		// The old default port must no longer be listening once the saved port 2241 is in use.
		assertFalse(listening(PORT));

		settings = openSettings();
		click(settings, R.id.btn_default); // resets, saves and stops the running server
		serviceStopped();
		json = new String(Files.readAllBytes(saved.toPath()));
		// Defaults after reset: port 2221, user admin, all-files view off and the default
		// homepage.
		assertTrue(json, json.contains("\"ftp_port\":\"2221\"") && json.contains("\"ftp_user\":\"admin\"")
				&& json.contains("\"is_viewallfiles\":false") && json.contains("www.google.com"));
		assertFalse(listening(2241));
	}

	@Test
	public void settingsStartWithTheDefaultsAndEmptyFieldsFallBackToThem() throws Exception {
		MyFtpSettings settings = openSettings();
		assertEquals("2221", text(settings, R.id.et_ftp_port));
		assertEquals("admin", text(settings, R.id.et_ftp_user));
		assertEquals("12345678", text(settings, R.id.et_ftp_password));
		assertEquals("OFF", text(settings, R.id.ck_anonymous_onoff));
		assertEquals("ftp:127.0.0.1:2221", text(settings, R.id.tv_local_ftp));
		// Clearing every field and closing makes the config fall back to the defaults rather than
		// store empty strings.
		type(settings, R.id.et_ftp_port, "");
		type(settings, R.id.et_ftp_user, "");
		type(settings, R.id.et_ftp_password, "");
		type(settings, R.id.et_homepage_roms, "");
		click(settings, R.id.btn_close);
		classMyFtpConfig config = MyFtpUtils.getFtpServerConfig();
		assertEquals(Arrays.asList("2221", "admin", "12345678", "https://www.google.com"),
				Arrays.asList(config.ftp_port, config.ftp_user, config.ftp_password, config.homepage_roms));
	}

	@Test
	public void aDamagedSettingsFileLeavesTheDefaults() throws Exception {
		// A truncated JSON document cannot be parsed, so the dialog keeps showing the defaults.
		Files.write(new File(activity.getFilesDir(), "Documents/ftp_server_settings.dat").toPath(), "{\"ftp_port\":\"22".getBytes());
		MyFtpSettings settings = openSettings();
		assertEquals("2221", text(settings, R.id.et_ftp_port));
		assertEquals("ftp:127.0.0.1:2221", text(settings, R.id.tv_local_ftp));
	}

	@Test
	public void anonymousLoginOnlyWhenSet() throws Exception {
		startServer();
		// Anonymous login is off by default, so it is refused.
		assertFalse(login(PORT, "anonymous", "guest@"));
		click(R.id.btn_server);
		serviceStopped();

		MyFtpSettings settings = openSettings();
		click(settings, R.id.ck_anonymous_onoff);
		assertEquals("ON", text(settings, R.id.ck_anonymous_onoff));
		// Turning anonymous on disables the user field.
		assertFalse(settings.findViewById(R.id.et_ftp_user).isEnabled());
		click(settings, R.id.btn_close);
		// The address shown on the main screen gains the ":a" suffix while anonymous mode is on.
		assertEquals("ftp:127.0.0.1:2221:a", ((TextView) activity.findViewById(R.id.tv_ftp_url)).getText().toString());

		startServer();
		assertTrue(login(PORT, "anonymous", "guest@"));
		// In anonymous mode the named account is refused.
		assertFalse(login(PORT, "admin", "12345678"));
	}
}
