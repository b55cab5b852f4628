/*
 * Robolectric tests of Main's touches, buttons, meters, mic-driven talk-back, billing, offer wall,
 * menu and lifecycle. Main works on its own threads as well as through posted messages, so each
 * test starts it with start() and then moves real time and the main looper's clock on together
 * with run and waitFor. Shadowed media players record every source they open into sounds. A fake
 * mic fills each buffer with micLevel and counts its reads, and PlayedAudioTrack counts what
 * reaches the speaker. Main's private fields are read by reflection through field.
 */
package com.dorvaro.talkingmarybirdfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvaro.iap.BillingService;
import com.google.ads.AdView;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Every test swaps in PlayedAudioTrack for the AudioTrack shadow; single tests add more shadows of
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.PlayedAudioTrack.class)
public class MainTest {
	/**
	 * The log line that the FlurryAgent stub writes for a session started with the configured key,
	 * so counting it counts session starts.
	 */
	static final String SESSION = "onStartSession " + com.dorvaro.talkingmarybirdfree.Config.FLURRY_ID;
	/**
	 * The sample value the mic gives while "talking". A constant signal keeps this value through
	 * any change of rate, so loudPlayed sees the voice reach the speaker.
	 */
	static final short LOUD = 10000;
	/**
	 * Static and volatile because the mic readers, which run on Main's threads, read it while the
	 * test thread writes it.
	 */
	static volatile short micLevel;
	static final AtomicInteger micReads = new AtomicInteger();
	static final AtomicInteger played = new AtomicInteger();
	static final AtomicInteger loudPlayed = new AtomicInteger();
	/**
	 * playedRate is the track's sample rate at its latest write. micReadsAtPlay is micReads at the
	 * first write that carried samples.
	 */
	static volatile int playedRate, micReadsAtPlay;

	// The speaker: counts what Main plays on its AudioTrack, and takes as long as a real one to play it
	@Implements(AudioTrack.class)
	public static class PlayedAudioTrack extends ShadowAudioTrack {
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// getAndAdd returns the total before this write, so only the first write with samples
			// records micReadsAtPlay.
			if (played.getAndAdd(size) == 0)
				micReadsAtPlay = micReads.get();
			for (int i = offset; i < offset + size; i++)
				if (data[i] == LOUD)
					loudPlayed.incrementAndGet();
			playedRate = track.getSampleRate();
			try {
				// Sleeps for the play time of the samples written, as a real track blocks. For
				// example, 19845 samples at 19845 Hz take 1000 ms.
				Thread.sleep(size * 1000L / playedRate);
			} catch (InterruptedException e) {
			}
			// Reports every sample as written, so Main never retries a partial write.
			return size;
		}
	}

	// A device whose mic opens at none of the sample rates
	@Implements(AudioRecord.class)
	public static class NoMic {
		/**
		 * Every AudioRecord reports STATE_UNINITIALIZED, whatever rate it was built with.
		 */
		@Implementation
		protected int getState() {
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	/**
	 * Every source a media player opened, in order. Copy-on-write because players may open on
	 * Main's threads while the test thread reads and clears the list.
	 */
	private final List<DataSource> sounds = new CopyOnWriteArrayList<DataSource>();
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() {
		// These counters are static and outlive each test, so every test starts them from zero.
		micLevel = 0;
		micReads.set(0);
		played.set(0);
		loudPlayed.set(0);
		// Every player reports 300 ms and no preparation delay, and its source is recorded for
		// assertPlayed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		// The mic: a buffer each 20 ms, every sample at micLevel
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				// Fills only the span that was asked for, so every sample the recorder gets equals
				// the current micLevel.
				Arrays.fill(buffer, offset, offset + size, micLevel);
				micReads.incrementAndGet();
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before start().
		if (controller != null)
			controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
		// Resets the stub store to cancelling, so an approving test does not leak into the next
		// one.
		BillingService.approvePurchases(false);
	}

	private void start() {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Gives the first posted work and Main's threads 300 ms to settle before a test looks.
		run(300);
	}

	// Real time and the main looper's clock go on together
	private void run(long ms) {
		// Steps of 20 ms, rounded up. run(100) makes five steps, and run(30) makes two, which is
		// 40 ms.
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private void waitFor(BooleanSupplier condition) {
		// Polls for up to 8000 ms of run time, then checks once more, so a timeout fails the test
		// with the condition still false.
		for (int t = 0; t < 8000 && !condition.getAsBoolean(); t += 20)
			run(20);
		assertTrue(condition.getAsBoolean());
	}

	private Object field(String name) throws Exception {
		// getDeclaredField finds only fields that Main itself declares, not inherited ones.
		java.lang.reflect.Field f = Main.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main);
	}

	private void assertNear(int expected, String meter) throws Exception {
		int value = (Integer) field(meter);
		// the meters may have fallen by one meanwhile
		assertTrue(meter + " " + value + ", expected " + expected, value == expected || value == expected - 1);
	}

	private void assertPlayed(int sound) {
		// The expected source is the android.resource URI of raw resource "sound" + n, built from
		// its identifier in the same way.
		waitFor(() -> sounds.contains(DataSource.toDataSource("android.resource://" + main.getPackageName()
				+ "/" + main.getResources().getIdentifier("sound" + sound, "raw", main.getPackageName()))));
	}

	private VideoView video() {
		return (VideoView) main.findViewById(R.id.videoview);
	}

	private int clip() {
		// Main's clips are spans of one video, so the position names the clip shown; for example,
		// 45000 is the poke clip.
		return video().getCurrentPosition();
	}

	private int image(int id) {
		// Compares drawables by the resource they were created from, since the shown images are
		// not easily compared otherwise.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int background(int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void click(int id) {
		// Leaves 100 ms after the click so that Main's posted reaction runs.
		main.findViewById(id).performClick();
		run(100);
	}

	private boolean purchased() {
		// getPreferences(0) is the activity's private preference file, where Main keeps the
		// purchased flag.
		return main.getPreferences(0).getBoolean("purchased", false);
	}

	private void touch(int action, double x, double y) {
		// The x and y arguments are fractions of the display. For example, .5 and .25 on a 480 by
		// 800 display touch at 240, 200.
		int width = main.getWindowManager().getDefaultDisplay().getWidth();
		int height = main.getWindowManager().getDefaultDisplay().getHeight();
		// Down and event times of 0 are fine here, since Main reads only the action and the
		// position.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (x * width), (float) (y * height), 0));
	}

	// A gesture: down at the first point, a move to each point between, up at the last
	private void gesture(double... xy) {
		// Cleared so that only this gesture's sounds are checked.
		sounds.clear();
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		// For gesture(.5, .25, .5, .52, .5, .52) the loop runs once, with i = 2, moving to (.5,
		// .52). With only four values there are no moves.
		for (int i = 2; i < xy.length - 2; i += 2)
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		run(100);
	}

	/**
	 * Takes love and hunger before the action, waits for the sound and the clip, then expects each
	 * meter to have changed by love and hunger, give or take one.
	 */
	private void assertAction(int sound, int clip, int love, int hunger, Runnable action) throws Exception {
		int loveBefore = (Integer) field("loveMeter"), hungerBefore = (Integer) field("hungryMeter");
		sounds.clear();
		action.run();
		assertPlayed(sound);
		waitFor(() -> clip() == clip);
		assertNear(loveBefore + love, "loveMeter");
		assertNear(hungerBefore + hunger, "hungryMeter");
	}

	private long logged(String message) {
		// Counts FlurryAgent log lines that equal the message exactly.
		return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.equals(message)).count();
	}

	private boolean adsShown() {
		// mainLayout holds the banner, so its being shown means the ads are on.
		return main.findViewById(R.id.mainLayout).isShown();
	}

	private Dialog offer() {
		// Returns the latest dialog. That is the offer only if the click opened one; a purchased
		// button opens none.
		click(R.id.buyAppButton);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void launchShowsTheBirdTheMetersAndAnUnpaidUsersAds() {
		start();
		for (int id : new int[] { R.id.videoview, R.id.buyAppButton, R.id.button01Button, R.id.button02Button })
			assertTrue(main.findViewById(id).isShown());
		assertEquals(R.drawable.meter2, image(R.id.hungrymeter));
		assertEquals(R.drawable.heartmedium, image(R.id.lovemeter));
		assertTrue(adsShown());
		assertTrue(((LinearLayout) main.findViewById(R.id.mainLayout)).getChildAt(0) instanceof AdView);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the interstitial
		// One session start, from the launch.
		assertEquals(1, logged(SESSION));
	}

	// The poke clip ends and the idle clip sets the mic going
	private void untilListening() {
		start();
		click(R.id.button01Button);
		run(2500);
	}

	@Test
	public void talkBackPlaysWhatWasSaidInAHighVoice() {
		untilListening();
		micLevel = LOUD;
		waitFor(() -> clip() == 58000); // the listening clip
		int quietFrom = micReads.get();
		micLevel = 0;
		waitFor(() -> loudPlayed.get() > 0);
		// The speaker track must play at 19845 Hz.
		assertEquals(19845, playedRate);
		assertTrue(micReadsAtPlay - quietFrom >= 5); // bufferTimeMark quiet buffers end the recording
		waitFor(() -> clip() == 5600); // the talking clip
	}

	@Test
	@Config(shadows = NoMic.class)
	public void withNoMicTheBirdListensForNothingAndRunsOn() throws Exception {
		// the tests before end their threads first: this shadow would fail their recorders
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(Main.class.getName() + "$"))
				thread.join();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from any thread, so a crashing recorder thread fails the
		// test instead of ending the JVM.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			untilListening();
			// With no rate opening, Main keeps no recorder.
			assertEquals(null, field("audioRecord"));
			// Feeding still plays its sound and clip and moves the meters.
			assertAction(7, 51000, 1, 15, () -> click(R.id.button02Button));
			assertEquals(Arrays.asList(), crashes);
		} finally {
			// Restores the handler even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void aLevelUnderTheDevicesMarkIsNotTalk() {
		ShadowBuild.setModel("GT-P1000"); // mark 115
		untilListening();
		micLevel = 3000; // about 103
		run(500);
		micLevel = 0;
		run(800);
		// The mic kept reading, so the silence on the speaker comes from the mark and not from a
		// stalled recorder.
		assertTrue(micReads.get() > 5);
		assertEquals(0, played.get());
	}

	@Test
	public void touchesPlayTheirClipAndSoundAndMoveTheMeters() throws Exception {
		start();
		// Arguments are sound, clip, love change and hunger change. Tickling the belly plays sound
		// 11 and clip 37500, adds 15 love and takes 4 hunger.
		assertAction(11, 37500, 15, -4, () -> gesture(.44, .56, .56, .66, .56, .66)); // tickle the belly
		assertTrue((Boolean) field("isSmiling"));
		assertAction(2, 47800, -7, -4, () -> gesture(.5, .25, .5, .52, .5, .52)); // stroke down the head
		assertAction(3, 45100, -7, -4, () -> gesture(.5, .35, .5, .35)); // tap the head
		assertAction(5, 41450, -7, -4, () -> gesture(.5, .6, .5, .6)); // the body
		assertAction(6, 45000, -7, -4, () -> gesture(.3, .75, .3, .75)); // the left foot
		assertAction(4, 40000, -7, -4, () -> gesture(.6, .75, .6, .75)); // the right foot
		int love = (Integer) field("loveMeter");
		gesture(.05, .5, .05, .5); // outside every zone
		// No sound opened at all.
		assertTrue(sounds.isEmpty());
		assertNear(love, "loveMeter");
	}

	@Test
	public void buttonsFeedAndPokeTheBird() throws Exception {
		start();
		// Feeding plays sound 7 and clip 51000, adds 1 love and 15 hunger. Poking plays sound 6
		// and clip 45000 and takes 7 love and 4 hunger.
		assertAction(7, 51000, 1, 15, () -> click(R.id.button02Button));
		assertAction(6, 45000, -7, -4, () -> click(R.id.button01Button));
	}

	@Test
	public void metersFallToZeroAndTheImagesFollowTheBands() throws Exception {
		start();
		for (int i = 0; i < 3; i++)
			click(R.id.button02Button); // hunger 95, love 53
		// From 50 each at launch, three feeds give hunger 95, which moves the hunger image from
		// meter2 to meter3.
		waitFor(() -> image(R.id.hungrymeter) == R.drawable.meter3);
		assertEquals(R.drawable.heartmedium, image(R.id.lovemeter));
		click(R.id.button01Button); // love 46
		waitFor(() -> image(R.id.lovemeter) == R.drawable.heartangry);
		java.lang.reflect.Field love = Main.class.getDeclaredField("loveMeter");
		love.setAccessible(true);
		// Set to 1, then 6.5 s of decay must leave it at 0, not below.
		love.set(main, 1);
		run(6500);
		assertEquals(0, love.get(main));
	}

	@Test
	public void afterAClipTheBirdPausesAndStandsIdle() {
		start();
		click(R.id.button01Button);
		waitFor(() -> clip() == 45000);
		run(2000); // the poke clip's delay
		// After the delay, the idle clip plays from position 100.
		waitFor(() -> clip() == 100 && video().isPlaying());
	}

	@Test
	public void theUpgradeOfferClosesOpensTheOfferWallOrAsksBilling() throws Exception {
		start();
		Dialog offer = offer();
		// Close only dismisses the offer.
		offer.findViewById(R.id.closeButton).performClick();
		assertFalse(offer.isShowing());
		offer = offer();
		offer.findViewById(R.id.paidButton).performClick();
		run(100);
		assertFalse(offer.isShowing());
		assertFalse(purchased()); // unpaid: the store cancels
		assertTrue(adsShown());
		offer = offer();
		assertTrue(offer.findViewById(R.id.freeButton).isShown());
		offer.findViewById(R.id.freeButton).performClick();
		// The free button starts the offer wall for a result, asking for UPGRADE_PACK, and sets
		// Main's stop flag.
		Intent wall = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("UPGRADE_PACK", wall.getStringExtra(SponsorPayPublisher.EXTRA_ITEM_ID));
		assertTrue((Boolean) field("stop"));
	}

	@Test
	public void aPaidUpgradeRemovesTheAdsForGood() {
		start();
		// From here on, the stub store approves every purchase.
		BillingService.approvePurchases(true);
		offer().findViewById(R.id.paidButton).performClick();
		run(100);
		assertTrue(purchased());
		// The purchase is logged once.
		assertEquals(1, logged("logEvent purchased"));
		assertFalse(adsShown());
		assertEquals(R.drawable.buyapp_ic_purchased_script, background(R.id.buyAppButton));
		// Ends this activity, so the next start() builds a new one that must read the purchase
		// from preferences.
		controller.pause().stop().destroy();
		// Counts the dialogs so far. The paid relaunch must show none, not even the interstitial.
		int dialogs = ShadowDialog.getShownDialogs().size();
		start();
		assertFalse(adsShown());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(R.drawable.buyapp_ic_purchased_script, background(R.id.buyAppButton));
	}

	@Test
	public void theFirstBillingAnswerRestoresTheStoresPurchasesOnce() {
		start();
		offer().dismiss(); // billing answers: the store holds nothing yet
		// The first billing answer marks the database as initialized.
		assertTrue(main.getPreferences(0).getBoolean("db_initialized", false));
		controller.pause().stop();
		// the store approves a purchase that no one hears of
		BillingService store = new BillingService();
		store.setContext(RuntimeEnvironment.getApplication());
		BillingService.approvePurchases(true);
		// The activity is stopped, so this approval is stored by the stub store but reaches no
		// observer.
		store.requestPurchase("upgrade_pack", "inapp", null);
		BillingService.approvePurchases(false);
		controller.restart().resume();
		offer().dismiss();
		run(100);
		// db_initialized is still set, so the stored purchase is not restored again and the app
		// stays unpaid.
		assertFalse(purchased());
		main.getPreferences(0).edit().clear().commit(); // the app's data cleared
		offer();
		// With the preferences cleared, the next billing answer restores the store's purchases,
		// which include upgrade_pack.
		assertTrue(purchased());
		assertTrue(main.getPreferences(0).getBoolean("db_initialized", false));
	}

	@Test
	public void anUnlockedOfferWallItemMakesTheAppPurchased() {
		// Unlocked before launch, so Main's first status query reports the item.
		SponsorPayPublisher.unlockItem(RuntimeEnvironment.getApplication(), "UPGRADE_PACK");
		start();
		assertTrue(purchased());
		assertFalse(adsShown());
		assertEquals(R.drawable.buyapp_ic_purchased_script, background(R.id.buyAppButton));
	}

	@Test
	public void aPurchasedBuyButtonMakesTheBirdHappy() throws Exception {
		SponsorPayPublisher.unlockItem(RuntimeEnvironment.getApplication(), "UPGRADE_PACK");
		start();
		Dialog latest = ShadowDialog.getLatestDialog();
		// A purchased button plays sound 13 and clip 83200, adds 6 love and 15 hunger, and opens
		// no dialog.
		assertAction(13, 83200, 6, 15, () -> click(R.id.buyAppButton));
		assertSame(latest, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theMenuRatesTheAppOrShowsHelp() {
		start();
		shadowOf(main).clickMenuItem(R.id.rate);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate opens the app's market page.
		assertEquals("market://details?id=com.dorvaro.talkingmarybirdfree", rate.getDataString());
		shadowOf(main).clickMenuItem(R.id.help);
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// Help shows a dialog whose content is the help text.
		assertEquals(main.getString(R.string.help_text), ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(1, logged("logEvent rate"));
		assertEquals(1, logged("logEvent help"));
	}

	@Test
	public void pauseAndStopEndTheWorkAndStartSetsItGoingAgain() throws Exception {
		start();
		// Taken before the stop, because a later start may replace the field.
		Thread meters = (Thread) field("metersThread");
		run(700); // the start's video thread ends
		controller.pause().stop();
		// Waits up to a second for the thread to end.
		meters.join(1000);
		assertFalse(meters.isAlive());
		// Stop releases the recorder and the track, which leaves both uninitialized.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) field("audioRecord")).getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field("audioTrack")).getState());
		assertFalse(video().isPlaying());
		// One session end, from this stop.
		assertEquals(1, logged("onEndSession"));
		controller.restart().resume();
		// Restarting starts a second session and opens a new recorder.
		assertEquals(2, logged(SESSION));
		assertEquals(AudioRecord.STATE_INITIALIZED, ((AudioRecord) field("audioRecord")).getState());
		assertAction(7, 51000, 1, 15, () -> click(R.id.button02Button));
		// paused and at once resumed: the threads of the run before end all the same
		Thread values = (Thread) field("valuesThread");
		meters = (Thread) field("metersThread");
		controller.pause().resume();
		// The old values thread gets 3.5 s to end and the meters thread 200 ms more.
		values.join(3500);
		meters.join(200);
		assertFalse(values.isAlive() || meters.isAlive());
	}
}
