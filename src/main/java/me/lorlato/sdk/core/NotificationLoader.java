package me.lorlato.sdk.core;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import me.lorlato.sdk.cache.ResourceCache;

/**
 * Loads a reward's notification layout (its id and the address of its background image), keeps
 * both in the ResourceCache and reports the layout on the thread that built the loader.
 */
public final class NotificationLoader
{
    public static final String LAYOUT = "notification_layout.json";
    public static final String BACKGROUND = "notification_bg.png";

    private final Handler handler = new Handler();

    /**
     * A null URL has nothing to load: the callback gets an empty layout at once.
     */
    public void load(final String url, SessionClient.ResponseHandler callback)
    {
        if (url == null) {
            callback.onSuccess(new JSONObject());
            return;
        }
        SessionClient.run(handler, callback, () -> save(SessionClient.fetch(url, null, null)));
    }

    /**
     * Stores a layout the server sent off this thread, then runs done on it.
     */
    public void store(final JSONObject layout, final Runnable done)
    {
        new Thread(() -> {
            try {
                save(layout);
            } catch (IOException e) {/* the cache keeps what it had */}
            handler.post(done);
        }).start();
    }

    private static JSONObject save(JSONObject layout) throws IOException
    {
        ResourceCache cache = ResourceCache.getInstance();
        String background = layout.optString("background", null);
        if (background == null) {
            cache.delete(BACKGROUND);
        } else {
            cache.write(BACKGROUND, new URL(background).openStream());
        }
        cache.write(LAYOUT, new ByteArrayInputStream(layout.toString().getBytes(StandardCharsets.UTF_8)));
        return layout;
    }
}
