package unnamed;

import java.util.Random;

public final class ThreadRandom extends RandomBase {
    public final RandomStorage implStorage = new RandomStorage();

    @Override
    public Random random() {
        // Each thread gets its own Random through the ThreadLocal storage.
        Object obj = this.implStorage.get();
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
