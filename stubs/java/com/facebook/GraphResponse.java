// Stand-in for the Facebook SDK (not served here): a graph request's answer (error or not, and the
// HTTP connection it came over; the connection is a local object answering its status code, no network).
package com.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class GraphResponse {

    private final FacebookRequestError error;
    private final HttpURLConnection connection;

    GraphResponse(String graphPath, int responseCode, FacebookRequestError error) throws IOException {
        this.error = error;
        this.connection = new AnsweredConnection(new URL("https://graph.facebook.com/" + graphPath), responseCode);
    }

    public FacebookRequestError getError() {
        return error;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    private static final class AnsweredConnection extends HttpURLConnection {
        AnsweredConnection(URL url, int code) {
            super(url);
            responseCode = code;
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
