/*
 * Robolectric tests that drive an audio app through AppDriver and check playback from three sides:
 * the template text on screen, the media notification's title, text and action titles, and the
 * shadow MediaPlayer itself. Before each test, startApp registers media info for each data source
 * the tests use and makes each new player emulate device behaviour on calls made in the wrong
 * state. It also keeps the newest player in player, then installs and starts the app from its
 * resource folder. Tests tap blocks or notification actions by name. They read positions either
 * from player or from the "at N of" part of the screen text through position().
 */
package com.elrevio;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.widget.VideoView;

import com.elrevio.managers.AudioServiceManager;
import com.elrevio.services.AppAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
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
	/**
	 * Duration of every registered track in milliseconds; the templates show it as 3600, so the
	 * screen patterns expect "of 3600".
	 */
	private static final int HOUR = 3600000;
	/**
	 * URI of the intro raw resource by name; the screen patterns expect it as the url while it
	 * plays, and tests that replace or break the intro change only this source, not the id-based
	 * one.
	 */
	private static final String INTRO = "android.resource://com.fenbenor.brownfield/raw/intro";
	private AppDriver driver;
	private MediaPlayer player; // the last one made

	@Before
	public void startApp() throws Exception {
		// The raw resource as the app audio service (by id) and the sound service (by name) open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fenbenor.brownfield/" + R.raw.intro),
				new MediaInfo(HOUR, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO), new MediaInfo(HOUR, 100));
		// A stream that plays normally for the whole hour.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.com/news.mp3"), new MediaInfo(HOUR, 100));
		MediaInfo broken = new MediaInfo(HOUR, 100);
		// Schedules an error 500 ms into playback, so the broken stream starts like the others and
		// then fails.
		broken.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.com/broken.mp3"), broken);
		// As on a device, a player used in the wrong state reports an error and does nothing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			// Overwritten by each new player, so after a tap that makes one, tests inspect that
			// newest player.
			this.player = player;
		});
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/audio")).start();
	}

	@Test
	public void playPauseAndStopShowInTheTemplateAndTheNotification() {
		driver.tap("play");
		// (?s) lets .* span the remaining lines, so only the first line is matched exactly: speed
		// 1, any position, duration 3600 and the intro url.
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 1 at \\d+ of 3600 url " + INTRO + "\n.*"));
		// While playing, the middle action is Pause; notification() renders title / text [action
		// titles].
		assertEquals("Brownfield / Intro [Rewind, Pause, Forward]", notification());

		driver.tap("pause");
		assertTrue(driver.screenText(), driver.screenText().startsWith("speed 0 "));
		// After pausing, only the middle action changes, to Play.
		assertEquals("Brownfield / Intro [Rewind, Play, Forward]", notification());

		driver.tap("stop");
		// Stopping leaves the url empty, so the first line ends right after "url ", and the
		// notification is removed.
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 0 at \\d+ of 3600 url \n.*"));
		assertTrue(driver.notifications().isEmpty());
	}

	@Test
	public void fastForwardAndRewindMoveAPausedTrack() {
		driver.tap("play").tap("pause");
		int paused = player.getCurrentPosition();
		driver.tap("ff").tap("pause"); // speed 2: forward 200 ms every 100 ms until the next command
		int forwarded = player.getCurrentPosition();
		// The 1000 ms margin requires several fast-forward steps to have run between the two taps;
		// the rewind check below needs the same margin in the other direction.
		assertTrue(paused + " -> " + forwarded, forwarded > paused + 1000);
		driver.tap("rw").tap("pause");
		assertTrue(forwarded + " -> " + player.getCurrentPosition(), player.getCurrentPosition() < forwarded - 1000);
	}

	@Test
	public void playerBlockPlaysAPausedTrackAfterFastForward() {
		// The player block must restart a track that was paused and then fast-forwarded, so
		// isPlaying is checked on the shadow player.
		driver.tap("play").tap("pause").tap("ff").tap("player");
		assertTrue(player.isPlaying());
	}

	@Test
	public void notificationActionsPauseResumeAndSeek() {
		// Capitalized names match the notification action titles, lower-case names the app's
		// blocks.
		driver.tap("play").tap("Pause");
		assertTrue(driver.screenText(), driver.screenText().startsWith("speed 0 "));
		int paused = player.getCurrentPosition();
		driver.tap("Forward");
		// Forward moves exactly 30000 ms and Rewind exactly back, so a paused track returns to the
		// same position.
		assertEquals(paused + 30000, player.getCurrentPosition());
		driver.tap("Rewind");
		assertEquals(paused, player.getCurrentPosition());

		driver.tap("Play").tap("refresh"); // the position is told again while the track plays
		// Two refreshes while playing: the shown position must grow between them.
		int shown = position();
		driver.tap("refresh");
		assertTrue(driver.screenText(), driver.screenText().startsWith("speed 1 ") && position() > shown);
	}

	@Test
	public void notificationPlayAfterAPauseInTheAppTakesTheWifiLockAgain() {
		driver.tap("play").tap("pause").tap("Play");
		// In-app pause followed by notification Play must leave exactly one Wi-Fi lock held,
		// neither none nor two.
		assertEquals(1, shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void playAfterLosingTheAudioFocusOpensTheTrackAgain() throws Exception {
		// As on a device, the path-only open cannot read a raw resource.
		ShadowMediaPlayer.addException(DataSource.toDataSource(INTRO), new IOException("setDataSource failed"));
		driver.tap("play");
		AudioManager audio = (AudioManager) driver.current().getSystemService(Context.AUDIO_SERVICE);
		// Simulates a permanent focus loss through the listener the app passed with its last focus
		// request.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// Playing again must succeed even though opening INTRO by name now throws, so the track
		// has to be opened some other way than by that URI.
		driver.tap("play");
		assertTrue(AppAudioService.isPlayingAudio());
	}

	@Test
	public void appAudioPlaysAStreamAndAFailingStreamRaisesPlaybackError() {
		driver.tap("stream").tap("refresh");
		assertTrue(driver.screenText(), driver.screenText().matches("(?s)speed 1 at \\d+ of 3600 url https://media.example.com/news.mp3\n.*"));
		// A stream has no text, so nothing stands between "/ " and the actions, leaving two
		// spaces.
		assertEquals("Brownfield /  [Rewind, Pause, Forward]", notification());

		driver.tap("broken");
		// The error is shown with the failing url, and the notification is dropped.
		assertTrue(driver.screenText(), driver.screenText().contains("Can't play https://media.example.com/broken.mp3"));
		assertTrue(driver.notifications().isEmpty());
	}

	@Test
	public void soundsPlayPauseAndStop() {
		driver.tap("sound");
		// Sounds are checked through the AudioServiceManager singleton rather than the player or
		// the screen.
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundPause");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("sound");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStop");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());

		// pauseAll ends reported playback; after stopAll a new sound must still play, and a second
		// stopAll ends it.
		driver.tap("sound").tap("soundPauseAll");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStopAll").tap("sound");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
		driver.tap("soundStopAll");
		assertFalse(AudioServiceManager.getInstance().isPlayingAudio());
	}

	@Test
	public void aPausedSoundIsStopped() {
		driver.tap("sound").tap("soundPause").tap("soundStop");
		// After pause then stop, the player must be released (state END), not left paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aSoundThatEndedIsReleased() {
		// Replaces the intro by name with a 1000 ms track with no preparation delay, so the sound
		// finishes during the test and its player must already be released.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO), new MediaInfo(1000, 0));
		driver.tap("sound");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aScriptStopsAndPlaysSoundsBeforeTheSoundServiceIsBound() {
		driver.tap("sounds");
		// The script's result must be on screen and a sound must be playing, although it ran
		// before the sound service was bound.
		assertTrue(driver.screenText(), driver.screenText().contains("Sounds on"));
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
	}

	@Test
	public void mediaPlayShowsTheVideoUntilItEnds() {
		driver.tap("video");
		android.view.ViewGroup content = driver.current().findViewById(android.R.id.content);
		// The video view is the first child of the first child of the content frame.
		VideoView video = (VideoView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("https://media.example.com/clip.mp4", shadowOf(video).getVideoURIString());
		// Fires the listeners the app set, in the order a real playback would: prepared, then
		// completion.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		driver.settle(3000);
		// After completion and up to 3000 ms of settling, the app must be back in
		// AppViewControllerActivity.
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
	}

	/**
	 * Formats the first notification as "title / text [action, action, ...]"; get(0) throws when
	 * no notification is posted.
	 */
	private String notification() {
		Notification notification = driver.notifications().get(0);
		List<CharSequence> actions = new ArrayList<>();
		for (Notification.Action action : notification.actions) {
			actions.add(action.title);
		}
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
	}

	/**
	 * Reads the number between "at " and " of" on the screen, e.g. 1234 from "speed 1 at 1234 of
	 * 3600", and fails with the screen text when it is absent.
	 */
	private int position() {
		Matcher matcher = Pattern.compile("at (\\d+) of").matcher(driver.screenText());
		assertTrue(driver.screenText(), matcher.find());
		return Integer.parseInt(matcher.group(1));
	}
}
