/*
 * Kotlin platform Random whose backing java.util.Random is kept per thread in a RandomStorage.
 * getImpl checks that the stored value is non-null before returning it.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

public final class ThreadRandom extends AbstractPlatformRandom {
    public final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random getImpl() {
        Object obj = this.implStorage.get();
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
