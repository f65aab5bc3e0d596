/*
 * Extends the text array adapter so each row's TextView also shows an icon at its left, tinted to
 * match the text color.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconTextAdapter extends TextArrayAdapter {

	/**
	 * Matched to labels by position. The array may be null or shorter than the labels, and rows
	 * without an entry show text only.
	 */
	public final int[] iconIds;
	
	public IconTextAdapter(Context context, String[] labels, int[] iconIds){
		super(context, labels);
		this.iconIds = iconIds;
	}
	
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        //Gets the default view
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v;
        
        //If an icon exists, set the Drawable in the TextView
        if (iconIds != null && position < iconIds.length){
            // The tint uses the row's default text color, so the icon follows the text theme.
            tv.setCompoundDrawablesWithIntrinsicBounds(IconUtil.tint(iconIds[position], tv.getTextColors().getDefaultColor()), null, null, null);
        }
        
        return tv;
    }
}
