package com.belratec.kiip;

import static me.lorlato.api.GameHost.await;
import static me.lorlato.api.GameHost.logged;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import me.lorlato.api.GameHost;
import server.RewardServer;

/**
 * The start: the Unity game's part, under Robolectric as the Android host, against the reward
 * server's stand-in. Run it with mvn -B test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private Activity activity;

    @Test
    public void playOneSession() throws Exception
    {
        ShadowLog.stream = System.out;
        RewardServer server = GameHost.startServer();
        activity = GameHost.startGame();
        Binding binding = new Binding();
        binding.kiipInit(GameHost.KEY, GameHost.SECRET);

        binding.kiipStartSession();
        await(() -> logged("Start Session"));
        tapTheNotification();
        binding.kiipUnlockAchievement("first_win");
        await(() -> logged("Achievement Unlocked"));
        tapTheNotification();
        binding.kiipUpdateLeaderboard(1200, "high_score");
        await(() -> logged("Leaderboard Updated"));
        tapTheNotification();
        binding.kiipEndSession();
        await(() -> logged("End Session"));
        server.stop();
    }

    // Where a notification shows, taps it as a player would, then closes the full screen.
    private void tapTheNotification()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) return;
        content.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
