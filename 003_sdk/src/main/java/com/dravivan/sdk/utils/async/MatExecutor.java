/*
 * Holds three static thread pools, for core requests, IO and tracker reporting, which are built
 * when the class loads and sized from the CPU count plus a bonus based on RAM. Callers pass work
 * to the matching execute or submit method, which forwards it to that pool or drops it when the
 * pool is missing. Each pool has equal core and maximum sizes, a bounded queue and core threads
 * that time out. Each rejection handler logs, bumps its own TestLoadCounter field and notifies
 * tasks that are RejectRunnable.
 */
package com.dravivan.sdk.utils.async;

import android.content.Context;
import android.os.Looper;

import com.dravivan.sdk.test.TestLoadCounter;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.DefaultThreadFactory;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MatExecutor {
    /**
     * Pool for core request work; each of the three pool fields is replaced whenever init or its
     * init*Executor method runs.
     */
    private static ThreadPoolExecutor mCoreReqExecutor;
    private static ThreadPoolExecutor mIOExecutor;
    // 专门处理tracker上报逻辑
    private static ThreadPoolExecutor mTrackerExecutor;

    private MatExecutor() {
    }

    /**
     * Extra threads added to both the core and IO pools. It stays 0 when init runs on the main
     * thread or when RAM is at most 1800, and any value above 0 makes later init calls return
     * early.
     */
    private static volatile int increasePoolSize = 0;

    static {
        init();
    }

    public static void init() {
        if (increasePoolSize > 0) {
            // 已经初始化成功,返回
            return;
        }
        // The RAM lookup is skipped on the main thread, so a class load there builds pools with no
        // bonus, and a later init call off the main thread can rebuild them larger.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            increasePoolSize = increasePoolSize();
        }

        //cpu核心数，不能<4
        int defaultCount = Math.max(4, Runtime.getRuntime().availableProcessors());
        //连接池核心数：
        //corePoolSize=defaultCount+addPoolSize
        int corePoolSize = defaultCount + increasePoolSize;
        // Maximum equals core, so once every thread is busy and the bounded queue is full, a new
        // task is rejected instead of starting another thread. Example: 8 cores plus a bonus of 4
        // gives 12 threads.
        int maxPoolSize = defaultCount + increasePoolSize;

        initCoreReqExecutor(corePoolSize, maxPoolSize, 256);
        // The tracker pool is fixed at 8 threads and 128 queued tasks on every device.
        initTrackerExecutor(8, 8, 128);

        initIOExecutor(corePoolSize, maxPoolSize, 512);
    }

    public static void initCoreReqExecutor(int corePoolSize, int maxPoolSize, int blockingQueueSize) {

        // When all threads are busy and the 256-slot queue is full, the task goes to the handler
        // set below.
        mCoreReqExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(blockingQueueSize),
                new DefaultThreadFactory("dravivan-core-req")
        );
        //核心线程空闲超时后也被回收，默认false
        mCoreReqExecutor.allowCoreThreadTimeOut(true);
        //任务拒绝策略
        mCoreReqExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                DeveloperLog.LogD("MatExecutor", "core execute rejected");
                TestLoadCounter.threadPollRejected++;
                // Tasks sent through submit reach here wrapped in a FutureTask, so only
                // RejectRunnable tasks given to execute get the rejected callback; all other tasks
                // are dropped after logging.
                if (r instanceof RejectRunnable) {
                    RejectRunnable runnable = (RejectRunnable) r;
                    runnable.rejected();
                }
            }
        });
    }

    public static void initTrackerExecutor(int corePoolSize, int maxPoolSize, int blockingQueueSize) {

        // Unlike the other two pools, this queue is backed by an array with a fixed capacity.
        BlockingQueue<Runnable> poolQueue = new ArrayBlockingQueue<>(blockingQueueSize);
        // The thread factory gets the name dravivan-work, the same name as the HandlerThread in
        // MatThreadUtil.
        mTrackerExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, poolQueue, new DefaultThreadFactory("dravivan-work"), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                DeveloperLog.LogD("MatExecutor", "Tracker execute rejected");
                TestLoadCounter.threadPollRejected2++;
                if (r instanceof RejectRunnable) {
                    RejectRunnable runnable = (RejectRunnable) r;
                    runnable.rejected();
                }
            }
        });
        // Lets tracker threads end after 60 idle seconds, as the other pools do.
        mTrackerExecutor.allowCoreThreadTimeOut(true);
    }

    public static void initIOExecutor(int corePoolSize, int maxPoolSize, int blockingQueueSize) {

        BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<>(blockingQueueSize);
        mIOExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, poolQueue, new DefaultThreadFactory("dravivan-io"));
        mIOExecutor.allowCoreThreadTimeOut(true);
        mIOExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                DeveloperLog.LogD("MatExecutor", "io execute rejected");
                TestLoadCounter.threadPollRejected3++;
                if (r instanceof RejectRunnable) {
                    RejectRunnable runnable = (RejectRunnable) r;
                    runnable.rejected();
                }
            }
        });
    }

    /**
     * Maps the total memory from DeviceUtil.getTotalMemory to extra threads in steps of 2. For
     * example, 5000 falls in the range above 4096 up to 6144 and adds 6, while 1800 or less adds
     * 0.
     */
    private static int increasePoolSize() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        int totalRam = DeviceUtil.getTotalMemory(context);
        int addPoolSize = 0;
        if (totalRam > 1800 && totalRam <= 3072) {
            // 2g 增加2个核心线程数
            addPoolSize = 2;
        } else if (totalRam > 3072 && totalRam <= 4096) {
            // 3g 增加4个核心线程数
            addPoolSize = 4;
        } else if (totalRam > 4096 && totalRam <= 6144) {
            // 4g 增加6个核心线程数
            addPoolSize = 6;
        } else if (totalRam > 6144 && totalRam <= 8192) {
            // 6g 增加8个核心线程数
            addPoolSize = 8;
        } else if (totalRam > 8192 && totalRam <= 12288) {
            // 8g 增加10个核心线程数
            addPoolSize = 10;
        } else if (totalRam > 12288) {
            // 12g 增加12个核心线程数
            addPoolSize = 12;
        }
        return addPoolSize;
    }

    /**
     * Drops the task without notice when the pool is missing. A rejected task is handled by the
     * pool's handler inside execute, and the log line still follows.
     */
    public static void executeCoreReq(Runnable runnable) {
        if (mCoreReqExecutor == null) {
            return;
        }
        mCoreReqExecutor.execute(runnable);
        DeveloperLog.LogD("MatExecutor", "executeCoreReq");
    }

    public static void executeIO(Runnable runnable) {
        if (mIOExecutor == null) {
            return;
        }
        mIOExecutor.execute(runnable);
        DeveloperLog.LogD("MatExecutor", "executeIO");
    }

    /**
     * Returns null when the IO pool is missing, so callers must check before using the Future.
     */
    public static Future<?> submitIO(Runnable runnable) {
        if (mIOExecutor == null) {
            return null;
        }
        DeveloperLog.LogD("MatExecutor", "submitIO-Runnable");
        return mIOExecutor.submit(runnable);
    }

    public static <T> Future<T> submitIO(Callable<T> callable) {
        if (mIOExecutor == null) {
            return null;
        }
        DeveloperLog.LogD("MatExecutor", "submitIO-Callable");
        return mIOExecutor.submit(callable);
    }

    public static void executeTracker(Runnable runnable) {
        if (mTrackerExecutor == null) {
            return;
        }
        mTrackerExecutor.execute(runnable);
        DeveloperLog.LogD("MatExecutor", "executeTracker");
    }

    public static Future<?> submitTracker(Runnable runnable) {
        if (mTrackerExecutor == null) {
            return null;
        }
        DeveloperLog.LogD("MatExecutor", "submitTracker");

        return mTrackerExecutor.submit(runnable);
    }

    /**
     * Runs the callable on the tracker pool, the same pool used by executeTracker and
     * submitTracker.
     */
    public static <T> Future<T> submitReport(Callable<T> callable) {
        if (mTrackerExecutor == null) {
            return null;
        }
        DeveloperLog.LogD("MatExecutor", "submitReport-Callable");
        return mTrackerExecutor.submit(callable);
    }

}
