/*
 * Shows the slope legend in a dialog, relabelling its five positive and negative label pairs from
 * the maxSlope setting when it differs from 25.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class SlopeLegend {
	public static void show(Context context) {
		View view = View.inflate(context, R.layout.legend_slope, null);
		if (!(Aplicacion.instance.settings.maxSlope == 25.0D)) {
			// Adding 0.5 before the int cast rounds half up for positive values; the later pairs
			// use 4/5, 3/5, 2/5 and 1/5 of maxSlope. Example: maxSlope 33 gives 33, 26, 20, 13 and
			// 7.
			int percent = (int)(Aplicacion.instance.settings.maxSlope + (double)0.5F);
			Object[] args = new Object[1];
			TextView positive = (TextView)view.findViewById(R.id.tv_25);
			TextView negative = (TextView)view.findViewById(R.id.tv__25);
			// %% prints a literal percent sign, so 33 becomes "33 %".
			positive.setText(String.format("%d %%", percent));
			args[0] = positive.getText();
			// The negative label reuses the positive label's text with a leading minus, e.g. "-33
			// %".
			negative.setText(String.format("-%s", args));
			percent = (int)(Aplicacion.instance.settings.maxSlope * (double)4 / (double)5 + (double)0.5F);
			args = new Object[1];
			positive = (TextView)view.findViewById(R.id.tv_20);
			negative = (TextView)view.findViewById(R.id.tv__20);
			positive.setText(String.format("%d %%", percent));
			args[0] = positive.getText();
			negative.setText(String.format("-%s", args));
			percent = (int)(Aplicacion.instance.settings.maxSlope * (double)3 / (double)5 + (double)0.5F);
			args = new Object[1];
			positive = (TextView)view.findViewById(R.id.tv_15);
			negative = (TextView)view.findViewById(R.id.tv__15);
			positive.setText(String.format("%d %%", percent));
			args[0] = positive.getText();
			negative.setText(String.format("-%s", args));
			percent = (int)(Aplicacion.instance.settings.maxSlope * (double)2 / (double)5 + (double)0.5F);
			args = new Object[1];
			positive = (TextView)view.findViewById(R.id.tv_10);
			negative = (TextView)view.findViewById(R.id.tv__10);
			positive.setText(String.format("%d %%", percent));
			args[0] = positive.getText();
			negative.setText(String.format("-%s", args));
			percent = (int)(Aplicacion.instance.settings.maxSlope / (double)5 + (double)0.5F);
			args = new Object[1];
			positive = (TextView)view.findViewById(R.id.tv_5);
			negative = (TextView)view.findViewById(R.id.tv__5);
			positive.setText(String.format("%d %%", percent));
			args[0] = positive.getText();
			negative.setText(String.format("-%s", args));
		}

		(new DialogFactory.Builder(context)).setConfirmButton(context.getString(R.string.ok), null).setCustomView(view).create().show();
	}
}
