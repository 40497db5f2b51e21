// Stand-in for the OM SDK's ImpressionType. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

public enum ImpressionType {
    BEGIN_TO_RENDER,
    LOADED
}
