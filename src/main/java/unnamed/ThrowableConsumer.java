/*
 * Adapts a Kotlin one-argument function to ErrorCallback: invoke casts its argument to Throwable,
 * forwards it through onFailure, and returns Unit.
 */
package unnamed;

public final class ThrowableConsumer extends ErrorCallback {
   public final kotlin.jvm.functions.Function1 function;

   public ThrowableConsumer(kotlin.jvm.functions.Function1 function) {
      this.function = function;
   }

   @Override
   public Object invoke(Object p1) {
      this.onFailure((Throwable) p1);
      return kotlin.Unit.INSTANCE;
   }

   @Override
   public void onFailure(Throwable throwable) {
      this.function.invoke(throwable);
   }
}
