package me.lorlato.api;

import org.json.JSONObject;

/**
 * One achievement of the session answer.
 */
final class Achievement
{
    final String id;
    final boolean unlocked;

    Achievement(JSONObject json)
    {
        id = json.optString("id");
        unlocked = json.optBoolean("unlocked");
    }
}
