package younger.lee.newringtone2012;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

public class WebListenActivity extends Activity {
	private MediaPlayer m_Player = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_listen_page);

		String listenUrl = this.getIntent().getStringExtra("url");
		// MediaPlayer.create returns null if the URL cannot be opened or prepared. In that case no
		// play/pause handler is attached and the lifecycle methods skip the player.
		this.m_Player = MediaPlayer.create(this, Uri.parse(listenUrl));

		if (this.m_Player != null) {
			((ImageView) this.findViewById(R.id.btnWebPlayPause))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The button image tracks the state: it shows "play" while paused and
							// "pause" while playing.
							if (WebListenActivity.this.m_Player.isPlaying()) {
								WebListenActivity.this.m_Player.pause();
								((ImageView) WebListenActivity.this.findViewById(R.id.btnWebPlayPause))
										.setImageResource(R.drawable.player_btnplay);
							} else {
								WebListenActivity.this.m_Player.start();
								((ImageView) WebListenActivity.this.findViewById(R.id.btnWebPlayPause))
										.setImageResource(R.drawable.player_btnpause);
							}
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.m_Player != null) {
			// Every resume, including the first, restarts playback from the beginning through
			// startPlayer.
			this.startPlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.m_Player != null) {
			// Playback is stopped and the player released when the screen is destroyed so
			// neither audio nor the stream outlives the activity.
			this.m_Player.stop();
			this.m_Player.release();
		}
	}

	private void startPlayer() {
		if (this.m_Player != null) {
			try {
				// A stopped MediaPlayer must be prepared again before start, so stop, prepare and
				// start go in this order. prepare blocks while a network stream buffers, and a
				// failure shows play_error.
				this.m_Player.stop();
				this.m_Player.prepare();
				this.m_Player.start();
			} catch (Exception e) {
				Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
