/*
 * Immutable holder for one boolean enabled value, set once in the constructor.
 */
package app.model;

public final class BoolValue {

    public final boolean enabled;

    public BoolValue(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
