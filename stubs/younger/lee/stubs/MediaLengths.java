package younger.lee.stubs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import younger.lee.soundfile.CheapSoundFile;

/**
 * Stand-in for the media player's knowledge of a file's length, which Robolectric's
 * ShadowMediaPlayer needs for each data source: it measures the real file behind a media store
 * content URI (through its _data), a file path or an http URL with CheapSoundFile. A source it
 * can't measure gets no MediaInfo, so the player can't be prepared, as on a phone.
 */
public class MediaLengths implements ShadowMediaPlayer.MediaInfoProvider {
	private final Context context;

	public MediaLengths(Context context) {
		this.context = context;
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String path = file((String) field.get(source));
			CheapSoundFile sound = path == null ? null : CheapSoundFile.create(path);
			if (sound == null) {
				return null;
			}
			// A preparation delay of 0 makes prepare finish at once, whereas a real player takes
			// time to prepare.
			return new ShadowMediaPlayer.MediaInfo((int) Math.round(sound.getSeconds() * 1000), 0);
		} catch (Exception e) {
			return null;
		}
	}

	private String file(String source) throws Exception {
		if (source.startsWith("content:")) {
			Cursor c = context.getContentResolver().query(Uri.parse(source),
					new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			try {
				return c != null && c.moveToFirst() ? c.getString(0) : null;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		if (source.startsWith("http:") || source.startsWith("https:")) {
			String name = source.substring(source.lastIndexOf('/') + 1);
			File copy = new File(Files.createTempDirectory("stream").toFile(), name);
			InputStream in = new URL(source).openStream();
			try {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return copy.getPath();
		}
		return source.startsWith("file:") ? Uri.parse(source).getPath() : source;
	}
}
