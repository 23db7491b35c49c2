/*
 * Shows the audio files known to the device media store as a ringtone list, after first copying
 * the app's bundled mp3 assets into a storage folder and registering each one in the media store.
 * onCreate checks that external storage is mounted and writable, wires two buttons that open other
 * screens by intent action, and then queues a message so that loading runs after onCreate returns.
 * Loading copies the assets, builds a merged cursor of external and internal audio through
 * createCursor, and binds it to the list. Tapping a row sends that row's id and file path to the
 * options screen. A file that already exists at its target path is neither copied again nor
 * registered again.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import younger.lee.soundfile.CheapSoundFile;

public class MyRingtoneActivity extends Activity 
{
	private SimpleCursorAdapter mAdapter;
	/**
	 * Message code that the handler built in onCreate reacts to by loading the list.
	 */
	private final int Msg_Start_Load_MyRingtone = 0x1010;
	
	/**
	 * Projection for the internal store. The last entry is a quoted literal, so every row carries
	 * this store's URI text as a constant value.
	 */
	private static final String [] INTERNAL_COLUMNS = new String [] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "\""
    };
    /**
     * Same columns in the same order as INTERNAL_COLUMNS, so rows of both stores line up by column
     * index inside the MergeCursor.
     */
    private static final String [] EXTERNAL_COLUMNS = new String [] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "\""
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Android requires window features to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		super.onCreate(savedInstanceState);
		
		// A read-only, shared or absent volume shows a dialog that ends the activity. Each case
		// returns before the layout is set, because copying assets needs writable storage.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
		{
	        showFinalAlert(getResources().getText(R.string.sdcard_readonly));
	        return;
	    } 
		else if (status.equals(Environment.MEDIA_SHARED)) 
		{
	        showFinalAlert(getResources().getText(R.string.sdcard_shared));
	        return;
	    } 
		else if (!status.equals(Environment.MEDIA_MOUNTED)) 
		{
	        showFinalAlert(getResources().getText(R.string.no_sdcard));
	        return;
	    }
		
		setContentView(R.layout.my_ringtone_page);
		
		ImageView morering = (ImageView)findViewById(R.id.imgbtn_more_ring);
		morering.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onMoreRingClickHandler();
			}
		});
		ImageView moreresource = (ImageView)findViewById(R.id.imgbtn_more_resource);
		moreresource.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onMoreResourceClickHandler();
			}
		});
		
		// The handler is bound to the main thread, so the queued message runs only after onCreate
		// has returned and the layout is in place.
		Handler tempHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);	
				if(msg.what == Msg_Start_Load_MyRingtone)
				{
					onMyRingClickHandler();
				}
			}
		};
		tempHandler.sendEmptyMessage(Msg_Start_Load_MyRingtone);
	}
	
	/**
	 * Builds one selection that matches paths ending in any supported extension and excludes the
	 * espeak scratch folder. For the two extensions mp3 and wav the result is "(((_DATA LIKE ?) OR
	 * (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)", with the args "%.mp3", "%.wav" and
	 * "%espeak-data/scratch%".
	 */
	private Cursor createCursor(String query) 
	{  
	    String [] ARGS;
	    ArrayList<String> args = new ArrayList<String>();
		
		String where = "(";
	    
	    for (String filetype : CheapSoundFile.getSupportedExtensions()) 
	    {
	    	args.add("%." + filetype);
	    	// The length grows past 1 only once a clause follows the opening parenthesis, so OR
	    	// appears only between clauses.
	    	if(where.length() > 1)
	    		where += " OR ";
	    	where += "(_DATA LIKE ?)";
	    }
	    where += ")";
	    where = "(" + where + ") AND (_DATA NOT LIKE ?)";
	    args.add("%espeak-data/scratch%");

	    // A null or empty query adds no text filter. The three copies of the pattern fill the
	    // three placeholders, because arguments bind by position.
	    if (query != null && query.length() > 0) 
	    {
	        String v = "%" + query + "%";
	        where = "(" + where + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
	        args.add(v);
	        args.add(v);
	        args.add(v);
	    }
		ARGS = args.toArray(new String[args.size()]);
	
	    // External rows come first and internal rows after them. Each part is sorted on its own,
	    // not across both.
	    Cursor c = new MergeCursor
	    (
	    	new Cursor[] 
	    	{  
	        	getExternalAudioCursor(where, ARGS),
	        	getInternalAudioCursor(where, ARGS),
	    	}
	    );
	    // Ties the merged cursor to the activity lifecycle so that the activity deactivates and
	    // closes it.
	    startManagingCursor(c);

	    return c;
	}
	
	private Cursor getInternalAudioCursor(String selection, String[] selectionArgs) 
	{ 	 
	    // Rows come back sorted by album name.
	    return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.ALBUM);
	}
	
	private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) 
	{ 
	    return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.ALBUM);
	}
	
	/**
	 * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
	 */
	private void showFinalAlert(CharSequence message) 
	{
		new AlertDialog.Builder(MyRingtoneActivity.this)
		.setTitle(getResources().getText(R.string.alert_title_failure))
		.setMessage(message)
		.setPositiveButton(R.string.alert_ok_button,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        finish();
		    }
		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Implicit intent: whichever activity declares this action string is started.
	 */
	protected void onMoreResourceClickHandler()
	{
		Log.v("fpa","on more resource click");
		
		Intent temp = new Intent();
		temp.setAction("younger.lee.newringtone2012.MORERESOURCE");
		startActivity(temp);
	}
	
	protected void onMoreRingClickHandler()
	{
		Log.v("fpa","on more ring click");
		
		Intent temp = new Intent();
		temp.setAction("younger.lee.newringtone2012.MORERINGTONE");
		startActivity(temp);
	}
	
	protected void onMyRingClickHandler()
	{
		Log.v("fpa","on my ring click");
		
		// The assets are copied and registered first so that their new media-store rows appear in
		// the query below.
		InitLocalRingtones();
		
		mAdapter = new  SimpleCursorAdapter
	    ( 
	    	this, R.layout.my_ringtone_list_item, createCursor(""),
	    	new  String [] {MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID}, 
	    	new  int [] {R.id.listitem_album, R.id.listitem_title, R.id.listitem_id}
	    );
	    ListView myRingList = (ListView)findViewById(R.id.lv_ringtones);
	    myRingList.setAdapter(mAdapter);
	    myRingList.setOnItemClickListener
	    (
	    	new AdapterView.OnItemClickListener()
	    	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) 
				{
					// This view's text is used only for the log line.
					TextView idview = (TextView)view.findViewById(R.id.listitem_id);
					Log.v("fpa",(String)idview.getText());
			    	
					// The clicked position indexes the adapter's cursor directly. The id and path
					// are read from cursor columns, not from views.
					Cursor cursor = mAdapter.getCursor();
					cursor.moveToPosition(position);
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					
					Intent temp = new Intent();
					temp.putExtra("id", id);
					temp.putExtra("path", path);
					temp.setAction("younger.lee.newringtone2012.RINGTONEOPTIONS");
					startActivity(temp);
				}
	    	}
	    );
	}
	
	/**
	 * Ensures the save folder named by a string resource exists, then copies every asset whose
	 * name contains ".mp3".
	 */
	private void InitLocalRingtones()
	{
		File sdpath = new File((String)getResources().getText(R.string.file_save_path));
        if(!sdpath.exists()) 
        {
        	sdpath.mkdirs();
		}
        AssetManager am = getAssets();
        String[] files = null;
		try 
		{
			files = am.list("");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		for(String file : files)
		{
			// indexOf matches ".mp3" anywhere in the name, not only at its end.
			if(file.indexOf(".mp3") > -1)
			{
				try 
				{
					InputStream asset = am.open(file);
					LocalRingtonesToSDCard(asset, file);
					asset.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the stream to the save folder under the same file name, counting bytes for the SIZE
	 * column, then inserts a media-store row. Nothing happens when the target file already exists.
	 */
	private void LocalRingtonesToSDCard(InputStream is, String filename)
	{
        int BUFFER_LEN = 1024;
		String localPath = (String)getResources().getText(R.string.file_save_path) + "/" + filename;
		File file = new File(localPath);
		if(!file.exists())
		{
			long fileSize = 0;
			
			try 
	        { 
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localPath)); 
	            BufferedInputStream bis = new BufferedInputStream(is); 
	            byte[] b = new byte[BUFFER_LEN];
	            int size=-1;
	            // read returns -1 at end of stream. Only the bytes actually read in each pass are
	            // written.
	            while((size=bis.read(b)) != -1)
	            {
	                bos.write(b,0,size);
	                fileSize += size;
	            }
	            if (bis != null)
	            	bis.close();
	            if (bos != null)
	            	bos.close();
	        }
	        catch (Exception e) 
	        { 
	        	// A failed copy is removed and not registered; the next load tries again.
	        	file.delete();
	        	return;
	        }
			
			// Register the copied file with the media store
			String mimeType = "audio/mpeg"; 
			String artist = "" + getResources().getText(R.string.artist_name);
	        ContentValues values = new ContentValues();
	        values.put(MediaStore.MediaColumns.DATA, localPath);
	        // The title is the name before the first ".mp3", so "bell.mp3" becomes "bell". The
	        // caller passes only names that contain ".mp3".
	        values.put(MediaStore.MediaColumns.TITLE, filename.substring(0, filename.indexOf(".mp3")));
	        values.put(MediaStore.MediaColumns.SIZE, fileSize);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	        values.put(MediaStore.Audio.Media.ARTIST, artist);
	        // The album is app_date, a space and app_name. This is the column the list is sorted
	        // by.
	        values.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_date) + " " + getResources().getString(R.string.app_name));
	        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	        values.put(MediaStore.Audio.Media.IS_ALARM, true);
	        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
	        
	        // getContentUriForPath picks the internal or the external store from the file's path.
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(localPath);
	        this.getContentResolver().insert(uri, values);
		}
	}
}
