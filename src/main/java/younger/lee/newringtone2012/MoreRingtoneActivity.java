/*
 * Shows a ringtone site in a WebView and exposes a JavaScript bridge named "apkshare" whose calls
 * either open a listening screen for a URL or download a file. downloadDealer reads the file's
 * size and name first. It refuses the request when the name is unknown, when the file already
 * exists, or when another download is running; otherwise it starts an HttpGetThread and a Handler
 * that polls progress every 100 ms. When the thread ends, the poller deletes a failed file or
 * registers a finished one in the media store as a ringtone, notification, alarm and music item.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import younger.lee.httpdownloader.HttpGet;
import younger.lee.httpdownloader.HttpGetThread;

public class MoreRingtoneActivity extends Activity {
	private WebView wbv_more_ringtone = null;
	private Handler m_ProgressHandler = null;
	private ProgressBar pb_Download = null;
	/**
	 * Set when a download starts and cleared only by the poller after the thread ends, so the
	 * screen runs one download at a time.
	 */
	private boolean m_isDownloading = false;
	/* Only this site's pages may reach the "apkshare" bridge. */
	private static final String HOME_PAGE = "http://www.ringsite.example/ring/ringall/index1.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_ringtone_page);

		ImageView imgbtn_my_ring = (ImageView)findViewById(R.id.imgbtn_my_ring);
		imgbtn_my_ring.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMyRingClickHandler();
			}
		});
		
		ImageView imgbtn_more_resource = (ImageView)findViewById(R.id.imgbtn_more_resource);
		imgbtn_more_resource.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMoreResourceClickHandler();
			}
		});
		
		/* 默认显示 更多铃声窗口*/
		onMoreRingClickHandler();
	}

	/* 显示 更多资源窗口 */
	protected void onMoreResourceClickHandler() {
		Log.v("fpa", "on more resource click");
		Intent intent = new Intent();  
		intent.setAction("younger.lee.newringtone2012.MORERESOURCE");  
		startActivity(intent);  
		finish();
	}
	
	/* 显示 更多铃声窗口 */
	protected void onMoreRingClickHandler() {
		Log.v("fpa", "on more ring click");
		wbv_more_ringtone = (WebView)findViewById(R.id.wbv_more_ringtone);
		wbv_more_ringtone.getSettings().setJavaScriptEnabled(true);
		wbv_more_ringtone.getSettings().setSupportZoom(true); 
		wbv_more_ringtone.getSettings().setBuiltInZoomControls(true);
	
		
		wbv_more_ringtone.setWebViewClient(new WebViewClient() {	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/* Links to other sites open in the browser, outside the bridge. */
				if (Uri.parse(HOME_PAGE).getHost().equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}
		});
		
		wbv_more_ringtone.addJavascriptInterface(new Object() { 
		    // Starts the screen registered for the WEBLISTENING action, with the page's URL as the
		    // "url" extra.
		    public void audit(String url){
		    	Intent intent=new Intent();  
				intent.setAction("younger.lee.newringtone2012.WEBLISTENING");  
				intent.putExtra("url", url);
				startActivity(intent);			
		    }

		    public void download(String url) {
		    	downloadDealer(url);
		    }
		}, "apkshare"); 
		
		wbv_more_ringtone.loadUrl(HOME_PAGE);
		pb_Download = (ProgressBar)findViewById(R.id.pb_download);
	}

	/* 显示 我的铃声窗口 */
	protected void onMyRingClickHandler() {
		Log.v("fpa", "on my ring click");
		finish();
	}
	
	/* 下载文件处理 */
	private void downloadDealer(String url) {
		/*	新建一个控制类 */
		final HttpGet hg = new HttpGet();
	
		/*	1.设置 URL*/
		hg.setURL(url);
		hg.setBufferSize(1024*5);
		
		/*	2.获得 文件相关信息 */
		hg.getInfo();
		// getInfo makes its own blocking connection and leaves the name null only when that
		// connection fails, which this check turns into a failure toast.
		String filename = hg.getDefFilename();
		if (filename == null) {
			Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		
		/*	3.确定保存文件路径 */
		File miPath = new File(Environment.getExternalStorageDirectory() + "/avo/");
		// mkdir makes only this last folder and its result is unchecked. If the folder is missing,
		// opening the file fails in savetofile, and the poller then reports a failed download.
		if(miPath.exists() == false)
		{
			miPath.mkdir();
		}
		
		/*	判断文件是否已经下载*/
		final File f = new File(miPath.getAbsoluteFile() + "/" + filename);
		// The name comes from the URL's last segment, so two URLs ending in the same name count as
		// one file.
		if(f.exists() == true) {
			Toast.makeText(getApplicationContext(), R.string.download_already, Toast.LENGTH_SHORT).show();
			return;
		}
		else {
			/*	判断是否有其他文件正在下载中 */
			if(m_isDownloading == true) {
				Toast.makeText(getApplicationContext(), R.string.downloading_another, Toast.LENGTH_SHORT).show();
				return;
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
			}		
		}
		
		/*4.开始线程，下载目标文件*/
		final HttpGetThread hgt = new HttpGetThread(hg);
		
		hgt.setDesFile(f.getAbsolutePath());
		/* The size is read before the thread starts: HttpGet.save zeroes it while it connects. */
		pb_Download.setMax(hg.getFileSize());
		hgt.startDownload();
		m_isDownloading = true;
		
		/*5.开始主UI程序，并初始化 进度条，接受进度*/
		m_ProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each tick shows the bytes counted so far against the maximum taken from
				// getInfo's content length.
				pb_Download.setProgress(hg.getCurDownloaded());
				
				/* The download is over when its thread ends: a server may send no size. */
				if(!hgt.isAlive())
				{
					// The bar is reset and the flag cleared before the outcome is checked, so a
					// failure also frees the screen for a new download.
					pb_Download.setProgress(0);
					m_isDownloading = false;
					if (hg.isFailed()) {
						// The partly written file is removed so a retry is not refused as already
						// downloaded.
						f.delete();
						Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
						return;
					}

					String audioFileName = f.getAbsolutePath();
					int dot = f.getName().lastIndexOf(".");
					// The title is the name up to its last dot: "song.mp3" gives "song", and a
					// name without a dot is used whole.
					String ringtoneTitle = dot < 0 ? f.getName() : f.getName().substring(0, dot);
					long fileSize = f.length();
					String mimeType = "audio/mpeg";
					String artistName = (String)getResources().getText(R.string.artist_name);
					
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.MediaColumns.DATA, audioFileName);
					contentValues.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
					contentValues.put(MediaStore.MediaColumns.SIZE, fileSize);
					contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
					contentValues.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));
					contentValues.put(MediaStore.Audio.Media.ARTIST, artistName);
					contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
					contentValues.put(MediaStore.Audio.Media.IS_MUSIC, true);

					// The insert adds a media store row for the file's path in the audio table
					// chosen from that path.
					Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());					
					getContentResolver().insert(contentUri, contentValues);
					
					Toast.makeText(getApplicationContext(), ringtoneTitle + " " + getResources().getText(R.string.download_succeed), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The same message is re-sent every 100 ms until the thread ends.
					m_ProgressHandler.sendEmptyMessageDelayed(1, 100);
				}
			}
		};	
		m_ProgressHandler.sendEmptyMessage(1);
	}
}
