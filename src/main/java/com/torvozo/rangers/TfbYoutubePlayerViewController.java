/*
 * Shows a fullscreen YouTube video over the native activity and takes it down again.
 * createFullScreenView swaps the activity's content for a black container that holds a
 * YouTubePlayerFragment, pushes a back-button handler and starts player initialization.
 * onInitializationSuccess then stores the player in static state and cues or loads the requested
 * video. Requests made before a player exists are kept: a video id, and a flag asking to play.
 * stopVideoAndCloseView runs when a video ends or back is pressed; it swaps in an empty
 * transparent layout and clears all static state.
 */
package com.torvozo.rangers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activision.skylanders.trapteam.TfbNativeActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class TfbYoutubePlayerViewController implements YouTubePlayer.OnInitializedListener
{
	public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
	public static final String YOUTUBE_FRAGMENT_ID = "tfb_youtube_fragment";
	/**
	 * Id given to the container layout, so the fragment transaction can add the player into it.
	 */
	public static final int YOUTUBE_VIEW_ID = 32854;
	private static YouTubePlayer youtubePlayer = null;
	private static String loadYouTubeVideoId = null;
	private static boolean shouldPlayVideoWhenReady = false;

	/**
	 * True while a player exists or a play request is pending, so a video still waiting on
	 * initialization counts as playing.
	 */
	public static boolean isYouTubePlaying()
	{
		if (shouldPlayVideoWhenReady == true || youtubePlayer != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * The id is kept even when there is no player yet, so onInitializationSuccess can cue it
	 * later. With a player present, it is cued at once but not played.
	 */
	public static void loadYouTubeVideoWhenReady(String videoId)
	{
		loadYouTubeVideoId = videoId;
		if (youtubePlayer != null)
		{
			youtubePlayer.cueVideo(loadYouTubeVideoId);
		}
	}

	public static void playYouTubeVideo()
	{
		if (youtubePlayer != null)
		{
			youtubePlayer.play();
		}
		else
		{
			// This pending request is used by onInitializationSuccess, which then loads, and so
			// starts, the kept video instead of only cueing it.
			shouldPlayVideoWhenReady = true;
		}
	}

	/**
	 * Puts the class back in its starting state, so the next createFullScreenView begins with no
	 * player, no video id and no pending play.
	 */
	public static void resetState()
	{
		youtubePlayer = null;
		loadYouTubeVideoId = null;
		shouldPlayVideoWhenReady = false;
	}

	public static void stopVideoAndCloseView(boolean backButtonPressedDismiss)
	{
		final Activity activity = TfbNativeActivity.getInstance();
		if (activity != null)
		{
			// Only a dismissal not caused by the back button pops the player fragment here and
			// removes the handler pushed in createFullScreenView.
			if (backButtonPressedDismiss == false)
			{
				FragmentManager fm = activity.getFragmentManager();
				fm.popBackStack();
				TfbNativeActivity.popBackButtonOverrideHandler(youtubeBackButtonHandler);
			}
			// The content swap runs on the UI thread and looks up the activity again there, since
			// it may be gone by then. resetState below runs at once on the calling thread, before
			// the swap.
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Activity activity = TfbNativeActivity.getInstance();
					if (activity != null)
					{
						ViewGroup.LayoutParams backgroundGroupLayoutParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						LinearLayout backgroundGroupLayout = new LinearLayout(activity);
						backgroundGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
						backgroundGroupLayout.setLayoutParams(backgroundGroupLayoutParams);
						backgroundGroupLayout.setBackgroundColor(Color.TRANSPARENT);
						backgroundGroupLayout.setAlpha(0.0f);

						// Replacing the content view takes the black player container off the
						// screen.
						activity.setContentView(backgroundGroupLayout, backgroundGroupLayoutParams);
					}
				}
			});
		}

		resetState();
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youtubeResult)
	{
		Log.i("TfbYoutubePlayerViewController",
				String.format("TfbYoutubePlayerViewController::onInitializationFailure : %s", youtubeResult.toString()));
		// With no player to come, the black container is closed and the pending play request cleared.
		stopVideoAndCloseView(false);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youtubePlayerParam, boolean wasRestored)
	{
		// A restored player is ignored, so the static state is set only by a fresh initialization.
		if (wasRestored == false)
		{
			youtubePlayer = youtubePlayerParam;

			youtubePlayer.setPlayerStateChangeListener(youtubeStateChangeListener);
			// Fullscreen with the chromeless style shows the video without player controls.
			youtubePlayer.setFullscreen(true);
			youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

			if (loadYouTubeVideoId != null)
			{
				// A pending play request loads the video, which starts playback, and clears the
				// flag; otherwise the video is only cued. If no id was recorded, nothing is queued
				// and the play flag stays set.
				if (shouldPlayVideoWhenReady == true)
				{
					shouldPlayVideoWhenReady = false;
					youtubePlayer.loadVideo(loadYouTubeVideoId);
				}
				else
				{
					youtubePlayer.cueVideo(loadYouTubeVideoId);
				}
			}
		}
	}

	/**
	 * Logs a warning but carries on when a player still exists; that reference is replaced once
	 * the new player initializes.
	 */
	public static void createFullScreenView()
	{
		if (youtubePlayer != null)
		{
			Log.i("ERROR",
					"TfbYoutubePlayerViewController::createFullScreenView : Attempting to create a new fullscreen youtube view before one is released");
		}

		final Activity activity = TfbNativeActivity.getInstance();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Activity activity = TfbNativeActivity.getInstance();
					if (activity != null)
					{
						ViewGroup.LayoutParams youtubeGroupLayoutParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						LinearLayout youtubeGroupLayout = new LinearLayout(activity);
						youtubeGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
						youtubeGroupLayout.setLayoutParams(youtubeGroupLayoutParams);
						youtubeGroupLayout.setBackgroundColor(Color.BLACK);
						youtubeGroupLayout.setAlpha(1.0f);
						youtubeGroupLayout.setId(YOUTUBE_VIEW_ID);

						// The container must be the content view before the transaction runs,
						// because the fragment is added by the container's id.
						activity.setContentView(youtubeGroupLayout, youtubeGroupLayoutParams);

						FragmentManager fm = activity.getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						YouTubePlayerFragment youtubeFragment = new YouTubePlayerFragment();
						ft.add(youtubeGroupLayout.getId(), youtubeFragment, YOUTUBE_FRAGMENT_ID);
						// Adding to the back stack lets stopVideoAndCloseView remove the fragment
						// with popBackStack.
						ft.addToBackStack(null);
						ft.commit();
						
						TfbNativeActivity.pushBackButtonOverrideHandler(youtubeBackButtonHandler);
						
						// A new listener instance is passed, but its results go into the static
						// fields that all instances share.
						youtubeFragment.initialize(YOUTUBE_DEVELOPER_KEY, new TfbYoutubePlayerViewController());
					}
				}
			});
		}
	}

	/**
	 * Only the end of a video does anything. It closes the view as a dismissal not caused by the
	 * back button, which pops the fragment and removes the handler.
	 */
	public static YouTubePlayer.PlayerStateChangeListener youtubeStateChangeListener = 
			new YouTubePlayer.PlayerStateChangeListener()
	{
		@Override
		public void onAdStarted()
		{
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason)
		{
		}

		@Override
		public void onLoaded(String videoId)
		{
		}

		@Override
		public void onLoading()
		{
		}

		@Override
		public void onVideoEnded()
		{
			TfbYoutubePlayerViewController.stopVideoAndCloseView(false);
		}

		@Override
		public void onVideoStarted()
		{
		}
	};
	
	public static TfbNativeActivity.BackButtonOverrideHandler youtubeBackButtonHandler = 
			new TfbNativeActivity.BackButtonOverrideHandler()
	{
		// Always consumes the back press, and closes the player only while the tagged fragment can
		// still be found.
		@Override
		public boolean onBackPressed()
		{
			Activity activity = TfbNativeActivity.getInstance();
			if (activity != null)
			{
				FragmentManager fm = activity.getFragmentManager();
				Fragment youtubeFragment = fm.findFragmentByTag(TfbYoutubePlayerViewController.YOUTUBE_FRAGMENT_ID);
				if (youtubeFragment != null)
				{
					TfbYoutubePlayerViewController.stopVideoAndCloseView(true);
				}
			}
			
			return true;
		}
		
	};
}
