/*
 * Checks the main screen's share button and options menu by reading, through the activity's
 * shadow, the intents it starts. shared is the common step: it clicks share, unwraps the chooser
 * to its ACTION_SEND intent and checks the type and message text, so each share test only checks
 * whether a stream is attached. The menu tests check the About dialog's version and logo link, the
 * store page opened by Rate us, and that Exit finishes the activity.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Share and the options menu of the main screen. */
public class MainScreenTest extends AppTestSupport {

    private static Intent shared(VoiceChanger activity) {
        activity.findViewById(R.id.mpShareBtn).performClick();
        // The share click must start a chooser, with the actual send intent carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        // startsWith leaves room for text after the share message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_message)));
        return send;
    }

    @Test
    public void shareSendsTheRecordingThroughTheFileProvider() {
        Intent send = shared(record(pcm(sine(200, 2000), 12000)));
        // The stream must be input.wav under the app's file provider authority and its records
        // path, not a plain file URI.
        assertEquals(Uri.parse("content://com.valvalio.voicechanger.audioeffects.jd8.fileprovider/records/input.wav"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareWithoutRecordingSendsTextOnly() {
        // A fresh activity has no recording, so only text is shared.
        Intent send = shared(Robolectric.setupActivity(VoiceChanger.class));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aboutShowsTheVersionAndItsLogoOpensTheSite() {
        VoiceChanger activity = Robolectric.setupActivity(VoiceChanger.class);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tvversion)).getText().toString());
        about.findViewById(R.id.about_logo).performClick();
        // The logo click must open the site string resource as the intent's data.
        assertEquals(Uri.parse(activity.getString(R.string.about_site_url)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateUsOpensTheStorePageAndExitEndsTheApp() {
        VoiceChanger activity = Robolectric.setupActivity(VoiceChanger.class);
        shadowOf(activity).clickMenuItem(R.id.menu_rateus);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvalio.voicechanger.audioeffects.jd8", store.getDataString());
        // Checked before Exit so that the later isFinishing result can only come from Exit.
        assertFalse(activity.isFinishing());
        // The Exit click must end by throwing ExitCalled; isFinishing being true afterwards shows
        // the activity finished before the throw.
        assertThrows(ExitCalled.class, () -> shadowOf(activity).clickMenuItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }
}
