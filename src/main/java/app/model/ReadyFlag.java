/*
 * Immutable holder for one boolean ready value, fixed at construction.
 */
package app.model;

public final class ReadyFlag {

    public final boolean ready;

    public ReadyFlag(boolean ready) {
        this.ready = ready;
    }

    public final boolean getReady() {
        return this.ready;
    }

}
