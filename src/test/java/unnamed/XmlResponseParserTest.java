/*
 * Feeds XmlResponseParser single message replies and checks the count each type maps to: success
 * 5, activity_stopped 3, activity_updated 1, error 4 and activity_started 0. The error reply also
 * keeps its reason as its toString, and the started reply carries its activity_id as a long.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Replies of the MapMyTracks API.
 */
public class XmlResponseParserTest {
    @Test
    public void statusCodesOfTheReplies() throws Exception {
        XmlResponseParser p = new XmlResponseParser();
        assertEquals(5, p.parseResponse("<message><type>success</type></message>").count());
        assertEquals(3, p.parseResponse("<message><type>activity_stopped</type></message>").count());
        assertEquals(1, p.parseResponse("<message><type>activity_updated</type></message>").count());
        // An unknown type returns null rather than throwing, unlike a reply that has no type at
        // all.
        assertNull(p.parseResponse("<message><type>whatever</type></message>"));
    }

    @Test
    public void errorKeepsTheReason() throws Exception {
        Countable c = new XmlResponseParser().parseResponse("<message><type>error</type><reason>bad user</reason></message>");
        // toString gives the reason text, so a caller can show why the reply failed.
        assertEquals(4, c.count());
        assertEquals("bad user", c.toString());
    }

    @Test
    public void startedActivityCarriesItsId() throws Exception {
        Countable c = new XmlResponseParser().parseResponse("<message><type>activity_started</type><activity_id>77</activity_id></message>");
        assertEquals(0, c.count());
        // The cast only works because activity_started yields an ActivityStartedResponse.
        assertEquals(77L, ((ActivityStartedResponse) c).activityId);
    }

    /**
     * Any Exception subclass satisfies this, so the test does not pin down the exception type.
     */
    @Test(expected = Exception.class)
    public void replyWithoutTypeThrows() throws Exception {
        new XmlResponseParser().parseResponse("<message><reason>x</reason></message>");
    }
}
