/*
 * Stand-in for the company's web service at service.example and helpdesk.example, which can't be
 * had here. It serves the four endpoints the app calls and the booking calendar page over HTTPS on
 * 127.0.0.1:443 (stubs/server.p12; stubs/hosts and stubs/truststore.p12 point the app's JVM at it),
 * checks logins against stubs/users.json, and keeps the tickets and bookings it is sent in memory
 * while it runs. The tests start it in their JVM; main starts it alone (README).
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStub {

    static final String APP = "/project/service/app/";

    /** What the service keeps, and how many requests it has answered. */
    public static final List<JSONObject> tickets = new ArrayList<>();
    public static final List<JSONObject> bookings = new ArrayList<>();
    public static final AtomicInteger requests = new AtomicInteger();

    static JSONArray users;
    static HttpsServer server;

    interface Endpoint {
        Object answer(HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Serving service.example and helpdesk.example on https://127.0.0.1:443");
    }

    /** Starts the server once in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        users = new JSONArray(Files.readString(Path.of("stubs/users.json")));

        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve("login_api.php", exchange -> login(body(exchange)));
        serve("api_add_ticket.php", exchange -> addTicket(body(exchange)));
        serve("api_get_ticket_history.php", exchange -> history(query(exchange, "membername")));
        serve("api_add_meeting.php", exchange -> addMeeting(body(exchange)));
        serve("calendar.php", exchange -> calendar());
        server.start();
    }

    static void serve(String name, Endpoint endpoint) {
        server.createContext(APP + name, exchange -> {
            requests.incrementAndGet();
            Object answer;
            try {
                answer = endpoint.answer(exchange);
            } catch (Exception e) {
                answer = result(false, "Bad request: " + e.getMessage());
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (answer instanceof JSONObject
                    ? "application/json" : "text/html") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
        }
        return "";
    }

    static JSONObject result(boolean success, String message) {
        return new JSONObject(Map.of("success", success, "message", message));
    }

    static JSONObject login(JSONObject in) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(in.optString("musername"))
                    && user.getString("password").equals(in.optString("mpassword"))) {
                JSONObject data = new JSONObject();
                for (String key : new String[] {"username", "name", "department", "office", "email"}) {
                    data.put(key, user.getString(key));
                }
                return new JSONObject().put("success", true).put("data", data);
            }
        }
        return result(false, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
    }

    static JSONObject addTicket(JSONObject in) throws Exception {
        if (in.optString("problem_type").isEmpty() || in.optString("detail").isEmpty()) {
            return result(false, "กรุณาระบุประเภทปัญหาและรายละเอียด");
        }
        synchronized (tickets) {
            in.put("serid", String.valueOf(tickets.size() + 1))
                    .put("startdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("remark", "-")
                    .put("serstatus", "");
            tickets.add(in);
        }
        return result(true, "บันทึกการแจ้งปัญหาเลขที่ " + in.getString("serid") + " เรียบร้อยแล้ว");
    }

    /** The tickets filed under this name, in the fields the history reads. */
    static JSONObject history(String name) throws Exception {
        JSONArray data = new JSONArray();
        synchronized (tickets) {
            for (JSONObject ticket : tickets) {
                if (!ticket.optString("username").equals(name)) continue;
                data.put(new JSONObject()
                        .put("serid", ticket.getString("serid"))
                        .put("sername", ticket.getString("problem_type"))
                        .put("issue", ticket.getString("detail"))
                        .put("remark", ticket.getString("remark"))
                        .put("startdate", ticket.getString("startdate"))
                        .put("serstatus", ticket.getString("serstatus")));
            }
        }
        return new JSONObject().put("success", true).put("data", data);
    }

    static JSONObject addMeeting(JSONObject in) throws Exception {
        for (String key : new String[] {"bk_use_type", "booking_type", "purpose", "booking_start_date", "booking_end_date"}) {
            if (in.optString(key).isEmpty()) return result(false, "กรุณากรอกข้อมูลให้ครบถ้วน (" + key + ")");
        }
        // yyyy-MM-dd'T'HH:mm orders as text does.
        if (in.getString("booking_start_date").compareTo(in.getString("booking_end_date")) > 0) {
            return result(false, "เวลาสิ้นสุดต้องมากกว่าเวลาเริ่ม");
        }
        synchronized (bookings) {
            bookings.add(in);
        }
        return result(true, "จองห้องประชุมเรียบร้อยแล้ว");
    }

    static String calendar() throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>ปฏิทินการจองห้องประชุม</title></head><body><h1>ปฏิทินการจองห้องประชุม</h1>");
        List<JSONObject> sorted;
        synchronized (bookings) {
            sorted = new ArrayList<>(bookings);
        }
        sorted.sort(Comparator.comparing(b -> b.optString("booking_start_date")));
        if (sorted.isEmpty()) {
            html.append("<p>ยังไม่มีการจอง</p>");
        } else {
            html.append("<table><tr><th>ห้อง</th><th>วัตถุประสงค์</th><th>เริ่ม</th><th>สิ้นสุด</th><th>ผู้จอง</th></tr>");
            for (JSONObject b : sorted) {
                html.append("<tr>");
                for (String key : new String[] {"booking_type", "purpose", "booking_start_date", "booking_end_date", "membername"}) {
                    html.append("<td>").append(escape(b.optString(key))).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
