// Plain stand-in for the Mapbox Maps SDK v10 (not served): builds an interpolate expression from a block.
package com.mapbox.maps.extension.style.expressions.dsl.generated;

import com.mapbox.maps.extension.style.expressions.generated.Expression;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ExpressionDslKt {
    private ExpressionDslKt() {
    }

    public static Expression interpolate(Function1<? super Expression.InterpolatorBuilder, Unit> block) {
        Expression.InterpolatorBuilder builder = new Expression.InterpolatorBuilder("interpolate");
        block.invoke(builder);
        return builder.build();
    }
}
