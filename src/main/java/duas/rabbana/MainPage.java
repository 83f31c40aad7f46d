/*
 * Loads 40 duas from two asset text files, inflates one row per dua into a scrolling layout, and
 * plays the matching numbered mp3 asset through one static MediaPlayer. Row play buttons, the
 * details popup and the repeat and play-all menu toggles all drive playback. sound() keeps the
 * play icons and isPlayed flags in step with the dua that is playing. The static isPlaying and
 * mPlayer are shared with IncomingCallReciever, which pauses and resumes through pause() and
 * start(). An interstitial ad is requested at start and shown at most once, only while nothing
 * plays.
 */
package duas.rabbana;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MainPage extends Activity {

	protected static boolean isPlaying;
	/**
	 * Index i maps to asset file (i + 1).mp3 and to the i-th row added to layout.
	 */
	static Dua[] rabbana = new Dua[40];

	int width, height;
	/**
	 * True from showDetails until closeDetails; while set, play() acts on showingDetailsDua
	 * whatever button was tapped.
	 */
	private boolean showingDetails;
	private int showingDetailsDua;

	/**
	 * onOptionsItemSelected keeps these two exclusive: turning either one on clears the other.
	 */
	private boolean loop, playAll;
	private MenuItem repeat, pAll;

	Bitmap detailButton, soundOn, soundOff;

	private ScrollView scroll;
	public static float fontSize;

	static MediaPlayer mPlayer;
	
	/**
	 * isPlayed[i] is true while dua i's button shows the sound-on icon; play() uses it to choose
	 * between stopping and starting.
	 */
	boolean [] isPlayed = new boolean[40];
	InterstitialAd mInterstitialAd;
	/**
	 * Both showing sites check and set this flag, so the interstitial appears at most once per
	 * activity instance.
	 */
	boolean adShown = false;

	private PopupWindow popupWindow;
	


	@SuppressLint("NewApi")	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// On older platforms the title bar is always hidden; on newer ones only when the
			// device has a hardware menu key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (ViewConfiguration.get(this).hasPermanentMenuKey()) 
					requestWindowFeature(Window.FEATURE_NO_TITLE); 
			}else{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}catch(NoSuchMethodError ex){
			try{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
				
		setContentView(R.layout.activity_main);

		// Must be found before getDuas, which writes the heading into it and appends every row.
		layout = findViewById(R.id.activity_main);
		scroll = findViewById(R.id.mainScroll);

		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);

		// showDetails sizes its popup from height.
		height = display.heightPixels;
		width = display.widthPixels;

		detailButton = BitmapFactory.decodeResource(getResources(),
				R.drawable.details);
		soundOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_on);
		soundOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_off);
		
		
		// Prepares 1.mp3 so mPlayer is non-null before any tap or menu action, since those release
		// or reset it. A failure is only printed.
		try {
			mPlayer = new MediaPlayer();
			AssetFileDescriptor afd;
			afd = getAssets().openFd("1.mp3");
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			mPlayer.prepare();

			afd.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Gets an outgoing-call broadcast so the receiver can start listening to call state;
		// onDestroy unregisters it.
		callState = new IncomingCallReciever();

		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.NEW_OUTGOING_CALL");

		registerReceiver(callState, intentFilter);
		callState.mPlayer = mPlayer;
		
		getDuas();

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// A closed ad triggers a new request; a loaded ad is shown only if none has been shown and
		// nothing is playing.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
			
			@Override
			public void onAdLoaded() {				
				if (!adShown && !isPlaying){
					adShown = true;
					mInterstitialAd.show();
				}
			}
		});
		requestNewInterstitial();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(callState);
		super.onDestroy();
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	private void getDuas() {
        try{
        	AssetManager am = getAssets();	        			
        	// The dua file is read as UTF-16 and the commentary file as UTF-8; the first dua-file
        	// line is the heading shown above the rows.
        	BufferedReader scan = new BufferedReader(new InputStreamReader(am.open("Rabbana Duas.txt"), "UTF-16"));
        	BufferedReader scan2 = new BufferedReader(new InputStreamReader(am.open("tafseer.txt"), "UTF-8"));
        	String bism = scan.readLine();
        	setTextView(layout, R.id.bsim, ArabicUtilities.reshapeSentence(bism));
        	
        	LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        	for(int i = 0; i < 40; i++){
        		String meaning, engDua, dua, tafseer = "";
        		meaning = scan.readLine() + scan.readLine();
        		engDua = scan.readLine();
        		dua = ArabicUtilities.reshapeSentence(scan.readLine());
        		scan.readLine();
        		String str;
        		
        		// each tafseer entry ends with a "___" line
        		while(!(str = scan2.readLine()).equals("___")){
        			// Each line keeps a trailing newline. If the file ends before a "___" marker,
        			// readLine returns null, equals throws, and the outer catch ends loading for
        			// all remaining duas.
        			tafseer += str + "\n";
        		}
        		rabbana[i] = new Dua(dua, meaning, engDua, tafseer);
        		
        		// Inflated without a parent; the view is kept on the Dua so play, showDetails and
        		// sound can find its buttons.
        		View v = inflater.inflate(R.layout.dua_layout, null);
        		rabbana[i].view = v;
        		
        		// Even indexes get the darker colour and odd ones the lighter, so adjacent rows
        		// alternate.
        		if(i % 2 == 0)
        			v.setBackgroundColor(Color.parseColor("#AEAF5F"));
        		else
        			v.setBackgroundColor(Color.parseColor("#DDD292"));
        		
        		setTextView(v, R.id.dua, dua);       		
        		
        		// Only the last row gets 150 extra pixels of bottom padding.
        		if(i == 39){
        			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() + 150);
        		}
        		layout.addView(v);
        	}
        	
        	scan.close();
        	scan2.close();
        }catch (Exception e){
        	e.printStackTrace();
        }
	}

	/**
	 * Looks up the TextView by id inside v, sets its text, then passes it to
	 * ArabicUtilities.getArabicEnabledTextView.
	 */
	public void setTextView(View v, int id, String msg) {
		TextView text = v.findViewById(id);
		text.setText(msg);
		ArabicUtilities.getArabicEnabledTextView(this, text);
	}

	static int curDua = 0;

	IncomingCallReciever callState;

	LinearLayout layout;

	/**
	 * Finds the index of the row whose play button is v. When the popup is open, the first
	 * iteration matches and the index is replaced by showingDetailsDua. A dua already marked
	 * played is stopped; otherwise the previous dua's icon is cleared and dua i starts.
	 */
	public void play(View v) {
		for(int i = 0; i < 40; i++){
			if(v.equals(rabbana[i].view.findViewById(R.id.play)) || showingDetails){
				
				// Remembers the previously current dua so its icon can be switched off before the
				// new one starts.
				int tempDua = currentDua;
				if(this.showingDetails)
					i = this.showingDetailsDua;
				currentDua = i;
				
				// A second tap on the playing dua stops it and clears its icon.
				if(isPlayed[i]){
					sound(false,i);
					if (mPlayer.isPlaying())
						mPlayer.stop();
					isPlaying = false;
				}else{
					sound(false, tempDua);
					sound(true,i);
					
					// The old playback is stopped before its player is released or reset below.
					if(isPlaying){
						mPlayer.stop();
					}
					
					AssetFileDescriptor afd;
					try {
						// In play-all mode the current player is reset and reused, which keeps its
						// advance-to-next completion listener. Otherwise the old player is released,
						// a new one is created and the call receiver is pointed at it.
						if(!playAll){
							mPlayer.release();
							mPlayer = new MediaPlayer();
							callState.mPlayer = mPlayer;
						}else
							mPlayer.reset();
						
						// Dua index 0 plays 1.mp3 and index 39 plays 40.mp3.
						afd = getAssets().openFd((i + 1) + ".mp3");
						mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mPlayer.prepare();
						mPlayer.start();
						isPlaying = true;
						if(!playAll){
							// When not looping, completion releases the player, clears isPlaying
							// and switches the current dua's icon off.
							mPlayer.setOnCompletionListener(new OnCompletionListener() {	
								@Override
								public void onCompletion(MediaPlayer mPlayer) {
									if(!loop){
										mPlayer.release();
										isPlaying = false;	
										sound(false, currentDua);
										turnOff = false;
									}
										
								}
							});
						}
						turnOff = true;
						// The loop setting is reapplied because the player is either new or was
						// reset.
						if(loop)
							mPlayer.setLooping(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}	
				// Stops after the first match, so one tap starts or stops at most one dua.
				break;
			}			
		}
	}

	
	private boolean turnOff;


	private Button detailsPlayButton;
	
	@SuppressWarnings("deprecation")
	public void showDetails(View v) {
		int dua = 0;
		try {		
			for(int i = 0; i < 40; i++){
				if(v.equals(rabbana[i].view.findViewById(R.id.details))){
					dua = i;
					showingDetailsDua = i;
					break;
				}
			}

			LayoutInflater inflater = (LayoutInflater) getBaseContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			View popupView = inflater.inflate(R.layout.dua_detail, null);

			popupWindow = new PopupWindow(popupView,
					LayoutParams.MATCH_PARENT, (int) (height * 0.8));
			
			popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);

			popupWindow.showAtLocation(layout,
					Gravity.TOP, 0, (int) (height * 0.15));
		
		

			setTextView(popupView, R.id.arabicDua, rabbana[dua].getDua());
			setTextView(popupView, R.id.transcription, rabbana[dua].getEngDua());
			setTextView(popupView, R.id.meaning, rabbana[dua].getMeaning());
			setTextView(popupView, R.id.tafseer, rabbana[dua].getTafseer());

			
			showingDetails = true;
			
			// Kept so sound() can update the popup's play icon while the popup is open.
			detailsPlayButton = popupView.findViewById(R.id.play);	
			
			// The ad is shown here only if it has already loaded.
			if (!adShown && !MainPage.isPlaying && mInterstitialAd.isLoaded()) {
				adShown = true;
				mInterstitialAd.show();
			}
		}catch(Exception e){}
	}
	
	

	
	/**
	 * Clearing showingDetails makes play() match by tapped row button again.
	 */
	public void closeDetails(View v) {
		popupWindow.dismiss();
		showingDetails = false;
		detailsPlayButton = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_page, menu);

		
		// Repeat and play-all are taken by position 0 and 1, so their order in the menu resource
		// matters.
		menu.setGroupCheckable(R.id.setting, true, true);
		repeat = menu.getItem(0);
		pAll = menu.getItem(1);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
		// Repeat clears play-all first. Turning repeat off stops looping, so the current dua
		// finishes and its completion listener releases the player. Turning it on while playing
		// sets looping and replaces the completion listener, which also removes any play-all
		// advance listener.
		case R.id.repeat:
			flag = true;
			if(playAll){
				pAll.setTitle("Play All");
                pAll.setChecked(false);
                playAll = false;
			}
			if(loop){
				repeat.setTitle("Repeat");
				repeat.setChecked(false);
				loop = false;
				if(isPlaying)
					mPlayer.setLooping(false);
			}else{
				repeat.setChecked(true);
				repeat.setTitle("✓ Repeat");
				if(isPlaying){
					mPlayer.setLooping(true);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {	
						@Override
						public void onCompletion(MediaPlayer mPlayer) {
							if(!loop){
								mPlayer.release();
								isPlaying = false;							
								sound(false, currentDua);
								turnOff = false;
							}
								
						}
					});
				}
				loop = true;
			}
			
			break;
		// Play-all clears repeat first. Turning play-all off only drops the flag, so the current
		// track ends and the listener's else branch releases the player. Turning it on stops any
		// playback and restarts from dua 0 on a fresh player.
		case R.id.playAll:
			flag = true;
			if(loop){
				repeat.setTitle("Repeat");
				repeat.setChecked(false);
				loop = false;
			}
			if(playAll){
				pAll.setTitle("Play All");
                pAll.setChecked(false);
                playAll = false;
			}else{
                pAll.setTitle("✓ Play All");
                pAll.setChecked(true);
				if(isPlaying){
					mPlayer.stop();
					mPlayer.release();
					isPlaying = false;
					sound(false, currentDua);
					turnOff = false;
					
					layout.refreshDrawableState();
					
				}
				mPlayer.release();
				// The new player is also handed to the call receiver.
				mPlayer = new MediaPlayer();
				callState.mPlayer = mPlayer;
				
				currentDua = 0;
				sound(true, currentDua);
				smoothScroll(currentDua);
				// Open or prepare failures are dropped here, and start() is still called.
				try {				
					AssetFileDescriptor afd = getAssets().openFd((currentDua + 1) + ".mp3");
						mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mPlayer.prepare();
				} catch (Exception e) {
				}
				mPlayer.start();
				isPlaying = true;
				playAll = true;
				// advance to the next dua when one finishes, until the last one
				mPlayer.setOnCompletionListener(new OnCompletionListener() {	
					@Override
					public void onCompletion(MediaPlayer mPlayer) {
						// Advances while play-all is on and the dua isn't the last: when dua 5
						// ends, its icon clears, currentDua becomes 6 and 7.mp3 plays on the same
						// reset player.
						if(playAll && currentDua < 39){
							sound(false, currentDua);
							currentDua++;
							sound(true, currentDua);
							smoothScroll(currentDua);
							try {
								mPlayer.reset();
								AssetFileDescriptor afd = getAssets().openFd((currentDua + 1) + ".mp3");
								mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								afd.close();
								mPlayer.prepare();
							} catch (Exception e) {
								e.printStackTrace();
							}
							mPlayer.start();
						}else{
							// Reached after dua 39 ends or after play-all was switched off; resets
							// the menu item and releases the player.
							if(playAll){
		                        pAll.setTitle("Play All");
		                        pAll.setChecked(false);
		                        playAll = false;
							}
							mPlayer.release();
							isPlaying = false;
							
							sound(false, currentDua);
							turnOff = false;	
							layout.refreshDrawableState();
						}
						
					}
				});
			}
			
			break;

		default:
			// Items other than repeat and play-all go to the default handling.
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}
	int currentDua;
	
	/**
	 * Sets the row's play icon and isPlayed flag. Turning on updates the popup button only when
	 * the popup shows this dua; turning off updates it whenever the popup is open.
	 */
	public void sound(boolean on, int dua){
		if(on){
			Button b = rabbana[dua].view.findViewById(R.id.play);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_on, 0, 0, 0);	
			isPlayed[dua] = true;
			if(showingDetails && this.showingDetailsDua == dua)
				detailsPlayButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_on, 0, 0, 0);
				
		}else{
			Button b = rabbana[dua].view.findViewById(R.id.play);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_off, 0, 0, 0);
			if(showingDetails){
				detailsPlayButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_off, 0, 0, 0);
			}
			isPlayed[dua] = false;
		}
	}
	
	/**
	 * Same icon and flag update, but on a given button and without touching the popup.
	 */
	public void sound(boolean on, int dua, Button b){
		if(on){
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_on, 0, 0, 0);	
			isPlayed[dua] = true;
				
		}else{
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_off, 0, 0, 0);
			isPlayed[dua] = false;
		}
	}

	public static int scrollTo;

	public void smoothScroll(int currentDua) {
		// getTop is the row's offset inside layout, so the row's top edge is brought to the top of
		// the scroll view.
		scroll.scrollTo(0, rabbana[currentDua].view.getTop());
	}

	/**
	 * Does nothing unless isPlaying. Pausing leaves isPlaying true, so start() can resume the same
	 * track.
	 */
	public static void pause(){
		if(isPlaying)
			mPlayer.pause();
	}
	
	public static void start(){
		if(isPlaying)
			mPlayer.start();
	}
}
