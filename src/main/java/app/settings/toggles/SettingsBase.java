package app.settings.toggles;

import java.util.LinkedHashMap;

/**
 * A set of named settings, name to value.
 */
public class SettingsBase extends LinkedHashMap<String, String> {
}
