package com.caltelix.fm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
