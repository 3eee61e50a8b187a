// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
// There is no Graph API server: a request made with a token the device's account (FacebookAccount)
// granted is answered from that account's data; any other gets an error response.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    final AccessToken accessToken;
    final String graphPath;
    final Callback callback;

    /**
     * The parameters and method are ignored, so the answers carry only id and name, whatever
     * fields the SDK would have been asked for.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, null, new Callback() {
            public void onCompleted(GraphResponse response) {
                JSONObject object = response.getJSONObject();
                callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
            }
        });
    }

    /**
     * Answers locally, with no Graph API call.
     */
    GraphResponse execute() {
        FacebookAccount account = FacebookAccount.signedIn;
        if (account == null || !account.granted(accessToken))
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token"));
        JSONObject object = account.answer(graphPath);
        if (object == null)
            return new GraphResponse(null, new FacebookRequestError("Unsupported get request: " + graphPath));
        return new GraphResponse(object, null);
    }

    public void executeAsync() {
        new GraphRequestBatch(this).executeAsync();
    }
}
