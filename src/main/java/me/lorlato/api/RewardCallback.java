/*
 * Answers a notification load for one reward. The loaded layout is not read: the listener instead
 * gets a KPResource wrapping the reward kept at construction. On failure it gets the status code
 * and the body's "message" text.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

/**
 * Reports a reward once its notification has loaded: the listener gets a KPResource of it.
 */
final class RewardCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private JSONObject reward;
    private KPManager.KPRequestListener listener;

    RewardCallback(KPManager manager, JSONObject reward, KPManager.KPRequestListener listener)
    {
        this.manager = manager;
        this.reward = reward;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject layout) {
        if (listener != null) listener.onFinished(manager, new KPResource(reward));
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        if (listener != null) listener.onError(error.getCode(), error.getBody().optString("message"));
    }

}
