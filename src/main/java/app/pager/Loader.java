/*
 * Contract for something that loads another page and accepts load errors.
 */
package app.pager;

import app.base.error.ApiError;

import org.jetbrains.annotations.NotNull;

public interface Loader {

    void loadMore();
    void onError(@NotNull ApiError error);

}
