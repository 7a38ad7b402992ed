package in.pellavio.app;

/**
 * Compile-time build metadata.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "in.pellavio.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.3.1-demo";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // Base URL of the backend API; the JVM system property pellavio.api points it elsewhere.
    public static final String API_URL = System.getProperty("pellavio.api", "https://app.example/api");
}
