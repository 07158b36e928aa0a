package me.lorlato.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import server.RewardServer;

/**
 * The game's side under Robolectric: the reward server's stand-in on loopback, the game's activity
 * as Unity's current one, and a wait that runs the main looper until an answer is in.
 */
public final class GameHost
{
    public static final String KEY = "demo-app-key";
    public static final String SECRET = "demo-app-secret";

    public static RewardServer startServer() throws Exception
    {
        RewardServer server = new RewardServer("stubs/server.json");
        System.setProperty("kp.server", server.address());
        return server;
    }

    public static Activity startGame()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    public static void await(BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("no answer in 10 s");
    }

    /**
     * Whether Binding has logged a line that starts with the text.
     */
    public static boolean logged(String text)
    {
        return ShadowLog.getLogsForTag("kiipbinding").stream().anyMatch(log -> log.msg.startsWith(text));
    }
}
