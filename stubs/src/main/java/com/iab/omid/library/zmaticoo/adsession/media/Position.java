// Stand-in for the OM SDK's media Position. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession.media;

public enum Position {
    STANDALONE
}
