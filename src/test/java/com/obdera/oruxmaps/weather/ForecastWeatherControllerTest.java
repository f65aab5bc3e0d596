/*
 * Checks the forecast controller against a local mock server. It covers the request path and its
 * query parameters, the parsing of the reply into ForecastWeather, and a cache. The cache answers
 * a repeat request for the same position without a new request, but not a request for another
 * position. The root URL comes from a system property set before each test and cleared after it,
 * and server replies are queued in the order the requests are expected.
 */
package com.obdera.oruxmaps.weather;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The weather forecast for a position (the map's forecast button), answered by a local server. */
@RunWith(RobolectricTestRunner.class)
public class ForecastWeatherControllerTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("weather.root_url", server.url("/data/2.5/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("weather.root_url");
        server.shutdown();
    }

    /**
     * Asks for a forecast, waits until the callback has given a message, and requires that message
     * to be empty, which is how success is reported here; the weather object is then returned.
     */
    private static ForecastWeather forecast(double lat, double lon) {
        AtomicReference<ForecastWeather> got = new AtomicReference<>();
        AtomicReference<String> message = new AtomicReference<>();
        new ForecastWeatherController().getForecast(lat, lon, (weather, msg) -> {
            got.set(weather);
            message.set(msg);
        });
        Uploads.await(() -> message.get() != null);
        assertEquals("", message.get());
        return got.get();
    }

    @Test
    public void asksForThePositionsForecastAndServesItAgainFromTheCache() throws Exception {
        // The single list entry is dated with the current time in epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        server.enqueue(new MockResponse().setBody("{\"cod\":\"200\",\"city\":{\"name\":\"Madrid\",\"country\":\"ES\"},"
                + "\"list\":[{\"dt\":" + now + ",\"main\":{\"temp\":21.5,\"humidity\":40},"
                + "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\"}],\"wind\":{\"speed\":3.2,\"deg\":270}}]}"));

        ForecastWeather weather = forecast(40.4167754, -3.7037902);

        HttpUrl asked = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("/data/2.5/forecast", asked.encodedPath());
        // The coordinates are sent rounded to five decimals: 40.4167754 becomes 40.41678 and
        // -3.7037902 becomes -3.70379.
        assertEquals("40.41678", asked.queryParameter("lat"));
        assertEquals("-3.70379", asked.queryParameter("lon"));
        assertEquals("metric", asked.queryParameter("units"));
        assertEquals("Madrid", weather.getCity().getName());
        assertEquals(21.5, weather.getList().get(0).getMain().getTemp(), 1e-9);
        assertEquals("clear sky", weather.getList().get(0).getWeather().get(0).getDescription());

        // asked again within half an hour: the same forecast, no new request
        assertEquals(weather, forecast(40.4167754, -3.7037902));
        // Only one reply was queued and only one request arrived, so the second, equal forecast
        // came from the cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void anotherPositionGetsItsOwnForecastNotTheOneCachedForTheFirst() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The two replies are queued in request order; had the second call been served from the
        // cache, it would return Sevilla and the request count would stay at one.
        for (String city : new String[]{"Sevilla", "Bilbao"}) {
            server.enqueue(new MockResponse().setBody("{\"cod\":\"200\",\"city\":{\"name\":\"" + city + "\",\"country\":\"ES\"},"
                    + "\"list\":[{\"dt\":" + now + ",\"main\":{\"temp\":20.0,\"humidity\":40}}]}"));
        }

        assertEquals("Sevilla", forecast(37.3890924, -5.9844589).getCity().getName());
        // asked for Bilbao a moment later: Bilbao's forecast, not Sevilla's
        assertEquals("Bilbao", forecast(43.2630126, -2.9349852).getCity().getName());
        assertEquals(2, server.getRequestCount());
    }
}
