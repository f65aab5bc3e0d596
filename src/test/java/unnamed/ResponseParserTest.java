/*
 * Feeds ResponseParser short XML replies and checks the response it builds for each. A session
 * element gives a LoginResponse of type 5, and an id element gives a WorkoutResponse of type 1. An
 * error element gives type 6 with its message, and an unknown element gives null. Text that is not
 * XML, or XML with a DOCTYPE, throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Replies of the training-diary sites (login, upload, error).
 */
public class ResponseParserTest {
    private final ResponseParser parser = new ResponseParser();

    @Test
    public void loginReplyCarriesTheSessionToken() throws Exception {
        // The whitespace around the token is trimmed.
        TagebuchResponse r = parser.parse("<result><session> abc123 </session></result>");
        assertEquals(5, r.getType());
        assertEquals("abc123", ((LoginResponse) r).ssoToken);
    }

    @Test
    public void uploadReplyCarriesTheWorkoutId() throws Exception {
        TagebuchResponse r = parser.parse("<result><id>42</id></result>");
        assertEquals(1, r.getType());
        assertEquals("42", ((WorkoutResponse) r).workoutId);
    }

    @Test
    public void errorWinsOverOtherElements() throws Exception {
        // The session element comes first, but the error element still decides the type.
        TagebuchResponse r = parser.parse("<result><session>x</session><error>bad password</error></result>");
        assertEquals(6, r.getType());
        assertEquals("bad password", r.message);
        assertTrue(!(r instanceof LoginResponse));
    }

    @Test
    public void unknownReplyGivesNull() throws Exception {
        // A well-formed reply with none of the known elements yields null, not an exception.
        assertNull(parser.parse("<result><other/></result>"));
    }

    @Test(expected = Exception.class)
    public void notXmlThrows() throws Exception {
        parser.parse("Internal Server Error");
    }

    @Test(expected = Exception.class)
    public void aReplyWithADoctypeIsRefused() throws Exception {
        // The same reply without the DOCTYPE would parse as a login; the declaration alone makes
        // it fail.
        parser.parse("<!DOCTYPE result><result><session>x</session></result>");
    }
}
