/*
 * Shows a fixed web page in a WebView with JavaScript on, and offers two buttons. One button
 * closes this screen. The other starts the screen registered for the MORERINGTONE action and then
 * closes this one.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class MoreResourceActitity extends Activity {
	private WebView wbv_more_resource = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_resource_page);

		ImageView imgbtn_my_ring = (ImageView)findViewById(R.id.imgbtn_my_ring);
		imgbtn_my_ring.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMyRingClickHandler();
			}
		});


		
		ImageView imgbtn_more_ring = (ImageView)findViewById(R.id.imgbtn_more_ring);
		imgbtn_more_ring.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMoreRingClickHandler();
			}
		});
		
		/* 默认显示 更多资源窗口*/
		onMoreResourceClickHandler();
	}
	
	/* 显示 更多资源窗口 */
	protected void onMoreResourceClickHandler() {
		Log.v("fpa", "on more resource click");
		wbv_more_resource = (WebView)findViewById(R.id.wbv_more_resource);
		wbv_more_resource.getSettings().setJavaScriptEnabled(true);
		// Loading the URL here and returning true keeps every link, including links to other
		// sites, inside this WebView instead of an outside browser.
		wbv_more_resource.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			// These two overrides only defer to the default handling.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);			
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
		});
		
		wbv_more_resource.loadUrl("http://www.ringsite.example");
	}
	
	/* 显示 更多铃声窗口 */
	protected void onMoreRingClickHandler() {
		Log.v("fpa", "on more ring click");
		// The target is resolved by action string alone, so startActivity throws if no activity
		// declares that action. finish then removes this screen.
		Intent intent = new Intent();  
		intent.setAction("younger.lee.newringtone2012.MORERINGTONE");  
        startActivity(intent);  
        finish();
	}

	/* 显示 我的铃声窗口 */
	protected void onMyRingClickHandler() {
		Log.v("fpa", "on my ring click");
		finish();
	}
}
