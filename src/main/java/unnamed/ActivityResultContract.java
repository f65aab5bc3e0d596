/*
 * Defines a typed contract that turns an input into a launch Intent and parses a result code plus
 * Intent into an output. getSynchronousResult rejects a null context and returns null by default;
 * SynchronousResult wraps an immediately available value.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
  public abstract Intent createIntent(Context context, @SuppressWarnings("unused") I input);

  @SuppressWarnings("UnusedReturnValue")
  public abstract O parseResult(int resultCode, Intent intent);

  public SynchronousResult<O> getSynchronousResult(Context context, @SuppressWarnings("unused") I input) {
    Intrinsics.checkNotNull(context, "context");
    return null;
  }

  public static final class SynchronousResult<T> {
    public final T mValue;

    public SynchronousResult(T value) {
      mValue = value;
    }

    public final T getValue() {
      return mValue;
    }
  }
}
