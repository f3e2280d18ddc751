package app.loadmore;

/**
 * The states of the load-more footer at the end of a paged list.
 */
public interface LoadMore {
    enum State {
        MORE_TO_LOAD,
        DISABLE_ENDLESS,
        NO_MORE_LOAD,
        ON_CANCEL,
        ON_ERROR
    }
}
