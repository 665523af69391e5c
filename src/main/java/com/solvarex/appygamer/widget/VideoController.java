/*
 * Builds a bottom overlay of playback controls (play/pause/replay button, a seek bar scaled to
 * 0–1000, elapsed and total time, and optional previous, next and full-screen buttons). It reads
 * all playback state from the MediaPlayerControl given to setMediaPlayer, and show() returns early
 * until that call is made. show() fades the overlay in, schedules a HIDE message for the timeout,
 * and starts a PROGRESS message loop. That loop refreshes the bar and times and re-posts itself
 * only while the overlay is showing, not being dragged and playing. Seek-bar drags set m_dragging,
 * which freezes that loop and makes updateProgress return 0 without touching the views.
 */
package com.solvarex.appygamer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvarex.appygamer.R;

import java.util.Formatter;
import java.util.Locale;

/**
 *
 * MediaController for the video player.
 *
 */
public class VideoController extends FrameLayout {

    /**
     * Set only by show() and hide(), so it records the logical state rather than the view's
     * visibility during a fade.
     */
    private boolean m_showing;
    /**
     * True between onStartTrackingTouch and the end of onStopTrackingTouch; while true,
     * updateProgress skips its work and the handler does not re-post PROGRESS.
     */
    private boolean m_dragging;

    private VideoPlayer m_player;
    /**
     * Source of every playback query and action; it is null until setMediaPlayer, and each method
     * here checks it before use.
     */
    private MediaController.MediaPlayerControl m_control;

    private SeekBar m_progressBar;
    private Formatter m_formatter;
    private ImageButton m_playPause;
    private ImageButton m_prev;
    private ImageButton m_next;
    private ImageButton m_fullScreen;
    private TextView m_durationText;
    private TextView m_currentTimeText;

    /**
     * Created lazily by formatTime together with m_formatter, which appends into it, so it must be
     * emptied before each format.
     */
    private StringBuilder m_builder;
    /**
     * When set, these replace the default start()/pause() behaviour of the play button.
     */
    private OnClickListener m_playListener;
    private OnClickListener m_pauseListener;
    private OnClickListener m_prevListener;
    private OnClickListener m_nextListener;

    private OnVisibilityChangeListener m_visibilityListener;

    public VideoController(Context context) {
        super(context);
        m_showing = false;
        m_dragging = false;
        // The inflated layout becomes child 0, which the background swap below relies on.
        addView(LayoutInflater.from(context).inflate(R.layout.video_controller, null, false), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // Starting GONE lets the first show() pass fadeIn's visibility check and play the fade-in
        // animation.
        this.setVisibility(GONE);

        View controller = this.getChildAt(0);
        Drawable bg = controller.getBackground();

        // The inflated root's background is moved onto this FrameLayout, so the child draws none
        // of its own.
        controller.setBackgroundDrawable(null);
        setBackgroundDrawable(bg);

        m_playPause = (ImageButton) findViewById(R.id.play);
        m_playPause.setOnClickListener(PLAY_PAUSE);
        m_progressBar = (SeekBar) findViewById(R.id.progress);

        m_progressBar.setOnSeekBarChangeListener(SEEK);
        // A max of 1000 makes progress per-mille of the duration; the secondary (buffer) progress
        // is percent × 10 on the same scale.
        m_progressBar.setMax(1000);
        m_durationText = (TextView) findViewById(R.id.duration);
        m_currentTimeText = (TextView) findViewById(R.id.position);

        m_prev = (ImageButton) findViewById(R.id.previous);
        m_prev.setOnClickListener(PREV_NEXT);
        // Previous and next stay hidden until setPrevNextListeners receives a non-null listener
        // for them.
        m_prev.setVisibility(GONE);
        m_next = (ImageButton) findViewById(R.id.next);
        m_next.setOnClickListener(PREV_NEXT);
        m_next.setVisibility(GONE);

        m_fullScreen = (ImageButton) findViewById(R.id.fullscreen);
        m_fullScreen.setOnClickListener(FULL_SCREEN);
        m_fullScreen.setVisibility(GONE);

        // With all three optional buttons hidden, this sets the duration text's right padding
        // equal to its left padding.
        updatePadding();
    }

    /**
     * Refreshes the icon and bar right away but does not show the overlay.
     */
    public void setMediaPlayer(VideoPlayer player, MediaController.MediaPlayerControl control) {
        m_player = player;
        m_control = control;
        updatePlayPause();
        updateProgress();
    }
    
    /**
     * Show the controller on screen. It will go away
     * automatically after 2 seconds of inactivity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch here, so a tap on the overlay keeps it open and
        // restarts its 2-second timer.
        show();
        return true;
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 2 seconds of inactivity.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        // Returns false, so the trackball event still counts as unhandled after showing the
        // controls.
        return false;
    }

    /**
     * Acts only when the view is not already visible, so repeated calls do not restart the
     * animation.
     */
    private void fadeIn(View view){
        if(view.getVisibility()!= View.VISIBLE){
            view.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.show_up);
            view.startAnimation(fadeInAnimation);
        }
    }

    private void fadeOut(View view){
        if(view.getVisibility()==View.VISIBLE){
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.hide_down);
            view.startAnimation(fadeOutAnimation);
            view.setVisibility(View.GONE);
        }

    }

    public boolean isShowing() {
        return m_showing;
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 2 seconds of inactivity.
     */
    public void show() {
        show(2000);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     */
    public void show(int timeout) {
        // With no control attached, nothing is shown and no messages are posted.
        if (m_control == null) return;

        updatePlayPause();
        updateProgress();

        // The fade and the listener callback happen only on the hidden-to-shown transition.
        if (!m_showing) {
            fadeIn(this);
            m_showing = true;
            notifyVisibilityChanged(VISIBLE);
        }

        // Any pending HIDE is dropped, so every show() restarts the countdown; e.g. show() at 0 s
        // and again at 1 s hides at 3 s. A timeout of 0 or less keeps the overlay up until hide()
        // is called.
        m_handler.removeMessages(HIDE);
        if (timeout > 0) {
            Message msg = m_handler.obtainMessage(HIDE);
            m_handler.sendMessageDelayed(msg, timeout);
        }
        m_handler.sendEmptyMessage(PROGRESS);
    }

    /**
     * Removes both message types, which ends the PROGRESS loop as well as any pending auto-hide.
     */
    public void hide() {
        if (m_showing) {
            m_handler.removeMessages(HIDE);
            m_handler.removeMessages(PROGRESS);
            fadeOut(this);
            m_showing = false;
            notifyVisibilityChanged(GONE);
        }
    }

    public void toggle() {
        if (isShowing())
            hide();
        else
            show();
    }

    public void setPlayPauseListeners(OnClickListener play, OnClickListener pause) {
        m_playListener = play;
        m_pauseListener = pause;
    }
    
    /**
     * Shows the replay icon when playback is stopped with position equal to a positive duration. A
     * FakeMediaPlayerControl built with d > 0 reports exactly that; one built with 0 gets the
     * plain play icon.
     */
    private void updatePlayPause() {
        if (m_control == null) return;

        if (!m_control.isPlaying()) {
            if (m_control.getDuration() > 0 && m_control.getCurrentPosition() == m_control.getDuration())
                m_playPause.setImageResource(R.drawable.ic_media_replay);
            else
                m_playPause.setImageResource(R.drawable.ic_media_play);
        }
        else
            m_playPause.setImageResource(R.drawable.ic_media_pause);
    }

    private final View.OnClickListener PLAY_PAUSE = new View.OnClickListener() {
        public void onClick(View v) {
            doPlayPause();
        }
    };

    private void doPlayPause() {
        if (m_control == null) return;

        // The action follows the current playing state, not the icon currently shown.
        if (!m_control.isPlaying()) {
            if (m_playListener != null)
                m_playListener.onClick(m_playPause);
            else
                start();
        }
        else {
            if (m_pauseListener != null)
                m_pauseListener.onClick(m_playPause);
            else
                pause();
        }        
    }

    /**
     * Shows with the 2-second auto-hide, while pause() uses show(0) so the controls stay visible
     * while paused.
     */
    void start() {
        if (m_control != null) {
            show();
            m_control.start();
            updatePlayPause();
        }
    }

    void pause() {
        if (m_control != null) {
            show(0);
            m_control.pause();
            updatePlayPause();
        }
    }

    /**
     * Splits milliseconds into h/m/s. For example, 3725000 ms gives 3725 s, which is hours 1,
     * minutes 2, seconds 5, formatted as "1:02:05". 65000 ms has no hours and gives "01:05".
     */
    private String formatTime(int timeMs) {
        if (m_builder == null) {
            m_builder = new StringBuilder();
            m_formatter = new Formatter(m_builder, Locale.getDefault());
        }

        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to m_builder, so it is cleared first to keep earlier results out
        // of the string.
        m_builder.setLength(0);
        return (hours > 0) ?
                m_formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                m_formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the playback position so the handler can time its next tick; it returns 0 when there
     * is no control or a drag is in progress.
     */
    private int updateProgress() {
        if (m_control == null || m_dragging)
            return 0;

        int position = m_control.getCurrentPosition();
        int duration = m_control.getDuration();
        if (position > 0 && duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            m_progressBar.setProgress((int) pos);
            int percent = m_control.getBufferPercentage();
            m_progressBar.setSecondaryProgress(percent * 10);
        }
        else {
            m_progressBar.setProgress(0);
            m_progressBar.setSecondaryProgress(0);
        }

        m_durationText.setText(formatTime(duration));
        m_currentTimeText.setText(formatTime(position));

        return position;
    }

    /**
     * Uses the Looper of the thread that constructs the view, so all HIDE and PROGRESS work runs
     * there.
     */
    private final Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE:
                    hide();
                    break;
                case PROGRESS:
                    int pos = updateProgress();
                    boolean playing = (m_control != null) ? m_control.isPlaying() : false;
                    if (m_showing && !m_dragging && playing) {
                        // Aligns the next tick with the next whole second of playback; e.g. pos
                        // 12345 gives a delay of 1000 − 345 = 655 ms.
                        sendMessageDelayed(obtainMessage(PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener SEEK = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) cancels the auto-hide for the duration of the drag.
            show(0);
            m_handler.removeMessages(PROGRESS);
            m_dragging = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user-driven changes seek, so setProgress calls from updateProgress do not loop
            // back into seekTo.
            if (m_control == null || !fromuser) return;

            long duration = m_control.getDuration();
            // Maps per-mille back to milliseconds; e.g. duration 200000 and progress 250 give
            // 50000. long arithmetic keeps the product from overflowing.
            long pos = (duration * progress) / 1000L;

            m_control.seekTo((int) pos);
            m_currentTimeText.setText(formatTime((int) pos));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            updatePlayPause();
            updateProgress();
            show();

            // Restarts the progress loop that onStartTrackingTouch stopped.
            m_handler.sendEmptyMessage(PROGRESS);
            m_dragging = false;
        }
    };

    public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
        // A null listener hides its button, so each button's visibility tracks whether it has an
        // action.
        m_prev.setVisibility(prev != null ? VISIBLE : GONE);
        m_prevListener = prev;

        m_next.setVisibility(next != null ? VISIBLE : GONE);
        m_nextListener = next;

        updatePadding();
    }

    private final View.OnClickListener PREV_NEXT = new View.OnClickListener() {
        public void onClick(View view) {
            // A single listener serves both buttons and tells them apart by view id.
            doPrevNext(view.getId() == R.id.previous);
        }
    };

    private void doPrevNext(boolean prev) {
        if (prev) {
            if (m_prevListener != null)
                m_prevListener.onClick(m_prev);
        }
        else {
            if (m_nextListener != null)
                m_nextListener.onClick(m_next);
        }
    }

    /**
     * The duration text gets right padding equal to its left only when previous, next and
     * full-screen are all not visible; otherwise right padding is 0. Top and bottom are set to 0
     * in both cases.
     */
    private void updatePadding() {
        boolean padding = true;

        padding &= findViewById(R.id.previous).getVisibility() != VISIBLE;
        padding &= findViewById(R.id.next).getVisibility() != VISIBLE;
        padding &= findViewById(R.id.fullscreen).getVisibility() != VISIBLE;

        m_durationText.setPadding(m_durationText.getPaddingLeft(), 0, padding ? m_durationText.getPaddingLeft() : 0, 0);
    }

    /**
     * Called via the media keys.
     */
    void prev() {
        // Goes through the button's click listener, so it ends in doPrevNext with the same
        // null-listener check.
        m_prev.performClick();
    }

    /**
     * Called via the media keys.
     */
    void next() {
        m_next.performClick();
    }

    public void setFullScreen(boolean isFullScreen) {
        // The full-screen button is shown only when the argument is true.
        m_fullScreen.setVisibility(isFullScreen ? VISIBLE : GONE);

        updatePadding();
    }

    private final View.OnClickListener FULL_SCREEN = new View.OnClickListener() {
        public void onClick(View view) {
            // Flips the owning player between its original parent and full screen, depending on
            // its current state.
            if (m_player != null) {
                boolean isFullScreen = m_player.isFullScreen();
                m_player.setFullScreen(!isFullScreen);
            }
        }
    };

    /**
     * Receives VISIBLE from show() and GONE from hide(), only on actual transitions.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(View view, int visibility);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        m_visibilityListener = listener;
    }

    private void notifyVisibilityChanged(int visibility) {
        if (m_visibilityListener != null) {
            m_visibilityListener.onVisibilityChanged(this, visibility);
        }
    }

    /**
     * The 'what' codes that m_handler dispatches on.
     */
    private static final int HIDE = 1;
    private static final int PROGRESS = 2;
}
