/*
 * Starts a separate Java program, given a free port and a directory of agreement pages, and makes
 * it Java's HTTP proxy so that the MIDlet's page requests reach it. The tests then drive the
 * first-run gate through those pages. toFirstPage is also the entry point for the refusal and
 * read-error tests. It must run before any command on the agreement. stopServer must come
 * afterwards, because the process and the JVM-wide proxy properties outlive a single test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the EULA from the page server's stand-in (stubs/EulaServer.java), reached as the HTTP proxy. */
public class EulaTest extends MidletHarness {
    private static Process server;

    /** With pages 1..lastPage served: a first start, trial OK, "Читать" on the EULA prompt, page 1. */
    static void toFirstPage(int lastPage) throws Exception {
        startServer(lastPage);
        launch();
        screen("picoSky Trial");
        press("OK");
        screen("picoSky EULA");
        press("Читать");
        waitUntil(() -> text().contains("Страница 1 соглашения"));
    }

    /** Starts the stand-in with pages 1..lastPage written here, and points Java's HTTP proxy at it. */
    static void startServer(int lastPage) throws Exception {
        Path pages = Files.createTempDirectory("eula");
        for (int n = 1; n <= lastPage; n++)
            Files.write(pages.resolve("EULA" + n + ".txt"), ("Страница " + n + " соглашения").getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try, so
        // the child process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/EulaServer.java", String.valueOf(port), pages.toString()).inheritIO().start();
        // Tries to connect every 100 ms until the program listens, so the MIDlet never asks too
        // early; after 30 s the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; }
            catch (Exception e) { if (System.currentTimeMillis() > end) throw e; }
        }
        // These JVM-wide properties route HTTP connections made in this JVM through the program.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    @Test
    public void readAllTenPagesThenAccept() throws Exception {
        toFirstPage(10);
        // Before the last page, the choices are to go on or to refuse; on page 10, "Дальше" gives
        // way to "Принимаю".
        assertEquals("Дальше;Отказ;", commands());
        for (int n = 2; n <= 10; n++) {
            press("Дальше");
            // An effectively final copy of n, so that the lambda can capture it.
            int page = n;
            waitUntil(() -> text().contains("Страница " + page + " соглашения"));
        }
        assertEquals("Принимаю;Отказ;", commands());
        press("Принимаю");
        // Accepting shows an alert first, and dismissing it leads to the area-code form.
        dismiss();
        screen("Установить код области");
        press("OK");
        screen("picoSky");
    }
}
