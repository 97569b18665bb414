package com.galvatix.wowme;

import com.getcapacitor.JSObject;

/**
 * Store facts for this build: it reports itself as the site build and
 * allows YouTube background playback.
 */
final class Store {

    private Store() {}

    /**
     * The values are fixed, so every call returns the same answer.
     */
    public static JSObject info() {
        JSObject out = new JSObject();
        out.put("store", "site");
        out.put("ytBackground", true);
        return out;
    }
}
