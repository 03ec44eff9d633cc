/*
 * Works out where the app keeps its files and writes to them. Album folders go under the shared
 * Pictures directory when external storage is mounted, and under the app's private files directory
 * otherwise. Fixed data files and the typefaces folder always live in the private files directory.
 * Folder helpers create the directory when needed and return its path, which the public methods
 * wrap in a File.
 */
package com.valvalio.voicechanger.audioeffects.jd8.Ads.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.valvalio.voicechanger.audioeffects.jd8.Ads.adsconfig.AppController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.internal.Util;

public class FileUtil {
    public static Uri selectedImageUri;

    /**
     * True only for Environment.MEDIA_MOUNTED; read-only or removed storage counts as unavailable.
     */
    private static boolean isSDAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String getPicturesDir(String albumName) {
         return checkFolderExists(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName));
    }

    private static String getFilesDir(Context context, String albumName) {
        return checkFolderExists(new File(context.getFilesDir().getPath(), albumName));
    }

    /**
     * Returns the absolute path when the folder exists or can be created, and an empty string
     * otherwise; callers wrap that string in a File without checking it.
     */
    private static String checkFolderExists(File folder) {
        if (folder.exists() || folder.mkdirs()) {
            return folder.getAbsolutePath();
        }
        return "";
    }

    public static File getAlbumDir(Context context, String albumName) {
        if (isSDAvailable()) {
            return new File(getPicturesDir(albumName));
        } else {
            return new File(getFilesDir(context, albumName));
        }
    }

    public static File getFontsFileDir(Context context) {
        return new File(getFilesDir(context, "typefaces"));
    }

    private static String getFilesDir(Context context) {
        return context.getFilesDir().getPath();
    }

    public static File getHomeAdFile(Context context) {
        return new File(getFilesDir(context), "HomeAdData");
    }
    public static File getTypefaceFile(Context context) {
        return new File(getFilesDir(context), "TypefaceData");
    }

    public static File getStoreAdFile(Context context) {
        return new File(getFilesDir(context), "StoreAdData");
    }

    /**
     * Creates or overwrites the given file with the string's UTF-8 bytes. A failure is only
     * printed, so the caller gets no sign of it.
     */
    public static void saveFileToSdCard(File file, String content) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes(Util.UTF_8));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getAlbumFolderName(String id) {
        return AppController.folderName+"_"+id;
    }

    /**
     * Truncates to whole KB before scaling, so 3,500,000 bytes gives 3417 KB and shows as 3.34 MB.
     * Exactly 1,048,576 bytes gives 1.0, which is not above 1.0, so it shows as 1024.00 KB.
     */
    public static String formatSize(int size) {
        int sizeKb = size / 1024;
        double result = sizeKb / 1024.0;
        DecimalFormat precision = new DecimalFormat("0.00");
        return result > 1.0 ? precision.format(result) + " MB" : precision.format(sizeKb) + " KB";
    }
}
