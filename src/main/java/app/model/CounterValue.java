/*
 * Mutable holder for one int count, set in the constructor and changed through setCount without
 * range checks.
 */
package app.model;

public final class CounterValue {

    public int count;

    public CounterValue(int count) {
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
