/*
 * Stand-in for the lounge REST API and its log collectors: an HTTP server on loopback (okhttp's
 * MockWebServer) holding one lounge from its settings (id, name, boards, downtime notice). It
 * answers the lounge SDK's calls in the lounge envelope ({"content": .., "paging": ..}); errors
 * come as {"code": .., "message": ..}. The nng_main_sdk paths need the client id in its settings,
 * the nng_naver_sdk paths also a bearer token the sign-in service (SignInServer) issued. It keeps
 * the feeds, game users, photos, analytics events and jackpot logs it is sent. Its address goes
 * into the settings "lounge.api.<phase>.<group>".
 */
package app.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.navercorp.nid.oauth.network.SignInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class LoungeApiServer {
    private final MockWebServer server = new MockWebServer();
    private final SignInServer signIn;
    private final String clientId;
    private final String loungeId;
    private final String loungeName;
    private final Map<Integer, String> boards;
    private final List<JsonObject> feeds = new ArrayList<>();
    private final Map<Long, Long> tempFeedIds = new HashMap<>();
    private int photos = 0;

    public final List<String> gameUsers = new ArrayList<>();
    public final List<JsonObject> analyticsEvents = new ArrayList<>();
    public final List<JsonObject> jackpotLogs = new ArrayList<>();
    /** Boards of the lounge that members can read but not write to. */
    public final Set<Integer> readOnlyBoards = new HashSet<>();
    /** The downtime notice, or null while the lounge is up. */
    public volatile String downtime = null;

    private static final class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public LoungeApiServer(SignInServer signIn, String clientId, String loungeId, String loungeName,
                           Map<Integer, String> boards) {
        this.signIn = signIn;
        this.clientId = clientId;
        this.loungeId = loungeId;
        this.loungeName = loungeName;
        this.boards = boards;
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

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest();
    }

    /** Keeps a feed written elsewhere (the lounge web) under a temporary id. */
    public synchronized long addTempFeed(long tempFeedId, int boardId, String title) {
        long feedId = addFeed(boardId, title, "");
        tempFeedIds.put(tempFeedId, feedId);
        return feedId;
    }

    private synchronized MockResponse respond(RecordedRequest request) {
        try {
            return handle(request);
        } catch (Refusal refusal) {
            JsonObject body = new JsonObject();
            body.addProperty("code", refusal.code);
            if (refusal.getMessage() != null) {
                body.addProperty("message", refusal.getMessage());
            }
            return new MockResponse().setResponseCode(refusal.status).setBody(body.toString());
        }
    }

    private MockResponse handle(RecordedRequest request) throws Refusal {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        if (path.equals("/g/v1/nng") && method.equals("POST")) {
            analyticsEvents.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
            return new MockResponse().setResponseCode(204);
        }
        if (path.startsWith("/jackpotlog") && path.endsWith("/v1/logs") && method.equals("POST")) {
            jackpotLogs.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
            JsonObject accepted = new JsonObject();
            accepted.addProperty("accepted", jackpotLogs.size());
            return new MockResponse().setBody(accepted.toString());
        }
        List<String> segments = url.pathSegments();
        if (segments.size() < 3 || !segments.get(0).equals("nng_main_sdk")) {
            throw new Refusal(404, 404, "No such path");
        }
        if (!clientId.equals(request.getHeader("X-Naver-Client-Id"))) {
            throw new Refusal(403, 403, "Unknown client");
        }
        boolean member = segments.get(1).equals("nng_naver_sdk");
        String authorization = request.getHeader("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        if (member && !signIn.isValidAccessToken(token)) {
            throw new Refusal(401, 401, null);
        }
        List<String> rest = segments.subList(2, segments.size());
        int lounge = Math.max(rest.indexOf("lounges"), rest.indexOf("lounge"));
        if (lounge >= 0 && !rest.get(lounge + 1).equals(loungeId)) {
            throw new Refusal(404, 404, "No lounge " + rest.get(lounge + 1));
        }
        String last = rest.get(rest.size() - 1);
        if (member && String.join("/", rest).equals("nng_main/v1/remote/photo/upload")) {
            photos++;
            JsonObject photo = new JsonObject();
            photo.addProperty("imageUrl", server.url("/photos/" + photos).toString());
            JsonArray list = new JsonArray();
            list.add(photo);
            return content(list);
        } else if (rest.size() == 8 && rest.get(5).equals("tempFeed")) {
            Long feedId = tempFeedIds.get(Long.parseLong(rest.get(6)));
            if (feedId == null) {
                throw new Refusal(404, 404, "No feed " + rest.get(6));
            }
            JsonObject body = new JsonObject();
            body.addProperty("feedId", feedId);
            return content(body);
        } else if (member && last.equals("me")) {
            JsonObject body = new JsonObject();
            if (method.equals("GET")) {
                body.addProperty("memberId", "member-" + token.substring(0, 8));
            } else {
                body.addProperty("loungeId", loungeId);
                body.addProperty("name", loungeName);
            }
            return content(body);
        } else if (last.equals("boards")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, String> board : boards.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("boardId", board.getKey());
                item.addProperty("title", board.getValue());
                list.add(item);
            }
            JsonObject body = new JsonObject();
            body.add("boards", list);
            return content(body);
        } else if (last.equals("feeds") && method.equals("GET")) {
            return feedPage(url);
        } else if (member && last.equals("feeds") && method.equals("POST")) {
            JsonObject param = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            int boardId = param.get("boardId").getAsInt();
            if (!boards.containsKey(boardId)) {
                throw new Refusal(400, 400, "No board " + boardId);
            }
            JsonObject body = new JsonObject();
            body.addProperty("feedId", addFeed(boardId, param.get("title").getAsString(), param.get("contents").getAsString()));
            return content(body);
        } else if (last.equals("board-authority")) {
            long feedId = Long.parseLong(rest.get(rest.size() - 2));
            JsonObject feed = findFeed(feedId);
            if (feed == null) {
                throw new Refusal(404, 404, "No feed " + feedId);
            }
            int boardId = feed.get("boardId").getAsInt();
            JsonObject body = new JsonObject();
            body.addProperty("readable", boards.containsKey(boardId));
            body.addProperty("writable", boards.containsKey(boardId) && !readOnlyBoards.contains(boardId));
            return content(body);
        } else if (member && last.equals("gameUsers") && method.equals("POST")) {
            gameUsers.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().get("gameId").getAsString());
            return new MockResponse().setResponseCode(204);
        } else if (last.equals("banners") || last.equals("downtime")) {
            JsonArray list = new JsonArray();
            if (last.equals("banners")) {
                for (Map.Entry<Integer, String> board : boards.entrySet()) {
                    JsonObject banner = new JsonObject();
                    banner.addProperty("title", board.getValue());
                    banner.addProperty("linkUrl", server.url("/board/" + board.getKey()).toString());
                    list.add(banner);
                }
            } else if (downtime != null) {
                JsonObject notice = new JsonObject();
                notice.addProperty("title", downtime);
                list.add(notice);
            }
            JsonObject body = new JsonObject();
            body.add("banners", list);
            return content(body);
        }
        throw new Refusal(404, 404, "No such path");
    }

    private MockResponse feedPage(HttpUrl url) {
        int boardId = Integer.parseInt(url.queryParameter("boardId"));
        int size = url.queryParameter("size") == null ? 20 : Integer.parseInt(url.queryParameter("size"));
        int page = url.queryParameter("page") == null ? 0 : Integer.parseInt(url.queryParameter("page"));
        List<JsonObject> ofBoard = new ArrayList<>();
        for (JsonObject feed : feeds) {
            if (feed.get("boardId").getAsInt() == boardId) {
                ofBoard.add(feed);
            }
        }
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(ofBoard.size(), (page + 1) * size); i++) {
            list.add(ofBoard.get(i));
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("page", page);
        paging.addProperty("size", size);
        paging.addProperty("totalCount", ofBoard.size());
        JsonObject body = new JsonObject();
        body.add("content", list);
        body.add("paging", paging);
        return new MockResponse().setBody(body.toString());
    }

    private JsonObject findFeed(long feedId) {
        for (JsonObject feed : feeds) {
            if (feed.get("feedId").getAsLong() == feedId) {
                return feed;
            }
        }
        return null;
    }

    private long addFeed(int boardId, String title, String contents) {
        long feedId = feeds.size() + 1L;
        JsonObject feed = new JsonObject();
        feed.addProperty("feedId", feedId);
        feed.addProperty("boardId", boardId);
        feed.addProperty("title", title);
        feed.addProperty("contents", contents);
        feeds.add(feed);
        return feedId;
    }

    private static MockResponse content(JsonElement value) {
        JsonObject body = new JsonObject();
        body.add("content", value);
        return new MockResponse().setBody(body.toString());
    }
}
