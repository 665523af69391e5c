/*
 * Hosts a full-screen video player for one news item and moves on to the next video when playback
 * completes. onCreate reads the tag, index and news passed in, wires the player's controller and
 * the action buttons, then calls startVideo. That call may open an interstitial advert first, and
 * playback then resumes from onActivityResult. When a video finishes, withNextVideo resolves the
 * following item, caching it in m_next. A dialog counts down from five to zero and then calls
 * startNextVideo, which swaps m_news, advances m_pos and restarts the same flow.
 */
package com.solvarex.appygamer;

import android.content.Intent;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.ext.os.ParcelableReference;
import android.ext.support.ConfigurationCompat;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.widget.VideoController;
import com.solvarex.appygamer.widget.VideoPlayer;

import java.util.ArrayList;

public class VideoActivity extends BaseActivity implements BaseActivity.NewsObserver, VideoController.OnVisibilityChangeListener, VideoPlayer.OnCompletionListener, VideoPlayer.OnErrorListener
{	
	private Tag m_tag;
	
	private int m_index;
	
	private News m_news;
	
	private int m_pos;
	
	private VideoPlayer m_player;
	
	private News m_next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		
		// The caller must pass the Tag, the Integer index and the News in this order, because the
		// casts go by position.
		m_tag = (Tag)args[0];
		m_index = (Integer)args[1];
		m_news = (News)args[2];
		
		setContentView(R.layout.video);
		
		m_player = (VideoPlayer)findViewById(R.id.player);
		// The controller reports to this activity through one listener for visibility and one for
		// play-pause, and only its next button has a listener, as prev is null.
		m_player.getVideoController().setOnVisibilityChangeListener(this);
		m_player.getVideoController().setPlayPauseListeners(this, null);
		m_player.getVideoController().setPrevNextListeners(null, this);
		m_player.setOnClickListener(this);
		m_player.setOnCompletionListener(this);
		m_player.setOnErrorListener(this);
		
		findViewById(R.id.home_as_up).setOnClickListener(this);
		findViewById(R.id.rate).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		
		setNavigationBarVisibility(false);
		
		// fits system navigation
		
		fitsSystemWindows(findViewById(R.id.action_bar_), m_player.getVideoController());
		
		// setupActions needs m_news to be set, and startVideo needs the player listeners wired
		// first so that completion and error events reach this activity.
		setupActions();
		
		startVideo();
		
		registerNewsObserver(this);
	}
	
	@Override
	protected void onPause()
	{
		pauseVideo();
		
		super.onPause();
	}
	
	@Override
	protected void onResume(boolean restart)
	{
		setupActions();

		super.onResume(restart);
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterNewsObserver(this);
		
		stopVideo();
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Padding is zeroed first so the fit after a rotation starts from zero and does not build
		// on the padding applied for the old orientation.
		fitsSystemWindows(findViewById(R.id.action_bar_), m_player.getVideoController(), true);
		
		super.onConfigurationChanged(newConfig);
		
		m_player.onConfigurationChanged(newConfig);
		
		setupActions();
	}
	
	private void fitsSystemWindows(View actionBar, View videoController, boolean reset)
	{
		if (reset)
		{
			actionBar.setPadding(0, 0, 0, 0);
			videoController.setPadding(0, 0, 0, 0);
		}
		
		// fits system navigation
		
		fitsSystemWindows(actionBar, videoController);
	}
	
	private void setupActions()
	{
		// Each button is hidden when the current news is not rateable, saveable or shareable under
		// m_tag, and the save icon reflects whether the news is already saved.
		setupAction(R.id.rate, R.string.options_rate, R.drawable.ic_btn_rate, m_news.isRateable(m_tag));
		
		setupAction(R.id.save, R.string.options_save, isSavedNews(m_news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save, m_news.isSaveable(m_tag));
		
		setupAction(R.id.share, R.string.share_video, R.drawable.ic_btn_share, m_news.isShareable(m_tag));
	}
	
	private void setupAction(int buttonId, int labelId, int icon, boolean enabled)
	{
		TextView button = (TextView)findViewById(buttonId);
		
		// In portrait the button shows only its icon, with the label moved to a long-press
		// tooltip. In landscape the label is shown as text, and the long-press listener is cleared
		// so no tooltip remains from portrait.
		if (isLandscape() == false)
		{
			setTooltip(button, getString(labelId));
			
			button.setText(null);
			
			button.setCompoundDrawablePadding(0);
		}
		else
		{
			button.setOnLongClickListener(null);
			
			button.setText(getString(labelId));
			
			button.setCompoundDrawablePadding(dip(4));
		}
		
		button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		
		button.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	
	private void setTooltip(View button, String label)
	{
		button.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View button)
			{
				showTooltip(button, label);
				
				return true;
			}
		});
	}
	
	private void startActivityForResult(Class<?> activity, Object arg)
	{
		Intent intent = new Intent(this, activity);
		
		intent.putExtra("arg0", new ParcelableReference(this, arg));
		
		// Request code 1234 is the value onActivityResult matches, so the two must stay equal.
		startActivityForResult(intent, 1234);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		if (request == 1234)
		{
			switch (result)
			{
			// After the interstitial, OK or -2 starts playback and CANCELED closes the player. Any
			// other result code leaves the video unstarted.
			case RESULT_OK:
				playVideo();
				break;
				
			case RESULT_CANCELED:
				finish();
				break;
				
			case -2:
				playVideo();
				break;
			}
		}
		
		super.onActivityResult(request, result, data);
	}
	
	/**
	 * m_count is a static count of preroll requests still to skip, shared by every instance of
	 * this activity.
	 */
	private static int m_count = 0;
	
	public static boolean isCapping()
	{
		boolean capping = false;
		
		// Each call while m_count is positive uses up one skip. For example, with m_count 2 the
		// first two calls return true and the third returns false.
		if (m_count > 0)
		{
			Log.d("Skipped preroll request!");
			
			m_count--;
			
			capping = true;
		}
		
		return capping;
	}

	public static void resetCapping()
	{
		// Setting m_count to the preroll_capping value minus one means a capping of 3 skips the
		// next two requests.
		m_count = API.getInt("preroll_capping") - 1;
	}
	
	private void startVideo()
	{
		// A news item that is not a video shows the generic error and skips the read mark, the
		// stats and the advert.
		if (m_news.isVideo() == false)
		{
			showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), true);
		}
		else
		{
			// save a read news
			
			readNews(m_news, m_tag);
			
			// stats
			
			Stats.onOpenVideo(m_news, m_tag, m_pos);
			
			// blinkfeed
		
			Blinkfeed.onVideoViewed(this, m_news, m_tag);
			
			// adverts
	
			boolean startAds = false;
			
			// Only when an interstitial is actually launched is playback deferred to
			// onActivityResult. Otherwise the video plays at once.
			if (isPremium() == false && isCapping() == false)
			{
				ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "VideoInterstitial");
				
				if (adverts.size() > 0)
				{
					startActivityForResult(InterstitialActivity.class, adverts);
					
					startAds = true;
				}
			}
			
			if (startAds == false)
			{
				playVideo();
			}
		}
	}
	
	private void playVideo()
	{
		// The first media entry supplies both the link and the URL, so m_news.medias must hold at
		// least one element.
		m_player.start(m_news.medias.get(0).link, m_news.medias.get(0).url);
	}
	
	private void pauseVideo()
	{
		m_player.pause();
	}
	
	private void restartVideo()
	{
		m_player.restart();
	}
	
	private void stopVideo()
	{
		m_player.stop();
	}
	
	private void showController()
	{
		m_player.getVideoController().show();
	}
	
	private void hideController()
	{
		m_player.getVideoController().hide();
	}
	
	private void toggleController()
	{
		m_player.getVideoController().toggle();
	}
	
	private void showProgress()
	{
		m_player.showProgress();
	}
	
	private void fadeIn(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			view.setVisibility(View.VISIBLE);
			
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		}
	}
	
	private void fadeOut(View view)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			// The animation starts before the view is set to GONE, and only a visible view is
			// faded, so repeated calls do nothing.
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNewsSaved(News news) {}
	
	@Override
	public void onNewsDeleted(News news) {}
	
	@Override
	public void onNewsRated(News news, int newRate)
	{
		// Only the rating fields are copied, and only when the changed item has the same id as the
		// one shown.
		if (m_news != null && m_news.id == news.id)
		{
			m_news.ratings = news.ratings;
			m_news.rates = news.rates;
		}
	}
	
	@Override
	public void onNewsUnrated(News news, int oldRate)
	{
		// Unrating refreshes the same two fields, so it reuses the rating handler.
		onNewsRated(news, oldRate);
	}
	
	@Override
	protected void onSystemUiVisibilityChange(int visibility)
	{
		boolean visible = m_player.getVideoController().isShowing();
		
		// The action bar and the controller follow the system UI: both show when the UI becomes
		// visible, and otherwise both hide.
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
		{
			setActionBarVisibility(true);
			
			if (visible == false)
				showController();
		}
		else
		{
			setActionBarVisibility(false);
			
			if (visible == true)
				hideController();
		}
	}
	
	@Override
	public void onVisibilityChanged(View controller, int visibility)
	{
		// The navigation bar follows the controller, which keeps the two in step with
		// onSystemUiVisibilityChange.
		setNavigationBarVisibility(visibility == View.VISIBLE);
	}
	
	@Override
	public void onCompletion()
	{
		Stats.onVideoCompleted(m_news);
		
		showNextVideo();
	}
	
	@Override
	public void onError(String message)
	{
		showErrorMessage(message, true);
	}

	@Override
	protected boolean onClick(int action)
	{
		switch (action)
		{
		case R.id.rate:
			if (m_news != null)
			{
				pauseVideo();
				
				startActivity(MoodsActivity.class, new Object[] { m_news, true });
			}
			return true;
			
		case R.id.save:
			if (m_news != null)
			{
				if (isSavedNews(m_news) == false)
				{
					saveNews(m_news);

					// stats
					
					Stats.onSaveNews(m_news);
					
					// feedback
					
					makeToast(getString(R.string.news_saved));
				}
				else
				{
					// stats
					
					Stats.onDeleteNews(m_news);

					// feedback
					
					makeToast(getString(R.string.news_deleted));
					
					deleteNews(m_news);
				}
			}
			
			// Refreshing the actions after either branch swaps the save icon between saved and
			// unsaved.
			setupActions();
			
			return true;
			
		case R.id.share:
			if (m_news != null)
			{
				pauseVideo();
				
				startActivity(ShareActivity.class, new Object[] { m_news, 0, true });
			}
			return true;
			
		case R.id.play:
			hideNextVideo(false);
			restartVideo();
			return true;
			
		case R.id.player:
			// A tap on the player while the next-video dialog is up dismisses the dialog rather
			// than toggling the controller.
			if (isShowingNextVideo() == true)
			{
				hideNextVideo(true);
			}
			else
			{
				toggleController();
			}
			return true;

		case R.id.next:
		case R.id.dialog_content:
			// The current video is stopped before the next one is fetched, and a progress
			// indicator covers the fetch.
			stopVideo();
			hideNextVideo(false);
			showProgress();
			startNextVideo();
			return true;
			
		// Taps on the dialog background are consumed so that they do nothing.
		case R.id.dialog:
			return true;
		}
		
		return false;
	}
	
	private int computePreviewWidth()
	{
		int smallestWidth = ConfigurationCompat.smallestScreenWidthDp(this);
		
		// The preview takes 80% of the smallest screen width, so a dip result of 1080 gives 864.
		return dip(smallestWidth) * 80 / 100;
	}
	
	private int computePreviewHeight()
	{
		int w = getResources().getDimensionPixelSize(R.dimen.video_preview_width);
		int h = getResources().getDimensionPixelSize(R.dimen.video_preview_height);
		
		int previewWidth = computePreviewWidth();
		
		// The height keeps the aspect ratio of the preview dimensions. For example, w 320, h 180
		// and a width of 864 give 180*864/320 = 486. Multiplying before dividing avoids losing
		// precision in integer division.
		return  h * previewWidth / w;
	}

	private void populateView(View item, News news)
	{
		int w = computePreviewWidth();
		int h = computePreviewHeight();
		
		item.getLayoutParams().width = w;
		item.getLayoutParams().height = h;
		
		item.setOnClickListener(this);
		
		// icons
		
		ImageView icon = (ImageView)item.findViewById(R.id.icon);
		
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(this, news, 16));
		
		// headers
		
		TextView provider = (TextView)item.findViewById(R.id.provider);
		
		provider.setText(news.provName);
		
		TextView date = (TextView)item.findViewById(R.id.date);
		
		date.setText(DateUtils.getRelativeTimeSpanString(this, news.pubDate, API.currentTimeMillis()));
		
		// headlines
		
		TextView title = (TextView)item.findViewById(R.id.title);
		
		title.setText(news.title);

		// image
		
		ImageView img = (ImageView)item.findViewById(R.id.img);
		
		String url = API.getImageUrl(this, news.medias.get(0).url, w, h, 34);

		ImageViewUtils.setImageBitmap(img, url);
		
		// moods & ratings
		
		View mood = item.findViewById(R.id.mood);
		
		mood.setVisibility(View.GONE);
		
		View ratings = item.findViewById(R.id.ratings);
		
		ratings.setVisibility(View.GONE);
		
		// play
		
		View play = item.findViewById(R.id.play);
		
		play.setVisibility(View.VISIBLE);
	}
	
	private void showNextVideo()
	{
		withNextVideo(new Task()
		{
			@Override
			public void run(News news)
			{
				if (news != null)
				{
					// build view
					
					View view = findViewById(R.id.dialog);
					
					populateView(view.findViewById(R.id.dialog_content), news);
					
					view.setOnClickListener(VideoActivity.this);
					
					// schedule
					
					scheduleNextVideo(view, 5);
					
					// fades in
					
					fadeIn(view);
				}
			}
		});
	}
	
	private void hideNextVideo(boolean fadeout)
	{
		View view = findViewById(R.id.dialog);
		
		if (fadeout == true)
		{
			fadeOut(view);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}
	
	private void startNextVideo()
	{
		withNextVideo(new Task()
		{
			@Override
			public void run(News news)
			{
				if (news == null)
				{
					finish();
				}
				else
				{
					m_news = news;
					// m_next is cleared so that the next lookup is resolved relative to the new
					// m_news and not the one just finished.
					m_pos = m_pos + 1;
					m_next = null;
					
					setupActions();
					startVideo();
				}
			}
		});
	}
	
	private boolean isShowingNextVideo()
	{
		View view = findViewById(R.id.dialog);
		
		return view.getVisibility() == View.VISIBLE;
	}
	
	private interface Task
	{
		void run(News nextNews);
	}
	
	private void withNextVideo(final Task task)
	{
		// A cached next item is used at once, and any exception from the task is logged and shown
		// as a toast rather than thrown. A null result is never cached, so it is looked up again
		// on the following call.
		if (m_next != null)
		{
			try
			{
				task.run(m_next);
			}
			catch (Exception e)
			{
				Log.e(e);
				
				makeToast(Log.getThrowableString(e));
			}
		}
		else
		{
			new AsyncTask<News>(this)
			{
				private Exception m_error;
				
				@Override
				protected void doInBackground() throws Exception
				{
					try
					{
						// For tag id -1002 the next video is found by scanning the saved news list
						// after the current item.
						if (m_tag.id == -1002)
						{
							ArrayList<News> list = getSavedNews();
							
							publishProgress(findNextVideo(list, m_news));
						}
						else
						if (m_tag.id == -1015)
						{
							ArrayList<News> list = API.getFlow(VideoActivity.this, m_tag, 1, m_news.id, Integer.MAX_VALUE, false);
							
							publishProgress(findNextVideo(list, m_news));
						}
						else
						{
							// The index is moved into a range marked by bit 0x100 while the sign
							// is kept. For example, 3 becomes 3|0x100 = 259, and -3 becomes
							// -(3|0x100) = -259.
							int index = m_index < 0 ?
								-(-m_index | 0x100) :
								m_index | 0x100;
							
							ArrayList<News> list = API.getFlow(VideoActivity.this, m_tag, index, m_news.id, 1, false);
							
							// This branch asks for a single item and takes the first one, or null
							// when the result is empty.
							publishProgress(list.size() > 0 ? list.get(0) : null);
						}
					}
					catch (Exception e)
					{
						// A failure publishes null, and onProgressUpdate then reports m_error
						// through onError instead of running the task.
						m_error = e;
						
						publishProgress((News)null);
					}
				}
				
				@Override
				protected void onProgressUpdate(News nextNews)
				{
					// Results that arrive after the activity is destroyed are dropped, so the task
					// never touches a destroyed activity.
					if (VideoActivity.this.isDestroyed() == false)
					{
						if (m_error != null)
						{
							Log.e(m_error);
							
							VideoActivity.this.onError(Log.getThrowableString(m_error));
						}
						else
						{
							m_next = nextNews;
							
							task.run(m_next);
						}
					}
				}
			}.execute();
		}
	}
	
	private News findNextVideo(ArrayList<News> list, News news)
	{
		News nextNews = null;
		
		boolean found = false;
		
		// The result is the first video item after the one whose id matches. It is null when the
		// current item is absent from the list or no video follows it.
		for (News item : list)
		{
			if (found == false)
			{
				if (item.id == news.id)
					found = true;
			}
			else
			if (item.isVideo() == true)
			{
				nextNews = item;
				break;
			}
		}
		
		return nextNews;
	}
	
	private void scheduleNextVideo(final View view, final int count)
	{
		// update label
		
		TextView title = (TextView)view.findViewById(R.id.dialog_title);
		
		title.setText(getString(R.string.next_video, count));
		
		// schedule or start
		
		if (count == 0)
		{
			// Count zero triggers the same path as tapping next: stop the video, hide the dialog,
			// show progress and start the next video.
			onClick(R.id.next);
		}
		else
		{
			postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The countdown stops once the activity is destroyed or the dialog is hidden,
					// for example when the user taps play or dismisses it.
					if (isDestroyed() == false && isShowingNextVideo() == true)
						scheduleNextVideo(view, count - 1);
				}
			},
			1000/*millis*/);
		}
	}
}
