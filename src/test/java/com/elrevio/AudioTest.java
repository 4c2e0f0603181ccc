package com.elrevio;

import android.app.Notification;
import android.widget.VideoView;

import com.elrevio.managers.AudioServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private static final String INTRO = "android.resource://com.fenbenor.brownfield/raw/intro";
	private AppDriver driver;

	@Before
	public void startApp() throws Exception {
		// The raw resource as the app audio service (by id) and the sound service (by name) open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fenbenor.brownfield/" + R.raw.intro),
				new MediaInfo(120000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO), new MediaInfo(120000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.com/news.mp3"), new MediaInfo(120000, 100));
		MediaInfo broken = new MediaInfo(120000, 100);
		broken.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.com/broken.mp3"), broken);
		// As on a device, a player used in the wrong state reports an error and does nothing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/audio")).start();
	}

	@Test
	public void playPauseAndStopShowInTheTemplateAndTheNotification() {
		driver.tap("play");
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 1 at \\d+ of 120 url " + INTRO + "\n.*"));
		assertEquals("Brownfield / Intro [Rewind, Pause, Forward]", notification());

		driver.tap("pause");
		assertTrue(driver.screenText(), driver.screenText().startsWith("speed 0 "));
		assertEquals("Brownfield / Intro [Rewind, Play, Forward]", notification());

		driver.tap("stop");
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 0 at \\d+ of 120 url \n.*"));
		assertTrue(driver.notifications().isEmpty());
	}

	@Test
	public void fastForwardAndRewindMoveAPausedTrack() {
		driver.tap("play").tap("pause");
		int paused = position();
		driver.tap("ff"); // speed 2: forward 200 ms every 100 ms until the next command
		driver.settle(4000);
		driver.tap("play").tap("pause");
		int forwarded = position();
		assertTrue(paused + " -> " + forwarded, forwarded >= paused + 10);

		driver.tap("rw");
		driver.settle(4000);
		driver.tap("play").tap("pause");
		assertTrue(forwarded + " -> " + position(), position() <= forwarded - 5);
	}

	@Test
	public void notificationActionsPauseResumeAndSeek() {
		driver.tap("play").tap("Pause");
		assertTrue(driver.screenText(), driver.screenText().startsWith("speed 0 "));
		int paused = position();
		driver.tap("Play").tap("Forward").tap("Pause");
		int forwarded = position();
		assertTrue(paused + " -> " + forwarded, forwarded >= paused + 30);

		driver.tap("Rewind").tap("Play").tap("Pause");
		assertTrue(forwarded + " -> " + position(), position() <= forwarded - 20);
	}

	@Test
	public void appAudioPlaysAStreamAndAFailingStreamRaisesPlaybackError() {
		driver.tap("stream").tap("refresh");
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 1 at \\d+ of 120 url https://media.example.com/news.mp3\n.*"));
		assertEquals("Brownfield /  [Rewind, Pause, Forward]", notification());

		driver.tap("broken");
		assertTrue(driver.screenText(), driver.screenText().contains("Can't play https://media.example.com/broken.mp3"));
		assertTrue(driver.notifications().isEmpty());
	}

	@Test
	public void soundsPlayPauseAndStop() {
		driver.tap("sound");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundPause");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("sound");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStop");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());

		driver.tap("sound").tap("soundPauseAll");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStopAll").tap("sound");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStopAll");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
	}

	@Test
	public void mediaPlayShowsTheVideoUntilItEnds() {
		driver.tap("video");
		android.view.ViewGroup content = driver.current().findViewById(android.R.id.content);
		VideoView video = (VideoView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("https://media.example.com/clip.mp4", shadowOf(video).getVideoURIString());
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		driver.settle(3000);
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
	}

	private String notification() {
		Notification notification = driver.notifications().get(0);
		List<CharSequence> actions = new ArrayList<>();
		for (Notification.Action action : notification.actions) {
			actions.add(action.title);
		}
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
	}

	private int position() {
		Matcher matcher = Pattern.compile("at (\\d+) of").matcher(driver.screenText());
		assertTrue(driver.screenText(), matcher.find());
		return Integer.parseInt(matcher.group(1));
	}
}
