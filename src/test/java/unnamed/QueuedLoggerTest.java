/*
 * Checks that QueuedLogger, built on an SLF4J SubstituteLogger that shares its event queue, turns
 * each logging call into one queued event. Each event carries the level of the method called,
 * whether the call passes no argument, one or two.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.List;

import org.junit.Test;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

/** Each logging call is queued as an event at the level of the method called. */
public class QueuedLoggerTest {

    @Test
    public void eachCallIsQueuedAtItsOwnLevel() {
        LinkedBlockingQueue<SubstituteLoggingEvent> events = new LinkedBlockingQueue<>();
        // The logger and the SubstituteLogger get the same queue, so the test can read back what
        // each call queued.
        QueuedLogger log = new QueuedLogger(new SubstituteLogger("app", events, false), events);
        log.trace("t");
        log.trace("t {} {}", 1, 2);
        log.debug("d {} {}", 1, 2);
        log.info("i");
        log.info("i {}", 1);
        log.warn("w");
        log.warn("w {}", 1);
        log.error("e");
        List<Level> levels = new ArrayList<>();
        // LinkedBlockingQueue iterates in insertion order, so the level list follows the call
        // order.
        for (SubstituteLoggingEvent e : events) levels.add(e.getLevel());
        assertEquals(List.of(Level.TRACE, Level.TRACE, Level.DEBUG, Level.INFO, Level.INFO, Level.WARN, Level.WARN, Level.ERROR), levels);
    }
}
