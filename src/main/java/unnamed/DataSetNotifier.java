/*
 * Abstract base that adds nothing to Android's DataSetObservable observer registration and
 * notifications.
 */
package unnamed;

import android.database.DataSetObservable;

public abstract class DataSetNotifier extends DataSetObservable {
}
