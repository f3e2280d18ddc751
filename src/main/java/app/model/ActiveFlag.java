/*
 * Immutable holder for one boolean active state, fixed at construction.
 */
package app.model;

public final class ActiveFlag {

    public final boolean active;

    public ActiveFlag(boolean active) {
        this.active = active;
    }

    public final boolean getActive() {
        return this.active;
    }

}
