package com.talrotor.youlook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
