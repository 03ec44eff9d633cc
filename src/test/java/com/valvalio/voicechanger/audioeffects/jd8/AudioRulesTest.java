/*
 * Checks the audio classes' rules below the UI. It covers three things: the pitch shifter's
 * identity at zero and its length-keeping octave shift, the header bytes and clipped samples that
 * WAVFile writes and WAVUtils reads back, and which files in the app folder readSavedRecords
 * returns as saved records. Each test builds its input with the base class's helpers and checks
 * the resulting files byte by byte.
 */
package com.valvalio.voicechanger.audioeffects.jd8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.valvalio.voicechanger.audioeffects.jd8.audio.AudioRecordUtils;
import com.valvalio.voicechanger.audioeffects.jd8.audio.PitchShifter;
import com.valvalio.voicechanger.audioeffects.jd8.audio.WAVFile;
import com.valvalio.voicechanger.audioeffects.jd8.audio.WAVFileException;
import com.valvalio.voicechanger.audioeffects.jd8.audio.WAVUtils;
import com.valvalio.voicechanger.audioeffects.jd8.views.RecordsListViewItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** The rules under recording and the effects: pitch direction and length, the WAV files written, saved names. */
public class AudioRulesTest extends AppTestSupport {

    @Test
    public void pitchMovesByCentsAndKeepsTheLength() {
        double[] voice = sine(200, 7999);
        PitchShifter shifter = new PitchShifter();
        // Zero cents must hand the input back unchanged, within 1e-9.
        assertArrayEquals(voice, shifter.shiftPitch(0, voice.length, 8000, voice), 1e-9);
        // With this shifter +1200 cents lowers the tone an octave: the 200 passed to sine is
        // expected to measure about 100 Hz between samples 1000 and 7000, with the length kept.
        short[] lower = pcm(shifter.shiftPitch(1200, voice.length, 8000, voice), 30000);
        assertEquals(voice.length, lower.length);
        assertEquals(100, frequencyOf(lower, 1000, 7000), 2);
    }

    @Test
    public void wavFileWritesItsHeaderClipsAndReadsBack() throws Exception {
        File file = new File(context.getFilesDir(), "test.wav");
        // One channel, room for 4 frames, 16 bits, 11025 Hz, as the header checks below bear out.
        WAVFile wav = WAVFile.newWavFile(file, 1, 4, 16, 11025);
        // 0.5 × 32767 = 16383.5 rounds to 16384; 1.5 clips to 32767 and -2 clips to -32767, not
        // -32768.
        wav.writeFrames(new double[] {0.5, 1.5, -2}, 3);
        // Only one of the 4 frames is left, so writing 2 more must fail.
        assertThrows(WAVFileException.class, () -> wav.writeFrames(new double[] {0, 0}, 2));
        wav.close();
        byte[] bytes = read(file);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The RIFF size counts the 36 header bytes after it plus 8 data bytes, 4 frames × 2 bytes,
        // with the unwritten fourth frame included.
        assertEquals(36 + 8, intAt(bytes, 4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(16, intAt(bytes, 16));
        // Read little-endian, this int packs format 1 (PCM) with 1 channel; the one at 32 packs
        // block align 2 with 16 bits.
        assertEquals(0x10001, intAt(bytes, 20));
        assertEquals(11025, intAt(bytes, 24));
        // Byte rate is 11025 × 2 bytes per frame.
        assertEquals(22050, intAt(bytes, 28));
        assertEquals(0x100002, intAt(bytes, 32));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(8, intAt(bytes, 40));
        // The fourth frame was never written and reads as 0.
        assertArrayEquals(new short[] {16384, 32767, -32767, 0}, samplesOf(bytes));
        assertArrayEquals(new double[] {16384, 32767, -32767, 0}, new WAVUtils(file).getAmplitudes(), 0);
        // An 8-bit file is refused.
        assertThrows(WAVFileException.class, () -> WAVFile.newWavFile(file, 1, 4, 8, 8000));
        // a raw take that can't be wrapped, as the WAV path is a folder, is left as it was
        WAVUtils.copyWAVFile(file.getPath(), context.getFilesDir().getPath(), 8000, (byte) 16, 4);
        // 44 header bytes plus 8 data bytes: the failed copy left the file at 52 bytes.
        assertEquals(52, file.length());
    }

    @Test
    public void savedRecordsAreTheNamedCopiesOnly() throws Exception {
        File folder = appFolder();
        folder.mkdirs();
        // Of these five names only the last, audio_record_ followed by millis, is expected back as
        // a saved record.
        for (String name : new String[] {"input.wav", "output.wav", "record_temp.raw", "audio_record_latest.wav", "audio_record_1700000000000.wav"}) {
            File file = new File(folder, name);
            file.createNewFile();
            // The files are empty, so a duration of 125000 ms is registered for each path with the
            // shadow retriever.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(file.getPath())),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        }
        List<RecordsListViewItem> records = AudioRecordUtils.readSavedRecords(context);
        assertEquals(1, records.size());
        // 125000 ms is 125 s, shown as 02:05.
        assertEquals("Audio record 1", records.get(0).getName());
        assertEquals("02:05", records.get(0).getDuration());
        assertEquals(new File(folder, "audio_record_1700000000000.wav").getPath(), records.get(0).getFilePath());
    }
}
