// Stand-in for the Facebook SDK (not served here): the "me" request. The graph server is played by
// a table of token -> user JSON that LoginManager.setNextLoginSuccess fills; executeAsync posts the
// answer to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, String> USERS = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** What the graph server answers to "me" for this token; null removes the user (the request then fails). */
    public static void setUser(String token, JSONObject me) {
        synchronized (USERS) {
            if (me == null) {
                USERS.remove(token);
            } else {
                USERS.put(token, me.toString());
            }
        }
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String token = accessToken != null ? accessToken.getToken() : null;
            String me;
            synchronized (USERS) {
                me = token != null ? USERS.get(token) : null;
            }
            System.out.println("[Facebook stand-in] GET me fields=" + parameters.getString("fields")
                    + (me != null ? " -> 200" : " -> error"));
            JSONObject object = null;
            GraphResponse response;
            try {
                if (me != null) {
                    object = new JSONObject(me);
                    response = new GraphResponse("me", 200, null);
                } else {
                    response = new GraphResponse("me", 400, new FacebookRequestError(
                            token == null ? "An active access token must be used" : "Invalid OAuth access token."));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
            if (callback != null) callback.onCompleted(object, response);
        });
    }
}
