package me.lorlato.sdk.core;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import me.lorlato.api.KPSettings;

/**
 * Talks to the reward server: each call is one form-encoded POST to <server>/<path> with the app
 * key and secret, the session token when one is held, the orientation and the call's own fields.
 * The request runs off the calling thread; its answer reaches the handler on the thread that built
 * the client.
 */
public final class SessionClient
{
    public static abstract class ResponseHandler
    {
        public abstract void onSuccess(JSONObject response);

        public abstract void onFailure(ErrorResponse<JSONObject> error);
    }

    /**
     * A status outside 2xx with the answer's body, or -1 when the connection failed.
     */
    public static final class ErrorResponse<T>
    {
        private final int code;
        private final T body;

        ErrorResponse(int code, T body)
        {
            this.code = code;
            this.body = body;
        }

        public int getCode()
        {
            return code;
        }

        public T getBody()
        {
            return body;
        }
    }

    private static final class Failure extends IOException
    {
        final ErrorResponse<JSONObject> error;

        Failure(int code, JSONObject body)
        {
            this.error = new ErrorResponse<JSONObject>(code, body);
        }
    }

    public String sessionToken;
    public String orientation;

    private final KPSettings settings;
    private final Handler handler = new Handler();
    private String userAgent;

    public SessionClient(Context context, KPSettings settings)
    {
        this.settings = settings;
    }

    public SessionClient setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
        return this;
    }

    public void startSession(ResponseHandler handler, String... customIds)
    {
        post("session/start", form(customIds), handler);
    }

    public void endSession(ResponseHandler handler)
    {
        post("session/end", form(), handler);
    }

    public void updateLocation(Location location, ResponseHandler handler)
    {
        post("location", form(null, "latitude", String.valueOf(location.getLatitude()),
                "longitude", String.valueOf(location.getLongitude()),
                "accuracy", String.valueOf(location.getAccuracy())), handler);
    }

    public void setUserInfo(Map<String, String> userInfo)
    {
        Uri.Builder form = form();
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        post("user_info", form, null);
    }

    public void unlockAchievement(String achievementId, ResponseHandler handler, String... customIds)
    {
        post("achievement/unlock", form(customIds, "achievement_id", achievementId), handler);
    }

    public void saveLeaderboard(String leaderboardId, int score, ResponseHandler handler, String... customIds)
    {
        post("leaderboard/save", form(customIds, "leaderboard_id", leaderboardId, "score", String.valueOf(score)), handler);
    }

    public void getActivePromos(ResponseHandler handler)
    {
        post("promos", form(), handler);
    }

    public void fetchNotification(ResponseHandler handler)
    {
        post("notification", form(), handler);
    }

    // The fields every call carries, then the custom ids when given and the call's own pairs.
    private Uri.Builder form(String[] customIds, String... pairs)
    {
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("app_key", settings.appKey)
                .appendQueryParameter("app_secret", settings.appSecret)
                .appendQueryParameter("orientation", orientation);
        if (sessionToken != null) form.appendQueryParameter("session_token", sessionToken);
        if (customIds != null && customIds.length > 0) form.appendQueryParameter("custom_ids", TextUtils.join(",", customIds));
        for (int i = 0; i < pairs.length; i += 2) {
            form.appendQueryParameter(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    private Uri.Builder form()
    {
        return form(null);
    }

    private void post(String path, Uri.Builder form, ResponseHandler responseHandler)
    {
        final String url = settings.server + "/" + path;
        final String body = form.build().getEncodedQuery();
        run(handler, responseHandler, () -> fetch(url, body, userAgent));
    }

    /**
     * Runs the call on a new thread and hands its answer to the handler through the given thread's
     * Handler. A null handler drops the answer.
     */
    static void run(final Handler thread, final ResponseHandler handler, final Callable<JSONObject> call)
    {
        new Thread(() -> {
            Runnable report;
            try {
                JSONObject answer = call.call();
                report = () -> handler.onSuccess(answer);
            } catch (Failure e) {
                report = () -> handler.onFailure(e.error);
            } catch (Exception e) {
                ErrorResponse<JSONObject> error = new ErrorResponse<JSONObject>(-1, message(String.valueOf(e)));
                report = () -> handler.onFailure(error);
            }
            if (handler != null) thread.post(report);
        }).start();
    }

    /**
     * One blocking request: a POST of the form where one is given, else a GET. Gives the answer's
     * JSON, a body that is not JSON as {"message": its text}; throws a Failure for a status outside
     * 2xx.
     */
    static JSONObject fetch(String url, String form, String userAgent) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                if (scanner.hasNext()) text = scanner.next();
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = message(text);
        }
        if (code / 100 != 2) throw new Failure(code, json);
        return json;
    }

    private static JSONObject message(String text)
    {
        return new JSONObject(Collections.singletonMap("message", text));
    }
}
