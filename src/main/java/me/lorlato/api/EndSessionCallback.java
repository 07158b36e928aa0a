package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

/**
 * Reports a request that hands nothing back: the listener finishes with null. A null listener is
 * allowed.
 */
class EndSessionCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    EndSessionCallback(KPManager manager, KPManager.KPRequestListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        if (listener != null) listener.onFinished(manager, null);
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        if (listener != null) listener.onError(error.getCode(), error.getBody().optString("message"));
    }

}
