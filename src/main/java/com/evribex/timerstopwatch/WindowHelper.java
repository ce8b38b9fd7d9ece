/*
 * Static helpers for screens and services: a count of resumed activities that tells whether the
 * app is in front, full-screen flag handling, a notification channel check, RemoteViews test
 * inflation, and installed-app listing with icons. The count is only kept after register has been
 * called with the Application; until then isReady returns false. All full-screen methods go
 * through setFullScreen, which sets or clears FLAG_FULLSCREEN on the given window.
 */
package com.evribex.timerstopwatch;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Window, notification-channel and installed-app helpers shared by the screens and services.
 */
final class WindowHelper {

    // Number of the app's activities currently resumed; kept by the callbacks from register().
    private static int resumedActivities = 0;

    /**
     * Meant to be called once per process; each extra registration would count every resume and
     * pause again.
     */
    static void register(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The guard keeps the count at zero when an activity that resumed before
                // registration later pauses.
                if (resumedActivities > 0) resumedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True while one of the app's activities is in the foreground, so an alarm activity may be
     * started directly.
     */
    static boolean isReady() {
        return resumedActivities > 0;
    }

    static void setFullScreen(Window window, boolean fullScreen) {
        if (fullScreen)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Applies the stored FullScreenState again, e.g. once the content view exists.
     */
    static void refreshFullScreen(Window window) {
        // Defaults to false, so a missing setting leaves the window out of full screen.
        setFullScreen(window, SettingsStore.getBoolean(window.getContext(), "FullScreenState", false));
    }

    static void enterFullScreen(Window window) {
        setFullScreen(window, true);
    }

    static void exitFullScreen(Window window) {
        setFullScreen(window, false);
    }

    /**
     * Sets the state and lays the decor out again so the status bar space follows at once.
     */
    static void updateFullScreen(Window window, boolean fullScreen) {
        setFullScreen(window, fullScreen);
        try {
            window.getDecorView().requestLayout();
        } catch (Exception ignored) {
        }
    }

    static int getRotation(WindowManager windowManager, Activity activity) {
        // On R and later it asks the activity's own display. It falls back to the default display
        // below R or when that call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return activity.getDisplay().getRotation();
            } catch (Exception ignored) {
            }
        }
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * False only when the app's notifications or this channel are blocked. A channel that is not
     * created yet counts as enabled.
     */
    static boolean isChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An app-wide block wins over any channel setting.
            if (!manager.areNotificationsEnabled()) return false;
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            // IMPORTANCE_NONE marks a blocked channel. A lookup error below is treated as enabled.
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Test-inflates the RemoteViews into parent; false when they cannot be applied.
     */
    static boolean inflateRemoteViews(Context context, ViewGroup parent, RemoteViews views, boolean attach) {
        try {
            // apply builds a view tree without attaching it; only attach adds it to parent.
            View view = views.apply(context, parent);
            if (attach) parent.addView(view);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void releaseLayout(Context context, ViewGroup layout) {
        // A null layout is ignored, and errors while clearing are swallowed.
        if (layout == null) return;
        try {
            layout.removeAllViews();
        } catch (Exception ignored) {
        }
    }

    /**
     * Launchable apps, or every installed app with allApps; one item per package, sorted by label.
     */
    static List<AppItem> getAppList(Context context, boolean allApps) {
        List<AppItem> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            PackageManager pm = context.getPackageManager();
            if (allApps) {
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    // seen keeps the first entry per package. A package with several launcher
                    // activities is therefore listed once, under its first activity's label.
                    if (seen.add(info.packageName))
                        apps.add(newAppItem(String.valueOf(info.loadLabel(pm)), info.packageName));
                }
            } else {
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
                    String packageName = info.activityInfo.packageName;
                    if (seen.add(packageName))
                        apps.add(newAppItem(String.valueOf(info.loadLabel(pm)), packageName));
                }
            }
        } catch (Exception ignored) {
        }
        // Sorts by label, ignoring case. String.valueOf never yields null, so the comparator never
        // meets a null label. A failing lookup still returns the items gathered so far, possibly
        // none.
        Collections.sort(apps, (a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
        return apps;
    }

    private static AppItem newAppItem(String label, String packageName) {
        AppItem item = new AppItem();
        item.setLabel(label);
        item.setPackageName(packageName);
        return item;
    }

    /**
     * The app's icon, or null when the package is gone.
     */
    static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Throws for an unknown package, which is turned into null here.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }
}
