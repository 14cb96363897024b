package kr.ixletia.app.dev;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.ixletia.app.dev";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "0.29.0-029";
    public static final String API_BASE = "https://api.service.example";
    public static final boolean DEVELOPMENT = false;
}
