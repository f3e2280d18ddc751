/*
 * Mutable holder for one boolean enabled value; the public field and setEnabled both change it.
 */
package app.model;

public final class MutableFlag {

    public boolean enabled;

    public MutableFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
