/*
 * Factory-built guard whose ActiveGuard keeps a released flag. After setReleased(true),
 * checkNotReleased throws IllegalStateException until setReleased(false) clears the flag.
 */
package unnamed;

public abstract class ReleaseGuard {
    public static ReleaseGuard create() {
        return new ActiveGuard();
    }

    public abstract void checkNotReleased();

    public abstract void setReleased(boolean released);

    public ReleaseGuard() {
    }

    public static class ActiveGuard extends ReleaseGuard {
        /**
         * Volatile so that a release set on one thread is seen by checks on another.
         */
        public volatile boolean released;

        public ActiveGuard() {
            super();
        }

        @Override // unnamed.ReleaseGuard
        public void setReleased(boolean released) {
            this.released = released;
        }

        @Override // unnamed.ReleaseGuard
        public void checkNotReleased() {
            if (this.released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
