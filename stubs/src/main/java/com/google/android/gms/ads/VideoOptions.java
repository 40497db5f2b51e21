// Stand-in for the Google Mobile Ads VideoOptions (com.google.android.gms.ads), which no registry
// serves whole: the start-muted flag the AdMob plug-in reads from a native request, held as given.
// Plain stand-in, not the real library.
package com.google.android.gms.ads;

public class VideoOptions {

    private final boolean startMuted;

    public VideoOptions(boolean startMuted) {
        // Public here; the real class is built only through its Builder.
        this.startMuted = startMuted;
    }

    public boolean getStartMuted() {
        return startMuted;
    }
}
