package com.m2.motusdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Values that outlive the game's own data, such as the guest id: a small file per game package on
 * external storage, which needs the storage permission to be written.
 */
public class ExternalDataUtils {
    private static String packageName = "";

    public static void setPackageName(String name) {
        packageName = name;
    }

    private static File getFile() {
        return new File(Environment.getExternalStorageDirectory(), ".m2sdk/" + packageName + ".properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        File file = getFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public static String getString(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    /** False where the file cannot be written, e.g. without the storage permission. */
    public static boolean putString(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        File file = getFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
