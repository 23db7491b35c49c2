/*
 * Checks the contacts screen opened from a ringtone's options. Each contact row shows its own
 * ringtone's title, or the default text when it has none, and its box is ticked only for contacts
 * using this tone. A tap on a row toggles that contact between this tone and none, with a toast
 * and a change in the contacts provider.
 */
package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
	/**
	 * Inserts a person into the legacy Contacts provider; a null ringtone leaves CUSTOM_RINGTONE
	 * null, which the screen shows as the default text.
	 */
	private static Uri contact(Activity screen, String name, Uri ringtone) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, name);
		values.put(Contacts.People.CUSTOM_RINGTONE, ringtone == null ? null : ringtone.toString());
		return screen.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
	}

	/**
	 * Packs a row as "name/ringtone text/ticked", so one assert checks all three views.
	 */
	private static String shown(ListView list, int row) {
		View item = list.getChildAt(row);
		return ((TextView) item.findViewById(R.id.contactitem_name)).getText() + "/"
				+ ((TextView) item.findViewById(R.id.contactitem_ringtone)).getText() + "/"
				+ ((CheckBox) item.findViewById(R.id.cb_signringtone)).isChecked();
	}

	@Test
	public void showsEachContactsRingtoneAndATapSetsOrRemovesThisOne() {
		Phone.setUp();
		Activity list = Phone.start();
		// Two options screens give two tones: Bob uses the other one, Cid this one, and Ann none.
		Activity other = RingtoneOptionsActivityTest.options(list, 1);
		Activity options = RingtoneOptionsActivityTest.options(list, 0);
		Uri uri = RingtoneOptionsActivityTest.uri(options.getIntent());
		String title = ((TextView) options.findViewById(R.id.tv_title)).getText().toString();
		String otherTitle = ((TextView) other.findViewById(R.id.tv_title)).getText().toString();
		Uri ann = contact(list, "Ann", null);
		contact(list, "Bob", RingtoneOptionsActivityTest.uri(other.getIntent()));
		contact(list, "Cid", uri);

		options.findViewById(R.id.btnContacts).performClick();
		Activity contacts = Phone.next(options);
		ListView people = (ListView) contacts.findViewById(R.id.lv_contacts);
		String none = contacts.getString(R.string.default_ringtone);
		assertEquals("Ann/" + none + "/false", shown(people, 0));
		assertEquals("Bob/" + otherTitle + "/false", shown(people, 1));
		assertEquals("Cid/" + title + "/true", shown(people, 2));

		// A first tap on Ann gives her this tone, both on screen and in her provider row.
		shadowOf(people).performItemClick(0);
		Phone.idle();
		assertEquals(contacts.getString(R.string.custom_ringtone_set), ShadowToast.getTextOfLatestToast());
		assertEquals("Ann/" + title + "/true", shown(people, 0));
		Cursor c = contacts.getContentResolver().query(ann, null, null, null, null);
		c.moveToFirst();
		assertEquals(uri.toString(), c.getString(c.getColumnIndex(Contacts.People.CUSTOM_RINGTONE)));

		// A second tap removes it again, leaving CUSTOM_RINGTONE null.
		shadowOf(people).performItemClick(0);
		Phone.idle();
		assertEquals(contacts.getString(R.string.custom_ringtone_removed), ShadowToast.getTextOfLatestToast());
		assertEquals("Ann/" + none + "/false", shown(people, 0));
		c = contacts.getContentResolver().query(ann, null, null, null, null);
		c.moveToFirst();
		assertNull(c.getString(c.getColumnIndex(Contacts.People.CUSTOM_RINGTONE)));
	}
}
