/*
 * Stores text and JSON as files in app-private directories taken from the Context, one directory
 * per folder name, and caches each file's text in memory under the folder plus the file name.
 * Public methods target either the shared common folder or the static appFolder, which setAppType
 * switches between rider and driver. Every read and write goes through readText or writeFile,
 * which keep the cache and the disk in step. withContext must be called before reading, writing or
 * clearAll.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public static final String COMMON_TYPE = "common";
    public static final String RIDER_TYPE = "rider";
    public static final String DRIVER_TYPE = "driver";
    public static final String AUDIO_TYPE = "audio";
    private static final Logger3 LOG = LoggerFactory.getLogger(Analytics.class);
    public static final Analytics INSTANCE = new Analytics();
    public static final Gson JSON = new Gson();
    public static final ObjectStore store = new ObjectStore(false);
    public static String appFolder = "unknown";
    /**
     * The key is the folder and file name joined, e.g. "rider" + "trip.json" gives
     * "ridertrip.json".
     */
    private Map<String, String> cache = new HashMap<>();
    private Context context;

    /**
     * Lines are joined without their terminators, so a two-line file reads back as one line.
     */
    private String readFile(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        fis.close();
        return sb.toString();
    }

    /**
     * With dir /d/app_rider, "../app_driver/x" resolves to /d/app_driver/x, which lacks the prefix
     * /d/app_rider/, so it throws; the trailing separator also stops a sibling such as
     * /d/app_rider2 from matching.
     */
    private static File resolveInside(File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Never throws: a failed read or parse, or a null result, falls back to a no-argument instance
     * of type, and null comes back only if that also fails.
     */
    private <T> T readJson(String folder, String fileName, Class<T> type) {
        try {
            String content = readText(folder, fileName);
            T object = JSON.fromJson(content, type);
            if (object != null) {
                return object;
            }
        } catch (Exception e) {
            LOG.error("failed to read json " + fileName, e);
        }

        try {
            return type.newInstance();
        } catch (Exception e) {
            LOG.error("failed to create instance " + type.getName(), e);
            return null;
        }
    }

    /**
     * Empty cached values count as misses. Missing or unreadable files return an empty string and
     * are not cached, so the next call tries the disk again.
     */
    private String readText(String folder, String fileName) {
        try {
            String cacheKey = folder + fileName;
            String cachedValue = cache.get(cacheKey);
            if (null != cachedValue && !cachedValue.isEmpty()) {
                LOG.trace("read from cache: " + cacheKey);
                return cachedValue;
            }
            File dir = context.getDir(folder, Context.MODE_PRIVATE);
            File file = resolveInside(dir, fileName);
            String content = readFile(file);
            cache.put(cacheKey, content);

            LOG.trace("read from file: " + cacheKey);
            return content;
        } catch (FileNotFoundException e) {
            LOG.debug(fileName + " file not found");
        } catch (Exception e) {
            LOG.error("failed to read file " + fileName, e);
        }
        return "";
    }

    private void writeFile(String folder, String fileName, String text) {
        try {
            String cacheKey = folder + fileName;
            File dir = context.getDir(folder, Context.MODE_PRIVATE);
            File file = resolveInside(dir, fileName);

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(text.getBytes());
            } finally {
                fos.close();
            }
            // The cache is updated only after the write succeeds.
            cache.put(cacheKey, text);
        } catch (Exception e) {
            // Dropping the entry on failure makes the next read go back to disk.
            cache.remove(folder + fileName);
            LOG.error("failed to read file " + fileName, e);
        }
    }

    private <T> void writeJson(String folder, String fileName, T data) {
        writeFile(folder, fileName, JSON.toJson(data));
    }

    public <T> T readAppJson(String fileName, Class<T> type) {
        return readJson(appFolder, fileName, type);
    }

    public <T> void writeAppJson(String fileName, T data) {
        writeJson(appFolder, fileName, data);
    }

    /**
     * 2 selects driver and 1 selects rider; other values leave appFolder unchanged, and
     * RideRequest.reset() runs in every case.
     */
    public void setAppType(int type) {

        if (type == 2) {
            appFolder = DRIVER_TYPE;
        } else if (type == 1) {
            appFolder = RIDER_TYPE;
        } else {
            LOG.error("unknown app type: " + type);
        }
        RideRequest.reset();
    }

    public void release() {

    }

    /**
     * Evicts only the cached text; the file stays on disk and the next read reloads it.
     */
    public void removeEntry(String fileName, boolean common) {
        if (common) {
            cache.remove(COMMON_TYPE + fileName);
        } else {
            cache.remove(appFolder + fileName);
        }
    }

    public <T> void writeCommonJson(String fileName, T data) {
        writeJson(COMMON_TYPE, fileName, data);
    }

    public <T> T readCommonJson(String fileName, Class<T> type) {
        return readJson(COMMON_TYPE, fileName, type);
    }

    /**
     * Returns null if op, folder or file is missing, if op is neither Write nor Read, or if a
     * Write lacks json. Otherwise a Write returns an empty string even if writeFile failed, and a
     * Read returns the text or an empty string.
     */
    public String handleDbEvent(String topic, Bundle bundle) {
        String type = bundle.getString("op");
        String folder = bundle.getString("folder");
        String file = bundle.getString("file");

        if (type != null && folder != null && file != null) {
            LOG.trace("IonicDBEvent: " + type + ", " + folder + file);
            switch (type) {
                case "Write":
                    String json = bundle.getString("json");
                    if (null == json) {
                        LOG.error("null json for key: " + folder + file);
                        return null;
                    }
                    Analytics.INSTANCE.writeFile(folder, file, json);
                    return "";
                case "Read":
                    return Analytics.INSTANCE.readText(folder, file);
            }
        }

        return null;
    }

    public Analytics withContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * The cache is cleared first so no entry outlives the deleted rider, driver and common
     * directories.
     */
    public void clearAll() {
        cache.clear();
        RideRequest.reset();
        AppUtils2.deleteRecursive(context.getDir(DRIVER_TYPE, Context.MODE_PRIVATE));
        AppUtils2.deleteRecursive(context.getDir(RIDER_TYPE, Context.MODE_PRIVATE));
        AppUtils2.deleteRecursive(context.getDir(COMMON_TYPE, Context.MODE_PRIVATE));


    }
}
