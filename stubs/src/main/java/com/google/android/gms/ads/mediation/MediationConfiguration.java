// Stand-in for the Google Mobile Ads MediationConfiguration (mediation API), which no registry serves whole: only
// the element type of the list given to Adapter.initialize; the plug-in reads nothing from it.
// Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

/**
 * Empty; the real class holds a format and server parameters.
 */
public class MediationConfiguration {
}
