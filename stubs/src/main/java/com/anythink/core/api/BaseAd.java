// Stand-in for TopOn's BaseAd (com.anythink SDK), which no registry serves: the type a custom
// adapter hands to the host as a loaded ad. Plain stand-in, not the real library.
package com.anythink.core.api;

/**
 * A loaded ad as the host receives it from a custom adapter.
 */
public abstract class BaseAd {
}
