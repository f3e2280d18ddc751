/*
 * A single shared constant: the setting value string "on".
 */
package app.settings.toggles;

/**
 * Setting values.
 */
public final class SettingValues {
    public static final String ON = "on";
}
