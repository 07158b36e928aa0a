/*
 * Forwards the four view events from the ViewManager to the manager's viewListener, reading the
 * field afresh on each event. A listener set or cleared after construction therefore takes effect
 * on the next event.
 */
package me.lorlato.api;

import me.lorlato.sdk.core.ViewManager;

/**
 * Passes each view event on to the manager's KPViewListener, when one is set.
 */
final class ViewUiListener implements ViewManager.UiListener {

    private final KPManager manager;

    ViewUiListener(KPManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onNotificationDidShow(KPResource resource) {
        // With no view listener set, the event is dropped here, so the host can run without one.
        if (manager.viewListener != null) manager.viewListener.onNotificationDidShow(resource);
    }

    @Override
    public void onNotificationDidDismiss(KPResource resource, boolean clicked) {
        if (manager.viewListener != null) manager.viewListener.onNotificationDidDismiss(resource, clicked);
    }

    @Override
    public void onFullscreenDidShow(KPResource resource) {
        if (manager.viewListener != null) manager.viewListener.onFullscreenDidShow(resource);
    }

    @Override
    public void onFullscreenDidDismiss(KPResource resource) {
        if (manager.viewListener != null) manager.viewListener.onFullscreenDidDismiss(resource);
    }

}
