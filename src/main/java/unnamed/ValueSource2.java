package unnamed;

public interface ValueSource2 {
    OverlayType getValue();
}
