/*
 * Stand-in for the TTS server that the TTS plugin downloads speech from (GET /translate_tts), which
 * can't be had here. It answers /translate_tts?tl=<language>&q=<text> with the speech of the text
 * in that language, made by Debian's espeak-ng (a WAV file). The plugin keeps its address: the
 * JVM's http.proxyHost and http.proxyPort, set to this server on 127.0.0.1, bring its requests here.
 * Run: java -cp target/classes ttsserver.TranslateTtsServer [port]
 */
package ttsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply is WAV from espeak-ng, not the MP3 the real endpoint sends. Query parameters other
 * than tl and q are ignored. A missing tl or q, or a blank q, gets a 400 with no body.
 */
public class TranslateTtsServer {

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/translate_tts", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                byte[] speech = speak(query.get("tl"), query.get("q"));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(speech == null ? 400 : 200, speech == null ? -1 : speech.length);
                if (speech != null) {
                    exchange.getResponseBody().write(speech);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The WAV speech of text in language (en, zh_CN, pt, ...), or null when espeak-ng can't make it. */
    static byte[] speak(String language, String text) throws IOException {
        if (language == null || text == null || text.trim().isEmpty()) {
            return null;
        }
        Process espeak = new ProcessBuilder("espeak-ng", "-v", language.replace('_', '-').toLowerCase(), "--stdin", "--stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = espeak.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream out = espeak.getInputStream()) {
            out.transferTo(wav);
        }
        try {
            return espeak.waitFor() == 0 && wav.size() > 0 ? wav.toByteArray() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        int port = server.getAddress().getPort();
        System.out.println("TTS server stand-in on 127.0.0.1:" + port
                + "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }
}
