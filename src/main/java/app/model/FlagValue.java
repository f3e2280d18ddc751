/*
 * Immutable holder for one boolean enabled value, fixed at construction.
 */
package app.model;

public final class FlagValue {

    public final boolean enabled;

    public FlagValue(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
