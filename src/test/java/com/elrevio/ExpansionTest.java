/*
 * Exercises the expansion-file flow end to end: it serves a download folder, installs the app,
 * answers the download prompts, and then checks the local files, the activity the app lands on and
 * the notifications it posts. Local paths come from the ObbMgr and ExpansionPackWrapper
 * singletons, and the tests compare the served bytes with what ended up there. Several tests seed
 * local state before start to steer which launch path runs: a copied obb, a stale pack file, a
 * changed installed version code or no free space. The tests wait with settle and a time budget
 * because downloads finish asynchronously.
 */
package com.elrevio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.elrevio.managers.ObbMgr;
import com.es.core.expansionpacks.ExpansionPackWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	/**
	 * Root of the test app; its www folder is what the driver serves as the download server.
	 */
	private static final File APP = new File("src/test/resources/apps/expansion");
	private static final File OBB = new File(APP, "www/main.obb");
	/**
	 * Base content URI of the provider that exposes the expansion zip; an entry name is appended
	 * to form each entry's URI.
	 */
	private static final String ZIP_URL = "content://com.fenbenor.brownfield.ZipFileContentProvider/";
	private AppDriver driver;

	@Before
	public void setUp() {
		driver = new AppDriver(System.out);
		// Robolectric's shadow media player needs media info registered for each data source it
		// will play, here a 1000 ms clip with no preparation delay, for the sound read through the
		// provider.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ZIP_URL + "beep.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void expansionFileIsDownloadedAfterAskingAndReadThroughTheProvider() throws Exception {
		driver.serve(new File(APP, "www"));
		driver.install(APP).start();
		// Passing the screen text as the assertion message shows what was on screen when a check
		// fails; the prompt reports the download size as 665B.
		assertTrue(driver.screenText(), driver.screenText().contains("This app needs to download additional files of size 665B"));
		driver.tap("Download");
		driver.settle(5000);
		assertTrue(driver.screenText(), driver.screenText().contains("The download is complete."));
		driver.tap("Continue");
		driver.settle(10000);
		// After Continue, the app is expected to have left the splash flow for the main app
		// activity.
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
		// The downloaded file must equal the served main.obb byte for byte.
		assertArrayEquals(Files.readAllBytes(OBB.toPath()), Files.readAllBytes(new File(ObbMgr.getInstance().getLocalObbPath()).toPath()));
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch 1 "));

		driver.tap("zipSound");
		assertTrue(driver.screenText(), driver.screenText().contains("url " + ZIP_URL + "beep.wav\n"));
		// Both reads are compared with what java.util.zip yields for the same entry, so each way
		// of serving must give identical bytes.
		assertArrayEquals(entry("beep.wav"), fromProvider("beep.wav")); // stored: read in place
		assertArrayEquals(entry("patchlevel.txt"), fromProvider("patchlevel.txt")); // compressed: unpacked
	}

	@Test
	public void newerPatchOnTheServerIsDownloadedAfterAskingThenTheAppStarts() throws Exception {
		File app = new File(APP, "patch"); // its expansion file in place; www has the patch after level 1
		driver.serve(new File(app, "www"));
		driver.install(app).start();
		assertTrue(driver.screenText(), driver.screenText().contains("This app needs to download an update to its files."));
		driver.tap("Download");
		driver.settle(5000);
		assertTrue(driver.screenText(), driver.screenText().contains("The download is complete."));
		// Here the local patch path, not the main file, must receive the served patch-1.obb.
		assertArrayEquals(Files.readAllBytes(new File(app, "www/patch-1.obb").toPath()),
				Files.readAllBytes(new File(ObbMgr.getInstance().getLocalObbPatchPath()).toPath()));
		driver.tap("Continue");
		driver.settle(5000);
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch 2")); // no patch after level 2
	}

	@Test
	public void adHocBuildsDownloadFromTheSplashScreenAndNotifyWhenDone() throws Exception {
		// The ad-hoc build is stamped with today's date as month-day-year with the US locale, so
		// the digits do not depend on the machine's default locale.
		driver.adHocBuild(new java.text.SimpleDateFormat("MM-dd-yyyy", java.util.Locale.US).format(new java.util.Date()));
		driver.serve(new File(APP, "www"));
		driver.install(APP).start();
		driver.tap("Download");
		driver.settle(5000);
		// An ad-hoc build stays on the splash screen after the download and also posts a
		// notification.
		assertEquals(SplashScreenActivity.class, driver.current().getClass());
		assertTrue(driver.screenText(), driver.screenText().contains("The download is complete."));
		// The title is read from the "android.title" extra, the key behind
		// Notification.EXTRA_TITLE.
		assertEquals("Download complete", driver.notifications().get(0).extras.getCharSequence("android.title").toString());
	}

	@Test
	public void tooLittleFreeSpaceClosesTheApp() throws Exception {
		// Registers external storage as 100 blocks with zero free and zero available, so there is
		// no room for the 665B download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		driver.serve(new File(APP, "www"));
		driver.install(APP).start();
		assertTrue(driver.screenText(), driver.screenText().contains("Not enough free space: 665B is needed."));
		driver.tap("Close");
		// A null current activity means the app has closed.
		assertNull(driver.current());
	}

	@Test
	public void failedDownloadIsReportedInANotificationAndClosesTheApp() throws Exception {
		// An empty temporary folder is served, so the request for the expansion file finds
		// nothing.
		driver.serve(Files.createTempDirectory("nothing").toFile());
		driver.install(APP).start();
		driver.tap("Download");
		driver.settle(5000);
		assertEquals("Download failed", driver.notifications().get(0).extras.getCharSequence("android.title").toString());
		assertNull(driver.current());
	}

	@Test
	public void expansionPacksDownloadAndTheirFilesPlay() throws Exception {
		driver.serve(new File(APP, "www"));
		driver.install(APP);
		// The main obb is copied into place before start, so the launch finds it already there and
		// the test can go straight to expansion packs.
		File obb = new File(ObbMgr.getInstance().getLocalObbPath());
		obb.getParentFile().mkdirs();
		Files.copy(OBB.toPath(), obb.toPath()); // downloaded before
		driver.start();
		driver.event("getAll"); // no filter: asks for the blank one, which the server lacks
		driver.tap("refresh");
		assertTrue(driver.screenText(), driver.screenText().contains("pack failed "));
		driver.tap("getPack");
		driver.settle(3000);
		driver.tap("refresh");
		// The pack is expected to report complete, with 512 of 512 done.
		assertTrue(driver.screenText(), driver.screenText().contains("pack complete 512 of 512 url"));
		File chime = new File(ExpansionPackWrapper.getInstance().getExpansionPackDirectory(), "chime.wav");
		// The pack's sound plays from a file URL inside the pack directory, so media info is
		// registered under that exact URL before the tap.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + chime.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		driver.tap("packSound");
		assertTrue(driver.screenText(), driver.screenText().contains("url file://" + chime.getAbsolutePath() + "\n"));
		// The unpacked chime.wav must be 444 bytes long.
		assertEquals(444, chime.length());

		driver.tap("getMissing");
		driver.settle(3000);
		driver.tap("refresh");
		// This second request is expected to fail, so the status reads failed again.
		assertTrue(driver.screenText(), driver.screenText().contains("pack failed "));
	}

	@Test
	public void documentsAndPacksOfAnotherInstalledVersionAreCleared() throws Exception {
		driver.install(APP);
		File pack = ExpansionPackWrapper.getInstance().getExpansionPackDirectory();
		pack.mkdirs();
		Files.write(new File(pack, "chime.wav").toPath(), new byte[] { 1 });
		// Storing installed version code 0 in the launch preferences makes the start see another
		// installed version; the pack directory seeded above must then be gone.
		RuntimeEnvironment.getApplication().getSharedPreferences("ESLaunchPrefs", Context.MODE_PRIVATE).edit()
				.putInt("_installedVersionCode", 0).commit();
		driver.start();
		assertTrue(driver.screenText(), driver.screenText().contains("Welcome to Brownfield"));
		assertFalse(pack.exists());
	}

	@Test
	public void contentCopiedOverUsbIsInstalledAndCountsAsAnUpdate() throws Exception {
		File usb = new File(APP, "usb");
		// At first only app.xml and app.json from the usb folder are installed, with no expansion
		// file, so the patch level on screen is empty.
		driver.install("app.xml", new String(Files.readAllBytes(new File(usb, "app.xml").toPath()), "UTF-8"));
		driver.install("app.json", new String(Files.readAllBytes(new File(usb, "app.json").toPath()), "UTF-8"));
		driver.start();
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch  url"));
		// exitApp followed by settle lets the app shut down before the second start.
		AppResource.exitApp();
		driver.settle(3000);

		driver.install(usb).start(); // main.obb copied over USB, the app started again
		assertTrue(driver.screenText(), driver.screenText().contains("New content installed"));
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch 1 url"));
		assertArrayEquals(Files.readAllBytes(OBB.toPath()), Files.readAllBytes(new File(ObbMgr.getInstance().getLocalObbPath()).toPath()));
	}

	@Test
	public void aNewBaseCopiedOverUsbDropsThePatchLevelOfTheOldOne() throws Exception {
		File usb = new File(APP, "usb");
		driver.install("app.xml", new String(Files.readAllBytes(new File(usb, "app.xml").toPath()), "UTF-8"));
		driver.install("app.json", new String(Files.readAllBytes(new File(usb, "app.json").toPath()), "UTF-8"));
		File obb = new File(ObbMgr.getInstance().getLocalObbPath());
		obb.getParentFile().mkdirs();
		Files.copy(OBB.toPath(), obb.toPath());
		// Seeds main.obb and the level-1 patch locally, so the first start reports patch level 2.
		Files.copy(new File(APP, "patch/www/patch-1.obb").toPath(), new File(ObbMgr.getInstance().getLocalObbPatchPath()).toPath());
		driver.start();
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch 2 url"));
		AppResource.exitApp();
		driver.settle(3000);

		driver.install(usb).start(); // a new main.obb copied over USB, the app started again
		// After a new base arrives, the level falls back to that of the new main file, 1, and the
		// old patch no longer counts.
		assertTrue(driver.screenText(), driver.screenText().startsWith("patch 1 url"));
	}

	/**
	 * Reads an entry straight from the source obb with java.util.zip, giving the reference bytes
	 * for the provider reads.
	 */
	private static byte[] entry(String name) throws Exception {
		try (ZipFile zip = new ZipFile(OBB); InputStream in = zip.getInputStream(zip.getEntry(name))) {
			return in.readAllBytes();
		}
	}

	/**
	 * Opens the entry through the app's content resolver at ZIP_URL plus the name, the same form
	 * of URI the app plays from.
	 */
	private static byte[] fromProvider(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(ZIP_URL + name))) {
			return in.readAllBytes();
		}
	}
}
