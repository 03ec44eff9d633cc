package com.valvalio.voicechanger.audioeffects.jd8.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a 16-bit PCM WAV file: the 44-byte header of WAVUtils.addWAVHeader for the declared
 * number of frames, then the frames as little-endian samples.
 */
public class WAVFile {
    private final OutputStream outputStream;
    private final int numChannels;
    private final long numFrames;
    private long framesWritten = 0;

    private WAVFile(OutputStream outputStream, int numChannels, long numFrames) {
        this.outputStream = outputStream;
        this.numChannels = numChannels;
        this.numFrames = numFrames;
    }

    /**
     * Creates the file and writes its header for numFrames frames of numChannels samples each.
     */
    public static WAVFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException, WAVFileException {
        if (validBits != 16) throw new WAVFileException("Only 16-bit samples can be written, not " + validBits);
        long dataLength = numFrames * numChannels * 2;
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        WAVUtils.addWAVHeader(fileOutputStream, dataLength, dataLength + 36, sampleRate, numChannels, sampleRate * numChannels * 2, (byte) validBits);
        return new WAVFile(new BufferedOutputStream(fileOutputStream), numChannels, numFrames);
    }

    /**
     * Writes the first frames frames of buffer (interleaved samples in [-1, 1]; values outside
     * are clipped) and returns how many were written.
     */
    public int writeFrames(double[] buffer, int frames) throws IOException, WAVFileException {
        if (framesWritten + frames > numFrames) {
            throw new WAVFileException("Writing " + frames + " frames would pass the " + numFrames + " declared");
        }
        byte[] bytes = new byte[frames * numChannels * 2];
        for (int i = 0; i < frames * numChannels; i++) {
            int sample = (int) Math.round(Math.max(-1.0, Math.min(1.0, buffer[i])) * 32767);
            bytes[2 * i] = (byte) (sample & 0xff);
            bytes[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
        }
        outputStream.write(bytes);
        framesWritten += frames;
        return frames;
    }

    /**
     * Pads any frames that were declared but not written with silence, so that the file matches
     * its header, and closes it.
     */
    public void close() throws IOException {
        for (long i = framesWritten * numChannels * 2; i < numFrames * numChannels * 2; i++) {
            outputStream.write(0);
        }
        outputStream.close();
    }
}
