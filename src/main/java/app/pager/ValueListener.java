/*
 * Callback pair that delivers one loaded value, which may be null, or an ApiError.
 */
package app.pager;

import app.base.error.ApiError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ValueListener<T> {
    void onValue(@Nullable T value);
    void onError(@NotNull ApiError error);

}
