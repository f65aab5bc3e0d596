package unnamed;

import android.os.Parcelable;

/** Saves and restores state as a Parcelable */
public interface StateSaver {

  /**
   * The Parcelable returned here is the form restoreState receives back.
   */
  Parcelable saveState();
  void restoreState(Parcelable savedState);
}
