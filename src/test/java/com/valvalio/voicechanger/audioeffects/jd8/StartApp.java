/*
 * Runs the launch path once and prints what appears instead of asserting. The splash screen is set
 * up with storage reported mounted, 3 s pass both in real time and on the main looper, and the
 * activity named by the splash's next started intent is then built with that same intent. print
 * walks the new screen's content view, and the decor view of the latest dialog if it is showing,
 * listing each visible view that has an id and is a leaf or an AdapterView.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a device would (the README's start command; not one of the tests): the launcher
 * activity on a device with mounted storage, its 3 s splash, then the screen it opens, and the
 * dialog over it if there is one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Storage state is set first, before any activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity splash = Robolectric.setupActivity(SplashScreen.class);
        System.out.println("On screen: " + splash.getClass().getSimpleName());
        // Real time and main-looper time both advance 3 s before the next intent is read.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class comes from the intent's component, and the intent itself is passed so its
        // extras reach the new screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("On screen: " + screen.getClass().getSimpleName() + (splash.isFinishing() ? " (splash finished)" : ""));
        print(screen.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or already dismissed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A view is printed only if it has an id, is visible, and is not a group unless it is an
        // AdapterView, so layout containers never appear themselves.
        if (view.getId() != View.NO_ID && (!(view instanceof ViewGroup) || view instanceof AdapterView) && view.getVisibility() == View.VISIBLE) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + view.getClass().getSimpleName() + text + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            // Recursion enters every group, hidden ones included, so a VISIBLE child under a GONE
            // parent still prints; the indent is not deepened, giving a flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
