/*
 * Loads the file named by the "path" extra through CheapSoundFile, shows its length and fills the
 * start and end fields with 0.00 and that length. The play button and a polling Handler play the
 * part between the two fields. The save button writes that part into the save folder. The fields
 * are reread on every play, poll and save, so edits take effect without any other step. Saving
 * registers the new file in the media store, hands its row id and path to the options screen, then
 * closes this one.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import younger.lee.soundfile.CheapSoundFile;

/**
 * Cuts a ringtone: plays the part between a start and an end time, in seconds, of the file named
 * by the "path" extra, and saves it as a new ringtone in the file_save_path folder, registered in
 * the media store. Then the options of the new ringtone open.
 */
public class RingtoneEditorActivity extends Activity {
	/**
	 * Null until onCreate reads the file; when reading fails the activity closes before any
	 * listener is set, so onPlay and onSave can rely on it.
	 */
	private CheapSoundFile soundFile = null;
	private String filePath = "";
	/**
	 * Made on the first play and reused afterwards; set back to null when playing fails, so the
	 * next press builds a fresh one.
	 */
	private MediaPlayer player = null;
	private Handler playHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, as the platform requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ringtone_editor);

		Intent intent = this.getIntent();
		this.filePath = intent.getStringExtra("path");
		try {
			this.soundFile = CheapSoundFile.create(this.filePath);
		} catch (IOException e) {
			this.closeWith(R.string.read_error);
			return;
		}
		if (this.soundFile == null) {
			this.closeWith(R.string.bad_extension_error);
			return;
		}

		// Locale.US keeps the decimal point a '.', which Double.parseDouble in seconds() reads
		// back; a 7.5 s file shows "7.50".
		String length = String.format(Locale.US, "%.2f", this.soundFile.getSeconds());
		((TextView) this.findViewById(R.id.info)).setText(intent.getCharSequenceExtra("title")
				+ " (" + length + " " + this.getResources().getText(R.string.time_seconds) + ")");
		((EditText) this.findViewById(R.id.starttext)).setText("0.00");
		((EditText) this.findViewById(R.id.endtext)).setText(length);

		((ImageView) this.findViewById(R.id.play)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlay();
			}
		});
		this.findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});

		// While the part plays, this checks every 100 ms whether its end is reached.
		this.playHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A paused or unset player sends no new message, which ends the polling chain that
				// onPlay starts.
				if (player != null && player.isPlaying()) {
					// With "3.25" in the end field, playback pauses once the position reaches 3250
					// ms.
					if (player.getCurrentPosition() >= seconds(R.id.endtext) * 1000) {
						pausePlayer();
					} else {
						this.sendEmptyMessageDelayed(0, 100);
					}
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.player != null) {
			this.player.stop();
		}
	}

	private void closeWith(int message) {
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		this.finish();
	}

	/** The time in an EditText, in seconds; text that is no number counts as 0. */
	private double seconds(int id) {
		try {
			return Double.parseDouble(((EditText) this.findViewById(id)).getText().toString());
		} catch (NumberFormatException e) {
			// So "abc" in a field gives 0; with both fields unreadable, onSave refuses the part as
			// too short, since 0 >= 0.
			return 0;
		}
	}

	private void pausePlayer() {
		this.player.pause();
		((ImageView) this.findViewById(R.id.play)).setImageResource(R.drawable.player_btnplay);
	}

	private void onPlay() {
		if (this.player != null && this.player.isPlaying()) {
			this.pausePlayer();
			return;
		}
		try {
			if (this.player == null) {
				this.player = new MediaPlayer();
				this.player.setDataSource(this.filePath);
				this.player.prepare();
			}
			// Every press seeks to the start field again, so resuming after a pause restarts the
			// part; "1.50" seeks to 1500 ms.
			this.player.seekTo((int) (this.seconds(R.id.starttext) * 1000));
			this.player.start();
			((ImageView) this.findViewById(R.id.play)).setImageResource(R.drawable.player_btnpause);
			this.playHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			this.player = null;
			Toast.makeText(this.getApplicationContext(), R.string.play_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void onSave() {
		// An empty name does nothing, as in the rename dialog.
		String name = ((EditText) this.findViewById(R.id.filename)).getText().toString();
		if (name.equals("")) {
			return;
		}
		double start = this.seconds(R.id.starttext);
		double end = this.seconds(R.id.endtext);
		// Also catches an empty or reversed range, so writeFile is only reached with the end after
		// the start.
		if (start >= end) {
			Toast.makeText(this.getApplicationContext(), R.string.too_small_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Keeps the dot, so "/x/song.mp3" gives ".mp3" and the copy keeps the source's format.
		String extension = this.filePath.substring(this.filePath.lastIndexOf("."));
		File folder = new File((String) this.getResources().getText(R.string.file_save_path));
		folder.mkdirs();
		File newFile = new File(folder, name + extension);
		// Refusing here keeps an earlier tone of the same name from being overwritten.
		if (newFile.exists()) {
			Toast.makeText(this.getApplicationContext(), R.string.name_duplicated, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			this.soundFile.writeFile(newFile, start, end);
		} catch (IOException e) {
			// Removes the partial file, so a retry with the same name is not refused as a
			// duplicate.
			newFile.delete();
			Toast.makeText(this.getApplicationContext(), R.string.write_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// Registered as MyRingtoneActivity registers its copies of the bundled ringtones.
		String newPath = newFile.getPath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newPath);
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.SIZE, newFile.length());
		// Any case of ".wav" is marked audio/x-wav; any other extension, such as ".mp3", is marked
		// audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, extension.equalsIgnoreCase(".wav") ? "audio/x-wav" : "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, "" + this.getResources().getText(R.string.artist_name));
		values.put(MediaStore.Audio.Media.ALBUM, this.getResources().getString(R.string.app_date) + " "
				+ this.getResources().getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(newPath), values);

		Intent intentOptions = new Intent();
		intentOptions.setAction("younger.lee.newringtone2012.RINGTONEOPTIONS");
		// The row id is read from the end of the inserted row's URI and passed as an int.
		intentOptions.putExtra("id", (int) ContentUris.parseId(uri));
		intentOptions.putExtra("path", newPath);
		intentOptions.putExtra("rate", true);
		this.startActivity(intentOptions);
		this.finish();
	}
}
