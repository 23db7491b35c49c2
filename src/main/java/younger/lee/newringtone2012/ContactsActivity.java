/*
 * Lets the user assign an audio item, passed in by id, path and title extras, as a contact's
 * custom ringtone. onCreate reads every legacy contact row into a map holding the id, the name,
 * the ringtone title, and whether the stored ringtone is the passed item, then binds the maps to a
 * list. Tapping a row toggles the assignment: it writes or clears the contact's custom ringtone
 * through the content resolver, then edits that row's map in place and refreshes the adapter so
 * the checkbox and title follow.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_page);
		
		Intent intent = getIntent();
		// A missing "id" extra gives 0, so the item URI then ends in /0.
		int sel_ring_id = intent.getIntExtra("id", 0);
		String sel_ring_path = intent.getStringExtra("path");
		final String sel_ring_title = intent.getStringExtra("title");		
		
		
		// getContentUriForPath picks the internal or external audio table from the path. Appending
		// the id gives the item URI that is compared with each contact's stored ringtone and
		// written on a tap.
		Uri base_uri = MediaStore.Audio.Media.getContentUriForPath(sel_ring_path);		
		final Uri sel_ringtone_uri = ContentUris.withAppendedId(base_uri, sel_ring_id);
		
		// 获得联系人所有信息
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();		
		Cursor cur = getContentResolver().query(Contacts.People.CONTENT_URI,new String[] {Contacts.People._ID, Contacts.People.NAME, Contacts.People.CUSTOM_RINGTONE}, null, null, null);
		int indexID = cur.getColumnIndex(Contacts.People._ID);
		int indexName = cur.getColumnIndex(Contacts.People.NAME);
		int indexRing = cur.getColumnIndex(Contacts.People.CUSTOM_RINGTONE);
		while (cur.moveToNext()) {			
			Map<String, Object> item = new HashMap<String, Object>();			
			// get contact id
			item.put("Id", cur.getString(indexID));
		
			// get contact name
			item.put("Name", cur.getString(indexName));
		
			// get contact ringtone title, is set, get it,
			//if not, just use default string
			if(cur.isNull(indexRing) == true){
				item.put("Ringtitle", this.getResources().getString(R.string.default_ringtone));
				item.put("IsCurRing", false);
			}
			else
			{
				Uri ringtone_uri = Uri.parse(cur.getString(indexRing));
				// The stored URI is queried for its title. If that query yields no row, the
				// default name is shown, but IsCurRing still comes from the URI comparison below.
				Cursor ring_cur = getContentResolver().query(ringtone_uri, null, null, null, null);
				if (ring_cur != null && ring_cur.moveToFirst())
		    	{
		    		item.put("Ringtitle", ring_cur.getString(ring_cur.getColumnIndex(MediaStore.MediaColumns.TITLE)));
		    	}
		    	else
		    	{
		    		item.put("Ringtitle", this.getResources().getString(R.string.default_ringtone));
				}
				if (ring_cur != null)
					ring_cur.close();
		    	
				// Uri.equals compares string forms, so a match needs the stored value to be
				// exactly the selected item's URI.
				item.put("IsCurRing", ringtone_uri.equals(sel_ringtone_uri));
			}
			
			data.add(item);
		}
		cur.close();
		
		// 显示联系人信息
		ListAdapter adap = new SimpleAdapter(this, data, 
				R.layout.contacts_list_item,
				new String[] {"Id", "Name", "Ringtitle", "IsCurRing"},
				new int[] {R.id.contactitem_dbid, R.id.contactitem_name, R.id.contactitem_ringtone, R.id.cb_signringtone});		
		final ListView lv_contacts = (ListView)findViewById(R.id.lv_contacts);
		lv_contacts.setAdapter(adap);
		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The id is read back from the hidden TextView that the adapter filled from the
				// "Id" key.
				String item_id_str = (String)((TextView)view.findViewById(R.id.contactitem_dbid)).getText();
				CheckBox cb = (CheckBox)view.findViewById(R.id.cb_signringtone);
			
				ContentValues values = new ContentValues();
				Uri ppl_uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					// A legacy people id is the id of a raw contact, not of an aggregate contact.
					ppl_uri = Uri.parse("content://com.android.contacts/raw_contacts");
				} else {
					ppl_uri = Contacts.People.CONTENT_URI;
				}
				
				ListAdapter la= lv_contacts.getAdapter();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item= (HashMap<String, Object>) la.getItem(position);
	
				
				// The box still shows the state before the tap, so an unticked box means assign
				// and a ticked one means remove.
				if(cb.isChecked() == false)
				{
					values.put(Contacts.People.CUSTOM_RINGTONE, sel_ringtone_uri.toString());
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.custom_ringtone_set), Toast.LENGTH_SHORT).show();
				
					item.put("Ringtitle", sel_ring_title);
					item.put("IsCurRing", true);
				}
				else
				{
					values.put(Contacts.People.CUSTOM_RINGTONE, (String)null);
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.custom_ringtone_removed), Toast.LENGTH_SHORT).show();

					item.put("Ringtitle", getResources().getText(R.string.default_ringtone));
					item.put("IsCurRing", false);
				}				
				// Integer.parseInt throws if the id text is not a plain decimal int.
				ppl_uri = ContentUris.withAppendedId(ppl_uri, Integer.parseInt(item_id_str));
				
				getContentResolver().update(ppl_uri, values, null, null);
	
				((SimpleAdapter)la).notifyDataSetChanged();
			}
		});
	}
}
