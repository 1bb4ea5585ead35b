package com.belbevik.screentranslator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
