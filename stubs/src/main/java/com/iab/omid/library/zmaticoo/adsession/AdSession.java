// Stand-in for the OM SDK's AdSession: it keeps the session's state (created, started, finished),
// its registered ad view and its friendly obstructions, and measures nothing. Plain stand-in, not
// the real library.
package com.iab.omid.library.zmaticoo.adsession;

import android.view.View;

import com.iab.omid.library.zmaticoo.Omid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AdSession {

    private static final int MAX_REASON_LENGTH = 50;

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView;
    private final List<Obstruction> obstructions = new ArrayList<>();
    private boolean started;
    private boolean finished;
    private boolean hasAdEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * @throws IllegalStateException    before Omid.activate
     * @throws IllegalArgumentException when the configuration or context is null
     */
    public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration,
                                            AdSessionContext adSessionContext) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (adSessionConfiguration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (adSessionContext == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new AdSession(adSessionConfiguration, adSessionContext);
    }

    /** Starts measuring; a second call, or a call after finish, does nothing. */
    public void start() {
        if (started || finished) {
            return;
        }
        // Only sets the flag; the real session also begins viewability measurement here.
        started = true;
    }

    /** Ends the session and drops its views; a second call does nothing. */
    public void finish() {
        if (finished) {
            return;
        }
        // Clears state only; the real session also reports the session's end to its measurement.
        finished = true;
        adView = null;
        obstructions.clear();
    }

    /**
     * The view whose viewability is measured. Ignored after finish.
     *
     * @throws IllegalArgumentException when the view is null
     */
    public void registerAdView(View view) {
        if (view == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        if (finished) {
            return;
        }
        // Only holds the view; the real session measures its viewability.
        adView = new WeakReference<>(view);
    }

    /**
     * Registers a view over the ad that does not count against viewability; registering the same
     * view again replaces its entry. Ignored after finish.
     *
     * @throws IllegalArgumentException when the view is null or the reason is longer than 50
     *                                  characters
     */
    public void addFriendlyObstruction(View friendlyObstruction, FriendlyObstructionPurpose purpose,
                                       String detailedReason) {
        if (friendlyObstruction == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        if (detailedReason != null && detailedReason.length() > MAX_REASON_LENGTH) {
            throw new IllegalArgumentException("FriendlyObstruction has detailed reason over 50 characters in length");
        }
        if (finished) {
            return;
        }
        removeObstruction(friendlyObstruction);
        obstructions.add(new Obstruction(friendlyObstruction, purpose, detailedReason));
    }

    public void removeAllFriendlyObstructions() {
        if (finished) {
            return;
        }
        obstructions.clear();
    }

    private void removeObstruction(View view) {
        Iterator<Obstruction> it = obstructions.iterator();
        while (it.hasNext()) {
            View v = it.next().view.get();
            if (v == null || v == view) {
                it.remove();
            }
        }
    }

    boolean isStarted() {
        return started;
    }

    boolean isFinished() {
        return finished;
    }

    AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    /** AdEvents may be created once per session. */
    boolean claimAdEvents() {
        if (hasAdEvents) {
            return false;
        }
        hasAdEvents = true;
        return true;
    }

    @Override
    public String toString() {
        return "AdSession{" + configuration + ", " + context + ", started=" + started
                + ", finished=" + finished + ", obstructions=" + obstructions.size() + "}";
    }

    private static final class Obstruction {
        final WeakReference<View> view;
        final FriendlyObstructionPurpose purpose;
        final String reason;

        Obstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
            this.view = new WeakReference<>(view);
            this.purpose = purpose;
            this.reason = reason;
        }
    }
}
