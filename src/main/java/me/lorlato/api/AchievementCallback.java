/*
 * Handles the server's reply to an achievement unlock. If the reply holds a reward object, its
 * notification URL is loaded and RewardCallback carries on with the listener. Otherwise the
 * listener finishes with a null resource. Failures pass the error code and the body's "message" to
 * onError.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

final class AchievementCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    AchievementCallback(KPManager manager, KPManager.KPRequestListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject response) {

        JSONObject reward = response.optJSONObject("reward");
        if (reward != null) {
            // The isNull check turns a JSON null into Java null instead of the string "null" that
            // optString would return.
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
