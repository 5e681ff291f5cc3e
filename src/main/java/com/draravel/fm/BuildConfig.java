package com.draravel.fm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
