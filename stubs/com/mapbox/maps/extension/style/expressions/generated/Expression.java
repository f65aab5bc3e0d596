// Plain stand-in for the Mapbox Maps SDK v10 (not served): Expression, a style expression kept as its JSON array
// (operator first, then arguments) or as a literal.
package com.mapbox.maps.extension.style.expressions.generated;

import com.mapbox.bindgen.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression extends Value {
    public static final Companion Companion = new Companion();
    private final String operator;
    private final List<Object> arguments;

    /** An operator applied to arguments. */
    public Expression(String operator, Object... arguments) {
        super(toList(operator, arguments));
        this.operator = operator;
        this.arguments = new ArrayList<>(Arrays.asList(arguments));
    }

    /** A literal value. */
    private Expression(Object literal) {
        super(literal, true);
        this.operator = null;
        this.arguments = new ArrayList<>();
    }

    private static List<Value> toList(String operator, Object[] arguments) {
        List<Value> list = new ArrayList<>();
        list.add(new Value(operator));
        for (Object a : arguments) {
            list.add(a instanceof Value ? (Value) a : new Expression(a));
        }
        return list;
    }

    public String getOperator() {
        return operator;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public boolean isLiteral() {
        return operator == null;
    }

    public static Expression literal(String value) {
        return new Expression((Object) value);
    }

    public static Expression literal(long value) {
        return new Expression((Object) value);
    }

    public static Expression literal(double value) {
        return new Expression((Object) value);
    }

    public static Expression literal(boolean value) {
        return new Expression((Object) value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression all(Expression... expressions) {
        return new Expression("all", (Object[]) expressions);
    }

    public static Expression any(Expression... expressions) {
        return new Expression("any", (Object[]) expressions);
    }

    public static Expression eq(Expression a, Expression b) {
        return new Expression("==", a, b);
    }

    public static Expression gt(Expression a, Expression b) {
        return new Expression(">", a, b);
    }

    public static Expression gte(Expression a, Expression b) {
        return new Expression(">=", a, b);
    }

    public static Expression lt(Expression a, Expression b) {
        return new Expression("<", a, b);
    }

    public static Expression lte(Expression a, Expression b) {
        return new Expression("<=", a, b);
    }

    public static Expression toColor(Expression input) {
        return new Expression("to-color", input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression concat(Expression... inputs) {
        return new Expression("concat", (Object[]) inputs);
    }

    public static Expression image(Expression input) {
        return new Expression("image", input);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression linear() {
        return new Expression("linear");
    }

    public static Expression exponential(Expression base) {
        return new Expression("exponential", base);
    }

    public static Expression lineProgress() {
        return new Expression("line-progress");
    }

    public static Expression skyRadialProgress() {
        return new Expression("sky-radial-progress");
    }

    public static Expression rgba(double red, double green, double blue, double alpha) {
        return new Expression("rgba", red, green, blue, alpha);
    }

    /** interpolate(interpolation, input, stop input, stop output, ...). */
    public static Expression interpolate(Expression... arguments) {
        return new Expression("interpolate", (Object[]) arguments);
    }

    public static Expression step(Expression... arguments) {
        return new Expression("step", (Object[]) arguments);
    }

    /** The same builders as the static methods, for callers that go through Expression.Companion. */
    public static final class Companion {
        /**
         * Only a few builders are repeated here; in the SDK the companion object carries every
         * builder, so calls such as Expression.Companion.eq or interpolate exist there but not in
         * this stub.
         */
        public Expression literal(String value) {
            return Expression.literal(value);
        }

        public Expression literal(long value) {
            return Expression.literal(value);
        }

        public Expression literal(double value) {
            return Expression.literal(value);
        }

        public Expression literal(boolean value) {
            return Expression.literal(value);
        }

        public Expression get(String key) {
            return Expression.get(key);
        }

        public Expression linear() {
            return Expression.linear();
        }

        public Expression zoom() {
            return Expression.zoom();
        }

        public Expression lineProgress() {
            return Expression.lineProgress();
        }

        public Expression skyRadialProgress() {
            return Expression.skyRadialProgress();
        }
    }

    /** Collects the parts of an interpolate expression: the interpolation, the input and the stops. */
    public static class InterpolatorBuilder {
        private final List<Object> parts = new ArrayList<>();

        public InterpolatorBuilder() {
        }

        /**
         * The operator is ignored in this stub, and build always yields an interpolate expression;
         * the SDK builder uses the operator it is given.
         */
        public InterpolatorBuilder(String operator) {
        }

        public void linear() {
            parts.add(0, Expression.linear());
        }

        public void exponential(double base) {
            parts.add(0, Expression.exponential(Expression.literal(base)));
        }

        public void skyRadialProgress() {
            parts.add(Expression.skyRadialProgress());
        }

        public void zoom() {
            parts.add(Expression.zoom());
        }

        public void lineProgress() {
            parts.add(Expression.lineProgress());
        }

        public void stop(double input, Expression output) {
            parts.add(Expression.literal(input));
            parts.add(output);
        }

        public void literal(double value) {
            parts.add(Expression.literal(value));
        }

        public void literal(String value) {
            parts.add(Expression.literal(value));
        }

        public Expression build() {
            return new Expression("interpolate", parts.toArray());
        }
    }
}
