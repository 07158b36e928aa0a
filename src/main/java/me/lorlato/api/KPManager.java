/*
 * Acts as the central entry point of the SDK, keeping one process-wide instance through
 * setInstance and getInstance. It owns a SessionClient for server calls, a NotificationLoader for
 * reward notifications and a ViewManager bound to the current Activity. A session exists exactly
 * while the SessionClient's token is non-null. Most request methods return silently, with no
 * callback, until SessionCallback sets that token. The achievement and leaderboard maps that
 * SessionCallback fills let unlock and save requests be rejected or answered locally before any
 * network call.
 */
package me.lorlato.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.NotificationLoader;
import me.lorlato.sdk.core.SessionClient;
import me.lorlato.sdk.core.ViewManager;

public final class KPManager
{
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.0.10-1 2011-11-22";

    /**
     * getInstance returns null until setInstance runs, and again after destroy clears it.
     */
    private static KPManager instance;

    ViewManager viewManager;
    private SwarmListener swarmListener;
    private ContentListener contentListener;

    private int notificationResource = -1;

    /**
     * setContext sets this and destroy clears it, and showResource refuses to show anything while
     * it is null.
     */
    Activity activity;
    final Context appContext;
    KPViewListener viewListener;

    public static void setInstance(KPManager kiip)
    {
        instance = kiip;
    }

    public static KPManager getInstance()
    {
        return instance;
    }



    /**
     * Created in the constructor with the calling thread's Looper, so the constructor must run on
     * a thread that has one. Handler's no-argument constructor throws otherwise.
     */
    final Handler mainHandler;
    final SessionClient sessionClient;
    final NotificationLoader notificationLoader;
    Map<String, Achievement> achievements;
    Map<String, Leaderboard> leaderboards;
    float density;
    /**
     * beginSession sets this inside the lock, and SessionCallback clears it outside the lock on
     * success or failure. It is volatile so that both threads see the current value.
     */
    volatile boolean startingSession = false;
    /**
     * Guards only the check and set in beginSession, so two concurrent callers cannot both start a
     * session.
     */
    private Object lock = new Object();

    public static interface ContentListener {
    }

    public static interface SwarmListener {
    }

    public static interface KPResourceListener
    {
        public void onPromo(KPManager manager, KPResource resource);

        public void onReward(KPManager manager, String rewardUrl, KPResource resource);
    }

    public enum KPPosition
    {
        NOTIFICATION_TOP_CENTER, NOTIFICATION_BOTTOM_CENTER,
        FULLSCREEN;
    }

    public static interface KPViewListener {
        public void onNotificationDidShow(KPResource resource);
        public void onNotificationDidDismiss(KPResource resource, boolean clicked);
        public void onFullscreenDidShow(KPResource resource);
        public void onFullscreenDidDismiss(KPResource resource);
    }

    public static interface KPRequestListener<T> {
        public void onFinished(KPManager manager, T response);
        public void onError(int errorCode, String errorDescription);
    }

    private ViewManager.UiListener uiListener = new ViewUiListener(this);

    public KPManager(Context context, KPSettings settings)
    {
        this.appContext = context.getApplicationContext();

        this.mainHandler = new Handler();

        this.sessionClient = new SessionClient(context, settings).setUserAgent(buildUserAgent(context));
        this.notificationLoader = new NotificationLoader();

        achievements = new HashMap<String, Achievement>();
        leaderboards = new HashMap<String, Leaderboard>();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;

        // Each new manager replaces the global ResourceCache that SessionCallback later reads and
        // deletes from.
        ResourceCache.setInstance(new ResourceCache(context, "kiip"));
    }

    public final void setContext(Activity activity) {
        // The activity must be non-null, or equals throws. Passing the same activity again skips
        // the orientation update and view reattachment.
        if (activity.equals(this.activity)) {
            return;
        }
        this.activity = activity;
        setInterfaceOrientation(activity.getResources().getConfiguration().orientation);
        // The first call creates the ViewManager. Later calls move the existing one to the new
        // activity by detaching it, attaching it again and resuming it.
        if (viewManager == null) {
            this.viewManager = new ViewManager(activity, mainHandler, uiListener);
        } else {
            viewManager.detach();
            viewManager.attach(activity, mainHandler);
            viewManager.resume();
        }
    }

    public final KPManager setKPViewListener(KPViewListener listener)
    {
        viewListener = listener;
        return this;
    }

    public final KPManager setSwarmListener(SwarmListener listener)
    {
        this.swarmListener = listener;
        return this;
    }

    public final KPManager setContentListener(ContentListener listener)
    {
        this.contentListener = listener;
        return this;
    }

    public final KPManager setNotificationResource(int resId)
    {
        this.notificationResource = resId;
        return this;
    }

    public final int getNotificationResource()
    {
        return notificationResource;
    }

    public final KPManager startSession(KPRequestListener<KPResource> callback, String... customIds)
    {
        return beginSession(callback, customIds);
    }

    /**
     * For example, if a first call sets startingSession and sends the request, a second call made
     * before the reply returns at once, and its callback is never invoked.
     */
    private KPManager beginSession(KPRequestListener<KPResource> callback, String... customIds)
    {
        synchronized (lock) {
            if (startingSession || isAuthenticated()) {
                return this;
            }
            startingSession = true;
        }

        if (!isAuthenticated()) {
            sessionClient.startSession(new SessionCallback(this, callback), customIds);
        }
        return this;


    }

    public final void endSession(KPRequestListener<?> callback)
    {
        if (!isAuthenticated()) return;
        sessionClient.endSession((callback == null) ? null : new EndSessionCallback(this, callback));
        // The token is cleared as soon as the request is handed to SessionClient, so
        // isAuthenticated turns false before the server replies and later requests become no-ops.
        sessionClient.sessionToken = null;
    }

    public final void destroy(KPRequestListener<?> callback)
    {
        endSession(callback);
        // This assumes setContext has run, since the view manager is only created there.
        viewManager.detach();

        activity = null;
        instance = null;
    }

    public final void setUserLocation(Location location, KPRequestListener<?> callback)
    {
        // Both early returns skip the callback entirely.
        if (!isAuthenticated() || location == null) return;
        sessionClient.updateLocation(location, new LocationCallback(this, callback));
    }


    public final void setUserInfo(Map<String, String> userInfo)
    {
        if (!isAuthenticated()) return;
        sessionClient.setUserInfo(userInfo);
    }


    public final void unlockAchievement(String achievementId, KPRequestListener<KPResource> callback, String... customIds)
    {
        if (!isAuthenticated()) return;
        Achievement achievement = achievements.get(achievementId);
        if (achievement == null) {
            // These local branches call the callback synchronously, so it must be non-null here,
            // while AchievementCallback tolerates a null listener.
            callback.onError(0, "Invalid achievement_id: " + achievementId);
            return;
        } else if (achievement.unlocked) {
            callback.onFinished(this, null);
            return;
        }
        sessionClient.unlockAchievement(achievementId, new AchievementCallback(this, callback), customIds);
    }

    public final void saveLeaderboard(String leaderboardId, int score, KPRequestListener<KPResource> callback, String... customIds)
    {
        if (!isAuthenticated()) return;
        Leaderboard leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            callback.onError(0, "Invalid leaderboard_id: " + leaderboardId);
            return;
        } else if (leaderboard.unlocked) {
            callback.onFinished(this, null);
            return;
        }
        sessionClient.saveLeaderboard(leaderboardId, score, new LeaderboardCallback(this, callback), customIds);
    }


    public final void getActivePromos(KPRequestListener<List<Map<String, String>>> callback)
    {
        if (!isAuthenticated()) return;
        // A null callback is passed through as a null handler rather than being wrapped.
        sessionClient.getActivePromos((callback == null) ? null : new PromosCallback(this, callback));
    }


    public final boolean showResource(KPResource resource)
    {
        return (activity == null || activity.isFinishing()) ? false : viewManager.show(resource);
    }

    public final void setInterfaceOrientation(int orientation)
    {
        // For example, ORIENTATION_SQUARE and ORIENTATION_UNDEFINED both map to "portrait". Any
        // value outside the four listed throws, and setContext would pass that exception on.
        switch (orientation) {
        case Configuration.ORIENTATION_UNDEFINED:
        case Configuration.ORIENTATION_PORTRAIT:
        case Configuration.ORIENTATION_SQUARE:
            sessionClient.orientation = "portrait";
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            sessionClient.orientation = "landscape";
            break;
        default: throw new RuntimeException("Invalid Orientation");
        }
    }

    public final boolean isNetworkConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public final boolean isAuthenticated()
    {
        return (sessionClient.sessionToken != null);
    }

    // Builds the user agent from the OS, locale, device, app package and SDK version
    private final static String buildUserAgent(Context context) {
        // If the package lookup fails, these defaults remain, so the agent carries an empty
        // package name, version code -1 and an empty version name.
        String packageName = "";
        String versionName = "";
        int versionCode = -1;
        try {
            packageName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        // The parts are joined with "; ": OS release, default locale, model/device, the app's
        // package and version, then the SDK version constants.
        return "Android "+Build.VERSION.RELEASE+"; "+Locale.getDefault()+"; "+Build.MODEL+"/"+Build.DEVICE+"; "+packageName+" "+versionCode+" "+versionName+"; Kiip/Java "+VERSION_CODE+" "+VERSION_NAME;
    }

}
