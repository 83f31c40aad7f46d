/*
 * Robolectric tests that phone calls pause the dua MainPage is playing and that the call's end
 * resumes it. Each test builds a fresh MainPage with one-minute tracks, so no dua finishes while
 * call states change. call() delivers a broadcast and runs the main looper before stepping the
 * shadow telephony manager through call states, so the receiver has acted on the broadcast before
 * those states arrive. The last test drives MyPhoneStateListener on its own player, apart from the
 * activity.
 */
package duas.rabbana;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	ActivityController<MainPage> controller;
	MainPage page;
	ShadowTelephonyManager phone;

	@Before
	public void start() {
		// Tracks last 60000 ms with no prepare delay, so playback is still running whenever a
		// state change is checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainPage.isPlaying = false; // static: left over from the previous test's activity
		controller = Robolectric.buildActivity(MainPage.class).setup();
		page = controller.get();
		phone = shadowOf(page.getSystemService(TelephonyManager.class));
	}

	/**
	 * Order matters: the broadcast is only handled once the main looper idles, and the states are
	 * then applied one by one in the given order.
	 */
	void call(String action, int... states) {
		page.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		for (int state : states)
			phone.setCallState(state);
	}

	/**
	 * Reads MainPage.mPlayer afresh on each call, because the activity replaces its player when a
	 * new dua starts.
	 */
	State player() {
		return shadowOf(MainPage.mPlayer).getState();
	}

	@Test
	public void incomingCallPausesThePlayingDuaAndItsEndResumesIt() {
		MainPage.rabbana[0].view.findViewById(R.id.play).performClick();
		call(TelephonyManager.ACTION_PHONE_STATE_CHANGED, CALL_STATE_RINGING);
		assertEquals(State.PAUSED, player());
		phone.setCallState(CALL_STATE_OFFHOOK);
		assertEquals(State.PAUSED, player());
		phone.setCallState(CALL_STATE_IDLE);
		assertEquals(State.STARTED, player());
	}

	@Test
	public void outgoingCallResumesOnlyWhatItPaused() {
		// With nothing playing, the call's end leaves the player PREPARED: going idle restarts
		// only a player that the call paused.
		call(Intent.ACTION_NEW_OUTGOING_CALL, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
		assertEquals(State.PREPARED, player());

		MainPage.rabbana[3].view.findViewById(R.id.play).performClick();
		// No further broadcast is sent, yet the new call state still pauses the dua that was
		// started after the first call.
		phone.setCallState(CALL_STATE_OFFHOOK);
		assertEquals(State.PAUSED, player());
		phone.setCallState(CALL_STATE_IDLE);
		assertEquals(State.STARTED, player());

		controller.destroy();
		// Destroying the activity must leave no receiver registered for outgoing calls.
		assertTrue(shadowOf(page.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)).isEmpty());
	}

	@Test
	public void phoneStateListenerPausesAndStartsItsPlayer() throws Exception {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(page.getAssets().openFd("5.mp3"));
		player.prepare();
		page.getSystemService(TelephonyManager.class).listen(new MyPhoneStateListener(player),
				PhoneStateListener.LISTEN_CALL_STATE);
		// Registering the listener alone leaves the prepared player stopped; it starts only on
		// idle after a pause.
		assertFalse(player.isPlaying());
		player.start();
		phone.setCallState(CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		phone.setCallState(CALL_STATE_IDLE);
		assertTrue(player.isPlaying());
		phone.setCallState(CALL_STATE_OFFHOOK);
		assertFalse(player.isPlaying());
	}
}
