/*
 * Robolectric tests of the device actions app: a tap or event hands an intent to another app,
 * writes to the user database or the media store, or uses device services such as vibration,
 * location and permissions. Intents leaving the app are collected in driver.outsideIntents; tapFor
 * takes the single one a tap produced, and chosen unwraps a chooser. Images sent to the media
 * store go to a ByteArrayOutputStream registered for MEDIA_IMAGE on the shadow content resolver.
 * Work the app runs on its own threads is awaited with waitFor before the screen is checked, and
 * database rows are read directly through rows().
 */
package com.elrevio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

	/**
	 * The Robolectric application, used for system services, the content resolver and the cache
	 * folder.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppDriver driver;

	@Before
	public void startApp() throws Exception {
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/device")).start();
	}

	@Test
	public void callDialsTheNumber() {
		Intent intent = tapFor("call");
		// ACTION_DIAL opens the dialer with the number rather than placing the call.
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:555-0100", intent.getDataString());
	}

	@Test
	public void emailAttachesAnImageOfTheBlock() throws Exception {
		Intent send = chosen(tapFor("email"));
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] {"a@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
		String attachment = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		// The attachment is a file under a tmp folder named shot-<digits>.png, and its bytes must
		// carry the PNG signature.
		assertTrue(attachment, attachment.matches(".*/tmp/shot-\\d+\\.png"));
		assertTrue(isPng(Files.readAllBytes(new File(attachment).toPath())));
	}

	@Test
	public void htmlEmailCarriesImageSourcesAsText() {
		Intent send = chosen(tapFor("htmlEmail"));
		assertEquals("text/html", send.getType());
		assertEquals("See http://example.com/a.png and b.png!", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void smsOpensMessagesWithNumberAndText() {
		Intent intent = tapFor("sms");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
		assertEquals("555-0101", intent.getStringExtra("address"));
		assertEquals("Hello", intent.getStringExtra("sms_body"));
	}

	@Test
	public void shareSendsTextWithTheBlockImage() {
		// Registered before the tap so the image written to MEDIA_IMAGE is captured.
		ByteArrayOutputStream image = mediaStoreImage();
		Intent chooser = tapFor("share");
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chosen(chooser);
		assertEquals("image/*", send.getType());
		assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream extra is the media store URI of the first inserted image, the one the test
		// captures.
		assertEquals(MEDIA_IMAGE, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(image.size() > 0);
	}

	@Test
	public void urlOpenAddsAMissingScheme() {
		Intent intent = tapFor("url");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/page", intent.getDataString());
	}

	@Test
	public void appLaunchStartsTheNamedAppInItsOwnTask() {
		Intent intent = tapFor("launch");
		assertEquals("com.example.other/.Main", intent.getComponent().flattenToShortString());
		assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Masked so only FLAG_ACTIVITY_NEW_TASK is checked, whatever other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void appLaunchWithoutIdentifierStartsThisApp() {
		driver.event("launchSelf");
		// No intent leaves the app, and the launch screen is still shown.
		assertTrue(driver.outsideIntents.isEmpty());
		assertTrue(driver.screenText().contains("Launch app"));
	}

	@Test
	public void eventAddPrefillsTheCalendarFromGmt() {
		Intent intent = tapFor("event");
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		// The expected start is read in UTC; the end is 90 minutes later, 90 × 60000 = 5,400,000
		// ms.
		long begin = LocalDateTime.of(2024, 5, 1, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
		assertEquals(begin, intent.getLongExtra("beginTime", 0));
		assertEquals(begin + 90 * 60000L, intent.getLongExtra("endTime", 0));
		assertFalse(intent.getBooleanExtra("allDay", true));
		assertEquals("Meeting", intent.getStringExtra("title"));
		assertEquals("Room 1", intent.getStringExtra("eventLocation"));
		assertEquals("Bring slides", intent.getStringExtra("description"));
	}

	@Test
	public void eventWithoutEndOrDurationIsAllDayInLocalTime() {
		Intent intent = tapFor("allDay");
		// An all-day event begins at local midnight, so the expected millis use the system default
		// zone, not UTC.
		long begin = LocalDateTime.of(2024, 5, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(begin, intent.getLongExtra("beginTime", 0));
		assertFalse(intent.hasExtra("endTime"));
		assertTrue(intent.getBooleanExtra("allDay", false));
	}

	@Test
	public void locAddSavesTheTrimmedLocation() {
		driver.tap("loc");
		// Name and coordinates are stored trimmed; rows joins the columns with |.
		assertEquals(Arrays.asList("Home|52.1|4.3"), rows("SELECT name, latitude, longitude FROM locations"));
	}

	@Test
	public void todoAddSavesEachNonBlankItemWithTheTag() {
		driver.tap("todo");
		// Each non-blank item is stored once with tag shop and done 0, in the order given.
		assertEquals(Arrays.asList("milk|shop|0", "eggs|shop|0", "bread|shop|0"), rows("SELECT name, tag, done FROM todo_items"));
	}

	@Test
	public void vibrateVibratesOnce() {
		driver.tap("vibrate");
		// The vibrator shadow records one 50 ms vibration.
		assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void withoutAVibratorItBeeps() {
		shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(false);
		driver.tap("vibrate");
		// Without a vibrator the app plays exactly one tone instead.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void photoSelectHandsTheScaledPhotoToTheView() throws Exception {
		driver.tap("photo");
		// The options are listed as Camera, Photo gallery and Cancel, in that order.
		assertTrue(driver.screenText().contains("Camera\nPhoto gallery\nCancel"));
		driver.tap("Photo gallery");
		Intent pick = driver.outsideIntents.remove(0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File picked = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 400×300 PNG in the cache folder comes back as the picker's result through the shadow
		// activity, as if a gallery had picked it.
		shadowOf(driver.current()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		driver.settle(3000);
		String photo = DictMgr.getInstance().getDictValueForKey("photo");
		// The screen shows the stored photo URI followed by a space.
		assertTrue(driver.screenText().contains("Photo: " + photo + " "));
		byte[] scaled = Files.readAllBytes(new File(Uri.parse(photo).getPath()).toPath());
		// The stored copy is scaled down to width 100.
		assertEquals(100, BitmapFactory.decodeByteArray(scaled, 0, scaled.length).getWidth());
	}

	@Test
	public void pickingAFileThatIsNoImageEndsTheProgress() throws Exception {
		driver.tap("photo").tap("Photo gallery");
		Intent pick = driver.outsideIntents.remove(0);
		File picked = new File(app.getCacheDir(), "picked.txt");
		Files.write(picked.toPath(), "not an image".getBytes("UTF-8"));
		shadowOf(driver.current()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		driver.settle(3000);
		// A file that is no image must still remove the progress text.
		assertFalse(driver.screenText().contains("Retrieving image..."));
	}

	@Test
	public void cameraPhotoIsReadFromTheFileTheCameraWrote() throws Exception {
		driver.tap("photo").tap("Camera");
		Intent capture = driver.outsideIntents.remove(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera intent names its output file, which the test fills with a 50×40 PNG before
		// returning RESULT_OK with no data.
		File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(taken)) {
			Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(driver.current()).receiveResult(capture, Activity.RESULT_OK, null);
		driver.settle(3000);
		String photo = DictMgr.getInstance().getDictValueForKey("photo");
		byte[] kept = Files.readAllBytes(new File(Uri.parse(photo).getPath()).toPath());
		// The kept copy is not scaled, so it keeps width 50, and the camera's file is deleted.
		assertEquals(50, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
		assertFalse(taken.exists());
	}

	@Test
	public void imageSnapshotSavesTheBlockAndTellsTheApp() throws Exception {
		driver.tap("snapshot");
		String snapshot = DictMgr.getInstance().getDictValueForKey("snap");
		// snap holds a plain file path, unlike photo, which holds a URI.
		assertTrue(isPng(Files.readAllBytes(new File(snapshot).toPath())));
		assertTrue(driver.screenText().contains("Saved: yes"));
	}

	@Test
	public void imageSaveAsksForStorageThenSavesToTheMediaStore() {
		ByteArrayOutputStream image = mediaStoreImage();
		driver.tap("save");
		ShadowActivity.PermissionsRequest request = shadowOf(driver.current()).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The app asks for WRITE_EXTERNAL_STORAGE with its own request code before saving; the
		// driver answers according to allowPermissions.
		assertEquals(463, request.requestCode);
		// The image is written on another thread, so the test waits for the confirmation.
		waitFor("Saved: yes");
		assertTrue(isPng(image.toByteArray()));
		assertTrue(driver.screenText().contains("Saved: yes"));
	}

	@Test
	public void imageSaveWritesOffTheMainThread() {
		// A one-element array lets the anonymous stream record the writing thread.
		final Thread[] writer = new Thread[1];
		shadowOf(app.getContentResolver()).registerOutputStream(MEDIA_IMAGE, new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] bytes, int offset, int length) {
				// Only the thread is recorded; the bytes are discarded.
				writer[0] = Thread.currentThread();
			}
		});
		driver.tap("save");
		waitFor("Saved: yes");
		assertTrue(driver.screenText().contains("Saved: yes"));
		// The writer must not be the main looper's thread.
		assertNotEquals(Looper.getMainLooper().getThread(), writer[0]);
	}

	@Test
	public void deniedStorageSavesNothing() {
		ByteArrayOutputStream image = mediaStoreImage();
		// With permission denied, nothing reaches the stream and no confirmation shows.
		driver.allowPermissions = false;
		driver.tap("save");
		assertEquals(0, image.size());
		assertFalse(driver.screenText().contains("Saved: yes"));
	}

	@Test
	public void permissionRationaleComesFirstAndCancelAsksNothing() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		ByteArrayOutputStream image = mediaStoreImage();
		driver.tap("save");
		// With a rationale due, the app explains first; Cancel asks for no permission and writes
		// nothing.
		assertTrue(driver.screenText().contains("This app requires access to external storage to save media files."));
		driver.tap("Cancel");
		assertNull(shadowOf(driver.current()).getLastRequestedPermission());
		assertEquals(0, image.size());

		driver.tap("save");
		driver.tap("Ok");
		// On a second save, Ok on the rationale leads to the same request code a direct request
		// uses.
		assertEquals(463, shadowOf(driver.current()).getLastRequestedPermission().requestCode);
		waitFor("Saved: yes");
		assertTrue(isPng(image.toByteArray()));
	}

	@Test
	public void locationFixesReachTheTemplates() {
		driver.tap("where");
		ShadowActivity.PermissionsRequest request = shadowOf(driver.current()).getLastRequestedPermission();
		// where asks for coarse location; fix() then feeds the same position from both providers.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		fix(52.37, 4.89, 0);
		assertTrue(driver.screenText(), driver.screenText().contains("At 52.37,4.89"));
	}

	@Test
	public void aFixElsewhereIsStoredAfterAnAddressWasFound() throws Exception {
		driver.tap("where");
		// Reflection reaches the app's location manager and its geocoder so the reverse lookup
		// returns a locality.
		Object locationMgr = AppDriver.field(AppResource.getInstance(), "mLocationMgr");
		Address address = new Address(Locale.US);
		address.setLocality("Amsterdam");
		shadowOf((Geocoder) AppDriver.field(locationMgr, "mReverseGeocoder")).setFromLocation(Arrays.asList(address));
		fix(52.37, 4.89, 0);
		// A second fix 120000 ms later at another place must replace the first on screen.
		fix(51.92, 4.48, 120000);
		assertTrue(driver.screenText(), driver.screenText().contains("At 51.92,4.48"));
	}

	/** A fix from each provider, taken later ms from now. */
	private void fix(double latitude, double longitude, long later) {
		// Both providers report the same position, so the app sees it whichever it listens to.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis() + later);
			// Elapsed realtime is in nanoseconds, so 120000 ms later becomes 120,000,000,000 ns.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000);
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		}
		// Up to 3000 ms for the app to handle the fixes.
		driver.settle(3000);
	}

	@Test
	public void sharingABlockNotShownSendsTextAndLogsTheError() throws Exception {
		Intent chooser = tapFor("shareHidden");
		assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chosen(chooser);
		assertEquals("text/plain", send.getType());
		// Sharing a block that isn't shown falls back to plain text with no stream.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The log file path is a private static in LogMgr, read by reflection.
		Field path = LogMgr.class.getDeclaredField("SD_LOG_PATH_FILE");
		path.setAccessible(true);
		String log = new String(Files.readAllBytes(new File((String) path.get(null)).toPath()), "UTF-8");
		assertTrue(log.contains("Trying to share an image that"));
	}

	/**
	 * URI of the first image inserted into the external images store; a stream registered for it
	 * captures what the app writes there.
	 */
	private static final Uri MEDIA_IMAGE = Uri.parse("content://media/external/images/media/1");

	/** What the media store is sent for the first image put in it. */
	private ByteArrayOutputStream mediaStoreImage() {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(MEDIA_IMAGE, image);
		return image;
	}

	/** Lets the app run until the screen shows the text (work on its own threads), or ten seconds passed. */
	private void waitFor(String text) {
		for (int i = 0; i < 40 && !driver.screenText().contains(text); i++) {
			driver.settle(250);
		}
	}

	/**
	 * Exactly one outside intent must follow the tap; it is removed, so the next check starts from
	 * an empty list.
	 */
	private Intent tapFor(String blockId) {
		driver.tap(blockId);
		assertEquals(1, driver.outsideIntents.size());
		return driver.outsideIntents.remove(0);
	}

	/**
	 * Fails unless the intent is a chooser, then returns the intent it wraps.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static boolean isPng(byte[] bytes) {
		// Checks the letters P, N and G at offsets 1 to 3 of the PNG signature; arrays of 8 bytes
		// or fewer are rejected.
		return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
	}

	/**
	 * Runs sql on the app's user database and joins each row's columns with |, e.g.
	 * "Home|52.1|4.3"; the database is closed even if the query fails.
	 */
	private List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppResource.getDocumentsPathForFile("es_user_data.sqlite"), null, 0);
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				// getString renders numeric columns as text, so done appears as 0.
				StringBuilder row = new StringBuilder(cursor.getString(0));
				for (int i = 1; i < cursor.getColumnCount(); i++) {
					row.append('|').append(cursor.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			db.close();
		}
		return rows;
	}
}
