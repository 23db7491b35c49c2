/*
 * Checks the ringtone list built from the bundled tones. They are copied and registered on the
 * first start only. A read-only card shows an alert. A copy that fails is neither listed nor kept
 * from being tried on the next start.
 */
package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MyRingtoneActivityTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void listsTheBundledTonesRegisteredOnce() {
		Phone.start();
		// The second start must not add rows again: both the list and the media store still hold
		// two.
		Activity again = Phone.start();

		ListView list = (ListView) again.findViewById(R.id.lv_ringtones);
		assertEquals(2, list.getCount());
		Cursor rows = again.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				null, null, null, MediaStore.Audio.Media.TITLE);
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		// Rows are sorted by title, so chime comes first, and its DATA path points at a real file.
		assertEquals("chime", rows.getString(rows.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		assertTrue(new java.io.File(rows.getString(rows.getColumnIndex(MediaStore.Audio.Media.DATA))).isFile());
	}

	@Test
	public void readOnlyStorageShowsAnAlertWhoseOkCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Activity screen = Phone.start();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.sdcard_readonly), shadowOf(dialog).getMessage().toString());
		// OK on the alert closes the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCopyThatFailsIsNotRegisteredAndIsTriedAgain() throws Exception {
		File folder = new File(Phone.setUp().getString(R.string.file_save_path));
		// A plain file in place of the save folder makes the copies fail.
		folder.delete();
		assertTrue(folder.createNewFile());
		try {
			assertEquals(0, ((ListView) Phone.start().findViewById(R.id.lv_ringtones)).getCount());
		} finally {
			folder.delete();
		}
		// With the folder freed, the next start copies and lists both tones.
		assertEquals(2, ((ListView) Phone.start().findViewById(R.id.lv_ringtones)).getCount());
	}
}
