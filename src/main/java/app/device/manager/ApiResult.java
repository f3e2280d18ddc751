/*
 * Carries the outcome of a device API call: a result code, an error code with its message, and a
 * map of data. The first constructor builds a result that carries data, the second one that
 * carries an error code and message. Both start errorCode at -1.
 */
package app.device.manager;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiResult implements Serializable {

    public int errorCode;
    public int code;

    @Nullable
    public String errorMsg;

    @Nullable
    public Map<String, ? extends Object> data;

    public ApiResult(int code, @Nullable Map<String, ? extends Object> data) {
        // With the -1 default, hasError stays false for results built with data only.
        this.errorCode = -1;
        this.code = code;
        this.data = data;
    }

    public ApiResult(int code, int errorCode, @NotNull String errorMsg) {
        // This is set to -1 and then overwritten with the errorCode argument two lines below.
        this.errorCode = -1;
        this.code = code;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }


    public final int getCode() {
        return this.code;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    @Nullable
    public final String getErrorMsg() {
        return this.errorMsg;
    }

    @Nullable
    public final Map<String, Object> getData() {
        // This is an unchecked cast of the wildcard map, so callers must cast each value to the
        // type they expect.
        return (Map<String, Object>) this.data;
    }

    public final boolean hasError() {
        // Reports an error when the message is non-empty or errorCode is positive. For example,
        // (0, "") gives false, (-1, "timeout") gives true and (3, "") gives true.
        return !TextUtils.isEmpty(this.errorMsg) || this.errorCode > 0;
    }

    public final void setData(@Nullable Map<String, ? extends Object> data) {
        this.data = data;
    }

    public final void setErrorMsg(@Nullable String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
