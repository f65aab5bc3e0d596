/*
 * Kotlin Function1 that fills an interpolation builder with a linear sky gradient driven by sky
 * radial progress. invoke casts its argument, delegates to buildGradient and returns Unit, and
 * MapViewUtils passes the shared INSTANCE to interpolate.
 */
package unnamed;

import com.mapbox.maps.extension.style.expressions.generated.Expression;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class GradientBuilder extends Lambda implements Function1 {
    public static final GradientBuilder INSTANCE = new GradientBuilder();

    public GradientBuilder() {
        super(1);
    }

    public final void buildGradient(Expression.InterpolatorBuilder interpolatorBuilder) {
        Intrinsics.checkNotNullParameter(interpolatorBuilder, "$this$interpolate");
        interpolatorBuilder.linear();
        interpolatorBuilder.skyRadialProgress();
        // Stops go in value and colour pairs: 0.0 with yellow, then 1.0 with pink.
        interpolatorBuilder.literal(0.0d);
        interpolatorBuilder.literal("yellow");
        interpolatorBuilder.literal(1.0d);
        interpolatorBuilder.literal("pink");
    }

    @Override
    public Object invoke(Object obj) {
        buildGradient((Expression.InterpolatorBuilder) obj);
        return Unit.INSTANCE;
    }
}
