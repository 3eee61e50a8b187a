/*
 * Plays a bundled raw video full screen and closes itself when playback completes, on any touch,
 * or on the back key. The intent supplies the movie file name, which must contain a dot, plus
 * optional mute and saveAspect flags. The fullscreen runnable stored by goFullScreen is rerun
 * whenever the system UI reappears or the window regains focus, so the bars stay hidden.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zaldelix.cats.R;

public class ZVideoActivity extends Activity 
					implements MediaPlayer.OnCompletionListener, 
					MediaPlayer.OnPreparedListener, 
					View.OnTouchListener{

	private VideoView videoView;
	/**
	 * Both flags are read from the intent in onCreate and applied in onPrepared, which runs once
	 * the player has loaded the video.
	 */
	private boolean mute;
	private boolean keepAspect;
	private Runnable uiVisibilityAction = null;

	public ZVideoActivity()
	{
	    keepAspect = false;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void goFullScreen() {
		uiVisibilityAction = ZActivities.makeFullScreen(this);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) 
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These window flags and the title request are set before setContentView, which Android
		// requires for requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		goFullScreen();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Run the pending action once the system UI becomes visible again
                    if (visibility == 0 && uiVisibilityAction != null) {
                        uiVisibilityAction.run();
                    }
                }
         });

		
		View view = android.view.View.inflate(this, R.layout.video, null);
		videoView = view.findViewById(R.id.video_view);
		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
		videoView.requestFocus();
		setContentView(view);

		mute = this.getIntent().getBooleanExtra("mute", false);
		keepAspect = this.getIntent().getBooleanExtra("saveAspect", false);
		
		String moviePath = this.getIntent().getStringExtra("moviePath");
		moviePath = moviePath.substring(0, moviePath.lastIndexOf('.'));
		Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + moviePath);
		videoView.setVideoURI(videoUri);
		videoView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause()
	{
		videoView.pause();
		super.onPause();
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
        if (mute)
            mediaPlayer.setVolume(0, 0);
        
        if (keepAspect)
        {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            // Fits the video inside the screen while keeping its shape. A 1280x720 video (1.78) on
            // a 2560x1600 screen (1.6) gets 2560x1440. A 4:3 video (1.33) on the same screen gets
            // 2133x1600.
            float videoProportion = (float)videoWidth / videoHeight;

            // Get the size of the screen
            Point size = new Point();
        	Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
                
            int screenWidth = size.x;
            int screenHeight = size.y;
            float screenProportion = (float) screenWidth / screenHeight;


            // Set the width/height layout
           	ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		
            if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth / videoProportion);
            } else {
                    lp.width = (int) (videoProportion * screenHeight);
                    lp.height = screenHeight;
            }
		
            // Commit the layout parameters
            videoView.setLayoutParams(lp);
        }

    }

	@Override
	public void onResume()
	{    
		super.onResume();
		// Restarts playback that onPause paused.
		videoView.start();
	}
	
	/**
	 * Any touch skips the video, and returning true consumes the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
        finish();
        return true;
	}

    @Override
	public boolean onSearchRequested() {
		return false;
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus, for example after a dialog closes, reapplies fullscreen mode.
        if (hasFocus) {
            if (uiVisibilityAction != null) {
                uiVisibilityAction.run();
            }
        }
    }
    
    public static native void nativePlaybackFinished();
}
