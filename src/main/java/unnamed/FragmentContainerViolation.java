package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentContainerViolation extends FragmentException {
   public final ViewGroup container;

   public FragmentContainerViolation(Fragment fragment, ViewGroup container) {
      super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container);
      Checks.checkNotNullParameter(fragment, "fragment");
      this.container = container;
   }
}
