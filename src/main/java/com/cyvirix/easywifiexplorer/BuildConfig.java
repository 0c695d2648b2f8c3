package com.cyvirix.easywifiexplorer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
