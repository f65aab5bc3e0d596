/*
 * Checks that a current-weather request the server refuses with 401 reaches the callback with a
 * null weather and the server's raw response body as the message. The weather root URL points at a
 * local mock server through a system property that is set before each test and cleared after it.
 */
package com.obdera.oruxmaps.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdera.oruxmaps.actividades.integracion.Uploads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The current weather a recording waypoint asks for, answered by a local server. */
@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherControllerTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The root ends in /data/2.5/, which is why the request is expected at /data/2.5/weather.
        System.setProperty("weather.root_url", server.url("/data/2.5/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("weather.root_url");
        server.shutdown();
    }

    @Test
    public void aRefusedRequestPassesTheServersTextOn() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"cod\":401,\"message\":\"Invalid API key\"}"));
        AtomicReference<String> message = new AtomicReference<>();
        // Starts as a non-null marker so that the null assertion proves the callback really passed
        // null, and not that it never ran.
        AtomicReference<Object> got = new AtomicReference<>("unset");
        new CurrentWeatherController().getCurrent(43.0, -8.0, (weather, msg) -> {
            got.set(weather);
            message.set(msg);
        });
        // Waits on the message rather than the weather, because on failure the weather is null.
        Uploads.await(() -> message.get() != null);
        assertEquals("/data/2.5/weather", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        assertNull(got.get());
        assertEquals("{\"cod\":401,\"message\":\"Invalid API key\"}", message.get());
    }
}
