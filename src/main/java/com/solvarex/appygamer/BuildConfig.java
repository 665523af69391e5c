package com.solvarex.appygamer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
