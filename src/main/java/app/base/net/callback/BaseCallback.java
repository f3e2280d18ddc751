package app.base.net.callback;

import android.content.Context;

import app.api.ApiConfig;
import app.base.error.ApiError;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;

/**
 * The callback of a request: parseResponse(Response) turns the answer into a value on OkHttp's
 * thread; a non-null value goes to parseResponse(T), failures go to handleError; onFinish runs
 * last either way.
 */
public abstract class BaseCallback<T> {

    /** The Gson every callback parses with. */
    public static Gson gson = ApiConfig.INSTANCE.getGson();

    protected final Context context;

    public BaseCallback(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract T parseResponse(Response response) throws IOException;

    public abstract void parseResponse(T value);

    public void handleError(ApiError error) {
    }

    public void onFinish() {
    }
}
