package com.elrevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The start behind ./run: installs APPDIR (run.app), starts the app and plays STEPS (run.steps),
 * then prints the screen; the app's log goes to logcat.txt. Not part of the test run. APPDIR/www, if
 * there, is served on 127.0.0.1 (AppDriver.serve).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		File outDir = new File(System.getProperty("run.out", "target/run"));
		outDir.mkdirs();
		try (PrintStream out = new PrintStream(new FileOutputStream(new File(outDir, "output.txt")), true, "UTF-8");
				PrintStream log = new PrintStream(new FileOutputStream(new File(outDir, "logcat.txt")), true, "UTF-8")) {
			ShadowLog.stream = log;
			// LogMgr's file log (storage mounted) goes to the same place.
			java.util.logging.Logger.getLogger("").addHandler(new java.util.logging.Handler() {
				public void publish(java.util.logging.LogRecord record) {
					log.println(record.getLevel() + "/LogMgr: " + record.getMessage());
				}
				public void flush() {
				}
				public void close() {
				}
			});
			AppDriver driver = new AppDriver(out);
			String app = System.getProperty("run.app", "");
			// Every sound and video plays for an hour.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
			if (!app.isEmpty()) {
				if (new File(app, "www").isDirectory()) {
					driver.serve(new File(app, "www"));
				}
				driver.install(new File(app));
			}
			driver.start();
			String steps = System.getProperty("run.steps", "");
			List<String> lines = steps.isEmpty() ? Collections.<String>emptyList()
					: Files.readAllLines(new File(steps).toPath());
			driver.play(lines);
			if (lines.stream().noneMatch(line -> line.trim().equals("print"))) {
				driver.print();
			}
		}
	}
}
