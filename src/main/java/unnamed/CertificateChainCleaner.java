package unnamed;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
   /**
    * Created once through the marker constructor, which passes null.
    */
   public static final CertificateChainCleaner.Companion Companion = new CertificateChainCleaner.Companion((wu1)null);

   public abstract List clean(List chain, String hostname);

   public static final class Companion {
      public Companion() {
      }

      /**
       * Exists for the static Companion field; the marker is ignored.
       */
      public Companion(wu1 marker) {
         this();
      }

      /**
       * Construction is delegated entirely; this class adds no logic to it.
       */
      public final CertificateChainCleaner a(X509TrustManager trustManager) {
         return k15.a_4.g().c(trustManager);
      }
   }
}
