// Stand-in for the OM SDK's CreativeType. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

public enum CreativeType {
    HTML_DISPLAY,
    VIDEO
}
