// Stand-in for the Google Mobile Ads RequestConfiguration (com.google.android.gms.ads), which no
// registry serves whole: the child-directed tag this plug-in reads, held as given. Plain stand-in,
// not the real library.
package com.google.android.gms.ads;

public class RequestConfiguration {

    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private final int tagForChildDirectedTreatment;

    public RequestConfiguration(int tagForChildDirectedTreatment) {
        // Public here; the real class is built only through its Builder.
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }
}
