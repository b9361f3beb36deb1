package com.zalrinor.nativa;

/** Valores de tiempo de compilación. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalrinor.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "2.3.1";
    public static final String HOST = "melodia.example";
    public static final String ESQUEMA = "zalrinor";
}
