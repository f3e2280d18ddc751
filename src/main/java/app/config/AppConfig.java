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
    /**
     * The cloud addresses. Each is a setting a run can point elsewhere (a system property of the
     * same name, or an assignment before the first request): the REST API, the tenant check and
     * the device-binding gateway.
     */
    public static String baseUrl = System.getProperty("app.baseUrl", "https://api.service.example");
    public static String tenantUrl = System.getProperty("app.tenantUrl", "https://tenant-gateway.example/production/tenant");
    public static String deviceBindUrl = System.getProperty("app.deviceBindUrl", "https://device-gateway.example/production/bind-device-tenant");

}
