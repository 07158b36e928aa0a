package me.lorlato.api;

/**
 * The app's key and secret, and the reward server's address: the system property kp.server, else
 * http://localhost:8080.
 */
public final class KPSettings
{
    public final String appKey;
    public final String appSecret;
    public final String server = System.getProperty("kp.server", "http://localhost:8080");

    public KPSettings(String appKey, String appSecret)
    {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
