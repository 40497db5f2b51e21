/*
 * Resolves resource ids by name at run time, with a compiled-in id as the fallback. The four typed
 * methods differ only in the resource type they pass to one shared lookup. The lookup asks the
 * context's Resources for the name in the context's own package. A null context, an empty name, a
 * miss or any exception all give the fallback id.
 */
package com.dravivan.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Finds the SDK's resources by name in the app's resources, so an app that merges or renames them
 * still gets its own; when the name is not there the id compiled into the SDK is used.
 */
public final class IdentifierGetter {

    private IdentifierGetter() {
    }

    public static int getId(Context context, String name, int defaultId) {
        return getIdentifier(context, name, "id", defaultId);
    }

    public static int getLayoutId(Context context, String name, int defaultId) {
        return getIdentifier(context, name, "layout", defaultId);
    }

    public static int getAnimId(Context context, String name, int defaultId) {
        return getIdentifier(context, name, "anim", defaultId);
    }

    public static int getDrawableId(Context context, String name, int defaultId) {
        return getIdentifier(context, name, "drawable", defaultId);
    }

    private static int getIdentifier(Context context, String name, String type, int defaultId) {
        if (context == null || TextUtils.isEmpty(name)) {
            return defaultId;
        }
        try {
            // getIdentifier returns 0 when no resource of that name and type exists, and 0 is
            // never a valid id, so 0 selects the fallback.
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            return id != 0 ? id : defaultId;
        } catch (Exception e) {
            return defaultId;
        }
    }
}
