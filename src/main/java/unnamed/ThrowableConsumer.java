package unnamed;

public final class ThrowableConsumer extends uj3 {
   public final tx2 function;

   public ThrowableConsumer(tx2 function) {
      this.function = function;
   }

   /**
    * The argument must be a Throwable, or a ClassCastException is thrown.
    */
   @Override
   public Object invoke(Object p1) {
      this.z((Throwable) p1);
      return jn6.a;
   }

   @Override
   public void z(Throwable throwable) {
      this.function.invoke(throwable);
   }
}
