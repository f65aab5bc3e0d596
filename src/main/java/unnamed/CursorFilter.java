/*
 * Adapts an Android Filter to cursor-backed data, with all data access going through the
 * CursorCallback. performFiltering, which Filter runs off the UI thread, asks the callback for a
 * cursor matching the constraint. publishResults then hands that cursor back to the callback to
 * swap in.
 */
package unnamed;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {

	public interface CursorCallback {
		CharSequence convertToString(Cursor cursor);
		Cursor runQuery(CharSequence constraint);
		Cursor getCursor();
		void changeCursor(Cursor cursor);
	}
	
	public CursorCallback callback;
	
	public CursorFilter(CursorCallback callback) {
		this.callback = callback;
	}
	
    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return callback.convertToString((Cursor) resultValue);
    }

	@Override
	public FilterResults performFiltering(CharSequence constraint) {  
        Cursor cursor = callback.runQuery(constraint);  
        FilterResults results = new FilterResults();  
        // A null cursor is reported as zero results with null values, which publishResults then
        // leaves unpublished.
        if (cursor != null) {  
            results.count = cursor.getCount();  
            results.values = cursor;  
        } else {  
            results.count = 0;  
            results.values = null;  
        }  
        return results;  
	}

	@Override
	public void publishResults(CharSequence constraint, FilterResults results) {
		Cursor oldCursor = callback.getCursor();  
          
        // Skipping a null result, or the cursor already in place, avoids swapping a cursor for
        // itself.
        if (results.values != null && results.values != oldCursor) {  
        	callback.changeCursor((Cursor) results.values);  
        }  
	}

}
