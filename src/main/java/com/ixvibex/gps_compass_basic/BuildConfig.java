package com.ixvibex.gps_compass_basic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
