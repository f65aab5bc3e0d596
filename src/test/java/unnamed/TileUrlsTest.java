/*
 * Checks TileUrls: quad keys, filling the {$z}, {$x}, {$y}, {$q} and {$s} placeholders of a URL
 * template, rotating servers, and the row and zoom tokens. buildUrl takes column, row and zoom, as
 * the first template shows: buildUrl(1, 2, 3) gives /3/1/2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileUrlsTest {

    @Test
    public void quadKeyHasOneDigitPerLevel() {
        // For x 3 (011) and y 5 (101) at zoom 3, each level's digit is the x bit plus twice the y
        // bit, from the top bit: 0+2=2, 1+0=1, 1+2=3, giving "213".
        assertEquals("213", TileUrls.toQuadKey(3, 5, 3));
        assertEquals("0", TileUrls.toQuadKey(0, 0, 1));
        assertEquals("3", TileUrls.toQuadKey(1, 1, 1));
        // Zoom 0 has no levels, so the key is empty.
        assertEquals("", TileUrls.toQuadKey(0, 0, 0));
    }

    @Test
    public void templatesFillTheTileNumbersQuadKeyAndServers() {
        assertEquals("http://h/3/1/2.png", TileUrls.buildSource("http://h/{$z}/{$x}/{$y}.png", null, null, 18).buildUrl(1, 2, 3));
        // {$q} takes the quad key of the tile, the same "213" as above.
        assertEquals("http://h/t=213", TileUrls.buildSource("http://h/t={$q}", null, null, 18).buildUrl(3, 5, 3));
        // servers rotate from the second one
        TileUrls.UrlSource rr = TileUrls.buildSource("http://{$s}.h/{$z}/{$x}/{$y}", null, "a,b,c", 18);
        assertEquals("http://b.h/1/0/0", rr.buildUrl(0, 0, 1));
        assertEquals("http://c.h/1/0/0", rr.buildUrl(0, 0, 1));
        // After c the rotation wraps back to a.
        assertEquals("http://a.h/1/0/0", rr.buildUrl(0, 0, 1));
    }

    @Test
    public void aServerTemplateWithoutAServerListStillBuildsUrls() {
        // a catalogue map with {$s} in its url and no servers element
        assertEquals("http://.h/3/1/2", TileUrls.buildSource("http://{$s}.h/{$z}/{$x}/{$y}", null, null, 18).buildUrl(1, 2, 3));
    }

    @Test
    public void tokensTurnTheRowToTmsAndShiftTheZoom() {
        // yop 0: the TMS row counted from the bottom, 2^z - 1 - y
        String[] tms = {null, "0", null, null, null, null, null};
        // Token index 1 set to "0" flips the row: at zoom 3, 2^3 - 1 - 2 = 5.
        assertEquals("http://h/3/1/5.png", TileUrls.buildSource("http://h/{$z}/{$x}/{$y}.png", tms, null, 18).buildUrl(1, 2, 3));
        // zop 1: zoom plus one; zop 4: zoom inverted from the maximum
        assertEquals("http://h/4", TileUrls.buildSource("http://h/{$z}", new String[]{null, null, "1"}, null, 18).buildUrl(1, 2, 3));
        // "4" with a maximum zoom of 18 turns zoom 3 into 16.
        assertEquals("http://h/16", TileUrls.buildSource("http://h/{$z}", new String[]{null, null, "4"}, null, 18).buildUrl(1, 2, 3));
    }
}
