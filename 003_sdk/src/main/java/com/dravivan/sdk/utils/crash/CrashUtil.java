/*
 * Turns each reported exception, message or crash into a JSON record, then queues, posts or saves
 * it. report keeps records in mPending until init sets mEnabled, then hands them to upload. upload
 * checks tracking, the duplicate and count limits, and posts through AdRequest. init also installs
 * a default uncaught-exception handler that saves crash records to a file and then passes the
 * crash on to the handler it replaced. The next init reads and deletes that file and uploads its
 * records. The instance lock guards the in-memory state, and the file methods share the class
 * lock.
 */
package com.dravivan.sdk.utils.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.StringRequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Collects the SDK's own exceptions. Every exception is written to the developer log. Uploading
 * starts with {@link #init()}, which InitImp calls when the server turns crash collection on:
 * from then on reported exceptions are posted to {@link CommonConstants#getCrashUrl()}, crashes of
 * threads that die in SDK code are saved to a file before the process goes down, and saved
 * records are sent on the next init. Reports made before init wait in memory (a few at most).
 * Identical exceptions are sent once per process, and a process sends at most
 * {@value #MAX_UPLOADS_PER_PROCESS} reports. Nothing is sent while the user does not allow
 * tracking.
 */
public final class CrashUtil {

    private static final String TAG = "CrashUtil";
    private static final String SDK_PACKAGE = "com.dravivan.sdk";
    private static final String CRASH_FILE = "dravivan_crash.log";
    /**
     * Reports beyond this many made before init are dropped; the older ones are kept.
     */
    private static final int MAX_PENDING = 20;
    private static final int MAX_SAVED = 20;
    private static final int MAX_UPLOADS_PER_PROCESS = 50;
    /**
     * Stack text longer than this many characters is cut, which keeps records and dedup signatures
     * bounded.
     */
    private static final int MAX_STACK_LENGTH = 8000;

    /**
     * Volatile because the crash handler reads it on the crashing thread without taking the lock;
     * the shown code only ever sets it to true.
     */
    private volatile boolean mEnabled = false;
    /**
     * Guarded by the lock so repeated init calls wrap the default handler once; wrapping again
     * would make the handler chain to itself and save each crash twice.
     */
    private boolean mHandlerInstalled = false;
    /**
     * Raised before the post is made, so a post that later fails still uses up one of the
     * per-process uploads.
     */
    private int mUploadCount = 0;
    /**
     * Signatures of tag plus stack; a signature is added before posting, so an exception whose
     * post fails is not tried again in this process.
     */
    private final Set<String> mReported = new HashSet<>();
    private final List<JSONObject> mPending = new ArrayList<>();

    private CrashUtil() {
    }

    /**
     * The nested holder builds the instance on the first getSingleton call, and class
     * initialisation makes that single and thread-safe.
     */
    private static final class Holder {
        private static final CrashUtil INSTANCE = new CrashUtil();
    }

    public static CrashUtil getSingleton() {
        return Holder.INSTANCE;
    }

    /**
     * Turns collection on: installs the crash handler (once), then sends the reports waiting in
     * memory and the records saved on disk.
     */
    public void init() {
        List<JSONObject> waiting;
        // The pending list is copied and cleared under the lock, and the uploads run after it is
        // released.
        synchronized (this) {
            mEnabled = true;
            if (!mHandlerInstalled) {
                installHandler();
                mHandlerInstalled = true;
            }
            waiting = new ArrayList<>(mPending);
            mPending.clear();
        }
        // readSavedRecords also deletes the file, so each saved record reaches upload once.
        waiting.addAll(readSavedRecords());
        for (JSONObject record : waiting) {
            upload(record);
        }
        DeveloperLog.LogD(TAG, "crash collection on, sent " + waiting.size() + " waiting records");
    }

    public void reportSDKException(Throwable throwable) {
        reportSDKException(throwable, null);
    }

    /**
     * @param tag where the exception was caught, e.g. "delayLoad"
     */
    public void reportSDKException(Throwable throwable, String tag) {
        if (throwable == null) {
            return;
        }
        DeveloperLog.LogE("SDK exception" + (tag == null ? "" : " at " + tag), throwable);
        // buildRecord returns null on failure, and report ignores null.
        report(buildRecord("exception", tag, throwable.toString(), stackOf(throwable)));
    }

    /**
     * Reports a failed state that has no exception, e.g. ("configurations is null", "InitImp-preload").
     */
    public void reportSDKException(String message, String tag) {
        DeveloperLog.LogE("SDK error at " + tag + ": " + message);
        // The new Throwable's stack starts with its message and the calling frames, so different
        // messages or call sites give different signatures.
        report(buildRecord("message", tag, message, stackOf(new Throwable(message))));
    }

    /**
     * Keeps the exception on disk; it is sent by the next {@link #init()} with collection on.
     */
    public void saveException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        DeveloperLog.LogE("SDK exception saved", throwable);
        // Written to disk even before init, and uploaded only by a later init.
        saveRecord(buildRecord("exception", "saved", throwable.toString(), stackOf(throwable)));
    }

    private void report(JSONObject record) {
        if (record == null) {
            return;
        }
        synchronized (this) {
            if (!mEnabled) {
                if (mPending.size() < MAX_PENDING) {
                    mPending.add(record);
                }
                return;
            }
        }
        // upload runs outside the lock.
        upload(record);
    }

    private void upload(JSONObject record) {
        try {
            // Checked before the dedup and count steps, so a report blocked here leaves no
            // signature and can still be sent once tracking is allowed.
            if (DravivanManager.getInstance().isDoNotTrackStatus()) {
                return;
            }
            String signature = record.optString("tag") + "|" + record.optString("stack");
            synchronized (this) {
                // Short-circuit order: once the cap is reached the signature is not even recorded.
                if (mUploadCount >= MAX_UPLOADS_PER_PROCESS || !mReported.add(signature)) {
                    return;
                }
                mUploadCount++;
            }
            AdRequest.post()
                    .url(CommonConstants.getCrashUrl())
                    .headers(HeaderUtils.getBaseHeaders())
                    .body(new StringRequestBody(record.toString()))
                    .tracker(true)
                    .performRequest(ApplicationUtil.getInstance().getApplicationContext());
        } catch (Throwable e) {
            // Reporting must never raise a new SDK error.
            DeveloperLog.LogD(TAG, "upload failed: " + e);
        }
    }

    private void installHandler() {
        // The handler present at install time; it receives every crash after this one has done its
        // work.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Any failure while saving is swallowed so the previous handler still runs.
                try {
                    // Only crashes that pass through SDK code are the SDK's business; the app's own
                    // crashes are left to the app.
                    if (mEnabled && isFromSdk(throwable)) {
                        saveRecord(buildRecord("crash", thread.getName(), throwable.toString(), stackOf(throwable)));
                    }
                } catch (Throwable ignored) {
                }
                // With no previous handler, this one simply returns after saving.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static boolean isFromSdk(Throwable throwable) {
        Throwable current = throwable;
        int depth = 0;
        // depth++ < 10 checks the throwable and up to nine causes, which also bounds a cause chain
        // that loops; an app exception wrapping an SDK cause two levels down still counts.
        while (current != null && depth++ < 10) {
            for (StackTraceElement element : current.getStackTrace()) {
                if (element.getClassName().startsWith(SDK_PACKAGE)) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    private static String stackOf(Throwable throwable) {
        String stack = Log.getStackTraceString(throwable);
        if (stack == null) {
            return "";
        }
        // Keeps the first 8000 characters, the top frames.
        return stack.length() > MAX_STACK_LENGTH ? stack.substring(0, MAX_STACK_LENGTH) : stack;
    }

    /**
     * Any failure while filling the record, such as a missing context or preference, yields null
     * instead of an exception.
     */
    private static JSONObject buildRecord(String type, String tag, String message, String stack) {
        try {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("tag", tag == null ? "" : tag);
            record.put("msg", message == null ? "" : message);
            record.put("stack", stack);
            record.put("thread", Thread.currentThread().getName());
            record.put("ts", TimeUtils.getTime());
            record.put("sdkv", DravivanAds.getSDKVersion());
            record.put("os", "android");
            record.put("osv", Build.VERSION.RELEASE);
            record.put("model", Build.MODEL);
            record.put("make", Build.MANUFACTURER);
            // The context may be null early on; the bundle is then "".
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            record.put("bundle", context != null ? context.getPackageName() : "");
            record.put("app_key", Preference.APP_KEY.getValue());
            return record;
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "buildRecord failed: " + e);
            return null;
        }
    }

    /**
     * Null without a context, which makes saveRecord a no-op and readSavedRecords return nothing.
     */
    private static File crashFile() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), CRASH_FILE);
    }

    /**
     * Appends one record as a line of JSON, keeping the file to the newest {@value #MAX_SAVED}.
     */
    private static synchronized void saveRecord(JSONObject record) {
        File file = crashFile();
        if (record == null || file == null) {
            return;
        }
        List<String> lines = readLines(file);
        lines.add(record.toString());
        // With 20 lines saved, a new record makes 21 and the oldest is removed.
        while (lines.size() > MAX_SAVED) {
            lines.remove(0);
        }
        Writer writer = null;
        try {
            // The whole file is rewritten on each save; a process dying mid-write may leave a cut
            // last line, which readSavedRecords skips.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
            writer.flush();
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "saveRecord failed: " + e);
        } finally {
            IOUtil.closeQuietly(writer);
        }
    }

    /**
     * Reads and deletes the saved records.
     */
    private static synchronized List<JSONObject> readSavedRecords() {
        List<JSONObject> records = new ArrayList<>();
        File file = crashFile();
        if (file == null || !file.exists()) {
            return records;
        }
        for (String line : readLines(file)) {
            try {
                records.add(new JSONObject(line));
            } catch (Throwable ignored) {
                // A line cut short by a dying process is dropped.
            }
        }
        if (!file.delete()) {
            DeveloperLog.LogD(TAG, "could not delete " + file);
        }
        return records;
    }

    /**
     * Blank lines are skipped, and a read error returns the lines read so far.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "readLines failed: " + e);
        } finally {
            IOUtil.closeQuietly(reader);
        }
        return lines;
    }
}
