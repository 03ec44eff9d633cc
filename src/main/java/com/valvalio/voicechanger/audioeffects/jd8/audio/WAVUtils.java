package com.valvalio.voicechanger.audioeffects.jd8.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads a WAV and keeps its body as 16-bit sample values. Static helpers turn shorts into
 * little-endian bytes, write a 44-byte PCM header, wrap a raw PCM file as WAV, and format a media
 * duration.
 */
public class WAVUtils {
    //Audio file
    private File audioFile;
    //File name
    private String audioFileName;
    //WAVFormat object
    private WAVFormat audioFileFormat;
    //Array of amplitudes of the raw audio data
    private double[] audioFileAmplitudes;

    //Constructor with file as parameter
    public WAVUtils(File file) {
        this.audioFile = file;
        // Only the name is kept, not the directory part.
        this.audioFileName = file.getName();

        audioFileFormat = new WAVFormat(audioFile);
        // Samples are always read little endian here. A body of null (input of 44 bytes or less)
        // makes readAmplitudes throw NullPointerException.
        audioFileAmplitudes = readAmplitudes(audioFileFormat.getAudioData(), false);
    }

    //Constructor with byte[] as parameter
    public WAVUtils(byte[] data) {
        this.audioFile = null;
        this.audioFileName = null;

        audioFileFormat = new WAVFormat(data);
        audioFileAmplitudes = readAmplitudes(audioFileFormat.getAudioData(), false);
    }

    /**
     * Returns the amplitudes read from the raw waveform data.
     *
     * @return
     */
    public double[] getAmplitudes() {
        return this.audioFileAmplitudes;
    }

    /**
     * Reads the 16-bit samples of the raw waveform data as amplitudes.
     *
     * @param data Raw audio data
     * @param bigEndian True to read samples big endian, false to read them little endian
     * @return
     */
    private double[] readAmplitudes(byte[] data, boolean bigEndian) {
        //Get the length of the audio file in number of bytes
        int fileLength = data.length;
        //Get the number of samples
        int numberOfSamples = fileLength / 2;

        //Initialize arrays to hold the samples
        double[] bigEndianSamples = new double[numberOfSamples];
        // An odd trailing byte is dropped: 1,001 bytes give 500 samples.
        double[] littleEndianSamples = new double[numberOfSamples];

        //Big endian samples
        if (bigEndian) {
            for (int i = 0; i < numberOfSamples; i++) {
                try {
                    //Temporary frame that hold each frame
                    int bufferSignedInt;

                    //Signed PCM, high byte first
                    bufferSignedInt = (data[i * 2] << 8) | (data[2 * i + 1] & 0xff);

                    //Add to array
                    bigEndianSamples[i] = bufferSignedInt;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return bigEndianSamples;
        }
        //Little endian samples
        else {
            // The high byte keeps its sign through byte-to-int promotion and the low byte is
            // masked with 0xff so it is not sign-extended. Bytes 0x00, 0xFF give -256; bytes 0x34,
            // 0x12 give 4660. Results lie in -32768..32767.
            for (int i = 0; i < numberOfSamples; i++) {
                try {
                    //Temp variable
                    int bufferSignedInt;

                    //PCM (Pulse Code Modulation), low byte first as stored in wav
                    bufferSignedInt = (data[i * 2 + 1] << 8) | (data[2 * i] & 0xff);

                    //Add to array
                    littleEndianSamples[i] = bufferSignedInt;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return littleEndianSamples;
        }
    }

    /**
     * Normalize the amplitudes with PCM format
     */
    public static double[] normalizePCM(double[] signal) {
        // Always returns a new array and leaves the input untouched. Inputs of length 0 or 1 give
        // all zeros.
        int size = signal.length;
        double[] normalizedSignal = new double[size];

        if (size > 1) {
            try {
                //Calculating max absolute value of an amplitude
                double max = Math.abs(signal[0]);
                // max is the largest absolute value, so {-200, 100} becomes {-1.0, 0.5}.
                for (int i = 1; i < size; i++) {
                    try {
                        if (max < Math.abs(signal[i])) {
                            max = Math.abs(signal[i]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Normalizing signal values to [-1 : 1] range
                for (int i = 0; i < size; i++) {
                    try {
                        // Skipping zeros keeps an all-silent signal at 0 instead of producing NaN
                        // from 0/0.
                        if (signal[i] != 0) {
                            normalizedSignal[i] = (signal[i] / max);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return normalizedSignal;
    }

    /**
     * Convert short array to little endian byte array
     *
     * @param buffer
     * @param bufferReadResult
     * @return
     */
    public static byte[] shortToByte(short[] buffer, int bufferReadResult) {
        // Converts the first bufferReadResult shorts, low byte first: 0x1234 becomes 0x34, 0x12.
        // If bufferReadResult exceeds buffer.length, the exception is caught and a partly filled
        // array is returned.
        byte[] pcmBuffer = new byte[bufferReadResult * 2];
        int shortIndex = 0;
        int byteIndex = 0;

        try {
            while (shortIndex != bufferReadResult) {
                //Little endian
                pcmBuffer[byteIndex] = (byte) (buffer[shortIndex] & 0x00FF);
                //Byte shift
                pcmBuffer[byteIndex + 1] = (byte) ((buffer[shortIndex] & 0xFF00) >> 8);

                shortIndex++;
                byteIndex = byteIndex + 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pcmBuffer;
    }

    /**
     * @param fileOutputStream
     * @param audioLength
     * @param totalDataLen
     * @param sampleRate
     * @throws IOException
     */
    public static void addWAVHeader(FileOutputStream fileOutputStream, long audioLength, long totalDataLen,
                                    long sampleRate, int channels, long byteRate, byte bitsPerSample) throws IOException {
        // Multi-byte fields are little endian and keep only the low 32 bits. Channels and bits per
        // sample keep one byte each. Block align is always channels * 2, e.g. 2 channels give 4,
        // whatever bitsPerSample is.
        byte[] header = new byte[]{
                //size is 44 bytes
                //R, I, F, F
                'R', 'I', 'F', 'F',
                //Overall Chunk size
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                //Format tag
                //W, A, V, E
                'W', 'A', 'V', 'E',
                //f, m, t, space
                'f', 'm', 't', ' ',
                //Sub Chunk size
                16, 0, 0, 0,
                //Audio format - PCM 1
                1, 0,
                //Channel number
                (byte) channels, 0x00,
                //Sample rate
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                //Byte rate
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                //Block align
                (byte) (channels * 16 / 8), 0x00,
                //BitsPerSample
                bitsPerSample, 0x00,
                //Data chunk id
                //d, a, t, a
                'd', 'a', 't', 'a',
                //Audio length
                (byte) (audioLength & 0xff),
                (byte) ((audioLength >> 8) & 0xff),
                (byte) ((audioLength >> 16) & 0xff),
                (byte) ((audioLength >> 24) & 0xff)
        };

        // Writes exactly 44 bytes, so both lengths must be known before any audio is written, and
        // the audio must follow directly.
        fileOutputStream.write(header, 0, WAVFormat.WAV_HEADER_SIZE);
    }

    /**
     * @param inputPCM      the raw PCM file
     * @param outputWav     the output wav file
     * @param sampleRate    sample rate
     * @param bitsPerSample bits per sample
     * @param bufferSize    size of the copy buffer
     */
    public static void copyWAVFile(String inputPCM, String outputWav, long sampleRate,
                                   byte bitsPerSample, int bufferSize) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        //Byte rate of mono audio
        long byteRate = bitsPerSample * sampleRate / 8L;

        //Read snippet of data
        byte[] data = new byte[bufferSize];

        //Input and output streams
        try {
            fileInputStream = new FileInputStream(inputPCM);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            fileOutputStream = new FileOutputStream(outputWav);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try { fileInputStream.close(); } catch (IOException ex) { ex.printStackTrace(); }
            return;
        }

        try {
            //Pure audio data
            long audioLength = fileInputStream.getChannel().size();
            //Added 36 bytes header information
            long totalDataLen = audioLength + 36;

            // The channel count in the header is fixed at 1.
            addWAVHeader(fileOutputStream, audioLength, totalDataLen, sampleRate, 1, byteRate, bitsPerSample);

            //Copy raw date
            int read;
            while ((read = fileInputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { fileInputStream.close(); fileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns the duration of the media as 'mm:ss'
     *
     * @param path
     * @param context
     * @return
     */
    public static String getFileDuration(String path, Context context) {
        // Duration metadata is in milliseconds. A null or empty path gives "00:00".
        long millis = 0L;
        if (path != null && path.length() > 0) {
            final Uri uri = Uri.parse(path);
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(context, uri);
            millis = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try { metadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
        // For example, 125,000 ms gives 2 minutes and 5 seconds, shown as "02:05". Minutes are not
        // capped, so 6,000,000 ms shows as "100:00".
        String seconds = String.valueOf(millis % 60000 / 1000);
        String minutes = String.valueOf(millis / 60000);

        try {
            if (seconds.length() == 1)
                seconds = '0' + seconds;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (minutes.length() == 1)
                minutes = '0' + minutes;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return minutes + ":" + seconds;

    }
}
