/*
 * Base for a form field bound to a key: subclasses build the view, which getView creates once and
 * reuses, and values are read from a shared FormValues store by that key.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public abstract class ViewField {

	public final String key;
	public final Context context;

	public FormValues store;
	public View view;

	public ViewField(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	public Context getContext() {
		return context;
	}

	public FormValues getStore() {
		return store;
	}

	public String getKey() {
		return key;
	}

	public abstract View createView();

	public View getView() {
		if (view == null) {
			view = createView();
		}
		return view;
	}

	public String getStringValue() {
		// setStore must have run first; a missing value gives "" and any other is trimmed.
		Object o = store.getValue(key);
		return o != null ? o.toString().trim() : "";
	}

	public abstract void setValue(String value);

	public abstract void refresh();

	public void setStore(FormValues store) {
		this.store = store;
	}

}
