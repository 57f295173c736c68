package com.alnovan.independancefl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the stream whose address is the intent's data; opened by the notification's tap.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is built in code, so it is the only child of the content view, which the tests
        // read back.
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The intent's data is the stream address that the notification's tap puts there.
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
