/*
 * Plain public static int counters with no methods or locking, so any code can read and bump them
 * directly; each starts at zero and nothing here resets them.
 */
package com.dravivan.sdk.test;

/**
 * All members are static, so the counts are shared by the whole process and not tied to any
 * instance.
 */
public class TestLoadCounter {
    // 所有请求缓存广告的回调成功次数
    public static int referenceRequestCallback;
    // 第一次请求被拒绝的次数
    public static int threadPollRejected;
    // 第一次请求广告成功数
    public static int loadSuccess;
    // 第二次请求广告成功数
    public static int loadSuccess2;
    // 第三次请求广告成功数
    public static int loadSuccess3;
    // 缓存广告直接加载的成功数
    public static int loadSuccess4;
    // 所有广告请求成功次数的总数
    public static int loadSuccessCallback;
    // 用并发方式对同一个广告位进行请求，总请求次数
    public static int loadCount;
    // 用并发方式对同一个广告位进行请求，失败次数
    public static int loadFail;
    // 所有广告请求失败的总数
    public static int loadFailCallback;
    // 第二次请求被立即拒绝了
    public static int threadPollRejected2;
    // 第三次请求被立即拒绝了
    public static int threadPollRejected3;
}
