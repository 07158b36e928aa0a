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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.belratec.kiip.Binding;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.NotificationLoader;
import server.RewardServer;

/**
 * The jobs as the Unity game drives them through Binding, against the reward server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTest
{
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private RewardServer server;
    private Activity activity;
    private Binding binding = new Binding();
    private KPManager manager;

    @Before
    public void startGame() throws Exception
    {
        System.setOut(new PrintStream(unity, true));
        server = GameHost.startServer();
        activity = GameHost.startGame();
        binding.kiipInit(KEY, SECRET);
        manager = KPManager.getInstance();
    }

    @After
    public void stopServer()
    {
        System.setOut(console);
        server.stop();
    }

    private void startSession() throws InterruptedException
    {
        binding.kiipStartSession();
        await(() -> logged("Start Session"));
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
        assertEquals(2, manager.achievements.size());
        assertTrue(manager.achievements.get("veteran").unlocked);
        assertFalse(manager.leaderboards.get("high_score").unlocked);
        assertTrue(unity.toString().contains("unity: Main Camera.onSessionStart()"));
        assertEquals("Welcome back: 50 bonus coins", ((TextView) manager.viewManager.current().view).getText().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(20);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> server.requests.stream().anyMatch(line -> line.startsWith("POST /location {accuracy=20.0, app_key")));
    }
}
