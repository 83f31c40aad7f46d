package duas.rabbana;

import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneStateListener  extends PhoneStateListener {
	
	  MediaPlayer mPlayer;
	   /**
	    * Holds the player passed in. Playback control acts on that instance only.
	    */
	   public MyPhoneStateListener(MediaPlayer mp) {
		 System.out.println("error in phonelcon");
	   mPlayer = mp;
	   
	   	
	  }

	
	  @Override
	  public void onCallStateChanged(int state, String incomingNumber) {
	    switch (state) {
	      case TelephonyManager.CALL_STATE_IDLE: {
	      Log.d("DEBUG", "IDLE");
	      // Starts playback on every idle state, whether or not it had paused it.
	      mPlayer.start();
	      }
	      break;

	      case TelephonyManager.CALL_STATE_OFFHOOK: {
	      Log.d("DEBUG", "OFFHOOK");
	      System.out.println("error in phonelistner");
	      // Off-hook pauses only while playing. Ringing pauses unconditionally.
	      if(mPlayer.isPlaying()){
	    	  mPlayer.pause();
	    	  
	      }
	      }
	      break;

	      case TelephonyManager.CALL_STATE_RINGING: {
	      Log.d("DEBUG", "RINGING");
	      mPlayer.pause();
	      }
	      break;
	    }
	  }   
	}
