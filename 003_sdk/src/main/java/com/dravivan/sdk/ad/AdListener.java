package com.dravivan.sdk.ad;

/**
 * Common type of the public ad listeners. The ad managers take any AdListener and cast it to the
 * listener class of their ad type.
 */
public interface AdListener {
}
