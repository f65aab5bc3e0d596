/*
 * Exercises the OAuth authorization-code exchange against a JDK HttpServer on a free loopback
 * port. The server answers every path with one fixed status and body, and records the method, path
 * and URL-decoded body of the last request. Each test builds the same token request and checks the
 * parsed token, the posted form, or the exception thrown. The @After method stops the server; the
 * server-down test stops it itself and clears the field so teardown does not stop it twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/**
 * The OAuth code exchange of the OSM login, against a local server.
 */
public class AuthApiTest {
    private HttpServer server;

    /**
     * Returns the server's base URL; the handler answers any path with this status and body.
     */
    private String start(int status, String body, AtomicReference<String> seen) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The handler runs on a server thread, hence the AtomicReference; decoding turns
                // the form body into plain "key=value" text for the asserts.
                seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is known in advance, so it is sent as the fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * A token request for client "cli"/"sec", a loopback redirect URI and the code "the-code".
     */
    private AuthApi.TokenRequest request(String url) {
        return new AuthApi(AuthApiClient.builder(url).build())
                .requestToken(ClientCredentials.of("cli", "sec"), "http://127.0.0.1")
                .code("the-code");
    }

    @Test
    public void exchangesTheCodeForAToken() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        String url = start(200, "{\"access_token\":\"tok\",\"token_type\":\"Bearer\",\"created_at\":1000,\"expires_in\":3600}", seen);

        AuthToken token = request(url).execute();

        assertEquals("tok", token.accessToken);
        // created_at 1000 plus expires_in 3600 gives 4600.
        assertEquals(4600, token.expiresAt());
        assertTrue(seen.get(), seen.get().startsWith("POST /oauth2/token "));
        assertTrue(seen.get(), seen.get().contains("grant_type=authorization_code"));
        assertTrue(seen.get(), seen.get().contains("code=the-code"));
        assertTrue(seen.get(), seen.get().contains("client_id=cli"));
    }

    @Test
    public void aTokenWithoutExpiryHasNone() throws Exception {
        String url = start(200, "{\"access_token\":\"tok\"}", new AtomicReference<>());
        // With neither created_at nor expires_in in the reply, expiresAt() is 0.
        assertEquals(0, request(url).execute().expiresAt());
    }

    @Test
    public void refusedCodeThrowsWithTheStatus() throws Exception {
        String url = start(401, "{\"error\":\"invalid_grant\"}", new AtomicReference<>());
        try {
            request(url).execute();
            fail();
        } catch (HttpStatusException e) {
            // A 401 reply surfaces as HttpStatusException carrying that status.
            assertEquals(401, e.statusCode);
        }
    }

    @Test(expected = IOException.class)
    public void serverDownThrows() throws Exception {
        String url = start(200, "{}", new AtomicReference<>());
        // Once stopped, the port refuses connections and execute() fails with an IOException.
        server.stop(0);
        server = null;
        request(url).execute();
    }

    @Test(expected = Exception.class)
    public void badJsonThrows() throws Exception {
        String url = start(200, "<html>not json", new AtomicReference<>());
        // An HTML body cannot be parsed as JSON; any exception type passes.
        request(url).execute();
    }
}
