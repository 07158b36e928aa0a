/*
 * Handles the server's reply to a leaderboard score save the same way AchievementCallback handles
 * an unlock. A reward in the reply is passed through the notification loader to RewardCallback. A
 * reply without one ends with onFinished and a null resource, and a failure forwards its code and
 * "message" to onError.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

final class LeaderboardCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    LeaderboardCallback(KPManager manager, KPManager.KPRequestListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        JSONObject reward = response.optJSONObject("reward");
        if (reward != null) {
            // A JSON null URL becomes Java null here, not the string "null".
            String notificationUrl = reward.isNull("notification_url") ? null : reward.optString("notification_url");
            manager.notificationLoader.load(notificationUrl, new RewardCallback(manager, reward, listener));
        } else {
            if (listener != null) listener.onFinished(manager, null);
        }
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        if (listener != null) listener.onError(error.getCode(), error.getBody().optString("message"));
    }

}
