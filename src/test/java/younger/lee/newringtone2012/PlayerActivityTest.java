package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Filled by the create listener in creation order; JUnit makes a new test instance per test,
	 * so each test starts with an empty list.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Activity list;

	@Before
	public void setUp() {
		Phone.setUp();
		// Registered before any screen starts, so no player the app creates is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		list = Phone.start();
	}

	/** Opens the player from the options of the list's row. */
	static Activity player(Activity list, int row) {
		Activity options = RingtoneOptionsActivityTest.options(list, row);
		// The tap only records the start request; Phone.next resolves it through the manifest and
		// launches the screen.
		options.findViewById(R.id.btnPlay).performClick();
		return Phone.next(options);
	}

	private static String title(Activity player) {
		return ((TextView) player.findViewById(R.id.tv_ringtonetitle)).getText().toString();
	}

	private static int image(Activity player) {
		ImageView button = (ImageView) player.findViewById(R.id.btnPlayPause);
		// Reads the resource id the drawable was built from, because the ImageView does not expose
		// it.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsPausesSeeksAndBackReopensTheOptions() {
		Activity player = player(list, 0);
		// Relies on the player screen having created the newest recorded MediaPlayer.
		MediaPlayer playing = players.get(players.size() - 1);
		String title = title(player);
		// The test does not fix the row order, so the expected time follows the title: ring lasts
		// 3 s and the other tone 5 s, shown as mm:ss.
		assertEquals(title.equals("ring") ? "00:03" : "00:05",
				((TextView) player.findViewById(R.id.tv_ringtonetime)).getText().toString());
		assertTrue(playing.isPlaying());

		player.findViewById(R.id.btnPlayPause).performClick();
		assertFalse(playing.isPlaying());
		assertEquals(R.drawable.player_btnplay, image(player));
		player.findViewById(R.id.btnPlayPause).performClick();
		assertTrue(playing.isPlaying());
		assertEquals(R.drawable.player_btnpause, image(player));

		SeekBar seek = (SeekBar) player.findViewById(R.id.sb_play);
		// Calls the listener directly with fromUser true, as a drag would, to ask for 1500 ms; the
		// idle lets posted work run before the position is read.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
		Phone.idle();
		assertEquals(1500, playing.getCurrentPosition());

		// Back must stop playback, finish the screen and start the options screen again for the
		// same tone.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(playing.isPlaying());
		assertTrue(player.isFinishing());
		Activity options = Phone.next(player);
		assertEquals(title, ((TextView) options.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void previousAndNextWrapAroundTheTitleOrder() {
		Activity player = player(list, 0);
		// Row 0 may not be chime, so row 1 is opened instead from the same list screen.
		if (!title(player).equals("chime")) {
			player = player(list, 1);
		}
		assertEquals("chime", title(player));

		// With two tones in title order, chime comes first, so Previous wraps to the last one,
		// ring, and Next from ring wraps back to chime; each tap finishes its screen.
		player.findViewById(R.id.btnPrevious).performClick();
		Activity last = Phone.next(player);
		assertEquals("ring", title(last));
		assertTrue(player.isFinishing());

		last.findViewById(R.id.btnNext).performClick();
		assertEquals("chime", title(Phone.next(last)));
	}

	@Test
	public void deleteRemovesFileAndRowButNotARowWhoseFileIsGone() {
		// Row 0 is deleted while its file is present, and row 1 after its file has been removed.
		// Success expects the row gone, delete_succeed and a finished screen; failure expects the
		// row kept, delete_failed and the screen left open.
		for (int row = 0; row < 2; row++) {
			Activity player = player(list, row);
			Intent intent = player.getIntent();
			File file = new File(intent.getStringExtra("path"));
			if (row == 1) {
				file.delete();
			}
			player.findViewById(R.id.btnDelete).performClick();
			// Confirms the dialog; the helper idles the main looper so the delete and its toast
			// are done before the checks.
			RingtoneOptionsActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(),
					DialogInterface.BUTTON_POSITIVE);

			Uri uri = RingtoneOptionsActivityTest.uri(intent);
			// Counting the rows at the tone's item URI shows whether its media store row survived.
			int rows = player.getContentResolver().query(uri, null, null, null, null).getCount();
			assertFalse(file.exists());
			assertEquals(row == 0 ? 0 : 1, rows);
			assertEquals(player.getString(row == 0 ? R.string.delete_succeed : R.string.delete_failed),
					ShadowToast.getTextOfLatestToast());
			assertEquals(row == 0, player.isFinishing());
		}
	}
}
