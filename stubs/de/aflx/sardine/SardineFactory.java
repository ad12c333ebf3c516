// Stand-in for the older WebDAV client's factory (not served): a client on the served okhttp that
// answers the server's request for a login with the user and password (HTTP basic).
package de.aflx.sardine;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public class SardineFactory {
    public static Sardine begin(final String user, final String password) {
        return new Sardine(new OkHttpClient.Builder().authenticator((route, response) ->
                response.request().header("Authorization") != null ? null
                        : response.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build()).build());
    }
}
