/*
 * Starts a loopback HTTP server and sets the JVM's HTTP proxy properties to its port, so the score
 * upload reaches it whatever host it names. The server records each request URI and answers "rank
 * 3". The test checks that submitScore returns that body and that exactly one request went to
 * /score.php with an uppercase hex query. The proxy properties are cleared and the server stopped
 * in finally, so later tests are unaffected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score upload, sent through a proxy on this machine to a server the test runs. */
public class ScoreServerTest extends Midlet {

    @Test
    public void submitScoreSendsTheScoreAndReturnsTheServersAnswer() throws Exception {
        start();
        List<URI> requests = new CopyOnWriteArrayList<URI>();
        // Port 0 lets the system choose a free port, which is read back for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            byte[] body = "rank 3".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            assertEquals("rank 3", call("ZeppelinCanvas", "submitScore", "ace", 120));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        assertEquals(1, requests.size());
        assertEquals("/score.php", requests.get(0).getPath());
        // Two hex digits for each character of the game, name, score, device and language.
        String query = requests.get(0).getQuery();
        assertTrue(query, query.matches("a=0x([0-9A-F]{2})+"));
        // The expected text has 31 characters, so the query must be 4 + 62 = 66 characters long.
        assertEquals("a=0x".length() + 2 * "ZeppelinAttack;ace;120;nokia;en".length(), query.length());
    }
}
