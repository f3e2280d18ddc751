/*
 * Stores on/off flags as named entries and tags each instance as the toggle kind; a disabled flag
 * has no entry at all.
 */
package app.settings.toggles;

public class ToggleSettings extends SettingsBase {
    public ToggleSettings() {
        // Set in the constructor, so every instance carries its kind before any flag is set.
        put(SettingNames.KIND, SettingNames.TOGGLE);
    }
    
    // Enabling stores the "on" value; disabling removes the entry entirely.
    public void setHighlightEnabled(final boolean enabled) {
        if (enabled) {
            this.put(SettingNames.HIGHLIGHT, SettingValues.ON);
        }
        else {
            this.remove(SettingNames.HIGHLIGHT);
        }
    }
    
    /**
     * Follows the same present-or-absent rule as the highlight flag, so no off value is ever
     * stored.
     */
    public void setMutedEnabled(final boolean enabled) {
        if (enabled) {
            this.put(SettingNames.MUTED, SettingValues.ON);
        }
        else {
            this.remove(SettingNames.MUTED);
        }
    }
}
