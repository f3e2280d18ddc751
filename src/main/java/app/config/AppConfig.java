package app.config;

/**
 * Build constants that callers compile in as static finals, so changing one means rebuilding every
 * class that reads it.
 */
public final class AppConfig {

    public static final boolean debug = false;
    public static final String applicationId = "com.example.heartapp";
    public static final String buildType = "release";
    public static final String region = "China";
    public static final int versionCode = 62;
    public static final String versionName = "1.2.0.62";
    public static final String providerAuthority = "com.example.heartapp.provider";
    public static final String baseUrl = "https://service.heartapp.example";

}
