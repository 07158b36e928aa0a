/*
 * Connects Unity script calls to the KPManager singleton, moving every call onto the Android UI
 * thread with runOnUiThread. kiipInit must run before the other kiip methods, because they all
 * call KPManager.getInstance(), which stays null until kiipInit's runnable has registered a
 * manager. Each request reports back through one of the listener fields, which logs the outcome
 * and asks the manager to show any returned resource. A started session also begins location
 * updates that are forwarded to the manager. As the manager's view listener, this class also tells
 * Unity to pause the game while a fullscreen view is shown and to resume it afterwards.
 */
package com.belratec.kiip;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import me.lorlato.android.util.LocationHelper;
import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;
import me.lorlato.api.KPSettings;

public class Binding implements KPManager.KPViewListener
{
	private String appKey;
	private String appSecret;
	private String achievementId;
	private String leaderboardId;
	private int score = 0;
	
	public void kiipInit(String id, String secret)
	{
		this.appKey = id;
		this.appSecret = secret;
		
		// The manager is built on the UI thread because its constructor creates a Handler bound to
		// the calling thread's Looper, so the manager's main handler posts to the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{ 
			public void run() 
			{
				KPManager kpManager = new KPManager(UnityPlayer.currentActivity, new KPSettings(appKey, appSecret));
				KPManager.setInstance(kpManager);
				KPManager.getInstance().setContext(UnityPlayer.currentActivity);
				// Binding.this registers the outer instance as the view listener, not the
				// anonymous Runnable.
				KPManager.getInstance().setKPViewListener(Binding.this);
			}
		});
	}
        
	public void kiipStartSession()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// KPManager ignores this call while a start is already pending or a session token
				// exists, so calling it twice opens only one session.
				KPManager.getInstance().startSession(mStartSessionListener);
			}
		});
	}

    // Ends the current Kiip session on the UI thread.
	public void kiipEndSession()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// KPManager returns without a request or a callback when no session token is held.
				KPManager.getInstance().endSession(mEndSessionListener);
			}
		});
	}

    // Unlocks an achievement on the UI thread.
	public void kiipUnlockAchievement(String achievementId)
	{
		this.achievementId = achievementId;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Without a session, nothing happens and no listener is called. An id missing from
				// the session's achievement list leads to onError with code 0, and an achievement
				// already unlocked leads to onFinished with a null resource, both without a
				// network request.
				KPManager.getInstance().unlockAchievement(achievementId, mUnlockAchievementListener);
			}
		});
	}

    // Submits a score to a leaderboard on the UI thread.
	public void kiipUpdateLeaderboard(int score, String leaderboardId)
	{
		this.leaderboardId = leaderboardId;
		this.score = score;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The same local checks as unlockAchievement apply, using the session's
				// leaderboard list.
				KPManager.getInstance().saveLeaderboard(leaderboardId, score, mUpdateLeaderboardListener);
			}
		});
	}

    // Shows any promo from the new session, notifies Unity and starts location updates.
    private KPManager.KPRequestListener<KPResource> mStartSessionListener = new KPManager.KPRequestListener<KPResource>() {
        public void onFinished(KPManager manager, KPResource resource) {
			if (resource != null) {
				log("Start Session Finished w/ Promo");
            } else {
				log("Start Session Finished No Promo");
            }
			// showResource returns false without showing anything when the manager's activity is
			// null or finishing.
			manager.showResource(resource);
			// This calls the onSessionStart method on the Unity GameObject named "Main Camera",
			// whether or not a promo came back.
			UnityPlayer.UnitySendMessage("Main Camera", "onSessionStart", "");
			// LocationHelper stops listening after its default 30-second timeout and may report a
			// null location, which setUserLocation ignores.
			new LocationHelper(UnityPlayer.currentActivity).requestLocationUpdates(mLocationListener);
        }

        // On failure, Unity gets no message and no location updates are started.
        public void onError(int errorCode, String errorMessage) {
			log("Start Session Failed: (" + errorCode + ") " + errorMessage);
        }
    };

    private KPManager.KPRequestListener<KPResource> mEndSessionListener = new KPManager.KPRequestListener<KPResource>() {
        public void onFinished(KPManager manager, KPResource resource) {
			log("End Session Finished");
			manager.showResource(resource);
        }

        public void onError(int errorCode, String errorMessage) {
			log("End Session Failed: (" + errorCode + ") " + errorMessage);
        }
    };

    private KPManager.KPRequestListener<KPResource> mUnlockAchievementListener = new KPManager.KPRequestListener<KPResource>() {
        public void onFinished(KPManager manager, KPResource resource) {
			log("Achievement Unlocked");
			manager.showResource(resource);
        }

        public void onError(int errorCode, String errorMessage) {
			log("Unlock Achievement Failed: (" + errorCode + ") " + errorMessage);
        }
    };

    private KPManager.KPRequestListener<KPResource> mUpdateLeaderboardListener = new KPManager.KPRequestListener<KPResource>() {
        public void onFinished(KPManager manager, KPResource resource) {
			log("Leaderboard Updated");
			manager.showResource(resource);
        }

        public void onError(int errorCode, String errorMessage) {
			log("Update Leaderboard Failed: (" + errorCode + ") " + errorMessage);
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // A null location, or one that arrives before a session token exists, makes
            // setUserLocation return without a request.
            KPManager.getInstance().setUserLocation(location, null);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

	@Override
	public void onNotificationDidShow(KPResource resource)
	{
		log("NotificationDidShow");
	}

	@Override
	public void onNotificationDidDismiss(KPResource resource, boolean clicked)
	{
		log("NotificationDidDismiss(" + clicked + ")");
	}

	@Override
	public void onFullscreenDidShow(KPResource resource)
	{
		log("FullscreenDidShow");
		// The game is paused while the fullscreen view covers it, and onFullscreenDidDismiss
		// resumes it.
		UnityPlayer.UnitySendMessage("Main Camera", "pauseGame", "onFullscreenDidShow: pauseGame");
	}

	@Override
	public void onFullscreenDidDismiss(KPResource resource)
	{
		log("FullscreenDidDismiss");
		UnityPlayer.UnitySendMessage("Main Camera", "resumeGame", "onFullscreenDidDismiss: resumeGame");
	}
	
	/**
	 * Writes a verbose log line tagged "kiipbinding"; nothing appears on screen.
	 */
	private void log(String message)
	{
		Log.v("kiipbinding", message);
	}
}
