/*
 * Stacks a VideoView, a preview ImageView, a loading overlay and a VideoController in one black
 * FrameLayout, bottom to top. start() resets state, shows the loading overlay and hands the URL to
 * the VideoView after a connectivity check; onPrepared then hides the overlay and starts playback.
 * On completion, the controller is switched to a FakeMediaPlayerControl, which reports a finished
 * clip and whose start() replays the stored URLs, and a preview image is shown. Full screen moves
 * this view between its original parent and the window's decor view. It first saves position and
 * playing state so that onPrepared can restore them while m_suspended is set.
 */
package com.solvarex.appygamer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.ext.net.HttpClient;
import android.ext.net.NetworkError;
import android.ext.util.Log;
import android.ext.widget.ImageViewUtils;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;

/**
 *
 * Custom video player.
 *
 */
public class VideoPlayer extends FrameLayout
                         implements MediaPlayer.OnCompletionListener,
                                    MediaPlayer.OnErrorListener,
                                    MediaPlayer.OnPreparedListener,
                                    View.OnClickListener
{

    private VideoView m_video;
    private ImageView m_preview;
    private VideoController m_controller;

    /**
     * This overlay view is part of this frame, not a window dialog.
     */
    private ProgressDialog m_progress;

    private OnCompletionListener m_completionListener;
    private OnErrorListener m_errorListener;

    /**
     * Kept so FakeMediaPlayerControl.start() can replay the clip and showPreview can load the
     * image; stop() clears them.
     */
    private String m_videoUrl;
    private String m_previewUrl;

    /**
     * Set by suspend() during a full-screen switch, so the next onPrepared resumes the saved state
     * instead of starting fresh.
     */
    private boolean m_suspended = false;
    private int m_position = 0;
    private boolean m_playing = false;

    /**
     * Non-null exactly while in full screen; isFullScreen() is derived from it, and the saved
     * layout params are used to re-attach the view.
     */
    private ViewGroup m_parent;
    private ViewGroup.LayoutParams m_lParams;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);
        // A tap anywhere on the player toggles the controller.
        setOnClickListener(this);

        // create video player
        m_video = new VideoView(context);
        // Insertion order sets the drawing order: video, preview, loading overlay, then controller
        // on top.
        addView(m_video, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));

        // create preview view
        m_preview = new ImageView(context);
        addView(m_preview, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        hidePreview();

        // The constructor adds its view to this frame, placing it above the preview.
        m_progress = new ProgressDialog(context, this);
        m_progress.hide();

        m_controller = new VideoController(context);
        addView(m_controller, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        m_controller.hide();
    }

    public VideoController getVideoController() {
        return m_controller;
    }

    public void start(String videoUrl, String previewUrl) {
        // stop() nulls both URLs, so they must be assigned after it.
        stop();

        m_videoUrl = videoUrl;
        m_previewUrl = previewUrl;

        hidePreview();
        m_progress.show();

        playVideo(videoUrl);
    }

    public void stop() {
        stopVideo();
        m_suspended = false;

        hidePreview();
        m_progress.hide();

        m_videoUrl = null;
        m_previewUrl = null;
    }

    private void suspend() {
        // Records position and playing state before pausing so resume() can restore both.
        m_position = m_video.getCurrentPosition();
        m_playing = m_video.isPlaying();
        m_video.pause();
        m_suspended = true;
    }

    private void resume() {
        // Position 0 is not sought, and a clip that was paused stays paused.
        if (m_position > 0) {
            m_video.seekTo(m_position);
        }
        if (m_playing) {
            m_video.start();
        }

        m_suspended = false;
    }

    public void pause() {
        m_controller.pause();
    }

    public void restart() {
        m_controller.start();
    }

    private void playVideo(String url) {
        try {
            Log.d("Starting video " + url);
            // A missing connection throws, and the catch below turns it into stop() plus an error
            // message for the listener.
            if (!HttpClient.isConnected(getContext()))
                throw new NetworkError(3);

            m_controller.setMediaPlayer(this, m_video);
            // show(0) keeps the controls visible with no timeout while the clip loads.
            m_controller.show(0);

            m_video.setOnPreparedListener(this);
            m_video.setOnErrorListener(this);
            m_video.setOnCompletionListener(this);

            // Preparation is asynchronous; playback begins in onPrepared.
            m_video.setVideoPath(url);
        }
        catch (Exception e) {
            stop();
            showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown));
        }
    }

    private void stopVideo() {
        try {
            // Exceptions from stopping are ignored so the reset below always runs.
            m_video.stopPlayback();
        }
        catch (Exception e) {
        }
        m_controller.show(0);
        // A zero-duration control makes the controller show the play icon and an empty bar.
        FakeMediaPlayerControl control = new FakeMediaPlayerControl(0);
        m_controller.setMediaPlayer(this, control);
    }

    public void onPrepared(MediaPlayer mp) {
        try {
            if (!m_suspended) {
                m_progress.hide();
                m_video.start();
                m_controller.show();
            }
            else {
                m_progress.hide();
                // The controller is re-shown only if it was already visible, which re-arms its
                // 2-second hide.
                resume();
                if (m_controller.isShowing())
                    m_controller.show();
            }
        }
        catch (Exception e) {
            stop();
            showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown));
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        m_progress.hide();
        // Returns false, so the error is not reported as handled to the VideoView.
        return false;
    }

    public void onCompletion(MediaPlayer mp) {
        // With duration d, the control reports position d and not playing, so the controller shows
        // replay and a full bar. Pressing play calls start() with the stored URLs.
        FakeMediaPlayerControl control = new FakeMediaPlayerControl(m_video.getDuration());
        m_controller.setMediaPlayer(this, control);
        m_controller.show(0);

        m_video.stopPlayback();
        m_video.setOnPreparedListener(null);

        // Sizes the preview to the video view's current pixel size before loading the image at
        // that size.
        updatePreview(m_video.getWidth(), m_video.getHeight());
        showPreview();

        notifyCompletion();
    }

    public void setFullScreen(boolean isFullScreen) {
        // A request for the current state does nothing, so suspend() never runs twice without a
        // resume.
        if (isFullScreen == isFullScreen())
            return;

        if (m_controller.isShowing())
            m_controller.show(0);

        suspend();
        // The loading overlay stays until onPrepared, which sees m_suspended and calls resume().
        m_progress.show();
        
        // The context must be an Activity; the cast fails otherwise.
        Activity activity = (Activity) getContext();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();

        if (!isFullScreen()) {
            // The original parent and layout params are saved so the else branch can re-attach the
            // view exactly as before.
            m_parent = (ViewGroup) getParent();
            m_lParams = getLayoutParams();

            m_parent.removeView(this);
            parent.addView(this, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }
        else {
            parent.removeView(this);

            m_parent.addView(this, m_lParams);
            m_parent = null;
            m_lParams = null;
        }
    }

    public boolean isFullScreen() {
        return (m_parent != null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change, the preview is set to fill the player rather than the old
        // pixel size.
        updatePreview(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first key release is handled; presses, repeats and unlisted keys go to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (!m_video.isPlaying()) {
                        m_controller.start();
                    }
                    else {
                        m_controller.pause();
                    }
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    m_controller.next();
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    m_controller.prev();
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // Rewind and fast-forward jump 10 seconds from the current position.
                    m_video.seekTo(m_video.getCurrentPosition() - 10000);
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    m_video.seekTo(m_video.getCurrentPosition() + 10000);
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (!m_video.isPlaying()) {
                        m_controller.start();
                    }
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (m_video.isPlaying()) {
                        m_controller.pause();
                    }
                    m_controller.show();
                    return true;

                case KeyEvent.KEYCODE_ZOOM_IN:
                    if (!isFullScreen()) {
                        setFullScreen(true);
                    }
                    return true;

                case KeyEvent.KEYCODE_ZOOM_OUT:
                    if (isFullScreen()) {
                        setFullScreen(false);
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onClick(View view) {
        m_controller.toggle();
    }

    private void updatePreview(int width, int height) {
        m_preview.getLayoutParams().width = width;
        m_preview.getLayoutParams().height = height;
        m_preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void showPreview() {
        // The sizes come from updatePreview, which may have set FILL_PARENT instead of pixels.
        int width = m_preview.getLayoutParams().width;
        int height = m_preview.getLayoutParams().height;

        String previewUrl = API.getImageUrl(getContext(), m_previewUrl, width, height, 34);
        ImageViewUtils.setImageBitmap(m_preview, previewUrl);
        m_preview.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        // Clears the image before hiding so the previous clip's preview is not shown on the next
        // one.
        ImageViewUtils.setImageBitmap(m_preview, null);
        m_preview.setVisibility(View.GONE);
    }

    public void showProgress() {
        m_progress.show();
    }

    /**
     * Reports a stopped clip sitting at its end: position equals duration, buffering is 100 and
     * nothing can pause or seek. pause() and seekTo() do nothing, and start() restarts playback
     * with the stored URLs.
     */
    private class FakeMediaPlayerControl implements MediaController.MediaPlayerControl {
        private int m_duration;

        public FakeMediaPlayerControl(int duration) {
            m_duration = duration;
        }

        public void start() {
            VideoPlayer.this.start(m_videoUrl, m_previewUrl);
        }

        public void pause() {
        }

        public int getDuration() {
            return m_duration;
        }

        public int getCurrentPosition() {
            return m_duration;
        }

        public void seekTo(int pos) {
        }

        public boolean isPlaying() {
            return false;
        }

        public int getBufferPercentage() {
            // 100 makes the controller's secondary progress 1000, the full bar.
            return 100;
        }

        public boolean canPause() {
            return false;
        }

        public boolean canSeekBackward() {
            return false;
        }

        public boolean canSeekForward() {
            return false;
        }

        public int getAudioSessionId() {
            return 0;
        }
    }

    private class ProgressDialog {
        private View m_progress;

        public ProgressDialog(Context context, FrameLayout parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            m_progress = inflater.inflate(R.layout.video_loading, null, false);
            parent.addView(m_progress, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        }

        public void show() {
            m_progress.setVisibility(View.VISIBLE);
        }

        public void hide() {
            m_progress.setVisibility(View.GONE);
        }
    }

    private void showErrorMessage(CharSequence msg) {
        // Without a listener, the error text is dropped.
        if (m_errorListener != null) {
            m_errorListener.onError(msg.toString());
        }
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private void notifyCompletion() {
        if (m_completionListener != null) {
            m_completionListener.onCompletion();
        }
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        m_errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        m_completionListener = listener;
    }
}
