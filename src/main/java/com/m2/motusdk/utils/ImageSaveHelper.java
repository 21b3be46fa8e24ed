package com.m2.motusdk.utils;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a share image into the pictures album, where the gallery finds it.
 */
public class ImageSaveHelper {

    /**
     * Copies the image file into the pictures album and tells the media scanner.
     *
     * @return the saved file's path, or null where the image is missing or could not be copied
     */
    public static String saveAlbum(Activity activity, String imageName) {
        File source = new File(imageName);
        if (!source.isFile()) {
            return null;
        }
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(album, source.getName());
        album.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MediaScannerConnection.scanFile(activity, new String[]{target.getPath()}, null, null);
        return target.getPath();
    }
}
