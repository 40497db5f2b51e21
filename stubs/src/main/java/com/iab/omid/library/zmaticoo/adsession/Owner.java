// Stand-in for the OM SDK's Owner (who sends impression and media events). Plain stand-in, not
// the real library.
package com.iab.omid.library.zmaticoo.adsession;

public enum Owner {
    NATIVE,
    NONE
}
