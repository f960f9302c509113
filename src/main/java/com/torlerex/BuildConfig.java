package com.torlerex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
