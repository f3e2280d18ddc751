package app.settings.toggles;

/**
 * Setting names and the kinds a setting set can be.
 */
public final class SettingNames {
    public static final String KIND = "kind";
    public static final String TOGGLE = "toggle";
    public static final String HIGHLIGHT = "highlight";
    public static final String MUTED = "muted";
}
