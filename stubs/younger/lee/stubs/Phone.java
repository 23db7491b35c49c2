package younger.lee.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import younger.lee.newringtone2012.R;

/**
 * Stand-in for the phone the app runs on, under Robolectric: mounted external storage, the media
 * store and contacts providers, the media player's lengths and an empty file_save_path folder. It
 * starts the app's screens the way Android joins them, through the manifest. The start and the
 * tests both use it.
 */
public final class Phone {
	private Phone() {
	}

	/** Makes a fresh phone: empty stores, empty external storage and file_save_path folder. */
	public static Context setUp() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts;com.android.contacts");
		ShadowMediaPlayer.setMediaInfoProvider(new MediaLengths(context));
		File[] saved = new File(context.getString(R.string.file_save_path)).listFiles();
		for (int i = 0; saved != null && i < saved.length; i++) {
			saved[i].delete();
		}
		return context;
	}

	/** Starts the app as the launcher does. */
	public static Activity start() {
		Context context = RuntimeEnvironment.getApplication();
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the activity that the manifest gives for the intent and lets its messages run. */
	public static Activity launch(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		if (info == null) {
			throw new ActivityNotFoundException(intent.toString());
		}
		try {
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);
			// Each launch builds a new instance with no back stack. Unlike Android, it applies
			// neither intent flags nor launch modes.
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new ActivityNotFoundException(info.activityInfo.name);
		}
	}

	/** Starts the activity that the given one asked for last, or returns null if it asked none. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : launch(intent);
	}

	/** Runs the main thread's pending messages. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
