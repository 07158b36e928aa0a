/*
 * Shows one reward over the activity at a time. show adds a notification view at the top of the
 * content and schedules a timeout. A tap removes that view and opens the reward's URL in a
 * full-screen dialog, and dismissing the dialog frees the slot. Shown's resource marks the slot as
 * taken from show until the timeout fires or the dialog closes. detach and attach let the host
 * swap activities, and resume puts back what was showing.
 */
package me.lorlato.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.lorlato.api.KPResource;
import me.lorlato.sdk.cache.ResourceCache;

/**
 * Shows one reward at a time over the activity: a notification at the top of its window, which
 * hides by itself, and once tapped the reward's page full screen. Each step goes to the UiListener.
 */
public final class ViewManager
{
    public static interface UiListener {
        public void onNotificationDidShow(KPResource resource);
        public void onNotificationDidDismiss(KPResource resource, boolean clicked);
        public void onFullscreenDidShow(KPResource resource);
        public void onFullscreenDidDismiss(KPResource resource);
    }

    /**
     * The reward that shows, and its notification view while that is on screen.
     */
    public static final class Shown {
        public View view;
        KPResource resource;
    }

    /**
     * After 5000 ms on the handler, the timeout hides an untapped notification as not clicked.
     */
    private static final int NOTIFICATION_MILLIS = 5000;
    private static final int NOTIFICATION_COLOR = 0xFF1A237E;

    private Activity activity;
    private Handler handler;
    private final UiListener uiListener;
    private final Shown shown = new Shown();
    private boolean fullscreen;
    private Dialog dialog;
    /**
     * One Runnable instance, so removeCallbacks in hideNotification cancels exactly the pending
     * timeout.
     */
    private final Runnable timeout = () -> hideNotification(false);

    public ViewManager(Activity activity, Handler handler, UiListener uiListener)
    {
        this.activity = activity;
        this.handler = handler;
        this.uiListener = uiListener;
    }

    public Shown current()
    {
        return shown;
    }

    public boolean isBusy()
    {
        // Busy stays true while the full screen is open, because a tap keeps the resource.
        return shown.resource != null;
    }

    public boolean show(KPResource resource)
    {
        // A null resource, or one arriving while another shows, is refused with false and not
        // queued.
        if (resource == null || isBusy()) return false;
        shown.resource = resource;
        addNotification();
        handler.postDelayed(timeout, NOTIFICATION_MILLIS);
        uiListener.onNotificationDidShow(resource);
        return true;
    }

    /**
     * Rebuilds the notification on screen from the cache.
     */
    public void refresh(Activity activity, Handler handler)
    {
        // The new activity and handler are kept even when nothing is on screen. Only a visible
        // notification is rebuilt, which picks up a background image newly written to the cache.
        attach(activity, handler);
        if (shown.view != null) {
            removeNotification();
            addNotification();
        }
    }

    /**
     * Takes what shows off the activity, keeping it for resume.
     */
    public void detach()
    {
        removeNotification();
        if (dialog != null) {
            // The dismiss listener is cleared first so this dismiss neither frees the slot nor
            // reports onFullscreenDidDismiss. fullscreen stays true, letting resume reopen the
            // page.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    public void attach(Activity activity, Handler handler)
    {
        this.activity = activity;
        this.handler = handler;
    }

    public void resume()
    {
        if (fullscreen) {
            showFullscreen();
        } else if (isBusy()) {
            addNotification();
        }
    }

    private void addNotification()
    {
        TextView view = new TextView(activity);
        view.setText(shown.resource.getMessage());
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 32, 32, 32);
        // When the cache has no readable background image, the solid color is used instead.
        Drawable background = ResourceCache.getInstance().readDrawable(NotificationLoader.BACKGROUND);
        if (background != null) {
            view.setBackground(background);
        } else {
            view.setBackgroundColor(NOTIFICATION_COLOR);
        }
        view.setOnClickListener(v -> {
            // hideNotification(true) keeps shown.resource, so the dialog and the full-screen
            // callback still see the tapped reward.
            hideNotification(true);
            fullscreen = true;
            showFullscreen();
            uiListener.onFullscreenDidShow(shown.resource);
        });
        activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        shown.view = view;
    }

    private void removeNotification()
    {
        // Removes the view from whatever parent it has, which after a refresh can be a newer
        // activity's content.
        if (shown.view != null) ((ViewGroup) shown.view.getParent()).removeView(shown.view);
        shown.view = null;
    }

    private void hideNotification(boolean clicked)
    {
        handler.removeCallbacks(timeout);
        removeNotification();
        KPResource resource = shown.resource;
        // A timed-out notification frees the slot at once; a clicked one keeps it until the dialog
        // is dismissed.
        if (!clicked) shown.resource = null;
        uiListener.onNotificationDidDismiss(resource, clicked);
    }

    private void showFullscreen()
    {
        WebView page = new WebView(activity);
        page.loadUrl(shown.resource.getUrl());
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(page);
        // A user's dismissal resets all state, reporting the reward that was read before
        // shown.resource is cleared.
        dialog.setOnDismissListener(d -> {
            KPResource resource = shown.resource;
            dialog = null;
            fullscreen = false;
            shown.resource = null;
            uiListener.onFullscreenDidDismiss(resource);
        });
        dialog.show();
    }
}
