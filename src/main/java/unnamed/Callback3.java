package unnamed;

public interface Callback3 {
    void onResult(VisitableNode2 visitableNode2);
}
