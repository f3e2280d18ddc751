package app.base.error;

import android.content.Context;

import com.brirotro.cardiacscout.R;

/**
 * A failed cloud call: the server's code and message, or, built from a context alone, the
 * network error that the user is shown when no answer came.
 */
public class ApiError {
    private final int code;
    private String msg;

    public ApiError(Context context) {
        this(-1, context.getString(R.string.error_net));
    }

    public ApiError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMessage() {
        return msg;
    }

    /** Replaces the message, e.g. with the app's own text for a known server code. */
    public void setMessage(String msg) {
        this.msg = msg;
    }
}
