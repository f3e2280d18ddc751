/*
 * Base for frame handlers that report through Callback2; start only forwards to callback.onStart.
 */
package app.stream.host;

import com.brirotro.sdk.model.SampleData;

public abstract class ParseHost {

    public Callback2 callback;

    public ParseHost(Callback2 callback) {
        this.callback = callback;
    }

    public interface Callback2 {
        void onStop();
        void onSample(SampleData data);
        void onStart();
    }

    public void start() {
        callback.onStart();
    }
}
