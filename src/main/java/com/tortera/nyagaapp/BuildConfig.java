package com.tortera.nyagaapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
