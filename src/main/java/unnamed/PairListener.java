/*
 * Callback interface that receives two strings in one onPair call.
 */
package unnamed;

public interface PairListener
{
    void onPair(String p0, String p1);
}
