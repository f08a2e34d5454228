/*
 * Stand-in for the reminders service that the Telegram bot fronts; the real one can't be had here.
 * It keeps its reminders in memory and answers the one call that the app makes, POST
 * /api/app/reminders/snooze, from its state and the request.
 *
 * Run: java stubs/ReminderService.java PORT TOKEN [ID=TEXT ...]
 * Each ID=TEXT is a reminder it knows. PORT 0 takes a free port; the first line printed names the
 * address to give the app as -Ddomovoy.api.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReminderService {
    static final Map<Integer, String> texts = new ConcurrentHashMap<>();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        final String token = args[1];
        for (int i = 2; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            final int id = Integer.parseInt(args[i].substring(0, eq));
            texts.put(id, args[i].substring(eq + 1));
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/reminders/snooze", ex -> snooze(ex, token));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void snooze(HttpExchange ex, String token) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{\"text\":\"Нужен новый код /app.\"}");
            return;
        }
        final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher idMatch = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(body);
        final Matcher byMatch = Pattern.compile("\"by\"\\s*:\\s*\"(\\w+)\"").matcher(body);
        final int id = idMatch.find() ? Integer.parseInt(idMatch.group(1)) : 0;
        final String by = byMatch.find() ? byMatch.group(1) : "";
        final String text = texts.get(id);
        if (text == null) {
            answer(ex, 404, "{\"text\":\"Нет такого напоминания.\"}");
            return;
        }
        final Instant at;
        final String said;
        switch (by) {
            case "hour": at = Instant.now().plus(1, ChronoUnit.HOURS); said = "Напомню через час: "; break;
            case "tomorrow": at = Instant.now().plus(1, ChronoUnit.DAYS); said = "Напомню завтра: "; break;
            case "done":
                texts.remove(id);
                answer(ex, 200, "{\"text\":\"Убрал: " + quote(text) + "\",\"active\":false}");
                return;
            default:
                answer(ex, 400, "{\"text\":\"Не знаю, когда напомнить.\"}");
                return;
        }
        answer(ex, 200, "{\"text\":\"" + said + quote(text) + "\",\"active\":true,\"reminder\":{\"id\":" + id
                + ",\"text\":\"" + quote(text) + "\",\"dueAt\":\"" + ISO.format(at) + "\"}}");
    }

    static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void answer(HttpExchange ex, int code, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
