/*
 * check is the only entry point. It gates on the time the last check started and on an atomic
 * running flag, then hands diagnose to the IO executor. diagnose runs its steps in order and stops
 * at the first that fails, building one line that check logs together with the original error. The
 * singleton's two fields are the only shared state, and both the calling thread and the IO thread
 * touch them.
 */
package com.dravivan.sdk.utils.request;

import android.content.Context;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

/**
 * Diagnoses a failed init request off the calling thread: is the device online, and on which
 * connection; does the server's host resolve; does its port accept a connection. The finding goes
 * to the public log, so an app developer sees why init failed. One check runs at a time and
 * checks are at least {@value #MIN_INTERVAL_MS} ms apart.
 */
public final class NetworkCheckHelper {

    /**
     * Measured from the start of the previous check, not from its end.
     */
    private static final long MIN_INTERVAL_MS = 60_000L;
    /**
     * Limits the socket connect, so a diagnose ends within about this time once DNS has answered.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * True while a diagnose is queued or running; only the worker's finally clears it.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(false);
    /**
     * Volatile so that a check on another thread sees the time set by the last one.
     */
    private volatile long mLastCheck = 0;

    private NetworkCheckHelper() {
    }

    private static final class Holder {
        /**
         * Created on the first getInstance call; the JVM's class-initialisation lock makes that
         * happen once.
         */
        private static final NetworkCheckHelper INSTANCE = new NetworkCheckHelper();
    }

    public static NetworkCheckHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @param error the failure the request reported
     */
    public void check(final String error) {
        long now = System.currentTimeMillis();
        // The interval test comes first, so compareAndSet runs only when a check may start; in the
        // reverse order, a call turned away by the interval would leave the flag set. For example,
        // failures at 0 s and 30 s give one check, and a failure at 61 s starts another.
        if (now - mLastCheck < MIN_INTERVAL_MS || !mRunning.compareAndSet(false, true)) {
            DeveloperLog.LogD("NetworkCheckHelper, check skipped, error = " + error);
            return;
        }
        // Recorded before the work is queued, so calls made during the diagnose are turned away by
        // the interval as well as by the flag.
        mLastCheck = now;
        MatExecutor.executeIO(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = diagnose();
                    // Logged as an error through AdLog, with the request's own error appended.
                    AdLog.getSingleton().LogE("DravivanAds_Network_Check", result + ", request error: " + error);
                } catch (Throwable e) {
                    DeveloperLog.LogD("NetworkCheckHelper, check failed: " + e);
                } finally {
                    // Runs after success or failure, so the next check after the interval can
                    // start.
                    mRunning.set(false);
                }
            }
        });
    }

    private static String diagnose() {
        StringBuilder result = new StringBuilder();
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        boolean available = NetworkChecker.isNetworkAvailable(context);
        result.append("network available: ").append(available)
                .append(", type: ").append(NetworkChecker.getConnectType(context).getLabel());
        // The diagnosis stops here when offline, since the DNS and connect steps could not
        // succeed.
        if (!available) {
            return result.toString();
        }

        // HttpUrl.parse returns null for anything that is not an http or https URL.
        HttpUrl server = HttpUrl.parse(CommonConstants.getServerUrl());
        if (server == null) {
            return result.append(", invalid server url: ").append(CommonConstants.getServerUrl()).toString();
        }
        String host = server.host();
        InetAddress address;
        try {
            // A blocking lookup, which is done on the IO thread; if it fails, the diagnosis ends
            // with its exception.
            address = InetAddress.getByName(host);
            result.append(", dns ").append(host).append(" -> ").append(address.getHostAddress());
        } catch (Throwable e) {
            return result.append(", dns ").append(host).append(" failed: ").append(e).toString();
        }

        Socket socket = new Socket();
        long start = System.currentTimeMillis();
        try {
            socket.connect(new InetSocketAddress(address, server.port()), CONNECT_TIMEOUT_MS);
            result.append(", connect port ").append(server.port()).append(" ok in ")
                    .append(System.currentTimeMillis() - start).append("ms");
        } catch (Throwable e) {
            result.append(", connect port ").append(server.port()).append(" failed: ").append(e);
        } finally {
            // The socket is closed whether or not it connected, and errors from the close are
            // ignored.
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
        return result.toString();
    }
}
