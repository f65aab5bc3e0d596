/*
 * Checks that two pairs with a null key and different values are not equal.
 */
package unnamed;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KeyValuePairTest {

    @Test
    public void pairsWithoutAKeyDifferByTheirValues() {
        assertNotEquals(new KeyValuePair(null, "a"), new KeyValuePair(null, "b"));
    }
}
