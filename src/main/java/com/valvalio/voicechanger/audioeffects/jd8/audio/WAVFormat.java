package com.valvalio.voicechanger.audioeffects.jd8.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a WAV byte image into a fixed 44-byte header and everything after it. Chunks are not
 * scanned, so the body always starts at byte 44 whatever the header fields say.
 */
public class WAVFormat {

    //Size of the WAV header in bytes
    public static final int WAV_HEADER_SIZE = 44;
    //File extension of audio file
    public static final String WAV_FILE_EXTENSION = "wav";
    //WAV audio file size
    private long audioFileSize;
    //WAV audio file header
    private WAVHeader audioHeader;
    //WAV audio body
    private byte[] audioData;

    /**
     * WAV constructor using file
     *
     * @param file
     */
    public WAVFormat(File file) {
        // Only this constructor sets audioFileSize; the byte-array constructor leaves it 0.
        this.audioFileSize = file.length();
        // Header and body are both cut from this one in-memory copy. A missing file yields null
        // here, and data.length in readAudioHeader then throws NullPointerException out of the
        // constructor.
        byte[] audioFile = readAudioFile(file);
        audioHeader = readAudioHeader(audioFile);
        audioData = readAudioData(audioFile);
    }

    /**
     * WAV constructor using byte array
     *
     * @param data
     */
    public WAVFormat(byte[] data) {
        audioHeader = readAudioHeader(data);
        audioData = readAudioData(data);
    }

    /**
     * @param f File from which the data is read.
     * @return All data from file, including header, as byte[]
     */
    private byte[] readAudioFile(File f) {

        if (!f.exists()) {
            return null;
        }

        // Array length is the file length at this moment, cast to int.
        byte[] byteArray = new byte[(int) f.length()];
        InputStream is = null;

        // On a read error the array is still returned; bytes not read stay zero.
        try {
            // Read the entire audio file into a byte array
            is = new FileInputStream(f);
            new DataInputStream(is).readFully(byteArray);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return byteArray;
    }

    /**
     * @param f File from which the header is read.
     * @return WAV header as WAVHeader item.
     */
    private WAVHeader readAudioHeader(File f) {
        //Read the entire file
        byte[] data = readAudioFile(f);

        return readAudioHeader(data);
    }

    //Extracts WAV header from the file as byte[]
    private WAVHeader readAudioHeader(byte[] data) {
        //Get file size to extract the header
        long size = data.length;

        //WAVHeader object for extracted header
        WAVHeader wavHeader = new WAVHeader();

        //Go further if size is larger than the expected size of a wav header
        if (size > WAV_HEADER_SIZE) {
            // Fields are copied in WAVHeader declaration order, each advancing offset by its
            // length: 4+4+4+4+4+2+2+4+4+2+2+4 = 40, so Subchunk2Size comes from bytes 40 to 43.
            // The guard above requires at least 45 bytes, so every copy stays in range.
            try {
                int offset = 0;

                //Extract "RIFF" to the WAVHeader
                System.arraycopy(data, offset, wavHeader.chunkId, 0, wavHeader.chunkId.length);
                offset = offset + wavHeader.chunkId.length;

                //Extract ChunkSize to the WAVHeader
                System.arraycopy(data, offset, wavHeader.chunkSize, 0, wavHeader.chunkSize.length);
                offset = offset + wavHeader.chunkSize.length;

                //Extract "WAVE" to the WAVHeader
                System.arraycopy(data, offset, wavHeader.format, 0, wavHeader.format.length);
                offset = offset + wavHeader.format.length;

                //Extract "fmt " to the WAVHeader
                System.arraycopy(data, offset, wavHeader.subchunk1Id, 0, wavHeader.subchunk1Id.length);
                offset = offset + wavHeader.subchunk1Id.length;

                //Extract Subchunk1Size to the WAVHeader
                System.arraycopy(data, offset, wavHeader.subchunk1Size, 0, wavHeader.subchunk1Size.length);
                offset = offset + wavHeader.subchunk1Size.length;

                //Extract AudioFormat to the WAVHeader
                System.arraycopy(data, offset, wavHeader.audioFormat, 0, wavHeader.audioFormat.length);
                offset = offset + wavHeader.audioFormat.length;

                //Extract NumChannels to the WAVHeader
                System.arraycopy(data, offset, wavHeader.numChannels, 0, wavHeader.numChannels.length);
                offset = offset + wavHeader.numChannels.length;

                //Extract SampleRate to the WAVHeader
                System.arraycopy(data, offset, wavHeader.sampleRate, 0, wavHeader.sampleRate.length);
                offset = offset + wavHeader.sampleRate.length;

                //Extract ByteRate to the WAVHeader
                System.arraycopy(data, offset, wavHeader.byteRate, 0, wavHeader.byteRate.length);
                offset = offset + wavHeader.byteRate.length;

                //Extract BlockAlign to the WAVHeader
                System.arraycopy(data, offset, wavHeader.blockAlign, 0, wavHeader.blockAlign.length);
                offset = offset + wavHeader.blockAlign.length;

                //Extract BitsPerSample to the WAVHeader
                System.arraycopy(data, offset, wavHeader.bitsPerSample, 0, wavHeader.bitsPerSample.length);
                offset = offset + wavHeader.bitsPerSample.length;

                //Extract "data" to the WAVHeader
                System.arraycopy(data, offset, wavHeader.subchunk2Id, 0, wavHeader.subchunk2Id.length);
                offset = offset + wavHeader.subchunk2Id.length;

                //Extract Subchunk2Size to the WAVHeader
                System.arraycopy(data, offset, wavHeader.subchunk2Size, 0, wavHeader.subchunk2Size.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Input of 44 bytes or fewer returns a header of all zero bytes. Values are kept as raw
        // bytes in file order (little endian) and never converted to numbers.
        return wavHeader;
    }

    /**
     * @param data Body of audio file.
     * @return WAV body as byte[], without header.
     */
    private byte[] readAudioData(byte[] data) {
        long size = data.length;

        // Input of header size or less gives null rather than an empty array.
        if (size <= WAV_HEADER_SIZE) {
            return null;
        }

        //Initialize byte[] with the size of the raw audio
        byte[] byteArray = new byte[(int) size - WAV_HEADER_SIZE];

        //Copy audio from data to byteArray
        System.arraycopy(data, WAV_HEADER_SIZE, byteArray, 0, byteArray.length);

        // Holds everything after the header, e.g. a 1,044-byte input gives 1,000 body bytes copied
        // from offset 44.
        return byteArray;
    }

    //Returns audio data as byte[]
    public byte[] getAudioData() {
        return this.audioData;
    }

    /**
     * Field sizes add up to 44, matching WAV_HEADER_SIZE; readAudioHeader depends on this field
     * order.
     */
    class WAVHeader {
        //RIFF (4)
        public byte[] chunkId = new byte[4];
        //ChunkSize (4)
        public byte[] chunkSize = new byte[4];
        //WAVE (4)
        public byte[] format = new byte[4];
        //fmt (4)
        public byte[] subchunk1Id = new byte[4];
        //Subchunk1Size (4)
        public byte[] subchunk1Size = new byte[4];
        //AudioFormat (2)
        public byte[] audioFormat = new byte[2];
        //NumChannels (2)
        public byte[] numChannels = new byte[2];
        //SampleRate(4)
        public byte[] sampleRate = new byte[4];
        //ByteRate (4)
        public byte[] byteRate = new byte[4];
        //BlockAlign (2)
        public byte[] blockAlign = new byte[2];
        //BitsPerSample (2)
        public byte[] bitsPerSample = new byte[2];
        //data (4)
        public byte[] subchunk2Id = new byte[4];
        //Subchunk2Size (4)
        public byte[] subchunk2Size = new byte[4];
    }
}
