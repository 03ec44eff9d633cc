/*
 * Drives RecordsWindow, the list of saved takes, using empty audio_record_<millis>.wav files that
 * carry only a registered duration. One test walks a two-record list through play, pause and
 * resume, then a refused delete and two confirmed deletes, checking rows, player state and the
 * empty message. The other two load the stub server's home-ads JSON into the static
 * UpdateUtils.homeAdsData before opening the window; they check the circle ad, the banner's
 * children, and that both are hidden offline. Frames are paused for every test, so time moves only
 * when idleMainLooper is called.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.startapp.android.publish.ads.banner.Banner;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.HomeAdsData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;
import com.valvalio.voicechanger.audioeffects.jd8.views.RecordsListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The saved records: list, play, pause, resume and delete; and the window's ads. */
public class RecordsWindowTest extends AppTestSupport {

    /** The circle ad pulses for ever: frames come only as the test moves the clock. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private static RecordsWindow open() {
        RecordsWindow window = Robolectric.setupActivity(RecordsWindow.class);
        // 20 ms of looper time lets work posted during start-up run before the checks.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return window;
    }

    private File savedRecord(long millis, String duration) throws Exception {
        // The millis in the name must match the list's pattern, and the test expects the row's
        // date to be formed from them.
        File file = new File(appFolder(), "audio_record_" + millis + ".wav");
        // Either the folder already exists or it must be created here.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        // The file is empty, so its duration is registered for its path with the shadow retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(file.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // The row view at that position is passed, with the position also used as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    @Test
    public void listsPlaysPausesResumesAndDeletesRecords() throws Exception {
        // 65000 ms shows as 01:05 and 9000 ms as 00:09.
        File first = savedRecord(1700000000000L, "65000");
        File second = savedRecord(1700000100000L, "9000");
        RecordsWindow window = open();
        ListView list = window.findViewById(R.id.recordsListView);
        assertEquals(2, list.getCount());
        // The test does not fix the list order, so the row of the first record is found by its
        // path.
        int firstRow = ((RecordsListViewItem) list.getItemAtPosition(0)).getFilePath().equals(first.getPath()) ? 0 : 1;
        View row = list.getChildAt(firstRow);
        assertEquals("01:05", text(row, R.id.item_duration));
        // The date is the file's millis formatted with the list's pattern.
        assertEquals(new SimpleDateFormat("dd MMMMM yyyy HH:mm").format(new Date(1700000000000L)), text(row, R.id.item_date));
        assertTrue(text(row, R.id.item_title).matches("Audio record [12]"));
        assertEquals("00:09", text(list.getChildAt(1 - firstRow), R.id.item_duration));
        assertEquals(View.GONE, window.findViewById(R.id.window_empty_message).getVisibility());

        // The record on row 1 is the one played; the one on row 0 is deleted first.
        File played = firstRow == 1 ? first : second;
        File above = firstRow == 1 ? second : first;
        // Three taps on the same row: play, pause, resume.
        shadowOf(list).performItemClick(1);
        assertTrue(playing(played.getPath()));
        shadowOf(list).performItemClick(1);
        assertFalse(lastPlayer().isReallyPlaying());
        shadowOf(list).performItemClick(1);
        assertTrue(playing(played.getPath()));

        longPress(list, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_file_delete), ((TextView) prompt.findViewById(R.id.window_title)).getText().toString());
        // No closes the prompt and keeps both the file and the row.
        prompt.findViewById(R.id.noBtn).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(above.exists());
        assertEquals(2, list.getCount());

        longPress(list, 0);
        // Yes deletes the row-0 record; one row is left, so the empty message stays hidden.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yesBtn).performClick();
        assertFalse(above.exists());
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, window.findViewById(R.id.window_empty_message).getVisibility());
        // the playing record moved up a row: a tap there pauses it
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        shadowOf(list).performItemClick(0);
        assertFalse(lastPlayer().isReallyPlaying());
        // Deleting the last record brings up the empty message.
        longPress(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yesBtn).performClick();
        assertFalse(played.exists());
        assertEquals(View.VISIBLE, window.findViewById(R.id.window_empty_message).getVisibility());
    }

    private static HomeAdsData servedHomeAds() throws Exception {
        // The path is relative to the working directory; Gson maps the JSON onto HomeAdsData.
        return new Gson().fromJson(new String(read(new File("stubs/server/homeads.json"))), HomeAdsData.class);
    }

    @Test
    public void circleAdOpensTheCurrentAdAndMovesOnAndTheBannerFallsBackToStartApp() throws Exception {
        // The static field is set before open() so it is in place while the window is created.
        UpdateUtils.homeAdsData = servedHomeAds();
        RecordsWindow window = open();
        // No records exist, so the empty message shows beside the ad.
        assertEquals(View.VISIBLE, window.findViewById(R.id.window_empty_message).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.llAdView).getVisibility());
        // Three taps: the first ad, the next, then back round to the first, since the stub serves
        // two.
        for (String app : new String[] {"com.example.ringtones", "com.example.recorder", "com.example.ringtones"}) {
            window.findViewById(R.id.imgAd).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=" + app, shadowOf(window).getNextStartedActivity().getDataString());
        }
        ViewGroup banner = window.findViewById(R.id.adView);
        // Facebook's SDK reports its error as time passes.
        for (int i = 0; i < 100 && banner.getChildCount() < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // All three banner views must be present, in this fixed order.
        assertEquals(3, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertTrue(banner.getChildAt(1) instanceof com.google.android.gms.ads.AdView);
        assertTrue(banner.getChildAt(2) instanceof Banner);
    }

    @Test
    public void offlineTheAdsAreHidden() throws Exception {
        UpdateUtils.homeAdsData = servedHomeAds();
        // Offline is set before opening, as the ads are decided at start-up.
        offline();
        RecordsWindow window = open();
        assertEquals(View.GONE, window.findViewById(R.id.llAdView).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.adView).getVisibility());
    }
}
