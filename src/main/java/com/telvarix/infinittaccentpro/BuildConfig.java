package com.telvarix.infinittaccentpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
