// Stand-in for TopOn's AdError (com.anythink SDK), which no registry serves: only the type of
// CustomSplashEventListener.onSplashAdShowFail's parameter, which the splash plug-in passes as
// null. Plain stand-in, not the real library.
package com.anythink.core.api;

public class AdError {
}
