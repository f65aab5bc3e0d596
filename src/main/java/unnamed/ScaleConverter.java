/*
 * Multiplies values by a settable factor and formats them. setFactor stores the factor that scale,
 * format and getFactor read. format prints the scaled value with two decimals in the app's
 * fallback locale, while appendScaledLabel hands the value, unscaled, to InstrumentFormatter with
 * a grouped two-decimal pattern.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Scales values by a configurable factor and formats them with two decimals.
 */
public class ScaleConverter implements Transform {

    // =========================================================================
    // Fields
    // =========================================================================

    public double factor;

    // =========================================================================
    // Public Methods
    // =========================================================================

    @Override
    public void setFactor(double factor) {
        this.factor = factor;
    }

    @Override
    public double scale(double value) {
        // The factor is 0.0 until setFactor is called, so every result is zero before then.
        return this.factor * value;
    }

    @Override
    public String format(double value) {
        // With factor 0.5 and value 3, this gives 1.50, using the locale's decimal separator.
        return String.format(Aplicacion.fallbackLocale, "%.2f", this.scale(value));
    }

    @Override
    public void appendScaledLabel(InfoPanel.DashboardValue box, double value) {
        InstrumentFormatter.format(box, value, "%,.2f");
    }

    @Override
    public double getFactor() {
        return this.factor;
    }
}
