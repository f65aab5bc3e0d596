/*
 * Single-method callback that maps three int arguments to one int.
 */
package unnamed;

public interface IndexMapper {
    int apply(int i, int i2, int i3);
}
