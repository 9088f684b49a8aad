package com.bh.superflashcard.cdl.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
