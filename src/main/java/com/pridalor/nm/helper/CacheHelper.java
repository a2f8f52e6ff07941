/*
 * Stores JSON server responses as UTF-8 files in a msgCache folder under the app's internal files
 * directory, one file for each key made of a message id and an optional node level. A single
 * process-wide instance, built from the application context, runs saves, reads and the bulk delete
 * under its own lock, so a read through this class never sees a save half written. Reads pass
 * their result to a listener, and null there means the entry is missing or could not be read.
 */
package com.pridalor.nm.helper;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Server responses kept on disk by request type number and, for requests with several trees
 * (media types of request 72), by node level. One file per response under the app's files.
 */
public class CacheHelper {
    private static final String CACHE_FOLDER = "msgCache";
    private static CacheHelper instance;

    private final File folder;

    public interface CacheListener {
        /**
         * Gets null when nothing is cached under the key.
         */
        void onResult(JSONObject jsonObject);
    }

    private CacheHelper(Context context) {
        // The application context is used so the singleton holds no Activity; the folder itself is
        // only created on the first save.
        folder = new File(context.getApplicationContext().getFilesDir(), CACHE_FOLDER);
    }

    public static synchronized CacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheHelper(context);
        }
        return instance;
    }

    private File getFile(String messageId, String nodeLevel) {
        // Example: message "72" with level "2" maps to 72_2.json and a null level to 72.json,
        // while an empty level still adds the underscore, giving 72_.json.
        String name = nodeLevel == null ? messageId : messageId + "_" + nodeLevel;
        return new File(folder, name + ".json");
    }

    public synchronized void saveJsonToCache(JSONObject response, String messageId, String nodeLevel) {
        // When the folder cannot be created, the response is simply not cached.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(getFile(messageId, nodeLevel))) {
            out.write(response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void getJsonFromCache(String messageId, String nodeLevel, CacheListener listener) {
        JSONObject jsonObject = null;
        synchronized (this) {
            File file = getFile(messageId, nodeLevel);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    // The buffer is sized to the file length, and the loop repeats because one
                    // read may return fewer bytes; text that does not parse as JSON leaves the
                    // result null.
                    byte[] bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                    jsonObject = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The listener runs on the caller's thread after the lock is released, so the lock is not
        // held while it works.
        listener.onResult(jsonObject);
    }

    public synchronized void deleteAll() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
