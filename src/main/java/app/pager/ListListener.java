/*
 * Callback pair that receives a loaded list of items or an ApiError.
 */
package app.pager;

import app.base.error.ApiError;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ListListener<T> {
    void onList(@NotNull List<? extends T> list);
    void onError(@NotNull ApiError error);

}
