/*
 * One-method contract answering, for each call, whether to sample it.
 */
package com.dravivan.sdk.utils.request.network.monitor.sample;

/**
 * Decides, call by call, whether a monitored request gets timing measurements.
 */
public interface SamplingStrategy {

    boolean shouldSample();
}
