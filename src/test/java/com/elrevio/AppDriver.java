package com.elrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.AudioServiceManager;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.App;
import com.elrevio.models.parsers.AppParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in a Robolectric run: installs an app folder in the documents folder,
 * starts the launcher activity, follows the activities and services the app starts, and plays steps
 * (tap, type, back, menu, wait, event, print, swipe, restart, push). Used by ./run and by the tests.
 */
public class AppDriver {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app started that no activity or service of this app answers. */
	public final List<Intent> outsideIntents = new ArrayList<>();
	/** How the user answers the app's permission requests; each answer is printed. */
	public boolean allowPermissions = true;
	private final List<String> permissionAnswers = new ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;
	private final PrintStream out;
	private final Map<Class<?>, Service> services = new java.util.HashMap<>();
	private final Map<Activity, Activity> resultTo = new java.util.HashMap<>();
	private int screenshots;
	private int startId;
	private int downloads;
	private String server = "";

	public AppDriver(PrintStream out) {
		this.out = out;
		// bindService creates the service, calls onBind with the bind intent and connects (Robolectric).
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		freshProcess();
		documentsFile("app.xml").delete();
		documentsFile("app.json").delete();
	}

	/** Closes the app, if still open, and starts it again as a new process: saved preferences stay. */
	public AppDriver restart() {
		AppResource.exitApp();
		settle(3000);
		freshProcess();
		return start();
	}

	/** Classes whose static state a real device loses with its process; each test starts anew. */
	private static final String[] PROCESS_STATE = {"com.elrevio.managers.DictMgr",
			"com.elrevio.managers.KeyValueChangeMgr", "com.elrevio.managers.TrackingMgr",
			"com.elrevio.managers.UpdateMgr", "com.elrevio.managers.AudioMgr", "com.elrevio.managers.ObbMgr",
			"com.elrevio.managers.AudioServiceManager", "com.elrevio.managers.EsInAppBillingMgr",
			"com.elrevio.thirdparty.urbanairship.UrbanAirshipWrapper",
			"com.es.core.expansionpacks.ExpansionPackWrapper", "com.elrevio.models.parsers.AppParser",
			"com.google.android.gms.analytics.GoogleAnalytics", "com.elrevio.stubs.store.BillingStore",
			"com.elrevio.models.other.Favorite", "com.elrevio.reporting.GoogleAnalyticsReportingMgr",
			"com.elrevio.managers.PowerMgr", "com.elrevio.thirdparty.ai.AIManager"};

	/** Drops singletons and other static objects, empties static maps and lists, resets flags. */
	private static void freshProcess() {
		try {
			for (String name : PROCESS_STATE) {
				Class<?> cls = Class.forName(name);
				for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (!java.lang.reflect.Modifier.isStatic(mod)) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(null);
					if (value instanceof Map) {
						((Map<?, ?>) value).clear();
					} else if (value instanceof java.util.Collection) {
						((java.util.Collection<?>) value).clear();
					} else if (java.lang.reflect.Modifier.isFinal(mod)) {
						continue;
					} else if (!field.getType().isPrimitive() && field.getType() != android.os.Handler.class) {
						field.set(null, null);
					} else if (field.getType() == boolean.class) {
						field.set(null, false);
					} else if (field.getType() == int.class) {
						field.set(null, 0);
					}
				}
			}
			// [[sys:...]] values are gathered once per process
			java.lang.reflect.Field sys = com.elrevio.util.TemplateExpander.class.getDeclaredField("SYS_HASH");
			sys.setAccessible(true);
			sys.set(null, null);
			AudioMgr.getInstance().initListeners(); // as AppResource.onCreate does
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies every file of appDir into the app's documents folder, where a downloaded app goes
	 * ("{{server}}" in app.xml and app.json replaced by the address serve() gave); an adhocApp.txt
	 * there makes the run an ad-hoc build instead (see adHocBuild); *.obb files go to the app's
	 * expansion file folder, as copied there over USB.
	 */
	public AppDriver install(File appDir) throws Exception {
		File[] files = appDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().equals("adhocApp.txt")) {
					adHocBuild(new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
				} else if (file.isFile()) {
					byte[] bytes = Files.readAllBytes(file.toPath());
					if (file.getName().startsWith("app.")) {
						bytes = new String(bytes, "UTF-8").replace("{{server}}", server).getBytes("UTF-8");
					}
					File target = file.getName().endsWith(".obb") ? new File(Environment.getExternalStorageDirectory(),
							"Android/obb/" + RuntimeEnvironment.getApplication().getPackageName() + "/" + file.getName())
							: documentsFile(file.getName());
					target.getParentFile().mkdirs();
					Files.write(target.toPath(), bytes);
				}
			}
		}
		return this;
	}

	/** Makes the run an ad-hoc build made on date (MM-dd-yyyy): the APK's assets hold adhocApp.txt. */
	public AppDriver adHocBuild(String date) throws Exception {
		File apk = File.createTempFile("adhoc", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/adhocApp.txt"));
			zip.write(date.getBytes("UTF-8"));
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		return this;
	}

	/** Writes one file (app.xml, app.json ...) into the documents folder. */
	public AppDriver install(String name, String content) throws Exception {
		Files.write(documentsFile(name).toPath(), content.getBytes("UTF-8"));
		return this;
	}

	/**
	 * Serves dir's files over HTTP on 127.0.0.1 (free port), "{{server}}" in them replaced by the
	 * server's address, which the app finds as [[var:serverUrl]] (a saved preference).
	 */
	public String serve(final File dir) throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		final String url = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			String text = new String(body, "UTF-8");
			body = text.contains("{{server}}") ? text.replace("{{server}}", url).getBytes("UTF-8") : body;
			// The patch server: its check (HEAD, "?from=" the base level) finds a newer patch by a 302 to the patch file.
			String query = exchange.getRequestURI().getQuery();
			boolean patch = "HEAD".equals(exchange.getRequestMethod()) && query != null && query.startsWith("from=");
			if (patch) {
				exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getPath());
			}
			exchange.sendResponseHeaders(!file.isFile() ? 404 : patch ? 302 : 200, body.length == 0 || patch ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		this.server = url;
		RuntimeEnvironment.getApplication().getSharedPreferences("ESDictionaryPrefs", 0).edit()
				.putString("serverUrl", url).commit();
		return url;
	}

	/**
	 * A file of the documents folder; app.xml and app.json where AppParser reads them (its paths are
	 * fixed when it loads, so later tests in one JVM read them in the first test's folder, where a
	 * new driver removes them).
	 */
	private static File documentsFile(String name) {
		File file = new File(name.equals("app.xml") ? AppParser.XML_PATH : name.equals("app.json") ? AppParser.JSON_PATH
				: new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath());
		file.getParentFile().mkdirs();
		return file;
	}

	/** Starts the launcher activity on a device with mounted storage and a camera, on battery. */
	public AppDriver start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		App before = AppResource.getInstance().getApp();
		launch(new Intent(RuntimeEnvironment.getApplication(), OrientationActivity.class));
		// The app is parsed on the splash screen's own thread, unless a dialog holds the start.
		long end = System.currentTimeMillis() + 10000;
		while (AppResource.getInstance().getApp() == before && !dialogShown() && System.currentTimeMillis() < end) {
			settle(100);
		}
		App parsed = AppResource.getInstance().getApp();
		if (parsed != before && parsed != null) {
			// PushNotificationManager takes the sender id of the process's first app when it loads
			com.elrevio.other.c2dm.PushNotificationManager.PUSH_PROJECT_ID = parsed.getPushProjectID();
		}
		// Then runs until quiet, however slow the machine, or until the start is over on a splash that
		// stays, whose loading animation never rests: launched, failed, or held by a dialog.
		end = System.currentTimeMillis() + 60000;
		AppResource app = AppResource.getInstance();
		while (!settle(1000) && System.currentTimeMillis() < end && !(current() instanceof SplashScreenActivity
				&& (!app.isLaunch() || app.mLaunchStatus == AppResource.LaunchStatus.NOT_STARTED || dialogShown()))) {
		}
		return this;
	}

	private static boolean dialogShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	public Activity current() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper, its clock moving ten times faster than real time, and follows started
	 * activities and services, until nothing moves or is due soon (true), or maxMillis have passed
	 * (false).
	 */
	public boolean settle(long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		// At least 20 turns (two seconds of the app's time), however slow the machine.
		for (int turn = 0; turn < 20 || System.currentTimeMillis() < end; turn++) {
			// Services the app started are answered before the looper runs what its bindService posted.
			boolean moved = followIntents();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			moved |= followIntents() | answerPermission();
			moved |= dropFinished();
			moved |= download();
			quiet = moved ? 0 : quiet + 1;
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
			if (quiet > 20 && (next == 0 || next - android.os.SystemClock.uptimeMillis() > 2000)) {
				return true;
			}
			sleep(10);
		}
		return false;
	}

	private boolean followIntents() {
		boolean moved = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			moved = true;
			Activity caller = current();
			ShadowActivity.IntentForResult started = stack.isEmpty() ? null
					: shadowOf(stack.get(stack.size() - 1).get()).getNextStartedActivityForResult();
			if (launch(intent)) {
				if (started != null && started.requestCode >= 0 && caller != null) {
					resultTo.put(current(), caller);
				}
			} else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				outsideIntents.add(intent); // permission requests are answered by answerPermission
			}
		}
		Intent last = null;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			moved = true;
			if (intent == last) {
				continue; // the app bound the service it just started (or the other way round)
			}
			last = intent;
			Service service = service(intent);
			if (service != null) {
				service.onStartCommand(intent, 0, ++startId);
			} else {
				outsideIntents.add(intent);
			}
		}
		return moved;
	}

	/** Answers the current activity's newest permission request as the user would. */
	private boolean answerPermission() {
		Activity activity = current();
		ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered) {
			return false;
		}
		answered = request;
		if (allowPermissions) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		permissionAnswers.add(String.join(",", request.requestedPermissions) + " (" + request.requestCode + ") "
				+ (allowPermissions ? "allowed" : "denied"));
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	/**
	 * Plays the system's DownloadManager: fetches the next request's URL into its destination and
	 * broadcasts ACTION_DOWNLOAD_COMPLETE.
	 */
	private boolean download() {
		ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
		if (manager.getRequestCount() <= downloads) {
			return false;
		}
		long id = downloads++; // Robolectric counts downloads from 0
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
		try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
			Files.copy(in, new File(request.getDestination().getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		} catch (java.io.IOException e) {
			request.setStatus(DownloadManager.STATUS_FAILED);
		}
		out.println("download: " + request.getUri() + (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? " done" : " failed"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		return true;
	}

	/** The running instance of an own service: the one bindService made, else one started here. */
	@SuppressWarnings("unchecked")
	private Service service(Intent intent) {
		Class<?> cls = ownClass(intent);
		if (cls == null || !Service.class.isAssignableFrom(cls)) {
			return null;
		}
		Service service = services.get(cls);
		try {
			Object bound = field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
			Object record = ((Map<ComponentName, ?>) bound).get(intent.getComponent());
			while (record != null && field(record, "service") == null) {
				shadowOf(Looper.getMainLooper()).runOneTask(); // the bound service's onCreate, posted first
			}
			service = record != null ? (Service) field(record, "service") : service;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
			services.put(cls, service);
		}
		return service;
	}

	static Object field(Object object, String name) throws ReflectiveOperationException {
		return field(object, object.getClass().getDeclaredField(name));
	}

	private static Object field(Object object, java.lang.reflect.Field field) throws ReflectiveOperationException {
		field.setAccessible(true);
		return field.get(object);
	}

	private Class<?> ownClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean launch(Intent intent) {
		Class<?> cls = ownClass(intent);
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			return false;
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(controller);
		controller.setup();
		if (previous != null) {
			previous.stop();
		}
		return true;
	}

	/** Destroys finished activities and resumes the one below. */
	private boolean dropFinished() {
		boolean moved = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				stack.remove(i);
				boolean top = i == stack.size();
				if (top) {
					controller.pause().stop();
				}
				controller.destroy();
				Activity caller = resultTo.remove(controller.get());
				if (caller != null) {
					shadowOf(caller).receiveResult(controller.get().getIntent(), shadowOf(controller.get()).getResultCode(),
							shadowOf(controller.get()).getResultIntent());
				}
				if (top && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start().resume();
				}
				moved = true;
			}
		}
		return moved;
	}

	/** Plays the lines of a steps file. */
	public void play(List<String> lines) throws Exception {
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+", 3);
			switch (parts[0]) {
				case "tap": tap(line.substring(4).trim()); break;
				case "type": type(parts[1], parts.length > 2 ? parts[2] : ""); break;
				case "back": back(); break;
				case "menu": menu(parts.length > 1 ? line.substring(5).trim() : null); break;
				case "wait": settle(Long.parseLong(parts[1])); break;
				case "event": event(parts[1]); break;
				case "print": print(); break;
				case "restart": restart(); break;
				case "push": push(line.substring(4).trim()); break;
				case "swipe": String[] d = parts[2].split("\\s+"); swipe(parts[1], Integer.parseInt(d[0]), Integer.parseInt(d[1])); break;
				default: throw new IllegalArgumentException("Unknown step: " + line);
			}
		}
	}

	/** The view of a shown block, or null. */
	public View blockView(String blockId) {
		Activity activity = current();
		if (!(activity instanceof AppViewControllerActivity)) {
			return null;
		}
		BlockViewController controller = ((AppViewControllerActivity) activity).getControllerForBlock(blockId);
		return controller == null ? null : controller.getView((AppViewControllerActivity) activity);
	}

	/** Taps a shown block by its id, else a button or text shown in a dialog or on the screen (touching it in a list). */
	public AppDriver tap(String target) {
		View view = blockView(target);
		if (view != null) {
			View clickable = firstClickable(view);
			(clickable != null ? clickable : view).performClick();
		} else if (!tapPopupMenuItem(target)) {
			View found = null;
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				found = findText(dialog.getWindow().getDecorView(), target);
			}
			if (found == null && current() != null) {
				found = findText(current().getWindow().getDecorView(), target);
			}
			if (found == null) {
				tapNotificationAction(target);
				return this;
			}
			View clickable = found;
			while (!clickable.isClickable() && clickable.getParent() instanceof View) {
				clickable = (View) clickable.getParent();
			}
			if (clickable.isClickable() && !(clickable instanceof android.widget.AdapterView)) {
				clickable.performClick();
			} else {
				drag(found, 0, 0);
			}
		}
		settle(3000);
		return this;
	}

	/** Sends the PendingIntent of a shown notification's action, by its title. */
	private void tapNotificationAction(String title) {
		for (Notification notification : notifications()) {
			for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
				if (title.contentEquals(action.title)) {
					try {
						action.actionIntent.send();
					} catch (android.app.PendingIntent.CanceledException e) {
						throw new IllegalStateException(e);
					}
					settle(3000);
					return;
				}
			}
		}
		throw new IllegalArgumentException("Nothing to tap: " + title);
	}

	public List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/** The showing popup menu (an action sheet anchored to a block), or null. */
	private static PopupMenu popupMenu() {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		return popup != null && shadowOf(popup).isShowing() ? popup : null;
	}

	private boolean tapPopupMenuItem(String title) {
		PopupMenu popup = popupMenu();
		for (int i = 0; popup != null && i < popup.getMenu().size(); i++) {
			android.view.MenuItem item = popup.getMenu().getItem(i);
			if (title.contentEquals(item.getTitle())) {
				popup.dismiss();
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				return true;
			}
		}
		return false;
	}

	/** Drags a finger from the middle of a shown block by dx, dy pixels. */
	public AppDriver swipe(String blockId, int dx, int dy) {
		drag(blockView(blockId), dx, dy);
		settle(3000);
		return this;
	}

	/** Touches the middle of the view (its window) and moves by dx, dy in ten steps (none for a tap). */
	private void drag(View view, int dx, int dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = android.os.SystemClock.uptimeMillis();
		int steps = dx == 0 && dy == 0 ? 0 : 10;
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					x + dx * i / steps, y + dy * i / steps, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 10 + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	public AppDriver type(String blockId, String text) {
		View view = blockView(blockId);
		EditText edit = view == null ? null : first(view, EditText.class);
		if (edit == null) {
			throw new IllegalArgumentException("No text input: " + blockId);
		}
		edit.requestFocus();
		edit.setText(text);
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		settle(3000);
		return this;
	}

	public AppDriver back() {
		Activity activity = current();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(3000);
		return this;
	}

	/** Opens the options menu and prints it; with a title, picks that item. */
	public AppDriver menu(String title) {
		Activity activity = current();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (title == null) {
				out.println("menu item: " + item.getTitle());
			} else if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
			}
		}
		settle(3000);
		return this;
	}

	public AppDriver event(String name) {
		App app = AppResource.getInstance().getApp();
		app.handleEvent(current(), name, null);
		settle(3000);
		return this;
	}

	/** The C2DM service hands the app one push from its sender, the alert JSON as its "alert". */
	public AppDriver push(String alert) {
		Bundle push = new Bundle();
		push.putString("from", AppResource.getInstance().getApp().getPushProjectID());
		push.putString("alert", alert);
		com.google.android.c2dm.C2DMessaging.deliver(RuntimeEnvironment.getApplication(), push);
		settle(3000);
		return this;
	}

	/** Writes the current activity, its visible views, open dialogs, started intents, analytics hits and reports, and a PNG. */
	public AppDriver print() throws Exception {
		Activity activity = current();
		out.println("activity: " + (activity == null ? "none" : activity.getClass().getSimpleName()));
		if (activity != null) {
			Map<View, String> ids = blockIds(activity);
			View root = activity.getWindow().getDecorView();
			printTree(root, ids, 1);
			screenshot(root);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.println("dialog: " + dialog.getClass().getSimpleName());
				printTree(dialog.getWindow().getDecorView(), new IdentityHashMap<View, String>(), 1);
			}
		}
		for (Notification notification : notifications()) {
			StringBuilder line = new StringBuilder("notification: ")
					.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
					.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
				line.append(" [").append(action.title).append("]");
			}
			out.println(line);
		}
		if (AudioServiceManager.getInstance().isPlayingAudio()) {
			out.println("sound: playing");
		}
		if (popupMenu() != null) {
			out.println("popup menu:");
			for (int i = 0; i < popupMenu().getMenu().size(); i++) {
				out.println("  item \"" + popupMenu().getMenu().getItem(i).getTitle() + "\"");
			}
		}
		for (String answer : permissionAnswers) {
			out.println("permission: " + answer);
		}
		permissionAnswers.clear();
		for (Intent intent : outsideIntents) {
			out.println("intent: " + describe(intent));
		}
		outsideIntents.clear();
		for (Tracker tracker : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			for (Map<String, String> hit : tracker.getHits()) {
				out.println("hit: " + hit);
			}
			tracker.clearHits();
		}
		for (String report : RecordingReportingMgr.REPORTS) {
			out.println("report: " + report);
		}
		RecordingReportingMgr.REPORTS.clear();
		return this;
	}

	/** The intent's URI without extras, then each extra (a chooser's intent described inside). */
	public static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(new Intent(intent).replaceExtras((Bundle) null).toUri(0));
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
			Object value = extras.get(key);
			text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
					: value instanceof String[] ? Arrays.toString((String[]) value) : value);
		}
		return text.toString();
	}

	private Map<View, String> blockIds(Activity activity) {
		Map<View, String> ids = new IdentityHashMap<>();
		App app = AppResource.getInstance().getApp();
		if (app != null && activity instanceof AppViewControllerActivity) {
			for (Block block : app.getBlocksByIdList()) {
				View view = blockView(block.getBlockID());
				if (view != null) {
					ids.put(view, block.getBlockID());
				}
			}
		}
		return ids;
	}

	private void printTree(View view, Map<View, String> ids, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = ids.get(view);
		CharSequence text = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof VideoView ? shadowOf((VideoView) view).getVideoURIString() : null;
		if (view instanceof android.webkit.WebView) {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
					shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
			text = page != null ? page.data : ((android.webkit.WebView) view).getUrl();
			String call = shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
			text = call != null && call.startsWith("javascript:") ? text + " <- " + call : text;
		}
		if (id != null || (text != null && text.length() > 0)) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < depth; i++) {
				line.append("  ");
			}
			line.append(view.getClass().getSimpleName());
			if (id != null) {
				line.append(" [").append(id).append("] @").append((int) view.getX()).append(',').append((int) view.getY());
			}
			if (text != null && text.length() > 0) {
				line.append(" \"").append(text).append("\"");
			}
			out.println(view.isSelected() ? line + " (selected)" : line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), ids, depth + (id != null ? 1 : 0));
			}
		}
	}

	private void screenshot(View root) {
		try {
			int width = Math.max(1, root.getWidth());
			int height = Math.max(1, root.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File(System.getProperty("run.out", "target/run"));
			dir.mkdirs();
			File file = new File(dir, "screen-" + (++screenshots) + ".png");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			out.println("screen: " + file.getPath());
		} catch (Exception e) {
			out.println("screen: not saved (" + e + ")");
		}
	}

	/** All text shown on the current screen and in open dialogs, for tests. */
	public String screenText() {
		StringBuilder text = new StringBuilder();
		if (current() != null) {
			collectText(current().getWindow().getDecorView(), text);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collectText(dialog.getWindow().getDecorView(), text);
			}
		}
		for (int i = 0; popupMenu() != null && i < popupMenu().getMenu().size(); i++) {
			text.append(popupMenu().getMenu().getItem(i).getTitle()).append('\n');
		}
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The view on the current screen showing this text, or null. */
	public View shown(String text) {
		return findText(current().getWindow().getDecorView(), text);
	}

	private static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View firstClickable(View view) {
		if (view.isClickable() || view instanceof Button) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = firstClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
