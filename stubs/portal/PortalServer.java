/*
 * Stand-in for the reading portal's server, which can't be had here: answers the app's requests
 * from stubs/portal.json and its own state (tokens, messages sent, reads, used codes, purchases).
 */
package portal;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class PortalServer {
    private final JsonObject data;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> sent = new HashSet<>(), read = new HashSet<>(), bought = new HashSet<>(), usedCodes = new HashSet<>();

    private PortalServer(JsonObject data) {
        this.data = data;
        for (String kind : new String[]{"books", "series"}) {
            for (JsonElement e : data.getAsJsonArray(kind)) {
                items.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        PortalServer portal = new PortalServer(JsonParser.parseReader(new FileReader(dataFile)).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", portal::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = path[1].equals("detail") ? path[2] + " / " + path[3] : answer(path[1], query).toString();
        if (path[1].equals("crashlog")) {
            System.out.println("crash log: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject answer(String path, Map<String, String> query) {
        JsonObject answer = new JsonObject();
        String member = query.get("memberId");
        String itemId = query.get("itemId");
        int result = 0;
        if (member != null && !query.get("token").equals(tokens.get(member))) {
            result = 1215;
        } else if (path.equals("login")) {
            result = 1001;
            for (JsonElement e : data.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("account").getAsString().equals(query.get("account")) && m.get("password").getAsString().equals(query.get("password"))) {
                    tokens.put(m.get("id").getAsString(), UUID.randomUUID().toString());
                    answer.add("id", m.get("id"));
                    answer.add("type", m.get("type"));
                    answer.addProperty("token", tokens.get(m.get("id").getAsString()));
                    result = 0;
                }
            }
        } else if (path.equals("message")) {
            JsonArray messages = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("messages")) {
                JsonObject msg = e.getAsJsonObject().deepCopy();
                String key = member + ":" + msg.get("id");
                if (msg.get("memberId").getAsString().equals(member) && (sent.add(key) || query.get("check").equals("false"))) {
                    msg.addProperty("readStatus", read.contains(key) ? 0 : 1);
                    int type = msg.get("accessoryType").getAsInt();
                    if (type == 1 || type == 2) {
                        msg.add("goods", goods(items.get(msg.get("accessoryContent").getAsString()), member));
                    }
                    messages.add(msg);
                }
            }
            answer.add("data", messages);
        } else if (path.equals("read")) {
            read.add(member + ":" + query.get("msgId"));
        } else if (path.equals("activate")) {
            String key = member + ":" + itemId;
            result = 5001;
            for (JsonElement e : data.getAsJsonArray("codes")) {
                JsonObject code = e.getAsJsonObject();
                if (code.get("code").getAsString().equals(query.get("code")) && code.get("itemId").getAsString().equals(itemId)) {
                    result = bought.contains(key) ? 4005 : usedCodes.add(query.get("code")) && bought.add(key) ? 0 : 5002;
                }
            }
            if (result == 4005) {
                answer.addProperty("payStatus", 1);
            }
        } else if (path.equals("item")) {
            result = items.containsKey(itemId) && items.get(itemId).has("type") ? 0 : 3001;
            answer.add("data", result == 0 ? goods(items.get(itemId), member) : null);
        } else {
            // buylist: the member's purchases; series: its books
            JsonArray goods = new JsonArray();
            for (JsonObject item : items.values()) {
                if (path.equals("buylist") ? bought.contains(member + ":" + item.get("id")) : String.valueOf(item.get("seriesId")).equals(query.get("seriesId"))) {
                    goods.add(goods(item, member));
                }
            }
            answer.add("data", goods);
        }
        answer.addProperty("result", result);
        return answer;
    }

    private JsonObject goods(JsonObject item, String member) {
        JsonObject goods = item.deepCopy();
        goods.addProperty("payed", bought.contains(member + ":" + item.get("id")) ? 1 : 0);
        return goods;
    }
}
