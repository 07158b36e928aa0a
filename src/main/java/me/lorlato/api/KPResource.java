package me.lorlato.api;

import org.json.JSONObject;

/**
 * A reward of the server's answer: its message, and the address of its full-screen page.
 */
public final class KPResource
{
    private final JSONObject reward;

    KPResource(JSONObject reward)
    {
        this.reward = reward;
    }

    public String getMessage()
    {
        return reward.optString("message");
    }

    public String getUrl()
    {
        return reward.optString("url");
    }
}
