/*
 * Stand-in for dict.cn's ws.php web service, which these machines can't reach. DictCN's URL
 * stays as it is: the JVM's http.proxyHost and http.proxyPort settings send its requests here.
 * It answers ws.php?q=WORD from the small word list below, in the XML that DictCN reads, and
 * with <def>Not Found</def> for a word it lacks.
 */
package dictcn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DictCnServer {
    // key, pronunciation, definition, then example sentences and their translations
    private static final String[][] WORDS = {
        {"apple", "'æpl", "n. 苹果", "An apple a day keeps the doctor away.", "一天一个苹果，医生远离我。"},
        {"book", "buk", "n. 书，书籍\nv. 预订", "I am reading a book.", "我在读一本书。",
            "We booked a table for two.", "我们订了一张两人桌。"},
        {"hello", "hə'ləu", "int. 喂，你好", "Hello, how are you?", "你好，你好吗？"},
        {"water", "'wɔ:tə", "n. 水", "Water boils at 100 degrees.", "水在一百度沸腾。"},
        {"world", "wə:ld", "n. 世界", "He travelled around the world.", "他周游世界。"},
    };

    private final HttpServer server;

    /** Serves on this machine's loopback address; port 0 takes a free one. */
    public DictCnServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws.php", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String word = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&"))
            if (param.startsWith("q="))
                word = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
        byte[] body = lookup(word).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String lookup(String word) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<dict>");
        for (String[] entry : WORDS) {
            if (!entry[0].equalsIgnoreCase(word))
                continue;
            element(xml, "key", entry[0]);
            element(xml, "lang", "ec");
            element(xml, "audio", "http://dict.cn/mp3.php?q=" + entry[0]);
            element(xml, "pron", entry[1]);
            element(xml, "def", entry[2]);
            for (int i = 3; i + 1 < entry.length; i += 2) {
                xml.append("<sent>");
                element(xml, "orig", entry[i]);
                element(xml, "trans", entry[i + 1]);
                xml.append("</sent>");
            }
            return xml.append("</dict>").toString();
        }
        element(xml, "key", word);
        element(xml, "def", "Not Found");
        return xml.append("</dict>").toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }
}
