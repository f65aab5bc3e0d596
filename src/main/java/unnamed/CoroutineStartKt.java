package unnamed;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(hy2 block, Object receiver, oo1 completion) {
        hi3.i(block, "<this>");
        hi3.i(completion, "completion");
        // Creates the coroutine from block and receiver, then resumes it once with ak5.a(jn6.a) so
        // that it starts running.
        oo1 probeCompletion = ii3.b(ii3.a(block, receiver, completion));
        ak5.a companion = ak5.a;
        probeCompletion.f(ak5.a(jn6.a));
    }
}
