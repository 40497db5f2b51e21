// Stand-in for TopOn's ATInitConfig (com.anythink SDK), which no registry serves: the base of a
// network's init configuration, which this plug-in extends and calls nothing on. Plain stand-in,
// not the real library.
package com.anythink.core.api;

public abstract class ATInitConfig {
}
