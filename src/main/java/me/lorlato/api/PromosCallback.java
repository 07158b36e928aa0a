/*
 * Turns a promos answer into a list of string maps for the request listener, or passes the
 * failure's status code and body message on. It is built with the manager and an optional
 * listener.
 */
package me.lorlato.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import me.lorlato.sdk.core.SessionClient;

/**
 * Hands the listener the answer's "promos" array, each promo as a map of its fields.
 */
final class PromosCallback extends SessionClient.ResponseHandler {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    PromosCallback(KPManager manager, KPManager.KPRequestListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // An answer without a "promos" array gives an empty list, because the loop checks for null
        // before reading the array's length.
        List<Map<String, String>> promos = new ArrayList<Map<String, String>>();
        JSONArray array = response.optJSONArray("promos");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject promo = array.optJSONObject(i);
            Map<String, String> fields = new HashMap<String, String>();
            for (Iterator<String> keys = promo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value goes in as text through optString, so a number 5 is stored as "5".
                fields.put(key, promo.optString(key));
            }
            promos.add(fields);
        }
        // The list is handed on even when empty; with no listener the answer is dropped.
        if (listener != null) listener.onFinished(manager, promos);
    }

    @Override
    public final void onFailure(SessionClient.ErrorResponse<JSONObject> error) {
        if (listener != null) listener.onError(error.getCode(), error.getBody().optString("message"));
    }

}
