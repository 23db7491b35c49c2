/*
 * Plays one media-store audio entry named by the "id" and "path" extras. It shows the entry's
 * title and its mm:ss length, drives a seek bar, and offers previous, next, delete and edit.
 * Previous and next query the whole list again through createCursor, find the current id, and
 * start this same screen through the PLAYER action with the neighbouring row's extras, wrapping
 * around at either end, before finishing. The listeners share m_Player, m_ProgressHandler and
 * sb_play. The handler polls the playback position every 100 ms while the player is playing.
 * onDestroy stops and releases the player, and the back key returns to the options screen with the
 * same extras.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import younger.lee.soundfile.CheapSoundFile;

public class PlayerActivity extends Activity 
{
	/**
	 * Stays null when MediaPlayer.create fails. In that case no controls are wired and no handler
	 * is built.
	 */
	private MediaPlayer m_Player = null;
	/**
	 * Posts messages to itself to keep the seek bar in step with playback.
	 */
	private Handler m_ProgressHandler = null;
	private SeekBar sb_play = null;
	
	/**
	 * Same projection as the list screen, with the store URI text as a constant last column.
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
    protected void onCreate(Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_page);
		Intent intent = getIntent();
		// The id defaults to 0 when the extra is missing.
		final int ringtoneId = intent.getIntExtra("id", 0);
		final String ringtonePath = intent.getStringExtra("path");
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
		final Uri ringtoneUri = ContentUris.withAppendedId(uri, ringtoneId);
		
		Cursor ringtoneCursor = getContentResolver().query(ringtoneUri, null, null, null, null);
        // The title is shown only if the row still exists.
        if (ringtoneCursor.moveToFirst()) 
        {
        	TextView ringtonetitle = (TextView)findViewById(R.id.tv_ringtonetitle);
        	ringtonetitle.setText(ringtoneCursor.getString(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));	
        }
        ringtoneCursor.close();
        
    	// create returns null if the audio cannot be opened, and then the whole control setup
    	// below is skipped.
    	m_Player = MediaPlayer.create(this, ringtoneUri);
		if (m_Player != null) 
		{			
	    	// When playback ends, the play icon returns and the bar is reset. Polling stops by
	    	// itself because isPlaying is now false.
	    	m_Player.setOnCompletionListener
	    	(
				new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp) 
					{
						ImageView button = (ImageView)findViewById(R.id.btnPlayPause);
						button.setImageResource(R.drawable.player_btnplay);
						
						sb_play.setProgress(0);
					}
				}
	    	);
			    	
			int duration = m_Player.getDuration();
	        // Milliseconds become zero-padded mm:ss. For 95000 ms, 95000/60000 = 1 gives "01" and
	        // (95000%60000)/1000 = 35 gives "35", so the label reads "01:35".
	        String minvalue = ((duration/60000) >= 10 ? "" : "0") + (duration/60000);
	        String secvalue = (((duration%60000)/1000) >= 10 ? "" : "0") + ((duration%60000)/1000);
	        TextView ringtonetime = (TextView)findViewById(R.id.tv_ringtonetime);
	        ringtonetime.setText(minvalue + ":" + secvalue);
			 
		    ImageView playanpause = (ImageView)findViewById(R.id.btnPlayPause);
		    playanpause.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					 // Starting sends a message to restart polling, because the handler's chain
					 // ends whenever the player is not playing.
					 if(m_Player.isPlaying())
					 {
						 m_Player.pause();
						 ImageView button = (ImageView)findViewById(R.id.btnPlayPause);
						 button.setImageResource(R.drawable.player_btnplay);
					 }
					 else
					 {
						 m_Player.start();
						 m_ProgressHandler.sendEmptyMessage(0);
						 ImageView button = (ImageView)findViewById(R.id.btnPlayPause);
						 button.setImageResource(R.drawable.player_btnpause);
					 }
				}
		    });
		    
		    ImageView previous = (ImageView)findViewById(R.id.btnPrevious);
		    previous.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					// Rows come external first, then internal, each sorted by title key. The
					// current id is located by a scan from before the first row. If the id is not
					// found, nothing happens.
					Cursor cursor = createCursor("");
			    	while(cursor.moveToNext())
			    	{
			    		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
						
						if(id == ringtoneId)
						{
							// The first row wraps to the last row; any other row moves to the one
							// before it. A failed move only shows a toast.
							if(cursor.isFirst())
							{
								if(cursor.moveToLast() == false)
									Toast.makeText(getApplicationContext(), R.string.previous_ringtone_error, Toast.LENGTH_SHORT).show();
								else
								{
									// Playback stops before the new player screen opens. Finishing
									// this one then triggers onDestroy, which releases the player.
									m_Player.stop();
									
									Intent temp = new Intent();
							    	temp.setAction("younger.lee.newringtone2012.PLAYER");
							    	temp.putExtra("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
							    	temp.putExtra("path", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
							    	startActivity(temp);
									
							    	cursor.close();
									finish();
								}
							}
							else
							{
								if(cursor.moveToPrevious() == false)
									Toast.makeText(getApplicationContext(), R.string.previous_ringtone_error, Toast.LENGTH_SHORT).show();
								else
								{
									m_Player.stop();
									
									Intent temp = new Intent();
							    	temp.setAction("younger.lee.newringtone2012.PLAYER");
							    	temp.putExtra("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
							    	temp.putExtra("path", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
							    	startActivity(temp);
									
							    	cursor.close();
									finish();
								}
							}
							
							// Ends the scan after the matching row, whatever the outcome of the
							// move.
							break;
						}
			    	}
				}
		    });
		    
		    ImageView next = (ImageView)findViewById(R.id.btnNext);
		    next.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					Cursor cursor = createCursor("");
			    	while(cursor.moveToNext())
			    	{
			    		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

						if(id == ringtoneId)
						{
							// Mirror of previous: the last row wraps to the first row, otherwise
							// the scan moves to the next row.
							if(cursor.isLast())
							{
								if(cursor.moveToFirst() == false)
									Toast.makeText(getApplicationContext(), R.string.next_ringtone_error, Toast.LENGTH_SHORT).show();
								else
								{
									m_Player.stop();
									
									Intent temp = new Intent();
							    	temp.setAction("younger.lee.newringtone2012.PLAYER");
							    	temp.putExtra("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
							    	temp.putExtra("path", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
							    	startActivity(temp);
							    	
							    	cursor.close();
									finish();
								}
							}
							else
							{
								if(cursor.moveToNext() == false)
									Toast.makeText(getApplicationContext(), R.string.next_ringtone_error, Toast.LENGTH_SHORT).show();
								else
								{
									m_Player.stop();
									
									Intent temp = new Intent();
							    	temp.setAction("younger.lee.newringtone2012.PLAYER");
							    	temp.putExtra("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
							    	temp.putExtra("path", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
							    	startActivity(temp);
									
							    	cursor.close();
									finish();
								}
							}
							
							break;
						}
			    	}
				}
		    });
		    
		    // Asks for confirmation first. The negative button has no listener, so it only closes
		    // the dialog.
		    TextView delete = (TextView)findViewById(R.id.btnDelete);
		    delete.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					new AlertDialog.Builder(PlayerActivity.this)
					.setTitle(R.string.delete_alert_title)
					.setMessage(R.string.delete_alert_message)
					.setPositiveButton(R.string.delete_alert_yes, new DialogInterface.OnClickListener() 
					{  
						public void onClick(DialogInterface dialog, int whichButton) 						
						{  
							// The file is deleted first and the media-store row second. If the
							// file deletion fails, the row is kept. If the row delete does not
							// report exactly one row, a failure toast is shown and the activity
							// stays open.
							Cursor ringtoneCursor = getContentResolver().query(ringtoneUri, null, null, null, null);
							// The row is queried again so that the path deleted is the one the
							// media store holds now, not the path from the extra.
							if (!ringtoneCursor.moveToFirst()) 
								Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
					        else 
					        {		
					        	String strRingtonePath = ringtoneCursor.getString(ringtoneCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
								File file = new File(strRingtonePath);
								if(file.delete() == false)
									Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
								else
								{
									// delete returns how many rows it removed. Only a count of
									// exactly 1 counts as success and closes the screen.
									if(getContentResolver().delete(ringtoneUri, null, null) == 1)
									{
										Toast.makeText(getApplicationContext(), R.string.delete_succeed, Toast.LENGTH_SHORT).show();
										finish();
									}
									else
										Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
								}
					        }
							ringtoneCursor.close();
						}  
					})  
					.setNegativeButton(R.string.delete_alert_no, null)
					.show();
				}	
		    });
		    
		    // Passes the id, the path and the title shown on screen to the editor, then finishes,
		    // which releases the player in onDestroy.
		    TextView edit = (TextView)findViewById(R.id.btnEdit);
		    edit.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
					Intent temp = new Intent();
					temp.setAction("younger.lee.newringtone2012.RINGTONEEDITOR");
					temp.putExtra("id", ringtoneId);
					temp.putExtra("path", ringtonePath);
					temp.putExtra("title", ((TextView)findViewById(R.id.tv_ringtonetitle)).getText());
					PlayerActivity.this.startActivity(temp);
				    
					finish();
				}
		    });
		    
		    sb_play = (SeekBar)findViewById(R.id.sb_play);
	        // The bar's maximum is the duration in milliseconds, so progress values and seekTo
	        // share one unit.
	        sb_play.setMax(duration);
	        sb_play.setOnSeekBarChangeListener
	        (
	        	new SeekBar.OnSeekBarChangeListener()
	        	{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) 
					{
						// fromUser is false for the handler's own setProgress calls, so only user
						// drags seek.
						if(fromUser)
						{
							m_Player.seekTo(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						
					}
	        		
	        	}
	        );
	        // Each message moves the bar to the current position and schedules the next one 100 ms
	        // later, but only while the player is playing. After a pause or at the end the chain
	        // stops until play is pressed.
	        m_ProgressHandler = new Handler()
	        {
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					
					if(m_Player.isPlaying())
					{
						sb_play.setProgress(m_Player.getCurrentPosition());
						this.sendEmptyMessageDelayed(0, 100);
					}
				 }
	        };
	        
	        // This message is handled after onCreate returns, which is after startPlayer below, so
	        // polling begins while the player is already running if it started.
	        m_ProgressHandler.sendEmptyMessage(0);
	
			if (m_Player != null) 
			{
				startPlayer();
			}
		}
    }
    
    /**
     * Stops playback and releases the player whenever the activity goes away, including after
     * previous/next or edit call finish().
     */
    protected void onDestroy() 
	{
		super.onDestroy();
		
		if (m_Player != null) 
		{
			m_Player.stop();
			// The handler is set in the same branch as the player, so it is not null here.
			// Removing pending messages keeps a queued update from touching the released player.
			m_ProgressHandler.removeMessages(0);
			m_Player.release();
		}
	}
    
    /**
     * Back stops playback, opens the options screen for the same entry, and finishes this screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK ) 
    	{
            if (m_Player != null) 
            {
    			m_Player.stop();
    		}
            
    		Intent intent = getIntent();
    		if(intent != null)
    		{
    			Intent temp = new Intent();
    			temp.setAction("younger.lee.newringtone2012.RINGTONEOPTIONS");
				// The options screen receives the same id and path this screen was started with.
				temp.putExtra("id", intent.getIntExtra("id", 0));
				temp.putExtra("path", intent.getStringExtra("path"));
				startActivity(temp);
    		}
    		finish();
        }
        
        return super.onKeyDown(keyCode, event);
     }
    
    /**
     * create already returns a prepared player, so stop moves it to the stopped state and prepare
     * is needed again before start. Any exception is swallowed, and the player is then left not
     * playing.
     */
    private void startPlayer() 
	{
		if (m_Player != null) 
		{
			try 
			{
				m_Player.stop();
				m_Player.prepare();
				m_Player.start();
			} 
			catch (Exception ex) 
			{

			}
		}
	}
    
    /**
     * Same selection building as the list screen: it matches supported extensions, excludes the
     * espeak scratch path, and adds an optional text filter.
     */
    private Cursor createCursor(String query) 
	{  
	    String [] ARGS;
	    ArrayList<String> args = new ArrayList<String>();
		
		String where = "(";
	    
	    for (String filetype : CheapSoundFile.getSupportedExtensions()) 
	    {
	    	args.add("%." + filetype);
	    	if(where.length() > 1)
	    		where += " OR ";
	    	where += "(_DATA LIKE ?)";
	    }
	    where += ")";
	    where = "(" + where + ") AND (_DATA NOT LIKE ?)";
	    args.add("%espeak-data/scratch%");

	    if (query != null && query.length() > 0) 
	    {
	        String v = "%" + query + "%";
	        where = "(" + where + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
	        args.add(v);
	        args.add(v);
	        args.add(v);
	    }
		ARGS = args.toArray(new String[args.size()]);
	
	    Cursor c = new MergeCursor
	    (
	    	new Cursor[] 
	    	{  
	        	getExternalAudioCursor(where, ARGS),
	        	getInternalAudioCursor(where, ARGS),
	    	}
	    );
	    startManagingCursor(c);

	    return c;
	}
	
	private Cursor getInternalAudioCursor(String selection, String[] selectionArgs) 
	{ 	 
	    // Sorted by title key, whereas the list screen sorts by album, so previous and next follow
	    // title order within each store.
	    return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
	}
	
	private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) 
	{ 
	    return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
	}
}
