/*
 * Exercises the REST client against a JDK HttpServer bound to loopback, with a fresh server and
 * client for every test. The handler stores the method, three headers and the body of the latest
 * request in fields, then answers with the request method and URI. Each test calls the client,
 * reads the reply, and compares both the reply and the stored fields. tearDown closes the client
 * before stopping the server.
 */
package ep.utils.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DefaultRestClientTest {

    private HttpServer server;
    private RestClient client;

    // What the server saw of the last request
    private String method;
    private String authorization;
    private String contentType;
    private String accept;
    private String body;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, so setHost has to read the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single context at "/" sends every path to handle.
        server.createContext("/", this::handle);
        server.start();

        client = new DefaultRestClient();
        client.setHost("127.0.0.1", "http", server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        client.close();
        server.stop(0);
    }

    // Records the request and replies with its method and path
    private void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        // HttpServer header lookups ignore case, so these match whatever capitalization the client
        // sends.
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        contentType = exchange.getRequestHeaders().getFirst("Content-type");
        accept = exchange.getRequestHeaders().getFirst("Accept");
        // The body is read before the response is sent, so the fields are already set when the
        // client's call returns.
        body = read(exchange.getRequestBody());

        // For a GET of /items/1 the reply is "GET /items/1".
        byte[] reply = (method + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which can exceed the character count.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        // Closing the stream here also releases a response stream returned by the client.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getWithoutConnectSendsNoCredentials() throws IOException {
        assertEquals("GET /items/1", read(client.get("/items/1")));
        // Without connect, no Authorization header arrives, so the field stays null.
        assertNull(authorization);
    }

    @Test
    public void connectAuthenticatesTheFirstRequestPreemptively() throws IOException {
        client.connect("user", "secret");

        assertEquals("GET /private", read(client.get("/private")));
        // The handler never answers 401, so this header can only come from credentials sent up
        // front on the first request.
        String expected = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("Basic " + expected, authorization);
    }

    @Test
    public void postSendsPayloadAsUtf8WithItsContentType() throws IOException {
        String reply = read(client.post("/orders", "{\"name\":\"Zoë\"}", "application/json"));

        assertEquals("POST /orders", reply);
        // "Zoë" contains a non-ASCII character, so it matches only if the body was encoded as
        // UTF-8.
        assertEquals("{\"name\":\"Zoë\"}", body);
        assertEquals("application/json", contentType);
        assertEquals("application/json", accept);
    }

    @Test
    public void postSendsParamsAsUtf8Form() throws IOException {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("name", "Zoë Smith");
        params.put("qty", 3);

        assertEquals("POST /form", read(client.post("/form", params)));
        // In UTF-8, ë becomes %C3%AB and the space becomes +. The LinkedHashMap keeps name before
        // qty.
        assertEquals("name=Zo%C3%AB+Smith&qty=3", body);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void uploadSendsTheStreamAndReleasesItsConnection() throws IOException {
        client.upload("/files/a.txt", new ByteArrayInputStream("file content".getBytes(StandardCharsets.UTF_8)));
        assertEquals("POST", method);
        assertEquals("file content", body);

        // This GET succeeds only if upload released the connection it used.
        assertEquals("GET /x", read(client.get("/x")));
    }

    @Test
    public void closedClientWorksAgainAfterSetHost() throws IOException {
        client.close();
        try {
            client.get("/items/1");
            fail("a closed client sent a request");
        } catch (IllegalStateException expected) {
            // the connection manager is shut down
        }

        // setHost makes the closed client usable again.
        client.setHost("127.0.0.1", "http", server.getAddress().getPort());
        assertEquals("GET /items/1", read(client.get("/items/1")));
    }
}
