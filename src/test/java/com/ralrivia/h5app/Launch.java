package com.ralrivia.h5app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: mvn -q test -Dtest=Launch -Durl=https://example.org/ runs the app in Robolectric
@RunWith(RobolectricTestRunner.class)
public class Launch {
    // Starts the activity that the manifest declares as launcher, with the URL as its WEB_URL extra
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(String url) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the manifest's launcher entry; it is null if the package declares no launcher
        // activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With a null url no WEB_URL extra is added, so the activity falls back to its default
        // page.
        if (url != null) {
            intent.putExtra("WEB_URL", url);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the first page load has
        // already been requested.
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launch() throws ClassNotFoundException {
        // The URL comes from -Durl; without that property the default page loads.
        MainActivity activity = start(System.getProperty("url"));
        System.out.println("Loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
