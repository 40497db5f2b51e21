/*
 * Turns a numeric error code into an Error whose text is always led by a fixed message for that
 * code. Every build overload gets the text from getMessage. The detail and tag overloads pass it
 * through withDetail, which joins caller text only when there is some. The sub-code overloads hand
 * a third value to Error apart from the text. Any int is accepted, so a caller never gets an
 * exception or a null message, whatever code it passes.
 */
package com.dravivan.sdk.ad.utils.error;

import android.text.TextUtils;

/**
 * Builds {@link Error}s with the standard message for each code. Extra text given by the caller is
 * added after that message.
 */
public final class ErrorBuilder {

    /**
     * Only the static methods are used; no instance is ever created.
     */
    private ErrorBuilder() {
    }

    /**
     * Message only, with no detail and no sub-code: build(209) carries "Load failed: no fill".
     */
    public static Error build(int code) {
        return new Error(code, getMessage(code));
    }

    /**
     * The detail, e.g. an exception message, follows the standard message after ": ".
     */
    public static Error build(int code, String detail) {
        // A null or empty detail leaves the standard message as it is. build(207, "timeout") gives
        // "Load failed: network request failed: timeout".
        return new Error(code, withDetail(getMessage(code), detail));
    }

    /**
     * errorCode is the internal sub-code of the place raising the error.
     */
    public static Error build(int code, int errorCode) {
        // The text is the bare standard message. The sub-code goes into the Error as a separate
        // argument, never into the text.
        return new Error(code, getMessage(code), errorCode);
    }

    /**
     * tag names the place raising the error (a class name or a short reason) and errorCode tells
     * apart several places within it.
     */
    public static Error build(int code, String tag, int errorCode) {
        // Joined the same way as the detail overload: build(208, "Parser", 3) gives "Load failed:
        // server error: Parser" with sub-code 3.
        return new Error(code, withDetail(getMessage(code), tag), errorCode);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so neither leaves a dangling ": " after the
     * message.
     */
    private static String withDetail(String message, String detail) {
        if (TextUtils.isEmpty(detail)) {
            return message;
        }
        return message + ": " + detail;
    }

    /**
     * The standard message of a code. Unknown codes get a generic message that names the code.
     */
    public static String getMessage(int code) {
        // Each case returns directly, so there is no fall-through between codes. The hundreds
        // digit groups the codes roughly, but the prefix inside the text is what names the failing
        // phase.
        switch (code) {
            // load
            case 201:
                return "Load failed: SDK not initialized";
            case 203:
                return "Load failed: placement id is empty";
            case 204:
                return "Load failed: placement not found";
            case 205:
                return "Load failed: placement type does not match the ad type";
            case 206:
                return "Load failed: ad url is empty";
            case 207:
                return "Load failed: network request failed";
            case 208:
                return "Load failed: server error";
            case 209:
                return "Load failed: no fill";
            case 210:
                return "Load failed: timeout";
            case 212:
                return "Load failed: unexpected error while handling the ad response";
            case 213:
                return "Load failed: resource cache failed";
            case 214:
                return "Load failed: resource download error";
            case 215:
                return "Load failed: another ad is loading or showing";
            case 216:
                return "Load failed: ad page could not be loaded";
            case 217:
                return "Load failed: ad request could not be sent";
            case 220:
                return "Load failed: ad destroyed or ad data invalid";
            case 221:
                return "Load failed: ad view could not be rendered";
            case 222:
                return "Load failed: interact entrance download failed";
            case 223:
                return "Load failed: too many failed requests, try again later";
            case 224:
                return "Load failed: device is blacklisted";
            case 225:
                return "Load failed: native ad lacks a required element";
            // show
            case 305:
                return "Show failed: ad not ready";
            case 306:
                return "Show failed: ad content invalid";
            case 307:
                return "Show failed: unexpected error";
            case 309:
                return "Show failed: ad page load timeout";
            case 311:
                return "Show failed: ad page was not opened";
            case 312:
                return "Show failed: render process gone";
            case 314:
                return "Show failed: network unavailable";
            // state and rendering
            case 407:
                // The 4xx group mixes load and show wording. 312 and 418 both name a gone render
                // process, one as a show failure and one as a load failure.
                return "Load failed: ad is already loading";
            case 408:
                return "Ad is showing";
            case 410:
                return "Load failed: WebView load timeout";
            case 411:
                return "Load failed: video download timeout";
            case 412:
                return "Load failed: video buffering failed";
            case 413:
                return "Show failed: video play failed";
            case 414:
                return "Load failed: ad is expanded";
            case 415:
                return "Show failed: ad expired";
            case 417:
                return "Load failed: requests too frequent";
            case 418:
                return "Load failed: render process gone";
            // mediation adapters
            case 20106:
                // A code far outside the 2xx to 4xx ranges still has its own entry here rather
                // than falling to the generic text.
                return "Load failed: native ad could not be mapped for the mediation network";
            default:
                // Never null: an unmapped code such as 999 yields "Unknown error, code 999", so
                // callers can always show the message.
                return "Unknown error, code " + code;
        }
    }
}
