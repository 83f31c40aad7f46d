/*
 * Robolectric tests of MainPage's dua list, its shared MediaPlayer, the Repeat and Play All menu
 * options, the details popup and the interstitial ad. Before each test every track lasts one
 * second and file-descriptor data sources are named by their offset in the apk, so holds() can
 * tell which asset the player has loaded and idle() can run a track to its end. Buttons count as
 * on or off by the drawable they were created from, and menu state by item titles read through
 * reflection. Ad behaviour is checked by counting the ad's log lines.
 */
package duas.rabbana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	ActivityController<MainPage> controller;
	MainPage page;

	@Before
	public void start() {
		// The host's media engine: every track lasts one second, named by its offset in the apk.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Names each data source "offset N", which holds() rebuilds from the asset's start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		MainPage.isPlaying = false; // static: left over from the previous test's activity
		controller = Robolectric.buildActivity(MainPage.class).setup();
		page = controller.get();
		// Runs work already posted, such as the ad's load callback.
		idle(0);
	}

	/**
	 * Advances the main looper's clock by ms and runs what falls due; 1100 passes the end of a
	 * one-second track.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Button play(int i) {
		return MainPage.rabbana[i].view.findViewById(R.id.play);
	}

	static boolean on(Button b) {
		// The left compound drawable marks the state: created from sound_on means playing.
		return shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.sound_on;
	}

	ShadowMediaPlayer player() {
		return shadowOf(MainPage.mPlayer);
	}

	/** True when the player holds asset "(i+1).mp3". */
	boolean holds(int i) throws Exception {
		// Example: i = 2 opens 3.mp3; if it starts at offset N, the player must hold the source
		// "offset N".
		try (AssetFileDescriptor afd = page.getAssets().openFd((i + 1) + ".mp3")) {
			return player().getDataSource().equals(DataSource.toDataSource("offset " + afd.getStartOffset()));
		}
	}

	/** Selects an options menu item as a device with a menu key does. */
	void select(int id) {
		page.openOptionsMenu();
		// Opening the menu first creates the items that MainPage keeps in its fields; the panel
		// action then delivers the selection.
		page.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle(0);
	}

	/** The title of the menu item that MainPage holds in the given field. */
	String title(String field) {
		return ((MenuItem) ReflectionHelpers.getField(page, field)).getTitle().toString();
	}

	@Test
	public void startListsFortyReshapedDuasInAlternatingColours() {
		LinearLayout list = page.findViewById(R.id.activity_main);
		// Index 0 is not a dua row; the forty duas sit at indices 1 to 40.
		assertEquals(41, list.getChildCount());
		TextView heading = page.findViewById(R.id.bsim);
		assertEquals("\uFE83\uFEA9\uFECB\uFEF4\uFE94 \uFEAD\uFE91\uFEE8\uFE8E", heading.getText().toString());
		TextView first = list.getChildAt(1).findViewById(R.id.dua);
		assertEquals("\uFEA9\uFECB\uFE8E\u0621 \uFEAD\uFED7\uFEE2 \u0661", first.getText().toString());
		assertEquals(Gravity.RIGHT, first.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(0xFFAEAF5F, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		assertEquals(0xFFDDD292, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
		// Odd indices take one colour and even ones the other, so row 39 matches row 1.
		assertEquals(0xFFAEAF5F, ((ColorDrawable) list.getChildAt(39).getBackground()).getColor());
	}

	@Test
	public void playStopsAndSwitchesDuas() throws Exception {
		// Kept to check that the player existing before any click is released too.
		ShadowMediaPlayer created = player();
		play(0).performClick();
		ShadowMediaPlayer first = player();
		assertTrue(holds(0) && first.getState() == State.STARTED && on(play(0)));
		play(0).performClick();
		assertFalse(on(play(0)) || MainPage.isPlaying || MainPage.mPlayer.isPlaying());

		play(1).performClick();
		ShadowMediaPlayer second = player();
		play(2).performClick();
		assertTrue(holds(2) && on(play(2)) && !on(play(1)));
		// Each player that a new dua replaces is released.
		for (ShadowMediaPlayer old : new ShadowMediaPlayer[] {created, first, second})
			assertEquals(State.END, old.getState());
		// After the one-second track the player ends released and the button turns off.
		idle(1100);
		assertEquals(State.END, player().getState());
		assertFalse(on(play(2)) || MainPage.isPlaying);
	}

	@Test
	public void repeatLoopsAndClearsPlayAll() {
		// Play All is ticked first so that Repeat can be seen to untick it.
		select(R.id.playAll);
		select(R.id.repeat);
		assertEquals("✓ Repeat", title("repeat"));
		assertEquals("Play All", title("pAll"));
		// 3500 ms is over three track lengths, yet the first dua still plays because it loops.
		idle(3500);
		assertTrue(on(play(0)) && MainPage.mPlayer.isPlaying() && MainPage.mPlayer.isLooping());

		select(R.id.repeat);
		assertEquals("Repeat", title("repeat"));
		// With Repeat off the looping track finishes and nothing follows it.
		idle(1100);
		assertFalse(on(play(0)) || on(play(1)) || MainPage.isPlaying);
		assertEquals(State.END, player().getState());

		select(R.id.repeat);
		play(4).performClick();
		idle(2500);
		assertTrue(on(play(4)) && MainPage.mPlayer.isPlaying() && MainPage.mPlayer.isLooping());
	}

	@Test
	public void playAllPlaysEachDuaInTurnAndClearsRepeat() throws Exception {
		select(R.id.repeat);
		play(5).performClick();
		ShadowMediaPlayer single = player();
		select(R.id.playAll);
		assertEquals("Repeat", title("repeat"));
		assertEquals("✓ Play All", title("pAll"));
		// Starting Play All releases the single-dua player and begins at row 0.
		assertTrue(single.getState() == State.END && !on(play(5)));
		assertTrue(holds(0) && on(play(0)));
		// 2100 ms covers two tracks, so the third dua plays and the scroll view has moved to its
		// row.
		idle(2100);
		assertTrue(holds(2) && on(play(2)) && !on(play(1)) && MainPage.mPlayer.isPlaying());
		assertEquals(MainPage.rabbana[2].view.getTop(), page.<ScrollView>findViewById(R.id.mainScroll).getScrollY());

		// A row picked during play all plays on the same player, and the run goes on from it.
		play(37).performClick();
		assertTrue(holds(37) && on(play(37)) && !on(play(2)));
		// 1100 ms then 1000 ms: 2100 ms after row 37 started, row 39 is playing.
		idle(1100);
		assertTrue(holds(38) && on(play(38)));
		idle(1000);
		assertTrue(holds(39) && on(play(39)));
		// After the last row the run stops and Play All is unticked.
		idle(1100);
		assertFalse(on(play(39)) || MainPage.isPlaying);
		assertEquals(State.END, player().getState());
		assertEquals("Play All", title("pAll"));

		// Two selections turn Play All on and then off, so after 1100 ms nothing plays.
		select(R.id.playAll);
		select(R.id.playAll);
		idle(1100);
		assertFalse(on(play(0)) || on(play(1)) || MainPage.isPlaying);
	}

	@Test
	public void detailsShowTheDuaAndPlayItUntilClosed() throws Exception {
		MainPage.rabbana[2].view.findViewById(R.id.details).performClick();
		PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
		View details = popup.getContentView();
		assertTrue(popup.isShowing());
		assertEquals(MainPage.rabbana[2].getDua(), details.<TextView>findViewById(R.id.arabicDua).getText());
		assertEquals("Rabbana dua 3", details.<TextView>findViewById(R.id.transcription).getText());
		assertEquals("Meaning of dua 3, second part.", details.<TextView>findViewById(R.id.meaning).getText());
		assertEquals("Tafseer of dua 3.\n", details.<TextView>findViewById(R.id.tafseer).getText());

		Button popupPlay = details.findViewById(R.id.play);
		popupPlay.performClick();
		// The popup's button and the row's button turn on together.
		assertTrue(holds(2) && on(play(2)) && on(popupPlay));

		((ViewGroup) popupPlay.getParent()).getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		play(0).performClick();
		assertTrue(holds(0) && on(play(0)) && !on(play(2)));
	}

	/**
	 * Counts ad log lines whose message contains the word, such as "shown" or "requested".
	 */
	static long adLogs(String what) {
		return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.contains(what)).count();
	}

	@Test
	public void interstitialShowsOncePerActivityAndNeverDuringAudio() {
		// Setup alone has shown one ad and requested two loads.
		assertEquals(1, adLogs("shown"));
		assertEquals(2, adLogs("requested"));
		MainPage.rabbana[0].view.findViewById(R.id.details).performClick();
		// Opening details again in the same activity shows no second ad.
		assertEquals(1, adLogs("shown"));

		// Turned while a dua plays: the new activity's ad loads but waits.
		play(1).performClick();
		// Recreating the activity while row 1 plays makes the new activity request a load but show
		// nothing.
		page = controller.recreate().get();
		idle(0);
		assertEquals(3, adLogs("requested"));
		assertEquals(1, adLogs("shown"));
		play(1).performClick();
		play(1).performClick();
		MainPage.rabbana[1].view.findViewById(R.id.details).performClick();
		// After the clicks on row 1, opening details shows the waiting ad and another load is
		// requested.
		assertEquals(2, adLogs("shown"));
		assertEquals(4, adLogs("requested"));
	}
}
