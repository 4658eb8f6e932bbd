package com.brivovia.client4;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
