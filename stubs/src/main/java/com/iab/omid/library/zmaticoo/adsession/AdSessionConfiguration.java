// Stand-in for the OM SDK's AdSessionConfiguration: what kind of creative a session measures and
// who sends its events. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

public final class AdSessionConfiguration {

    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
                                   Owner impressionOwner, Owner mediaEventsOwner,
                                   boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /**
     * @throws IllegalArgumentException when a type or owner is null, or the impression owner is
     *                                  NONE
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
                                                                      ImpressionType impressionType,
                                                                      Owner impressionOwner,
                                                                      Owner mediaEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        if (creativeType == null) {
            throw new IllegalArgumentException("CreativeType is null");
        }
        if (impressionType == null) {
            throw new IllegalArgumentException("ImpressionType is null");
        }
        if (impressionOwner == null) {
            throw new IllegalArgumentException("Impression owner is null");
        }
        if (impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is none");
        }
        if (mediaEventsOwner == null) {
            throw new IllegalArgumentException("Media events owner is null");
        }
        // Checks only nulls and a NONE impression owner; the real factory also rejects a creative
        // or impression type defined by JavaScript when the impression owner is native.
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner,
                mediaEventsOwner, isolateVerificationScripts);
    }

    boolean isNativeImpressionOwner() {
        return impressionOwner == Owner.NATIVE;
    }

    @Override
    public String toString() {
        return "AdSessionConfiguration{" + creativeType + ", " + impressionType + ", impression="
                + impressionOwner + ", media=" + mediaEventsOwner + ", isolate="
                + isolateVerificationScripts + "}";
    }
}
