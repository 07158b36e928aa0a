/*
 * Drives the SDK the way the Unity game does, through Binding, against a local reward server.
 * Tests check the manager's state, the server's request log, Robolectric's log lines and what the
 * game's side prints to standard output. Before each test a fresh server and activity are started
 * and kiipInit runs, with standard output captured into a buffer and restored afterwards. The
 * helpers wait for the log line a call ends with and match requests by their logged prefix.
 */
package me.lorlato.api;

import static me.lorlato.api.GameHost.KEY;
import static me.lorlato.api.GameHost.SECRET;
import static me.lorlato.api.GameHost.await;
import static me.lorlato.api.GameHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratec.kiip.Binding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.NotificationLoader;
import server.RewardServer;

/**
 * The calls as the Unity game drives them through Binding, against the reward server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTest
{
    private final PrintStream console = System.out;
    /**
     * Holds what the game's side prints, such as the onSessionStart and pauseGame lines.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private RewardServer server;
    private Activity activity;
    private Binding binding = new Binding();
    private KPManager manager;

    @Before
    public void startGame() throws Exception
    {
        // Redirected before kiipInit, so lines printed during init are captured too. Autoflush
        // makes each println visible at once.
        System.setOut(new PrintStream(unity, true));
        server = GameHost.startServer();
        activity = GameHost.startGame();
        binding.kiipInit(KEY, SECRET);
        // Read after kiipInit, which sets the singleton the tests inspect.
        manager = KPManager.getInstance();
    }

    @After
    public void stopServer()
    {
        System.setOut(console);
        server.stop();
    }

    @Test
    public void initBuildsTheManagerAndAttachesIt()
    {
        assertNotNull(manager);
        assertSame(activity, manager.activity);
        assertSame(binding, manager.viewListener);
        assertEquals("portrait", manager.sessionClient.orientation);
    }

    @Test
    public void sessionStartKeepsTheSessionShowsTheRewardAndSendsTheLocation() throws Exception
    {
        startSession();
        assertTrue(logged("Start Session Finished w/ Promo"));
        assertTrue(manager.isAuthenticated());
        // The session answer gives two achievements; veteran comes back unlocked and the
        // high_score leaderboard does not.
        assertEquals(2, manager.achievements.size());
        assertTrue(manager.achievements.get("veteran").unlocked);
        assertFalse(manager.leaderboards.get("high_score").unlocked);
        assertTrue(unity.toString().contains("unity: Main Camera.onSessionStart()"));
        // The session start's reward shows right away as a TextView with its message.
        assertEquals("Welcome back: 50 bonus coins", ((TextView) manager.viewManager.current().view).getText().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(20);
        // A simulated GPS fix should lead to a POST /location. The expected prefix lists fields
        // alphabetically, not in the order the form adds them.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The post runs on its own thread, so the test polls for it instead of asserting at once.
        await(sent("POST /location {accuracy=20.0, app_key=demo-app-key, app_secret=demo-app-secret, latitude=48.85"));
    }

    @Test
    public void aWrongSecretEndsInTheStartFailedLine() throws Exception
    {
        // Re-initialising replaces the manager, so it is read again through getInstance and not
        // through the field.
        binding.kiipInit(KEY, "wrong");
        startSession();
        assertTrue(logged("Start Session Failed: (401) Invalid app key or secret"));
        assertFalse(KPManager.getInstance().isAuthenticated());
    }

    @Test
    public void endingTheSessionClearsTheToken() throws Exception
    {
        startSession();
        String token = manager.sessionClient.sessionToken;
        binding.kiipEndSession();
        // isAuthenticated is false at once, before the end request's answer arrives.
        assertFalse(manager.isAuthenticated());
        await(() -> logged("End Session Finished"));
        // The logged end request still carries the token held before the call.
        assertTrue(sent("POST /session/end {app_key=demo-app-key, app_secret=demo-app-secret, orientation=portrait, session_token=" + token).getAsBoolean());

        startSession();
        // A second start inside a running session, then an end and a new start, must still leave
        // the manager authenticated.
        binding.kiipStartSession();
        shadowOf(Looper.getMainLooper()).idle();
        endSession();
        startSession();
        assertTrue(manager.isAuthenticated());
    }

    @Test
    public void unlockingAnAchievementLoadsAndShowsItsReward() throws Exception
    {
        startSession();
        // Five seconds on the main looper runs the notification timeout, which dismisses it as not
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(manager.viewManager.current().view);
        assertTrue(logged("NotificationDidDismiss(false)"));

        int requests = server.requests.size();
        binding.kiipUnlockAchievement("unknown");
        assertTrue(logged("Unlock Achievement Failed: (0) Invalid achievement_id: unknown"));
        binding.kiipUnlockAchievement("veteran");
        assertTrue(logged("Achievement Unlocked"));
        // An unknown id fails with code 0, and an already unlocked achievement reports success.
        // Neither adds a request to the server's log.
        assertEquals(requests, server.requests.size());

        ResourceCache cache = ResourceCache.getInstance();
        // With the cached layout and background removed, unlocking first_win must write both to
        // the cache again.
        cache.delete(NotificationLoader.LAYOUT);
        cache.delete(NotificationLoader.BACKGROUND);
        // Clearing the log makes await wait for this call's line and not the earlier one.
        ShadowLog.clear();
        binding.kiipUnlockAchievement("first_win");
        await(() -> logged("Achievement Unlocked"));
        assertTrue(cache.read(NotificationLoader.LAYOUT).contains("layout-1"));
        assertNotNull(cache.readDrawable(NotificationLoader.BACKGROUND));
        assertEquals("First win: a free coffee", ((TextView) manager.viewManager.current().view).getText().toString());
    }

    @Test
    public void aLeaderboardScoreReachesTheServer() throws Exception
    {
        startSession();
        binding.kiipUpdateLeaderboard(42, "unknown");
        assertTrue(logged("Update Leaderboard Failed: (0) Invalid leaderboard_id: unknown"));
        // The cached layout is removed before the valid save.
        ResourceCache.getInstance().delete(NotificationLoader.LAYOUT);
        binding.kiipUpdateLeaderboard(42, "high_score");
        await(() -> logged("Leaderboard Updated"));
        assertTrue(server.requests.stream().anyMatch(line -> line.startsWith("POST /leaderboard/save") && line.contains("score=42")));
    }

    @Test
    public void aTappedRewardOpensTheFullScreenAndPausesTheGame() throws Exception
    {
        startSession();
        View notification = manager.viewManager.current().view;
        assertSame(activity.findViewById(android.R.id.content), notification.getParent());
        assertTrue(logged("NotificationDidShow"));
        // showResource refuses null and, while a reward shows, any other resource.
        assertFalse(manager.showResource(null));
        assertFalse(manager.showResource(new KPResource(new JSONObject())));

        // A tap removes the notification, reports it as clicked and pauses the game, but the slot
        // stays busy until the full screen closes.
        notification.performClick();
        assertNull(manager.viewManager.current().view);
        assertTrue(logged("NotificationDidDismiss(true)"));
        assertTrue(unity.toString().contains("Main Camera.pauseGame(onFullscreenDidShow: pauseGame)"));
        assertTrue(manager.viewManager.isBusy());

        ShadowDialog.getLatestDialog().dismiss();
        // The dismiss listener runs through a message, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.toString().contains("Main Camera.resumeGame(onFullscreenDidDismiss: resumeGame)"));
        assertFalse(manager.viewManager.isBusy());
    }

    @Test
    public void sessionStartKeepsTheCachedNotificationFresh() throws Exception
    {
        ResourceCache cache = ResourceCache.getInstance();
        // Without a session reward nothing shows, and the stale layout "old" must give way to
        // layout-1 and its background.
        server.data.remove("session_reward");
        cache.write(NotificationLoader.LAYOUT, new ByteArrayInputStream("{\"id\": \"old\"}".getBytes()));
        startSession();
        await(() -> cache.read(NotificationLoader.LAYOUT).contains("layout-1") && cache.readDrawable(NotificationLoader.BACKGROUND) != null);
        endSession();

        startSession();
        endSession();
        // Across the two sessions only one /notification request is made.
        assertEquals(1, server.requests.stream().filter(line -> line.startsWith("POST /notification")).count());

        server.data.remove("notification");
        startSession();
        // With the server's notification gone, the test expects a new session start to leave no
        // cached layout or background.
        assertNull(cache.read(NotificationLoader.LAYOUT));
        assertNull(cache.readDrawable(NotificationLoader.BACKGROUND));
    }

    @Test
    public void theOtherPublicCalls() throws Exception
    {
        assertFalse(manager.isAuthenticated());
        startSession();
        assertTrue(manager.isNetworkConnected());

        Activity next = GameHost.startGame();
        manager.setContext(next);
        // setContext moves the showing notification to the new activity's content and leaves the
        // old one empty.
        assertSame(next.findViewById(android.R.id.content), manager.viewManager.current().view.getParent());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        manager.setUserInfo(Collections.singletonMap("name", "Ada"));
        await(sent("POST /user_info {app_key=demo-app-key, app_secret=demo-app-secret, name=Ada"));
        manager.setInterfaceOrientation(Configuration.ORIENTATION_LANDSCAPE);
        // An orientation value such as 99 throws.
        assertThrows(RuntimeException.class, () -> manager.setInterfaceOrientation(99));
        List<List<Map<String, String>>> promos = new ArrayList<List<Map<String, String>>>();
        manager.getActivePromos(new KPManager.KPRequestListener<List<Map<String, String>>>() {
            public void onFinished(KPManager manager, List<Map<String, String>> response) {
                promos.add(response);
            }

            public void onError(int errorCode, String errorDescription) {}
        });
        await(() -> !promos.isEmpty());
        assertEquals("Spring sale", promos.get(0).get(0).get("title"));
        // The landscape orientation set above is now sent with requests.
        assertTrue(sent("POST /promos {app_key=demo-app-key, app_secret=demo-app-secret, orientation=landscape").getAsBoolean());

        // destroy clears the singleton and authentication at once; the end request follows on its
        // own thread.
        manager.destroy(null);
        assertNull(KPManager.getInstance());
        assertFalse(manager.isAuthenticated());
        await(sent("POST /session/end"));
    }

    private void startSession() throws InterruptedException
    {
        // The log is cleared first, so await waits for this start's line.
        ShadowLog.clear();
        binding.kiipStartSession();
        await(() -> logged("Start Session"));
    }

    private void endSession() throws InterruptedException
    {
        binding.kiipEndSession();
        await(() -> logged("End Session"));
    }

    private BooleanSupplier sent(String line)
    {
        // Matches any logged request by prefix, so a test can leave off fields that vary, such as
        // the session token.
        return () -> server.requests.stream().anyMatch(request -> request.startsWith(line));
    }
}
