/*
 * Stand-in for the ad service's listener types, which are not rebuilt here: the screens implement
 * them as markers and the stand-in calls none of them.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

public final class AdCallbacks {

    private AdCallbacks() {
    }

    public interface AdLoadListener {
    }

    public interface AdEventListener {
    }
}
