/*
 * Drives the main VoiceChanger screen end to end under Robolectric. record feeds a synthetic tone
 * through the shadowed microphone into input.wav. Each test then changes the take with the effects
 * spinner or the pitch and speed seek bars, and checks output.wav's samples, header and playback.
 * apply and release are the shared waits: they make a change and block until a new player is
 * playing output.wav with the progress dialog gone, so later reads see the finished file. Expected
 * samples are rebuilt from input.wav with quantize, which applies the same gain and clipping the
 * outputs are held to.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvalio.voicechanger.audioeffects.jd8.audio.VoiceEffect;
import com.valvalio.voicechanger.audioeffects.jd8.audio.WAVUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Record, then change, play and save the take from the main screen. */
public class AudioTest extends AppTestSupport {
    /**
     * Every control the test expects disabled while recording and enabled once the take is done.
     */
    private static final int[] CONTROLS = {R.id.voiceEffectsSpinner, R.id.pitchSeekbar, R.id.pitchSeekbarResetBtn, R.id.speedSeekbar,
            R.id.speedSeekbarResetBtn, R.id.mpPlayBtn, R.id.mpSaveBtn, R.id.mpRecordsBtn, R.id.mpShareBtn};

    @Test
    public void recordWritesTheMicrophoneAndPlaysIt() throws Exception {
        // The tone the shadowed microphone delivers; its samples must come back first in
        // input.wav.
        short[] voice = pcm(sine(200, 6000), 12000);
        // The lambda runs mid-recording: the timer must read between one and nine seconds and
        // every control must be disabled.
        VoiceChanger activity = record(voice, recording -> {
            assertTrue(((TextView) recording.findViewById(R.id.mpRecTime)).getText().toString().matches("00:0[1-9]"));
            for (int id : CONTROLS) assertFalse(recording.findViewById(id).isEnabled());
            // the last read is short and outlasts the timer's second
            boolean[] reading = {false};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    reading[0] = true;
                    try {
                        // The 2 s sleep keeps this read going past the timer's next tick.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so the recording thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                    return 100;
                }
            });
            // Waiting until the slow source is entered makes sure the short final read is in
            // flight before the callback returns.
            waitFor(() -> reading[0]);
        });
        File input = new File(appFolder(), "input.wav");
        byte[] wav = read(input);
        // The header must say 8000 Hz, 1 channel at byte 22, 16 bits at byte 34, and a data size
        // equal to the file length minus the 44 header bytes.
        assertEquals(8000, intAt(wav, 24));
        assertEquals(1, wav[22]);
        assertEquals(16, wav[34]);
        assertEquals(wav.length - 44, intAt(wav, 40));
        // Only the first voice.length samples are compared; what the last short read adds after
        // them is not checked.
        assertArrayEquals(voice, Arrays.copyOf(samplesOf(wav), voice.length));
        assertTrue(playing(input.getPath()));
        for (int id : CONTROLS) assertTrue(activity.findViewById(id).isEnabled());
    }

    /**
     * Selects an effect, or releases a seek bar, and waits until its result plays and no task is
     * left behind its progress dialog.
     */
    private byte[] apply(Runnable change) throws Exception {
        // Counting players first keeps the wait from passing on a player that was already playing
        // output.wav after an earlier change.
        int before = players.size();
        change.run();
        File output = new File(appFolder(), "output.wav");
        waitFor(() -> players.size() > before && playing(output.getPath()) && !ShadowDialog.getLatestDialog().isShowing());
        return read(output);
    }

    /** Moves a seek bar, lets go of it, and waits until the result plays. */
    private byte[] release(VoiceChanger activity, int seekBarId, int progress) throws Exception {
        SeekBar seekBar = activity.findViewById(seekBarId);
        seekBar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand as a
        // finger lifting would.
        return apply(() -> shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar));
    }

    @Test
    public void everyEffectWritesOutputAndPlaysIt() throws Exception {
        VoiceChanger activity = record(pcm(sine(200, 6000), 12000));
        // The recording, normalized, is the base for every expected output below.
        double[] voice = WAVUtils.normalizePCM(toDoubles(samplesOf(read(new File(appFolder(), "input.wav")))));
        int n = voice.length;
        Spinner spinner = activity.findViewById(R.id.voiceEffectsSpinner);
        // Fifteen effects; position 0 is "You".
        assertEquals(15, spinner.getCount());
        Map<String, short[]> outputs = new HashMap<>();
        // "You" last: the spinner already shows it, and choosing the shown item changes nothing
        for (int i = 1; i <= 15; i++) {
            // i = 1..14 selects positions 1..14, and i = 15 wraps to position 0.
            int position = i % 15;
            outputs.put(VoiceEffect.effects[position], samplesOf(apply(() -> spinner.setSelection(position))));
        }
        // "You" is the recording at gain 0.85: a normalized 0.5 gives 0.425 × 32767 = 13925.975,
        // which rounds to 13926.
        assertArrayEquals(quantize(voice, 0.85), outputs.get("You"));
        short[] reversed = outputs.get("Reverse");
        // Reverse must be the "You" output read backwards, so it carries the same 0.85 gain.
        for (int i = 0; i < n; i++) assertEquals(outputs.get("You")[n - 1 - i], reversed[i]);
        // Echo's output is expected to be three times the recording's length.
        assertEquals(3 * n, outputs.get("Echo").length);
        // These four keep the length but must change at least one sample.
        for (String changed : new String[] {"Flanger", "Wah-wah", "Tremolo", "Alien"}) {
            assertEquals(n, outputs.get(changed).length);
            assertFalse(changed, Arrays.equals(outputs.get("You"), outputs.get(changed)));
        }
        // Helium is expected near 283 Hz (200 × √2, up 600 cents) and Chipmunk near 400 Hz (an
        // octave up).
        assertEquals(283, frequencyOf(outputs.get("Helium"), 1000, 5000), 10);
        assertEquals(400, frequencyOf(outputs.get("Chipmunk"), 1000, 5000), 10);
        // effect, its asset, the asset's share and the gain of the mix
        Object[][] ambiences = {{"Forest", "walkinwoods.wav", 0.3, 0.8}, {"Water", "water.wav", 0.2, 0.8},
                {"Rain", "rain.wav", 0.3, 0.8}, {"Train", "train.wav", 0.05, 0.8}, {"White noise", "white_noise.wav", 0.1, 0.6},
                {"Footsteps in water", "footsteps_in_water.wav", 0.2, 0.8}};
        for (Object[] ambience : ambiences) {
            double[] sound = WAVUtils.normalizePCM(toDoubles(samplesOf(asset((String) ambience[1]))));
            double[] mix = new double[n];
            // The asset loops through i % sound.length when it is shorter than the recording; for
            // Train, for example, each sample is (v + 0.05 × s) × 0.8, and quantize then applies
            // 0.85.
            for (int i = 0; i < n; i++) mix[i] = (voice[i] + (double) ambience[2] * sound[i % sound.length]) * (double) ambience[3];
            short[] expected = quantize(mix, 0.85);
            short[] actual = outputs.get((String) ambience[0]);
            // A tolerance of 1 allows for rounding differences between the two computations.
            for (int i = 0; i < n; i++) assertEquals((String) ambience[0], expected[i], actual[i], 1);
        }
    }

    /** After an effect the release shifts the recording itself; after Reset the next release is applied. */
    @Test
    public void pitchShiftsByTheSeekBarAndResetGoesBackToTheRecording() throws Exception {
        VoiceChanger activity = record(pcm(sine(200, 6000), 12000));
        File input = new File(appFolder(), "input.wav");
        Spinner spinner = activity.findViewById(R.id.voiceEffectsSpinner);
        // An effect is applied first to show that the pitch release ignores it.
        apply(() -> spinner.setSelection(2));
        short[] shifted = samplesOf(release(activity, R.id.pitchSeekbar, 1800));
        // The release puts the spinner back on "You".
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(samplesOf(read(input)).length, shifted.length);
        // Taking the reset position 1200 as zero, 1800 is +600 cents, which this shifter lowers:
        // 200 / √2 ≈ 141 Hz.
        assertEquals(141, frequencyOf(shifted, 1000, 5000), 3);
        activity.findViewById(R.id.pitchSeekbarResetBtn).performClick();
        assertEquals(1200, ((SeekBar) activity.findViewById(R.id.pitchSeekbar)).getProgress());
        assertTrue(playing(input.getPath()));
        // 600 is -600 cents, which raises the tone: 200 × √2 ≈ 283 Hz.
        assertEquals(283, frequencyOf(samplesOf(release(activity, R.id.pitchSeekbar, 600)), 1000, 5000), 3);

        // an effect chosen before the pitch task ran cancels it, and the bar still works after
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        SeekBar pitch = activity.findViewById(R.id.pitchSeekbar);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        spinner.setSelection(3);
        // null puts the default executor back.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(283, frequencyOf(samplesOf(release(activity, R.id.pitchSeekbar, 600)), 1000, 5000), 3);
        // No dialog may be left showing by the cancelled task.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void speedWritesTheSamplesAtTheSeekBarsRateAndResetGoesBackToTheRecording() throws Exception {
        VoiceChanger activity = record(pcm(sine(200, 6000), 12000));
        File input = new File(appFolder(), "input.wav");
        Spinner spinner = activity.findViewById(R.id.voiceEffectsSpinner);
        apply(() -> spinner.setSelection(2));
        byte[] wav = release(activity, R.id.speedSeekbar, 400);
        // Progress 400 is expected to write 6000 Hz into the header.
        assertEquals(6000, intAt(wav, 24));
        // The samples equal the recording at gain 1, with neither the effect nor the 0.85 gain, so
        // speed rewrites only the sample rate.
        assertArrayEquals(quantize(WAVUtils.normalizePCM(toDoubles(samplesOf(read(input)))), 1), samplesOf(wav));
        activity.findViewById(R.id.speedSeekbarResetBtn).performClick();
        assertTrue(playing(input.getPath()));
        // Progress 2000 is expected to write 16000 Hz.
        assertEquals(16000, intAt(release(activity, R.id.speedSeekbar, 2000), 24));
    }

    @Test
    public void playTogglesAndSaveCopiesTheCurrentFile() throws Exception {
        VoiceChanger activity = record(pcm(sine(200, 6000), 12000));
        File input = new File(appFolder(), "input.wav");
        File output = new File(appFolder(), "output.wav");
        View play = activity.findViewById(R.id.mpPlayBtn);
        // The first click pauses the playback that record started; the second resumes input.wav.
        play.performClick();
        assertFalse(lastPlayer().isReallyPlaying());
        play.performClick();
        assertTrue(playing(input.getPath()));
        Spinner spinner = activity.findViewById(R.id.voiceEffectsSpinner);
        apply(() -> spinner.setSelection(2));
        play.performClick();
        assertFalse(lastPlayer().isReallyPlaying());
        play.performClick();
        // After an effect, the play button resumes output.wav rather than the recording.
        assertTrue(playing(output.getPath()));

        activity.findViewById(R.id.mpSaveBtn).performClick();
        assertEquals(context.getString(R.string.message_file_saved), ShadowToast.getTextOfLatestToast());
        // Exactly one audio_record_<digits>.wav must appear, and it must be byte-identical to
        // output.wav.
        File[] saved = appFolder().listFiles((folder, name) -> name.matches("audio_record_\\d+\\.wav"));
        assertEquals(1, saved.length);
        assertArrayEquals(read(output), read(saved[0]));

        // With output.wav gone, save must report the error toast.
        assertTrue(output.delete());
        activity.findViewById(R.id.mpSaveBtn).performClick();
        assertEquals(context.getString(R.string.message_file_save_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Widens the shorts to doubles without scaling, as normalizePCM expects raw sample values.
     */
    private static double[] toDoubles(short[] samples) {
        double[] values = new double[samples.length];
        for (int i = 0; i < samples.length; i++) values[i] = samples[i];
        return values;
    }

    /**
     * Applies the gain, clamps to [-1, 1], then scales by 32767 and rounds: 1.3 × 0.85 = 1.105
     * clamps to 1 and gives 32767.
     */
    private static short[] quantize(double[] values, double gain) {
        short[] samples = new short[values.length];
        for (int i = 0; i < values.length; i++) samples[i] = (short) Math.round(Math.max(-1, Math.min(1, values[i] * gain)) * 32767);
        return samples;
    }
}
