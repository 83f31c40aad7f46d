/*
 * Pauses MainPage's shared player while a call rings or is off-hook, and resumes it when the line
 * goes idle. Each broadcast it receives registers the same phoneStateListener with
 * TelephonyManager. That listener then calls MainPage's static pause() and start(). The paused
 * flag records that this receiver did the pausing, so idle resumes only playback a call
 * interrupted.
 */
package duas.rabbana;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallReciever extends BroadcastReceiver {
	/**
	 * True only between this listener pausing playback and the next idle state.
	 */
	boolean paused = false;

	private Context mContext;
	private Intent mIntent;
	MediaPlayer mPlayer;
	
	/**
	 * Pausing leaves MainPage.isPlaying true, because MainPage.pause() only pauses the player, so
	 * MainPage.start() on idle can resume it.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			String callStateString = "UNKNOWN";

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				System.out.println("idle");
				if (paused) {
					paused = false;
					MainPage.start();
				}

				break;

			case TelephonyManager.CALL_STATE_RINGING:
				System.out.println("call offhook");

				// Checking !paused keeps a ringing-then-off-hook sequence from pausing twice.
				if (MainPage.isPlaying && !paused) {
					MainPage.pause();
					paused = true;
				}
				System.out.println("ringing");
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				System.out.println("call offhook");

				if (MainPage.isPlaying && !paused) {
					MainPage.pause();
					paused = true;
				}
				break;
			}

			Log.i(">>>Broadcast", "onCallStateChanged " + callStateString);

			super.onCallStateChanged(state, incomingNumber);

		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		int events = PhoneStateListener.LISTEN_CALL_STATE;

		// The same listener instance is passed on every broadcast, so this receiver object keeps
		// one paused flag across calls.
		tm.listen(phoneStateListener, events);

	}
}
