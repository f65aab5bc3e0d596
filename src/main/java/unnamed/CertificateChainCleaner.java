/*
 * Wraps the chain cleaner that OkHttp's current platform builds behind a local abstract type, so
 * callers get one through Companion.get without touching OkHttp's internal class. The returned
 * object forwards every clean call with chain and hostname unchanged and lets
 * SSLPeerUnverifiedException propagate.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class CertificateChainCleaner {
   /**
    * Single shared factory instance; the marker argument is only there to pick that constructor
    * and is passed as null.
    */
   public static final CertificateChainCleaner.Companion Companion = new CertificateChainCleaner.Companion((DefaultConstructorMarker)null);

   public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Construction is delegated entirely to the platform's cleaner; this class adds no logic to it.
       */
      public final CertificateChainCleaner get(X509TrustManager trustManager) {
         final okhttp3.internal.tls.CertificateChainCleaner cleaner =
               okhttp3.internal.platform.Platform.get().buildCertificateChainCleaner(trustManager);
         // The anonymous subclass captures the OkHttp cleaner built above.
         return new CertificateChainCleaner() {
            @Override
            public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
               return cleaner.clean(chain, hostname);
            }
         };
      }
   }
}
