package unnamed;

/**
 * Coroutine bound to a continuation, which it resumes with the coroutine's result.
 */
public class OwnedValueWrapper extends c2 implements yp1 {
    public final oo1 owner;

    public OwnedValueWrapper(op1 callerContext, oo1 continuation) {
        super(callerContext, true, true);
        this.owner = continuation;
    }

    public final ij3 getOwnerParent() {
        // Returns null when T() gives no parent.
        yh1 parent = T();
        if (parent != null) {
            return parent.getParent();
        }
        return null;
    }

    @Override
    public final boolean Z() {
        return true;
    }

    @Override
    public final yp1 c() {
        oo1 continuation = this.owner;
        // The continuation is exposed only when it is also a yp1; otherwise this returns null.
        if (continuation instanceof yp1) {
            return (yp1) continuation;
        }
        return null;
    }

    @Override
    public void s(Object obj) {
        iz1.c(ii3.b(this.owner), ll1.a(obj, this.owner), null, 2, null);
    }

    @Override
    public void y0(Object obj) {
        this.owner.f(ll1.a(obj, this.owner));
    }
}
