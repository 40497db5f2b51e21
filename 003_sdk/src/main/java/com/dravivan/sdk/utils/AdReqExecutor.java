/*
 * Runs ad request tasks on one process-wide fixed-size ThreadPoolExecutor built once in the static
 * initializer. The thread count is raised by a memory-based step before the pool is created, and
 * tasks beyond the busy threads wait in a bounded queue. When both are full, the rejection handler
 * tells the task through AdReqRunnable.rejected and logs a running count.
 */
package com.dravivan.sdk.utils;

import android.content.Context;

import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 广告请求线程池
 * 核心线程数与最大线程数相同，空闲线程超时后回收；
 * 任务超出线程数时加入有界阻塞队列；
 * 队列已满时执行拒绝策略：通知 AdReqRunnable 被拒绝并记录日志。
 */
public final class AdReqExecutor {
    /**
     * Base thread count of at least 4. initCorePoolSize adds a memory-based step before the pool
     * is built. For example, 8 processors and a total-memory value of 4096 give 8 + 4 = 12.
     */
    public static int maxPoolSize = Math.max(4, Runtime.getRuntime().availableProcessors());

    /**
     * Bound of the wait queue; with every thread busy and 256 tasks waiting, the next task is
     * rejected.
     */
    public static int queueCapacity = 256;

    private static ThreadPoolExecutor POOL;

    /**
     * Running total used only in the rejection log message; initThreadPool does not reset it.
     */
    private static int rejected = 0;

    private AdReqExecutor() {
    }

    static {
        // Must run before initThreadPool, or the pool would be built with the unadjusted
        // maxPoolSize.
        initCorePoolSize();
        initThreadPool();
    }

    // 根据设备总内存增加线程数
    private static void initCorePoolSize() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        int totalRam = DeviceUtil.getTotalMemory(context);

        int addPoolSize = 0;
        // A value of 1800 or less adds nothing; for example, 2800 falls in the first band and adds
        // 2.
        if (totalRam > 1800 && totalRam <= 3 * 1024) {
            addPoolSize = 2;
        } else if (totalRam > 3 * 1024 && totalRam <= 4 * 1024) {
            addPoolSize = 4;
        } else if (totalRam > 4 * 1024 && totalRam <= 6 * 1024) {
            addPoolSize = 6;
        } else if (totalRam > 6 * 1024 && totalRam <= 8 * 1024) {
            addPoolSize = 8;
        } else if (totalRam > 8 * 1024 && totalRam <= 12 * 1024) {
            addPoolSize = 10;
        } else if (totalRam > 12 * 1024) {
            addPoolSize = 12;
        }

        maxPoolSize += addPoolSize;
    }

    public static void initThreadPool() {
        ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(queueCapacity);
        // Core and maximum sizes are equal, so the pool never grows beyond maxPoolSize; extra
        // tasks queue instead.
        POOL = new ThreadPoolExecutor(maxPoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
                workQueue, new DefaultThreadFactory("dravivan-adReq"), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Tasks given to submit arrive here wrapped in a FutureTask, so this check matches
                // only tasks passed to execute.
                if (r instanceof AdReqRunnable) {
                    AdReqRunnable runnable = (AdReqRunnable) r;
                    runnable.rejected();
                }
                DeveloperLog.LogD("AdReqExecutor execute rejected, count=" + (++rejected));
            }
        });
        // Lets even core threads exit after 60 idle seconds, so an idle pool holds no threads.
        POOL.allowCoreThreadTimeOut(true);
    }

    //放池子
    public static void execute(AdReqRunnable command) {
        POOL.execute(command);
    }

    public static Future<?> submit(AdReqRunnable command) {
        return POOL.submit(command);
    }

    /**
     * Removes the task only while it is still queued; a task queued by submit is held as its
     * FutureTask wrapper, which this object does not match.
     */
    public static void remove(AdReqRunnable runnable) {
        POOL.remove(runnable);
    }

    public interface AdReqRunnable extends Runnable {

        //拒绝
        void rejected();
    }
}
