package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

/**
 * Keeps the notification layout that the server sent in the cache, as the loader does, and
 * refreshes the notification on screen when one shows.
 */
final class NotificationCallback extends SessionClient.ResponseHandler {

    private KPManager manager;

    NotificationCallback(KPManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        manager.notificationLoader.store(response, () -> {
            if (manager.viewManager.current().view != null) manager.viewManager.refresh(manager.activity, manager.mainHandler);
        });
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        // The cached layout stays.
    }

}
