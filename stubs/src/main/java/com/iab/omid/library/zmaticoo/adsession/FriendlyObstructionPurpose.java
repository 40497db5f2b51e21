// Stand-in for the OM SDK's FriendlyObstructionPurpose. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

public enum FriendlyObstructionPurpose {
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
