package app.common.base.ui

/**
 * Paged list loading: a load either replaces the list (Refresh) or appends the next page
 * (LoadMore).
 */
interface PageLoader {
    enum class LoadType {
        Refresh,
        LoadMore
    }
}
