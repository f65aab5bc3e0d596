/*
 * Strict-mode violation for a <fragment> tag that adds a fragment into a container; its message
 * names both, and the container stays readable from the field.
 */
package unnamed;

import androidx.fragment.app.strictmode.Violation;
import kotlin.jvm.internal.Intrinsics;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentContainerViolation extends Violation {
   public final ViewGroup container;

   public FragmentContainerViolation(Fragment fragment, ViewGroup container) {
      super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container);
      Intrinsics.checkNotNullParameter(fragment, "fragment");
      this.container = container;
   }
}
