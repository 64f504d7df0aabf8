package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK, whose service can't be had here: it only keeps the alias this
 * device is bound to, and no push ever arrives.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private String alias;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
            return true;
        }
        return false;
    }
}
