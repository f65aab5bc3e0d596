/*
 * Renders values 1, 1, 0, 0 into two columns and expects only the first column to be marked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DensityStripTest {

    @Test
    public void eachColumnCoversItsOwnShareOfTheValues() {
        assertEquals("X.", DensityStrip.render(new int[]{1, 1, 0, 0}, 4, 2));
    }
}
