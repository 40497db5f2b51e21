// Stand-in for the OM SDK's media InteractionType. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession.media;

public enum InteractionType {
    CLICK
}
