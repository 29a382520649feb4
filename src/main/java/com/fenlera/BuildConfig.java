package com.fenlera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
