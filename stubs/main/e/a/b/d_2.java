// Stand-in for the Branch deep-link SDK (the app imports it under its shrunk name). No link service is
// asked: the referring parameters are the query parameters of the link the activity was opened with,
// with "+clicked_branch_link" true when there is such a link.
package e.a.b;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class d_2 {
    /** Called back once a session has started, with the link's parameters or an error. */
    public interface h_2 {
        void a(JSONObject referringParams, g_2 error);
    }

    private static d_2 instance;

    /** Sets the SDK up for the application. */
    public static d_2 a(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    /** The instance set up by {@link #a(Context)}. */
    public static d_2 O() {
        return instance;
    }

    /** Starts a session for the activity and hands the link's parameters to the listener. */
    public boolean a(h_2 listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            boolean clicked = data != null && data.isHierarchical();
            params.put("+clicked_branch_link", clicked);
            params.put("+is_first_session", false);
            if (clicked) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            listener.a(null, new g_2(e.getMessage()));
            return false;
        }
        listener.a(params, null);
        return true;
    }
}
