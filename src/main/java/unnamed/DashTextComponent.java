/*
 * Builds one dashboard text cell. It inflates a layout, takes three TextViews from it, sizes the
 * cell from DashboardManager's width and height times the given scales, and subscribes itself to
 * the messenger for the field's updates. onValueChanged then writes the value into `label` and,
 * for fields with units, writes the unit and caption into the two smaller views. The text colour
 * settled at construction is kept in `index`, so an update can override the colour once and a
 * later update can restore it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class DashTextComponent extends StatusItemView {

   public final TextView detailText;
   public final TextView labelText;
   public final View rootView;

   /**
    * Reads each view's current size in pixels and passes the product to setTextSize(float), which
    * Android reads as scaled pixels; the constructor divides its factor by density to offset that
    * conversion.
    */
   public final void scaleTextSizes(float factor) {
      label.setTextSize(factor * this.label.getTextSize());
      detailText.setTextSize(factor * detailText.getTextSize());
      labelText.setTextSize(factor * labelText.getTextSize());
   }

   @Override
   public void onValueChanged(InfoPanel.DashboardValue value) {
      if (value == null) {
         value = Aplicacion.instance.messenger.getValue(this.item);
      }

      if (value != null) {
         if (value.visible) {
            if (value.id != 0) {
               label.setTextColor(value.id);
            } else {
               label.setTextColor(this.index);
            }

            value.visible = false;
         }

         label.setText(value.value);
         if (value.field.hasUnits) {
            labelText.setText(value.unit);
            detailText.setText(value.label);
         }

      }
   }

   /**
    * Uses the default layout dash_comp_new and a background of 0, which leaves the layout's own
    * background. The arguments map in order to heightScale, widthScale, style and textColor.
    */
   public DashTextComponent(Context aplicacion, InfoPanel.DashboardField field, float x, float borderSize, int f, int applictivity) {
      this(aplicacion, field, R.layout.dash_comp_new, x, borderSize, f, applictivity, 0);
   }

   /**
    * `mode` keeps the background colour. The long-click handler and the tag that lets the shared
    * listener find this component are set only while the dashboard is not locked.
    */
   public DashTextComponent(Context activity, InfoPanel.DashboardField field, int layoutRes, float heightScale, float widthScale, int style, int textColor, int backgroundColor) {
      super(field);
      this.mode = backgroundColor;
      this.rootView = View.inflate(activity, layoutRes, null);
      if (!Aplicacion.instance.settings.dashboardLocked) {
         this.rootView.setOnLongClickListener(StatusItemView.longClickListener);
         this.rootView.setTag(this);
      }

      this.label = (TextView)this.rootView.findViewById(R.id.textView1);
      this.labelText = (TextView)this.rootView.findViewById(R.id.textView3);
      this.detailText = (TextView)this.rootView.findViewById(R.id.textView2);
      RelativeLayout.LayoutParams layoutParams;
      // The cell size is the manager's base size times each scale; for example, newWidth 200 with
      // widthScale 0.5 gives 100 px.
      this.rootView.setLayoutParams(new RelativeLayout.LayoutParams((int)(widthScale * DashboardManager.newWidth), (int)(DashboardManager.newHeight * heightScale)));

      // Margins and side views are resized only when the height is scaled or the field has no
      // units. For unitless fields, the unit and caption views collapse to 3 dp wide (6 px at
      // density 2), so the value gets the space.
      if (heightScale != 1.0F || !field.hasUnits) {
         layoutParams = (RelativeLayout.LayoutParams)this.label.getLayoutParams();
         layoutParams.bottomMargin = (int)((float)layoutParams.bottomMargin * heightScale);
         this.label.setLayoutParams(layoutParams);
         layoutParams = (RelativeLayout.LayoutParams)this.detailText.getLayoutParams();
         layoutParams.height = (int)((float)layoutParams.height * heightScale);
         if (field.hasUnits) {
            layoutParams.width = (int)((float)layoutParams.width * heightScale);
         } else {
            layoutParams.width = (int)(this.app.settings.density * 3.0F);
         }

         this.detailText.setLayoutParams(layoutParams);
         layoutParams = (RelativeLayout.LayoutParams)this.labelText.getLayoutParams();
         layoutParams.height = (int)((float)layoutParams.height * heightScale);
         if (field.hasUnits) {
            layoutParams.width = (int)((float)layoutParams.width * heightScale);
         } else {
            layoutParams.width = (int)(this.app.settings.density * 3.0F);
         }

         this.labelText.setLayoutParams(layoutParams);
      }

      Typeface typeface = DashboardManager.mTypeface;
      this.detailText.setTypeface(typeface);
      this.labelText.setTypeface(typeface);
      this.label.setTypeface(typeface);
      this.labelText.setTextColor(textColor);
      this.label.setTextColor(textColor);
      this.detailText.setTextColor(textColor);
      // The final flag is true for every layout except dash_comp_new2.
      StatusItemView.applyStyle(field, this.label, this.rootView, style, layoutRes != R.layout.dash_comp_new2);
      if (backgroundColor != 0) {
         this.rootView.setBackgroundColor(backgroundColor);
      }

      // Read after applyStyle so that it holds the final styled colour that onValueChanged falls
      // back to.
      this.index = this.label.getCurrentTextColor();
      // Example: font size 1.5, heightScale 2 and density 2 give a factor of 1.5 applied to each
      // view's pixel size.
      this.scaleTextSizes(this.app.settings.dashboardFontSize * heightScale / this.app.settings.density);
      // Subscribing comes last, so updates arrive only once every view is found, sized and styled.
      this.app.messenger.addListener(field.titleRes, this);
   }

   @Override
   public View createView() {
      return this.rootView;
   }
}
