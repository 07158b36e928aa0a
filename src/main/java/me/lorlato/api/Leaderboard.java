package me.lorlato.api;

import org.json.JSONObject;

/**
 * One leaderboard of the session answer.
 */
final class Leaderboard
{
    final String id;
    final boolean unlocked;

    Leaderboard(JSONObject json)
    {
        id = json.optString("id");
        unlocked = json.optBoolean("unlocked");
    }
}
