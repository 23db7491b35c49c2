package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class RingtoneOptionsActivityTest {
	private Activity list;

	@Before
	public void setUp() {
		Phone.setUp();
		list = Phone.start();
	}

	/** Taps the list's row and opens the options screen it starts. */
	static Activity options(Activity list, int row) {
		shadowOf((ListView) list.findViewById(R.id.lv_ringtones)).performItemClick(row);
		return Phone.next(list);
	}

	static Cursor row(Activity screen, Uri uri) {
		// Leaves the cursor on its first row for the caller to read; when nothing matches,
		// moveToFirst fails and later reads throw.
		Cursor c = screen.getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	static Uri uri(Intent intent) {
		return Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(intent.getStringExtra("path")),
				"" + intent.getIntExtra("id", 0));
	}

	static void click(AlertDialog dialog, int button) {
		// The idle runs what the click posts, so the dialog's effects and toasts are in place on
		// return.
		dialog.getButton(button).performClick();
		Phone.idle();
	}

	@Test
	public void tappedRowsOptionsSetTheListsAndTheAlarm() {
		// Each of the first two rows must open options that show that row's title.
		for (int i = 0; i < 2; i++) {
			TextView title = (TextView) ((ListView) list.findViewById(R.id.lv_ringtones)).getChildAt(i)
					.findViewById(R.id.listitem_title);
			Activity options = options(list, i);
			assertEquals(title.getText(), ((TextView) options.findViewById(R.id.tv_title)).getText());
		}
		Activity options = options(list, 1);
		Uri uri = uri(options.getIntent());
		CheckBox alarms = (CheckBox) options.findViewById(R.id.cbAlarmList);
		// Row 1's tone is expected to be on the alarm list; unchecking the box must report the
		// removal and clear is_alarm in its row.
		assertTrue(alarms.isChecked());

		alarms.performClick();
		assertEquals(options.getString(R.string.option_succeed_multiRemoveAlarms), ShadowToast.getTextOfLatestToast());
		assertEquals(0, row(options, uri).getInt(row(options, uri).getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));

		options.findViewById(R.id.btnAlarm).performClick();
		// The alarm button must store the tone's URI as the system alarm sound and close the
		// screen.
		assertEquals(uri.toString(), Settings.System.getString(options.getContentResolver(), Settings.System.ALARM_ALERT));
		assertTrue(options.isFinishing());
	}

	@Test
	public void renameSkipsAnEmptyNameRefusesATakenOrUnmovableOneAndMovesFileAndRow() {
		Activity options = options(list, 0);
		Uri uri = uri(options.getIntent());
		String path = options.getIntent().getStringExtra("path");
		// Row 1's options are opened only to read its file name; row 0's screen stays the one
		// under test.
		String other = new File(options(list, 1).getIntent().getStringExtra("path")).getName();

		// The names are tried in this order on the same screen. An empty name gives no toast, and
		// the other row's file name is taken. A name with a slash can't be moved to and leaves
		// _data unchanged, and renamed finally succeeds.
		String[] names = {"", other, "no/folder", "renamed"};
		for (String name : names) {
			options.findViewById(R.id.btnRename).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(name);
			ShadowToast.reset();
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			if (name.isEmpty()) {
				assertNull(ShadowToast.getLatestToast());
			} else if (name.equals(other)) {
				assertEquals(options.getString(R.string.name_duplicated), ShadowToast.getTextOfLatestToast());
			} else if (name.contains("/")) {
				assertEquals(options.getString(R.string.failed_rename_file), ShadowToast.getTextOfLatestToast());
				assertEquals(path, row(options, uri).getString(row(options, uri).getColumnIndex(MediaStore.Audio.Media.DATA)));
			}
		}
		// The renamed file stays in the same folder and gets .mp3 added to the typed name; the
		// title and _data of the same row must follow it.
		String renamed = new File(path).getParent() + "/renamed.mp3";
		assertFalse(new File(path).exists());
		assertTrue(new File(renamed).exists());
		Cursor c = row(options, uri);
		assertEquals("renamed", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		assertEquals(renamed, c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
		assertTrue(options.isFinishing());
	}

	@Test
	public void deleteRemovesTheRowEvenWhenTheFileIsAlreadyGone() {
		Activity options = options(list, 0);
		Uri uri = uri(options.getIntent());
		// The file is removed first, yet this delete must still drop the row and report success,
		// unlike the player screen's delete.
		new File(options.getIntent().getStringExtra("path")).delete();

		options.findViewById(R.id.btnDelete).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, options.getContentResolver().query(uri, null, null, null, null).getCount());
		assertEquals(options.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(options.isFinishing());
	}

	@Test
	public void playContactsAndEditStartTheirScreensWithTheRow() {
		Activity options = options(list, 0);
		// Each button must start its screen by action and pass on the tone's id and path
		// unchanged; the different defaults, -1 and -2, make a missing id fail.
		int[] buttons = {R.id.btnContacts, R.id.btnEdit, R.id.btnPlay};
		String[] actions = {"CONTACTS", "RINGTONEEDITOR", "PLAYER"};
		for (int i = 0; i < buttons.length; i++) {
			options.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(options).getNextStartedActivity();
			assertEquals("younger.lee.newringtone2012." + actions[i], started.getAction());
			assertEquals(options.getIntent().getIntExtra("id", -1), started.getIntExtra("id", -2));
			assertEquals(options.getIntent().getStringExtra("path"), started.getStringExtra("path"));
		}
	}

	@Test
	public void rateExtraPromptsFromTheThirdCall() {
		// A copy of row 0's intent with rate set is launched for each call, so only the number of
		// starts differs between calls.
		Intent intent = new Intent(options(list, 0).getIntent()).putExtra("rate", true);
		for (int call = 1; call <= 3; call++) {
			// Reset on each pass, so any dialog found was shown by this launch.
			ShadowAlertDialog.reset();
			Phone.launch(intent);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(call == 3, dialog != null);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate NewRingtone2012", shadowOf(dialog).getTitle().toString());
		// Declining the prompt must keep it from showing on later starts.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		Phone.launch(intent);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
