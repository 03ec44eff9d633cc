/*
 * Drives the app's screens under Robolectric to check the ad and update flows end to end. A local
 * HTTP server on a free port serves a folder of JSON files, and the ads.api.url property points
 * ApiClient at it. Ad fill is switched per case through setTestFill. The network is toggled with
 * offline(), and AppTestSupport resets the shared static state before each test.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.sun.net.httpserver.HttpServer;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AdsConfig;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.VersionData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.FileUtil;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;
import com.valvalio.voicechanger.audioeffects.jd8.exitdailog.ExitAppDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import adserver.AdDataServer;

/** The splash, the ads before the records window, home-ads data, Back and the update dialog. */
public class AdsTest extends AppTestSupport {
    /**
     * Holds homeads.json, with two circle ads and at least two full ads, and a version document
     * whose versionCode is 2, newer than the installed app.
     */
    private static final File SERVED = new File("stubs/server");

    /** The stand-in ad-data server, serving the given folder, with the app pointed at it. */
    private static HttpServer serve(File folder) throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back from the
        // server's address.
        HttpServer server = AdDataServer.start(0, folder);
        // ApiClient reads this property on every getClient call, so it must be set before the
        // activity starts; tearDownDevice clears it.
        System.setProperty("ads.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /**
     * Runs the splash and checks its timer. Nothing has started at 2.9 s, VoiceChanger has started
     * by 3.0 s, and the splash is finishing. The main screen is then built from the very intent
     * the splash sent.
     */
    private VoiceChanger splashThenNext() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity splash = Robolectric.setupActivity(SplashScreen.class);
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VoiceChanger.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(VoiceChanger.class, next).setup().get();
    }

    @Test
    public void splashOpensTheMainScreenWhenTheAdFailsOrCloses() throws Exception {
        // The first run has no ad fill, from setUpDevice, so the splash must move on after a
        // failed ad; the second run has fill, so the path through a loaded ad must move on too.
        splashThenNext();
        InterstitialAd.setTestFill(true);
        splashThenNext();
        // Back before the 3 s: nothing opens later
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        // Back, then destroy, all before the 3 s timer fires; idling past it must start nothing,
        // so the splash has to drop its pending start when it leaves.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    private static void assertRecordsOpen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordsWindow.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recordsButtonOpensTheRecordsAfterEveryAdOutcome() {
        // AdMob fails, then StartApp fails; AdMob closes; AdMob fails, then StartApp hides
        boolean[][] fills = {{false, false}, {true, false}, {false, true}};
        for (boolean[] fill : fills) {
            InterstitialAd.setTestFill(fill[0]);
            StartAppAd.setTestFill(fill[1]);
            VoiceChanger activity = splashThenNext();
            activity.findViewById(R.id.mpRecordsBtn).performClick();
            // Ad callbacks arrive through the main looper, so it is idled before the check.
            ShadowLooper.idleMainLooper();
            assertRecordsOpen(activity);
        }
        // Offline, the click must open the records with no looper idling at all, so no ad is tried
        // first.
        offline();
        VoiceChanger activity = Robolectric.setupActivity(VoiceChanger.class);
        activity.findViewById(R.id.mpRecordsBtn).performClick();
        assertRecordsOpen(activity);
    }

    @Test
    public void homeAdsAreFetchedAndCachedAndReadBackOffline() throws Exception {
        HttpServer server = serve(SERVED);
        try {
            Robolectric.setupActivity(VoiceChanger.class);
            File cache = FileUtil.getHomeAdFile(context);
            String served = new String(Files.readAllBytes(new File(SERVED, "homeads.json").toPath()));
            // Waits for both the parsed list and a cache file of the served length, since both
            // come from background work and need not finish together.
            waitFor(() -> UpdateUtils.fullAdData != null && cache.length() == served.length());
            assertEquals(served, new String(read(cache)));
            assertEquals(2, UpdateUtils.homeAdsData.getAdvDetailCircleAds().size());
        } finally {
            server.stop(0);
        }
        // With the statics cleared and the server stopped, the request fails, so the data that
        // arrives must come from the cache file written above.
        UpdateUtils.homeAdsData = null;
        UpdateUtils.fullAdData = null;
        Robolectric.setupActivity(VoiceChanger.class);
        waitFor(() -> UpdateUtils.fullAdData != null);
        UpdateUtils.homeAdsData = null;
        UpdateUtils.fullAdData = null;
        // Offline, the data is already set when setupActivity returns, read from the cache with no
        // waiting.
        offline();
        Robolectric.setupActivity(VoiceChanger.class);
        assertEquals("com.example.karaoke", UpdateUtils.fullAdData.get(1).getAppLink());
    }

    @Test
    public void backShowsTheExitDialogWithTheAdsWhenOnlineElseExits() throws Exception {
        // Seeding the cache shows the ads without a server; the network is still up, which is what
        // makes Back open the dialog instead of exiting.
        Files.copy(new File(SERVED, "homeads.json").toPath(), FileUtil.getHomeAdFile(context).toPath());
        VoiceChanger activity = Robolectric.setupActivity(VoiceChanger.class);
        waitFor(() -> UpdateUtils.fullAdData != null);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitAppDialog && dialog.isShowing());
        RecyclerView ads = dialog.findViewById(R.id.exitAdsList);
        // Rows are attached as the main looper runs, so it is idled until both ads are children.
        waitFor(() -> ads.getChildCount() == 2);
        ads.getChildAt(1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.karaoke", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.exitNoBtn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Yes calls System.exit, which the test security manager turns into ExitCalled;
        // finishAffinity has already run by then, so the activity is finishing.
        assertThrows(ExitCalled.class, () -> ShadowDialog.getLatestDialog().findViewById(R.id.exitYesBtn).performClick());
        assertTrue(activity.isFinishing());

        offline();
        VoiceChanger offlineActivity = Robolectric.setupActivity(VoiceChanger.class);
        // Offline, Back exits at once with no dialog.
        assertThrows(ExitCalled.class, offlineActivity::onBackPressed);
        assertTrue(offlineActivity.isFinishing());
    }

    @Test
    public void updateDialogShowsOnceWhenTheServerHasANewerVersion() throws Exception {
        HttpServer server = serve(SERVED);
        try {
            Activity splash = Robolectric.setupActivity(SplashScreen.class);
            // checkUpdate answers on a Retrofit background thread, so the flag is awaited before
            // the splash timer is allowed to run out.
            waitFor(() -> AdsConfig.isUpdateAvailable);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            ActivityController<VoiceChanger> main = Robolectric.buildActivity(VoiceChanger.class, shadowOf(splash).getNextStartedActivity()).setup();
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            // The title carries the server's versionCode, 2.
            assertEquals("New Version 2 Available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("https://play.google.com/store/apps/details?id=com.valvalio.voicechanger.audioeffects.jd8",
                    shadowOf(main.get()).getNextStartedActivity().getDataString());
            assertFalse(dialog.isShowing());
            // Resuming again shows nothing new, because isShownUpdateDialog was set the first time
            // the dialog appeared.
            int shown = ShadowDialog.getShownDialogs().size();
            main.pause().resume();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
            // Clearing the flag makes the next resume show the dialog again, and its negative
            // button only closes it.
            VersionData.isShownUpdateDialog = false;
            main.pause().resume();
            androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(again.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noUpdateDialogWhenTheServerVersionIsNotNewer() throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        // A served versionCode of 1 is not newer than the installed one, so the flag must stay
        // false and no dialog may appear.
        Files.write(new File(folder, "version.json").toPath(), "{\"versionCode\": 1}".getBytes());
        HttpServer server = serve(folder);
        try {
            Activity splash = Robolectric.setupActivity(SplashScreen.class);
            // There is no flag to wait on here, so a fixed pause gives the version request time to
            // answer before the checks.
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Robolectric.buildActivity(VoiceChanger.class, shadowOf(splash).getNextStartedActivity()).setup();
            assertFalse(AdsConfig.isUpdateAvailable);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
        }
    }
}
