package org.nortavo.livewallpapercandlefree;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "org.nortavo.livewallpapercandlefree";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.4";
    public static final int VERSION_CODE = 34;
}
