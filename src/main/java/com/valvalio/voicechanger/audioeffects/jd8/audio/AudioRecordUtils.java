/*
 * Builds paths for recordings and temporary recordings in a folder under the external storage
 * root, and keeps the latest of each in instance fields. All instance methods are synchronized, so
 * threads sharing one instance see those fields consistently. saveRecordFile copies a WAV file to
 * a sibling named audio_record_ plus the current milliseconds. readSavedRecords parses exactly
 * that name pattern to list saved recordings with a date and duration.
 */
package com.valvalio.voicechanger.audioeffects.jd8.audio;

import android.content.Context;
import android.os.Environment;

import com.valvalio.voicechanger.audioeffects.jd8.R;
import com.valvalio.voicechanger.audioeffects.jd8.views.RecordsListViewItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AudioRecordUtils {

    /**
     * Last path built by getRecordFilePath(String, String) or set directly; the no-argument getter
     * returns it.
     */
    private String  recordFilePath;
    private String  tempFilePath;

    public AudioRecordUtils(){

    }

    /**
     * Creates the folder if it is missing, without checking whether mkdirs succeeds. It then
     * builds folder/recName.wav and stores it as the current record path; folder X and name a give
     * X/a.wav under the storage root.
     */
    public synchronized String getRecordFilePath(String saveFolder, String recName) {

        File folder = new File(Environment.getExternalStorageDirectory().getPath(), saveFolder);
        if (!folder.exists())
            try {
                folder.mkdirs();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        recordFilePath = folder.getAbsolutePath() + "/" + recName + ".wav";

        return recordFilePath;
    }


    public synchronized String getRecordFilePath() {
        return recordFilePath;
    }

    public synchronized void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    /**
     *
     * Delete wav file.
     *
     */
    public synchronized boolean deleteRecordFile(String wavFilePath) {
        // Returns false for a null or empty path, a missing file or any exception; otherwise it
        // returns the result of File.delete.
        try {
            if (wavFilePath != null && wavFilePath.length() > 0) {
                File wavFile = new File(wavFilePath);
                if (wavFile.exists()) {
                        try {
                            return wavFile.delete();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
           }

        return false;
    }

    /**
     * Copies an existing file to a new file in the same folder and keeps the source. The copy is
     * named audio_record_ plus the current time in milliseconds and .wav, which is the pattern
     * readSavedRecords looks for. Returns true only after the whole copy and both closes succeed.
     */
    public synchronized boolean saveRecordFile(String wavFilePath) {
        boolean ret = false;
        try {
            if (wavFilePath != null && wavFilePath.length() > 0) {
                File wavFile = new File(wavFilePath);
                if (wavFile.exists()) {
                    OutputStream os = null;
                    InputStream is = null;
                    try {
                        // A path with no '/' makes lastIndexOf return -1, so substring throws and
                        // the outer catch leaves the result false.
                        File outputFile = new File(wavFilePath.substring(0, wavFilePath.lastIndexOf('/'))+"/audio_record_"+System.currentTimeMillis()+".wav");
                        is = new FileInputStream(wavFile);
                        os = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at the end of the stream, which ends this 1 KB copy
                        // loop.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        is.close();
                            os.close();
                        ret = true;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Unlike getRecordFilePath, no .wav is appended. Any file already at the path is deleted so
     * the new recording starts empty, and the path becomes the current temp path.
     */
    public synchronized String getTempRecordFilePath(String saveFolder, String recName) {

        File folder = new File(Environment.getExternalStorageDirectory().getPath(), saveFolder);
        if (!folder.exists())
            try {
                folder.mkdirs();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        String filePath = folder.getAbsolutePath() + "/" + recName;

        File tempFile = new File(filePath);
        if (tempFile.exists())
            try {
                tempFile.delete();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        setTempFilePath(filePath);
        return filePath;
    }


    public synchronized String getTempFilePath() {
        return tempFilePath;
    }

    public synchronized void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }


    /**
     * Looks in the app save folder under external storage when it is mounted, else under the
     * private files directory. It builds one list item for each file named like
     * audio_record_<millis>.wav.
     */
    public static List<RecordsListViewItem> readSavedRecords(Context cont) {
        List<RecordsListViewItem> files = new ArrayList<>();
        File rootDirectory = null;
        if(isSDCardAvailable()){
            try {
                rootDirectory = new File(Environment.getExternalStorageDirectory(), cont.getString(R.string.app_save_folder));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else{
            try {
                rootDirectory = new File(cont.getFilesDir(), cont.getString(R.string.app_save_folder));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(rootDirectory!=null && rootDirectory.isDirectory()){
            try {
                // MMMMM gives the full month name in the default locale.
                final SimpleDateFormat formatterDisplay = new SimpleDateFormat("dd MMMMM yyyy HH:mm");

                int i = 1;
                for(File f: rootDirectory.listFiles()){
                    try {
                        // For audio_record_12345.wav the parts are audio, record and 12345.wav;
                        // only names whose first two parts are audio and record go on.
                        String[] splitData = f.getName().split("_");
                        if(splitData.length>1){
                            if(splitData[0].equals("audio") && splitData[1].equals("record")){
                                try {
                                    // The last four characters are taken to be .wav and cut off,
                                    // leaving 12345, which is parsed as epoch milliseconds. A last
                                    // part that is then not a number, or is shorter than four
                                    // characters, throws, and only that file is skipped.
                                    String dSource = splitData[splitData.length-1].substring(0, splitData[splitData.length-1].length()-4);
                                    long millis = Long.parseLong(dSource);
                                    Calendar c = Calendar.getInstance();
                                    c.setTimeInMillis(millis);

                                    String dStr = formatterDisplay.format(c.getTime());
                                    String dur= WAVUtils.getFileDuration(f.getAbsolutePath(),cont);

                                    RecordsListViewItem recordsListViewItem= new RecordsListViewItem();
                                    recordsListViewItem.setDate(dStr);
                                    recordsListViewItem.setDuration(dur);
                                    recordsListViewItem.setFilePath(f.getAbsolutePath());
                                    recordsListViewItem.setPlay(false);
                                    // i grows only for files that parse, so names run Audio record
                                    // 1, 2 and so on in the order listFiles returns them.
                                    recordsListViewItem.setName("Audio record "+i);
                                    files.add(recordsListViewItem);
                                    i++;
                                }
                                catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return  files;
    }

    private static  boolean isSDCardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
