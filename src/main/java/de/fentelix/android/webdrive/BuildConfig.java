package de.fentelix.android.webdrive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
