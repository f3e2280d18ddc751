// Stand-in for the Branch deep-link SDK. No link service is
// asked: the referring parameters are the query parameters of the link the activity was opened with,
// with "+clicked_branch_link" true when there is such a link.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    /** Called back once a session has started, with the link's parameters or an error. */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    /** Sets the SDK up for the application. */
    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance set up by {@link #getAutoInstance(Context)}. */
    public static Branch getInstance() {
        return instance;
    }

    /** Starts a session for the activity and hands the link's parameters to the listener. */
    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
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
            listener.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        listener.onInitFinished(params, null);
        return true;
    }
}
