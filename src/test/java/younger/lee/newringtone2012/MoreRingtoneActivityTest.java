/*
 * Drives the web page that offers more tones, through its WebView bridge, a local ToneServer and
 * Robolectric's main looper. Each test starts from the ringtone list and opens this page by its
 * tab. bridge() calls the page's download and audit methods directly. The download tests poll the
 * latest toast while letting background threads and queued messages run. The tests cover saving
 * and registering a download, refusing a second one, a body of unknown length, failures, link
 * routing, the preview player and the tab buttons.
 */
package younger.lee.newringtone2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import younger.lee.httpdownloader.ToneServer;
import younger.lee.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MoreRingtoneActivityTest {
	/**
	 * A fresh server for each test, stopped in tearDown.
	 */
	private ToneServer server;
	private Activity list;
	private Activity more;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		server = new ToneServer();
		list = Phone.start();
		list.findViewById(R.id.imgbtn_more_ring).performClick();
		more = Phone.next(list);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Calls the page's "apkshare" bridge as its script does. */
	private void bridge(String method, String url) throws Exception {
		Object apkshare = shadowOf((WebView) more.findViewById(R.id.wbv_more_ringtone))
				.getJavascriptInterface("apkshare");
		// getMethod finds a public method by its exact name and single String parameter;
		// setAccessible lets the call through even when the bridge's own class is not public.
		Method call = apkshare.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(apkshare, url);
	}

	/** Lets the download thread and the progress messages run until the success toast. */
	private void awaitDownload() throws InterruptedException {
		String done = more.getString(R.string.download_succeed);
		// Up to 200 rounds of 20 ms real sleep plus 100 ms of looper time, about 4 s of waiting;
		// String.valueOf turns a missing toast into "null". It returns without failing on a
		// timeout and leaves the asserts that follow to catch it.
		for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(done); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void downloadSavesRegistersAndListsTheTone() throws Exception {
		bridge("download", server.url("copy-ring.mp3"));
		ProgressBar progress = (ProgressBar) more.findViewById(R.id.pb_download);
		// The bar's maximum is the served length, and it is already set when bridge returns.
		assertEquals(new File("src/main/assets/ring.mp3").length(), progress.getMax());
		awaitDownload();

		// ToneServer drops "copy-" to find the asset, but the file is saved under the URL's name,
		// avo/copy-ring.mp3 on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "avo/copy-ring.mp3");
		assertEquals(progress.getMax(), saved.length());
		assertEquals("copy-ring " + more.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());
		Cursor c = more.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
				null, "_data=?", new String[] {saved.getPath()}, null);
		assertTrue(c.moveToFirst());
		assertEquals("copy-ring", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		assertEquals(saved.length(), c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE)));
		assertEquals("audio/mpeg", c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
		assertEquals(more.getString(R.string.app_name), c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
		// Three rows: the two bundled tones plus this download.
		assertEquals(3, ((ListView) Phone.start().findViewById(R.id.lv_ringtones)).getCount());
	}

	@Test
	public void secondDownloadsAreRefusedWhileRunningAndOnceDone() throws Exception {
		bridge("download", server.url("copy-ring.mp3"));
		bridge("download", server.url("copy-chime.mp3"));
		// A second request while one is running is refused at once.
		assertEquals(more.getString(R.string.downloading_another), ShadowToast.getTextOfLatestToast());
		awaitDownload();

		bridge("download", server.url("copy-ring.mp3"));
		// Once the first is done, the same URL is refused as already downloaded, while another URL
		// starts.
		assertEquals(more.getString(R.string.download_already), ShadowToast.getTextOfLatestToast());
		bridge("download", server.url("copy-chime.mp3"));
		assertEquals(more.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
		awaitDownload();
	}

	@Test
	public void anUnsizedDownloadWithNoExtensionIsRegisteredWhenItEnds() throws Exception {
		// With no extension, ToneServer serves ring.mp3, and "unsized-" passes length 0, which
		// HttpServer sends chunked with no Content-Length, 300 ms after the headers.
		bridge("download", server.url("unsized-ring"));
		Phone.idle();
		assertEquals(more.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
		awaitDownload();

		assertEquals("unsized-ring " + more.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "avo/unsized-ring");
		assertEquals(new File("src/main/assets/ring.mp3").length(), saved.length());
		Cursor c = more.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
				null, "_data=?", new String[] {saved.getPath()}, null);
		assertTrue(c.moveToFirst());
		// The size recorded in the row matches the finished file, so the download is registered
		// only after the body ends.
		assertEquals(saved.length(), c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE)));
	}

	@Test
	public void failedDownloadsSaveNothingAndLetTheNextOneRun() throws Exception {
		ToneServer gone = new ToneServer();
		// A stopped server's port refuses connections, so the failure toast is already up when
		// bridge returns.
		gone.stop();
		bridge("download", gone.url("copy-ring.mp3"));
		assertEquals(more.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		// ToneServer has no such asset, so this failure comes from the background download and has
		// to be polled for.
		bridge("download", server.url("missing.mp3"));
		for (int i = 0; i < 200 && !more.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(more.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		// No partial file is left behind, and the next download starts normally.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "avo/missing.mp3").exists());
		bridge("download", server.url("copy-ring.mp3"));
		assertEquals(more.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
		awaitDownload();
	}

	@Test
	public void followedLinksToOtherSitesOpenInTheBrowser() {
		WebView page = (WebView) more.findViewById(R.id.wbv_more_ringtone);
		String home = shadowOf(page).getLastLoadedUrl();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/ring.html");
		// A link to another host leaves the page where it was and is handed to an activity as the
		// intent's data.
		assertEquals(home, shadowOf(page).getLastLoadedUrl());
		assertEquals("http://elsewhere.example/ring.html", shadowOf(more).getNextStartedActivity().getDataString());

		// A link on the same site, made from the loaded URL, loads in the WebView instead.
		String next = home.replace("index1", "index2");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
		assertEquals(next, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void auditPlaysTheUrlAndItsButtonPausesAndResumes() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer the app creates, so the test can reach the one the listen
		// screen starts.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		bridge("audit", server.url("chime.mp3"));
		Activity listen = Phone.next(more);
		assertEquals(server.url("chime.mp3"), listen.getIntent().getStringExtra("url"));
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		// The duration is in ms, allowing 100 ms either way.
		assertEquals(5000, player.getDuration(), 100);

		ImageView button = (ImageView) listen.findViewById(R.id.btnWebPlayPause);
		button.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.player_btnplay, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.player_btnpause, shadowOf(button.getDrawable()).getCreatedFromResId());
		// onDestroy is protected, hence the reflection; END is the state a released MediaPlayer
		// reaches.
		ReflectionHelpers.callInstanceMethod(listen, "onDestroy");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void tabsCloseOrSwapTheWebPages() {
		more.findViewById(R.id.imgbtn_more_resource).performClick();
		assertTrue(more.isFinishing());
		Activity resource = Phone.next(more);
		assertTrue(resource instanceof MoreResourceActitity);

		resource.findViewById(R.id.imgbtn_more_ring).performClick();
		assertTrue(resource.isFinishing());
		Activity ring = Phone.next(resource);
		assertTrue(ring instanceof MoreRingtoneActivity);
		ring.findViewById(R.id.imgbtn_my_ring).performClick();
		assertTrue(ring.isFinishing());

		// Opened from the list, the resource page's my-ring tab only finishes and starts nothing;
		// the same holds for the ring page above.
		list.findViewById(R.id.imgbtn_more_resource).performClick();
		Activity fromList = Phone.next(list);
		fromList.findViewById(R.id.imgbtn_my_ring).performClick();
		assertTrue(fromList.isFinishing());
		assertNull(shadowOf(fromList).getNextStartedActivity());
		assertNull(shadowOf(ring).getNextStartedActivity());
	}
}
