/*
 * Hands out one ModeB per process, made on the first getInstance call under the class lock.
 */
package app.core;

import android.content.Context;

/**
 * The hotspot helper. MainActivity holds the one instance; its presence alone puts the screens
 * in helper mode "B".
 */
class ModeB {
    private static ModeB instance;

    private ModeB() {
    }

    static synchronized ModeB getInstance(Context context) {
        if (instance == null) {
            instance = new ModeB();
        }
        return instance;
    }
}
