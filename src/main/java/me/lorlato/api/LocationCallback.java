package me.lorlato.api;

/**
 * Reports a location update the way an end of session is reported.
 */
final class LocationCallback extends EndSessionCallback {

    LocationCallback(KPManager manager, KPManager.KPRequestListener listener)
    {
        super(manager, listener);
    }

}
