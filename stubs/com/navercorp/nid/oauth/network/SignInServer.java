/*
 * Stand-in for the sign-in service (its login page and token endpoint): an HTTP server on
 * loopback (okhttp's MockWebServer) for the one client in its settings. The login page answers
 * an authorization code at once, or refuses when cancelLogin is set; the token endpoint trades
 * codes for tokens, refreshes and deletes them. Tokens live tokenLifetimeSeconds. Its address
 * goes into the setting "nid.oauth.url".
 */
package com.navercorp.nid.oauth.network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SignInServer {
    private final MockWebServer server = new MockWebServer();
    private final String clientId;
    private final String clientSecret;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Long> accessTokens = new HashMap<>();

    public volatile boolean cancelLogin = false;
    public volatile long tokenLifetimeSeconds = 3600;

    public SignInServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
    }

    /** Starts on loopback and returns the base address. */
    public String start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server.url("/").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public int getRequestCount() {
        return server.getRequestCount();
    }

    /** Whether an access token is one this service issued and has not expired or deleted. */
    public synchronized boolean isValidAccessToken(String token) {
        Long expiry = accessTokens.get(token);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    private synchronized MockResponse respond(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (!clientId.equals(url.queryParameter("client_id"))) {
            return json(401, error("invalid_client", "unknown client"));
        }
        switch (url.encodedPath()) {
            case "/oauth2.0/authorize":
                if (cancelLogin) {
                    return json(403, error("access_denied", "cancelled by user"));
                }
                // The authorization code comes back in a JSON body straight away. A real OAuth 2.0
                // authorization endpoint instead shows its login page, then redirects the browser
                // to the client's registered redirect address with the code and state as query
                // parameters.
                String code = UUID.randomUUID().toString();
                codes.add(code);
                JsonObject body = new JsonObject();
                body.addProperty("code", code);
                body.addProperty("state", url.queryParameter("state"));
                return json(200, body);
            case "/oauth2.0/token":
                return json(200, token(url));
            default:
                return json(404, error("not_found", url.encodedPath()));
        }
    }

    private JsonObject token(HttpUrl url) {
        String grant = url.queryParameter("grant_type");
        if (!clientSecret.equals(url.queryParameter("client_secret"))) {
            return error("invalid_client", "wrong client secret");
        }
        if ("authorization_code".equals(grant)) {
            return codes.remove(url.queryParameter("code"))
                    ? issue(UUID.randomUUID().toString()) : error("invalid_grant", "unknown code");
        } else if ("refresh_token".equals(grant)) {
            String refresh = url.queryParameter("refresh_token");
            return refreshTokens.contains(refresh) ? issue(refresh) : error("invalid_grant", "unknown refresh token");
        } else if ("delete".equals(grant)) {
            String access = url.queryParameter("access_token");
            if (accessTokens.remove(access) == null) {
                return error("invalid_request", "unknown access token");
            }
            JsonObject body = new JsonObject();
            body.addProperty("access_token", access);
            body.addProperty("result", "success");
            return body;
        }
        return error("unsupported_grant_type", "grant type " + grant);
    }

    private JsonObject issue(String refresh) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        refreshTokens.add(refresh);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", access);
        body.addProperty("refresh_token", refresh);
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", String.valueOf(tokenLifetimeSeconds));
        return body;
    }

    private static JsonObject error(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return body;
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
