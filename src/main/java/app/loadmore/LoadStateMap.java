/*
 * Builds a table indexed by LoadMore.State ordinal. It gives NO_MORE_LOAD through ON_ERROR the
 * case numbers 1 to 4, and any other state keeps the default 0.
 */
package app.loadmore;

public final class LoadStateMap {
    // Maps LoadMore.State constants to the case indices used by switch statements.
    public static final int[] $SwitchMap$app$loadmore$LoadMore$State = new int[LoadMore.State.values().length];

    static {
        $SwitchMap$app$loadmore$LoadMore$State[LoadMore.State.NO_MORE_LOAD.ordinal()] = 1;
        $SwitchMap$app$loadmore$LoadMore$State[LoadMore.State.DISABLE_ENDLESS.ordinal()] = 2;
        $SwitchMap$app$loadmore$LoadMore$State[LoadMore.State.ON_CANCEL.ordinal()] = 3;
        $SwitchMap$app$loadmore$LoadMore$State[LoadMore.State.ON_ERROR.ordinal()] = 4;
    }
}
