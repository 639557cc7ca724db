// Stand-in for the publisher's EULA page server (www.examplesoft.example), which can't be had here.
// It serves /picoSky/EULA<n>.bin as the text of EULA<n>.txt from the folder named on its command
// line, encoded as one DataOutputStream.writeUTF string, and answers 404 for a page that isn't
// there. The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Start: java stubs/EulaServer.java PORT FOLDER
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class EulaServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        Pattern page = Pattern.compile("/picoSky/(EULA\\d+)\\.bin");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher m = page.matcher(exchange.getRequestURI().getPath());
            Path file = m.matches() ? folder.resolve(m.group(1) + ".txt") : null;
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                new DataOutputStream(body).writeUTF(Files.readString(file, StandardCharsets.UTF_8));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.size());
                exchange.getResponseBody().write(body.toByteArray());
            }
            exchange.close();
        });
        server.start();
        System.out.println("EULA pages from " + folder.toAbsolutePath() + " on port " + args[0]);
    }
}
