package base.app.config;

/**
 * Build-wide setting read before each ad request.
 */
public class AppConfig {
    public static int configValue;
}
