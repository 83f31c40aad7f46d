package duas.rabbana;

import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneStateListener  extends PhoneStateListener {
	
	  MediaPlayer mPlayer;
	  /** Set only when this listener paused the player, so idle resumes only what a call paused. */
	  boolean paused = false;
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
	      // Resumes playback only if this listener paused it.
	      if(paused){
	    	  paused = false;
	    	  mPlayer.start();
	      }
	      }
	      break;

	      case TelephonyManager.CALL_STATE_OFFHOOK: {
	      Log.d("DEBUG", "OFFHOOK");
	      System.out.println("error in phonelistner");
	      // Off-hook and ringing pause only while playing.
	      if(mPlayer.isPlaying()){
	    	  mPlayer.pause();
	    	  paused = true;
	      }
	      }
	      break;

	      case TelephonyManager.CALL_STATE_RINGING: {
	      Log.d("DEBUG", "RINGING");
	      if(mPlayer.isPlaying()){
	    	  mPlayer.pause();
	    	  paused = true;
	      }
	      }
	      break;
	    }
	  }   
	}
