package com.sellavan.camcom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
