/*
 * Processes the reply to a session start. It stores the session token, which makes the manager
 * authenticated, and rebuilds the achievement and leaderboard maps. It then reconciles the cached
 * notification layout with the server's id, clears startingSession and finally reports any reward.
 * A failure reports the error and also clears startingSession, so a later startSession can try
 * again.
 */
package me.lorlato.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.SessionClient;

final class SessionCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    SessionCallback(KPManager manager, KPManager.KPRequestListener callback)
    {
        this.manager = manager;
        this.listener = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {

        // Session Token
        manager.sessionClient.sessionToken = response.isNull("session_token") ? null : response.optString("session_token");

        // Achievements
        JSONArray array = response.optJSONArray("achievements");
        // If the array is missing, the existing map is kept as it is. If it is present, the map is
        // rebuilt, and a duplicate id keeps the last entry.
        if (array != null) {
            manager.achievements.clear();
            for (int i = 0; i < array.length(); i++) {
                Achievement achievement = new Achievement(array.optJSONObject(i));
                manager.achievements.put(achievement.id, achievement);
            }
        }

        // Leaderboards
        array = response.optJSONArray("leaderboards");
        if (array != null) {
            manager.leaderboards.clear();
            for (int i = 0; i < array.length(); i++) {
                Leaderboard leaderboard = new Leaderboard(array.optJSONObject(i));
                manager.leaderboards.put(leaderboard.id, leaderboard);
            }
        }

        // Check for an expired notification resource
        String remoteId = response.optString("notification_id");
        // A JSON null id drops the cached layout and background and refreshes any view currently
        // shown. A key that is simply absent is not JSON null, so it takes the else branch.
        if (response.isNull("notification_id")) {

            ResourceCache cache = ResourceCache.getInstance();
            cache.delete("notification_layout.json");
            cache.delete("notification_bg.png");

            if (manager.viewManager.current().view != null) manager.viewManager.refresh(manager.activity, manager.mainHandler);

        } else if (remoteId != null) {

            // Check for a new notification against the cached one
            String localContent = ResourceCache.getInstance().read("notification_layout.json");
            // A fetch starts only when a cached layout exists and its id differs from the
            // server's. If nothing is cached, nothing is fetched, and a cached layout that fails
            // to parse is ignored.
            if (localContent != null) {
                try {
                    if (!remoteId.equals(new JSONObject(localContent).optString("id"))) {
                        // Initiate a request to fetch
                        NotificationCallback notificationCallback = new NotificationCallback(manager);
                        manager.sessionClient.fetchNotification(notificationCallback);
                    }
                } catch (JSONException e) {/* do nothing */}
            }
        }

        // Rewards
        manager.startingSession = false;
        // While the view manager is busy, any reward is skipped and the listener finishes with a
        // null resource.
        if (!manager.viewManager.isBusy()) {
            JSONObject reward = response.optJSONObject("reward");
            if (reward != null) {
                String notificationUrl = reward.isNull("notification_url") ? null : reward.optString("notification_url");
                manager.notificationLoader.load(notificationUrl, new RewardCallback(manager, reward, listener));
            } else {
                if (listener!= null) listener.onFinished(manager, null);
            }
        } else {
            if (listener!= null) listener.onFinished(manager, null);
        }
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        if (listener != null) listener.onError(error.getCode(), error.getBody().optString("message"));
        // Cleared after the listener runs, so a startSession called from inside onError is still
        // ignored.
        manager.startingSession = false;
    }

}
