package com.dravoto.chinst;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
