package unnamed;

public abstract class WindowInsetsHelper2
{
    public static android.view.WindowInsets.Builder newBuilder()
    {
        // WindowInsets.Builder exists only from API level 29, so callers must check the SDK level
        // first.
        return new android.view.WindowInsets.Builder();
    }
}
