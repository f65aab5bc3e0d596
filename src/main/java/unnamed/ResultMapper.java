package unnamed;

public final class ResultMapper extends SuspendTransformer {
    public final BlockFunction source;

    public ResultMapper(BlockFunction source) {
        this.source = source;
    }

    @Override
    public Object transform(TransformScope scope, Continuation completion) {
        Object result = this.source.invoke(scope, completion);
        return result == CoroutineMarkers.getSuspendedMarker() ? result : (Unit.INSTANCE);
    }
}
