package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import younger.lee.soundfile.CheapSoundFile;
import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditorActivityTest {
	private Activity list;

	@Before
	public void setUp() {
		Phone.setUp();
		list = Phone.start();
	}

	private Activity editor() {
		Activity player = PlayerActivityTest.player(list, 0);
		player.findViewById(R.id.btnEdit).performClick();
		return Phone.next(player);
	}

	private static void save(Activity editor, String start, String end, String name) {
		((EditText) editor.findViewById(R.id.starttext)).setText(start);
		((EditText) editor.findViewById(R.id.endtext)).setText(end);
		((EditText) editor.findViewById(R.id.filename)).setText(name);
		// Cleared before each save so getTextOfLatestToast sees only this save's toast, or null
		// when the save shows none.
		ShadowToast.reset();
		editor.findViewById(R.id.save).performClick();
	}

	@Test
	public void savesThePartAsANewRingtoneAndOpensItsOptions() throws Exception {
		Activity editor = editor();
		save(editor, "1.0", "2.5", "cut");

		File cut = new File(editor.getString(R.string.file_save_path), "cut.mp3");
		// The typed part runs from 1.0 s to 2.5 s, so it is 1.5 s long; the 0.03 s tolerance lets
		// the cut land slightly off the typed times.
		assertEquals(1.5, CheapSoundFile.create(cut.getPath()).getSeconds(), 0.03);
		Intent options = shadowOf(editor).getNextStartedActivity();
		assertEquals("younger.lee.newringtone2012.RINGTONEOPTIONS", options.getAction());
		// The rate extra asks the options screen for its rating prompt, which the options tests
		// show appearing from the third such start.
		assertTrue(options.getBooleanExtra("rate", false));
		assertEquals(cut.getPath(), options.getStringExtra("path"));
		// The new row is found through the id and path that the started intent carries. It must
		// hold the typed name as its title and the written file's size.
		Cursor row = RingtoneOptionsActivityTest.row(editor, RingtoneOptionsActivityTest.uri(options));
		assertEquals("cut", row.getString(row.getColumnIndex("title")));
		assertEquals(cut.length(), row.getLong(row.getColumnIndex("_size")));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void playPlaysThePartAndPausesAtItsEnd() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity editor = editor();
		// An empty name makes Save do nothing, as the refusal test shows, but it leaves the 1.0 to
		// 1.5 s part typed in for Play.
		save(editor, "1.0", "1.5", "");
		ImageView play = (ImageView) editor.findViewById(R.id.play);
		play.performClick();
		Phone.idle();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		// Play starts at the part's start, 1.0 s = 1000 ms, and shows the pause image while
		// playing.
		assertEquals(1000, player.getCurrentPosition());
		assertEquals(R.drawable.player_btnpause, shadowOf(play.getDrawable()).getCreatedFromResId());

		// Moving the main looper's clock on by 1 s passes the part's end at 1.5 s, so playback
		// must be paused and the button back to the play image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.player_btnplay, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void saveRefusesAnEmptyNameABadPartATakenNameAndAFailedWrite() {
		Activity editor = editor();
		// Each case is start, end and name, and the toast at the same index is expected, with null
		// meaning none. The cases are an empty name, an end before the start, the name of the tone
		// ring that already exists, and a name with a slash whose folder doesn't exist, so the
		// write fails.
		String[][] cases = {{"0", "1", ""}, {"2", "1", "x"}, {"0", "1", "ring"}, {"0", "1", "no/folder"}};
		Integer[] toasts = {null, R.string.too_small_error, R.string.name_duplicated, R.string.write_error};
		for (int i = 0; i < cases.length; i++) {
			save(editor, cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(toasts[i] == null ? null : editor.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// None of the four saves may start a screen or close the editor.
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void badExtensionAndUnreadableFileCloseTheEditor() throws Exception {
		// The .ogg file is refused by its extension; the .mp3 file holds only three bytes, too few
		// to read as sound. Each editor is launched directly by its action and must show its toast
		// and finish.
		File ogg = File.createTempFile("tone", ".ogg");
		File junk = File.createTempFile("junk", ".mp3");
		Files.write(junk.toPath(), new byte[] {1, 2, 3});
		String[] paths = {ogg.getPath(), junk.getPath()};
		int[] toasts = {R.string.bad_extension_error, R.string.read_error};
		for (int i = 0; i < paths.length; i++) {
			Activity editor = Phone.launch(new Intent("younger.lee.newringtone2012.RINGTONEEDITOR")
					.putExtra("path", paths[i]).putExtra("title", "x"));
			assertEquals(editor.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(editor.isFinishing());
		}
	}
}
