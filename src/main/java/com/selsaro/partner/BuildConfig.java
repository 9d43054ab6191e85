package com.selsaro.partner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
