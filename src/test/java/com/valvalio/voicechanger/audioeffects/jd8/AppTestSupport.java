/*
 * Sets up the simulated device that every screen test starts from and supplies shared helpers.
 * Before each test, setUpDevice mounts external storage, clears the static ad and update fields
 * that would otherwise carry over between tests in one process, and turns ad fill off. It also
 * gives every media file a 1000 ms length, records each MediaPlayer that is created, and installs
 * a security manager that turns System.exit into ExitCalled. tearDownDevice removes that manager,
 * the server URL property and the microphone source. The helpers record through a scripted
 * microphone, wait on background work, and read samples, header fields and frequencies back out of
 * WAV bytes.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AdsConfig;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.VersionData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What every screen test shares: a device with mounted storage and a network, playable media, no
 * ad fill, a microphone fed by the test, and System.exit refused so that exits can be seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /** Thrown in place of exiting the JVM. */
    public static class ExitCalled extends SecurityException {
    }

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every player created during the test, in creation order; lastPlayer is the newest one.
     */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateUtils.homeAdsData = null;
        UpdateUtils.fullAdData = null;
        AdsConfig.isUpdateAvailable = false;
        AdsConfig.blinkAdsIndex = 0;
        VersionData.isShownUpdateDialog = false;
        InterstitialAd.setTestFill(false);
        StartAppAd.setTestFill(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // checkPermission allows everything, so installing the manager blocks nothing else. Only
        // checkExit throws, so the code under test stops at System.exit and the test can assert on
        // what ran before it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
    }

    @After
    public void tearDownDevice() {
        // Removing the manager lets JUnit and Robolectric shut down normally afterwards.
        System.setSecurityManager(null);
        System.clearProperty("ads.api.url");
        ShadowAudioRecord.clearSource();
    }

    protected void offline() {
        // A null active network is what ConnectivityChangeReceiver.isConnected reads as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "VoiceChangerBlack");
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 15 s. Each pass sleeps 20 ms so background threads can run, then idles the
        // looper to deliver what they posted.
        long end = System.currentTimeMillis() + 15000;
        // Idles once before the first check, so work that is already posted counts.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    protected ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    protected boolean playing(String path) {
        // True only when the newest player is on this path and actually playing; an older player
        // that is still playing does not count.
        return !players.isEmpty() && lastPlayer().getDataSource().equals(DataSource.toDataSource(path)) && lastPlayer().isReallyPlaying();
    }

    /**
     * Records through the record button: the microphone gives the samples, then silence, at 8000
     * a second; the check runs once the label has counted a second, then the second tap stops.
     */
    protected VoiceChanger record(short[] samples, Consumer<VoiceChanger> whileRecording) {
        // A one-element array, so the anonymous source can move the read position forward.
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read takes the next scripted samples, then zeros once the script runs out,
                // so recording can go on past it.
                for (int i = 0; i < size; i++) buffer[offset + i] = next[0] < samples.length ? samples[next[0]++] : 0;
                try {
                    // Sleeping size/8 ms matches 8000 samples a second: 800 samples take 100 ms,
                    // so the app's clock advances in step with the data.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        VoiceChanger activity = Robolectric.buildActivity(VoiceChanger.class).setup().get();
        View recordButton = activity.findViewById(R.id.mpRecBtn);
        recordButton.performClick();
        TextView label = activity.findViewById(R.id.mpRecTime);
        // Waits until every scripted sample has been read and the label has left 00:00, that is,
        // at least one second has been recorded.
        waitFor(() -> next[0] >= samples.length && !label.getText().toString().equals("00:00"));
        whileRecording.accept(activity);
        recordButton.performClick();
        // the take is written once the temp file is gone
        waitFor(() -> activity.findViewById(R.id.mpPlayBtn).isEnabled() && !new File(appFolder(), "record_temp.raw").exists());
        return activity;
    }

    protected VoiceChanger record(short[] samples) {
        return record(samples, activity -> {});
    }

    protected static double[] sine(double frequency, int count) {
        double[] wave = new double[count];
        // Sample i falls at time i/8000 s, so frequency 440 with count 8000 gives one second
        // holding 440 cycles.
        for (int i = 0; i < count; i++) wave[i] = Math.sin(2 * Math.PI * frequency * i / 8000);
        return wave;
    }

    protected static short[] pcm(double[] wave, double gain) {
        short[] samples = new short[wave.length];
        // Rounded and cast without clamping, so the gain must keep every product within ±32767, or
        // the value wraps around.
        for (int i = 0; i < wave.length; i++) samples[i] = (short) Math.round(wave[i] * gain);
        return samples;
    }

    /** The 16-bit samples after a 44-byte header. */
    protected static short[] samplesOf(byte[] wav) {
        // Assumes exactly 44 header bytes with no extra chunks; an odd trailing byte is dropped by
        // the integer division.
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    protected static int intAt(byte[] wav, int offset) {
        // A little-endian 32-bit field, such as offset 24, where a standard header stores the
        // sample rate.
        return ByteBuffer.wrap(wav, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    protected static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    protected byte[] asset(String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The strongest frequency, to 1 Hz, between 50 and 1000 Hz of a stretch of 8000 Hz samples. */
    protected static double frequencyOf(short[] samples, int from, int to) {
        int strongest = 0;
        // Starting at -1 means even an all-zero stretch picks 50 Hz instead of leaving 0.
        double strongestPower = -1;
        // A direct Fourier sum at each whole frequency, keeping the largest power; the strict >
        // keeps the lower frequency on ties. A window of N samples resolves about 8000/N Hz, so
        // 4000 samples separate peaks 2 Hz apart.
        for (int f = 50; f <= 1000; f++) {
            double re = 0, im = 0;
            for (int i = from; i < to; i++) {
                re += samples[i] * Math.cos(2 * Math.PI * f * i / 8000);
                im += samples[i] * Math.sin(2 * Math.PI * f * i / 8000);
            }
            if (re * re + im * im > strongestPower) {
                strongestPower = re * re + im * im;
                strongest = f;
            }
        }
        return strongest;
    }
}
