/*
 * Samples each call by drawing a uniform random number and comparing it with a ratio fixed at
 * construction.
 */
package com.dravivan.sdk.utils.request.network.monitor.sample;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Samples each call independently with the configured probability: 0 or less never samples, 1 or
 * more always does, and 0.25 samples about one call in four.
 */
public class RatioSamplingStrategy implements SamplingStrategy {

    private final double mRatio;

    public RatioSamplingStrategy(double ratio) {
        // NaN from a malformed configuration counts as 0.
        this.mRatio = Double.isNaN(ratio) ? 0 : ratio;
    }

    @Override
    public boolean shouldSample() {
        if (mRatio <= 0) {
            return false;
        }
        if (mRatio >= 1) {
            return true;
        }
        // nextDouble lies in [0, 1), so a ratio of 0.25 passes draws from 0.0 to just under 0.25.
        return ThreadLocalRandom.current().nextDouble() < mRatio;
    }
}
