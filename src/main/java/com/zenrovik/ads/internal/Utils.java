/*
 * Static helpers shared across the SDK: guarded task execution, one background queue for database
 * work, app and device facts read through WudiAd's context, time and number conversion, appending
 * download bodies to files, MD5 naming and generic type lookup. Most failures are absorbed rather
 * than thrown: the lookups fall back to 0, false, a default value or null, and traces are printed
 * only in debug mode. dbRun builds on safeRun, so one failing queued task cannot stop the tasks
 * queued after it.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * One thread, so database writes run one after another in the order they were posted.
     */
    private static final ExecutorService sDbExecutor = Executors.newSingleThreadExecutor();

    private Utils() {
    }

    /**
     * Catches Throwable, Errors included, so nothing the task throws reaches the caller.
     */
    public static void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Returns the trace, causes included, as a string instead of printing it.
     */
    public static String printStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    public static void dbRun(final Runnable runnable) {
        sDbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Wrapping in safeRun keeps a throwing task from reaching the executor, so the
                // single worker goes on with later tasks in posting order.
                safeRun(runnable);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        try {
            Context context = WudiAd.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Today's 00:00:00.000 in the device's time zone, in milliseconds.
     */
    public static long getTodayZeroTimestamp() {
        // Calendar.getInstance starts from now in the default time zone; clearing the four fields
        // turns, for example, 14:37:05.120 into 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Null or unparsable text gives defaultValue.
     */
    public static double toSafeDouble(String value, double defaultValue) {
        try {
            // "12.5" gives 12.5; "abc" throws NumberFormatException and null throws
            // NullPointerException, and both are answered with defaultValue.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isInstall(String bundleId) {
        // A null or empty id answers false without asking the package manager.
        if (TextUtils.isEmpty(bundleId)) {
            return false;
        }
        try {
            WudiAd.getContext().getPackageManager().getPackageInfo(bundleId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDeviceInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_int", Build.VERSION.SDK_INT);
        return new JSONObject(info).toString();
    }

    /**
     * Appends to the temp file, which already holds the bytes of earlier attempts; the request
     * asked only for the rest. Progress is counted by ApiManager's DownloadResponseBody while the
     * body is read here, so item is not updated.
     */
    public static boolean writeResponseBodyToFile(ResponseBody body, File file, DownloadItem item) {
        // Opening with append set to true keeps the bytes already on disk; try-with-resources
        // closes both streams whether the copy succeeds or fails.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, true)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            Log.d(TAG, "written " + file.getName() + " length=" + file.length());
            // True only once the whole body is copied; on an IOException the bytes read so far
            // stay appended and false is returned.
            return true;
        } catch (IOException e) {
            Log.printStackTrace(e);
            return false;
        }
    }

    public static String getStringMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so %02x gives two lowercase digits,
                // e.g. -1 gives "ff" and 10 gives "0a"; the 16 digest bytes make 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * ServerModel<Data<List<Campaign>>> gives Data<List<Campaign>>; a plain class gives null.
     */
    public static Type getGenericType(Type type) {
        if (type instanceof ParameterizedType) {
            // Only the first type argument is returned; for Map<K, V> it would be K.
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }
}
