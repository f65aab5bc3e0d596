/*
 * Holds a list of samples and, once fit has run, a SplineEvaluator that combines a CurveFit spline
 * with a PiecewiseWaveform solver. The evaluator receives mode, unit and kind as its order,
 * expression and type. The evaluator's prepare allocates the buffers that evaluate and
 * evaluateDerivative read, so it must run before either. valueAt and derivativeAt both reach the
 * evaluator and narrow its double result to float.
 */
package unnamed;

import androidx.constraintlayout.core.motion.utils.CurveFit;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class SplineFitter {
    public CurveFit spline;
    public SplineEvaluator evaluator;
    /**
     * fit passes mode, unit and kind to the evaluator constructor as order, expression and type,
     * and isMonotonic reads kind.
     */
    public int mode = 0;
    public String name;
    public String unit = null;
    public int kind = 0;

    public ArrayList samples = new ArrayList();

    public static abstract class Sample {

    }

    public static class SplineEvaluator {
        public float smoothing;
        public int order;
        public final int type;
        public float[] xs;
        public float[] ys;
        public float[] dx;
        public float[] dy;
        public float[] dz;
        public double[] xBuffer;
        public double[] yBuffer;
        public double[] ts;
        public CurveFit spline;
        /**
         * Column selectors for each coefficient row and buffer: A holds dx, B holds dy and C holds
         * xs.
         */
        public final int indexA = 0;
        public final int indexB = 1;
        public final int indexC = 2;
        public PiecewiseWaveform solver = new PiecewiseWaveform();

        /**
         * The point arrays are sized to count, but spline, xBuffer and yBuffer stay null until
         * prepare runs.
         */
        public SplineEvaluator(int order, String expression, int type, int count) {
            this.order = order;
            this.type = type;
            this.solver.setExpression(order, expression);
            this.xs = new float[count];
            this.ts = new double[count];
            this.ys = new float[count];
            this.dx = new float[count];
            this.dy = new float[count];
            this.dz = new float[count];
        }

        /**
         * Writes the position at f into yBuffer and the slope into xBuffer. It returns yA + yC *
         * getValue(f, xB) + xC * getDerivative(f, xB, yB). Without a spline, the first three
         * yBuffer slots are zeroed, so only the xC term can contribute, using whatever xBuffer
         * last held.
         */
        public double evaluate(float f) {
            if (this.spline != null) {
                this.spline.getPos(f, this.yBuffer);
                this.spline.getSlope(f, this.xBuffer);
            } else {
                this.yBuffer[0] = 0.0d;
                this.yBuffer[1] = 0.0d;
                this.yBuffer[2] = 0.0d;
            }
            PiecewiseWaveform piecewiseWaveform = this.solver;
            return this.yBuffer[this.indexA] + (this.yBuffer[this.indexC] * piecewiseWaveform.getValue(f, this.xBuffer[this.indexB])) + (this.xBuffer[this.indexC] * piecewiseWaveform.getDerivative(f, this.xBuffer[this.indexB], this.yBuffer[this.indexB]));
        }

        /**
         * Returns xA + xC * getValue(f, xB), taking the slope from the spline or, when there is
         * none, from the first point's dx, dy and xs. For example, dx[0]=1, dy[0]=2 and xs[0]=3
         * give 1 + 3 * getValue(f, 2).
         */
        public double evaluateDerivative(float f) {
            if (this.spline != null) {
                this.spline.getSlope(f, this.xBuffer);
            } else {
                this.xBuffer[this.indexA] = this.dx[0];
                this.xBuffer[this.indexB] = this.dy[0];
                this.xBuffer[this.indexC] = this.xs[0];
            }
            PiecewiseWaveform piecewiseWaveform = this.solver;
            return this.xBuffer[this.indexA] + (this.xBuffer[this.indexC] * piecewiseWaveform.getValue(f, this.xBuffer[this.indexB]));
        }

        /**
         * Pads the solver to span 0..1. If the first t is above 0, it adds (0, ys[0]), and if the
         * last t is below 1, it adds (1, ys[last]). These anchors go in before the sampled points.
         * For example, ts {0.2, 0.8} feeds 0, 1, 0.2 and 0.8 before normalize. Both buffers get
         * two extra slots beyond the point count. An empty ts throws at ts[0].
         */
        public void prepare(float f) {
            this.smoothing = f;
            double[][] coefficients = new double[this.ts.length][3];
            this.xBuffer = new double[this.xs.length + 2];
            this.yBuffer = new double[this.xs.length + 2];
            if (this.ts[0] > 0.0d) {
                this.solver.addPoint(0.0d, this.ys[0]);
            }
            if (this.ts[this.ts.length - 1] < 1.0d) {
                this.solver.addPoint(1.0d, this.ys[this.ts.length - 1]);
            }
            for (int i = 0; i < coefficients.length; i++) {
                coefficients[i][this.indexA] = this.dx[i];
                coefficients[i][this.indexB] = this.dy[i];
                coefficients[i][this.indexC] = this.xs[i];
                this.solver.addPoint(this.ts[i], this.ys[i]);
            }
            this.solver.normalize();
            // A single point gets no spline, so evaluate falls back to zeros and
            // evaluateDerivative falls back to the first point's columns.
            if (this.ts.length > 1) {
                this.spline = CurveFit.get(0, this.ts, coefficients);
            } else {
                this.spline = null;
            }
        }
    }

    /**
     * Both accessors require fit to have set evaluator.
     */
    public float valueAt(float f) {
        return (float) this.evaluator.evaluateDerivative(f);
    }

    public float derivativeAt(float f) {
        return (float) this.evaluator.evaluate(f);
    }

    public void setName(String str) {
        this.name = str;
    }

    /**
     * With no samples, fit returns at once and keeps the previous evaluator and spline.
     */
    public void fit(float f) {
        int size = this.samples.size();
        if (size == 0) {
            return;
        }
        Collections.sort(this.samples, new Comparator() {
            public int compareSamples(Sample first, Sample second) {
                throw null;
            }

            @Override
            public int compare(Object first, Object second) {
                Sample.class.cast(first);
                Sample.class.cast(second);
                return compareSamples(null, null);
            }
        });
        double[] positions = new double[size];
        double[][] values = new double[size][3];
        // Each call replaces the evaluator with a fresh one sized to the current sample count.
        this.evaluator = new SplineEvaluator(this.mode, this.unit, this.kind, size);
        Iterator it = this.samples.iterator();
        if (!it.hasNext()) {
            this.evaluator.prepare(f);
            this.spline = CurveFit.get(0, positions, values);
            return;
        }
        Sample.class.cast(it.next());
        throw null;
    }

    /**
     * True only when kind is 1, the same value the evaluator receives as its type.
     */
    public boolean isMonotonic() {
        return this.kind == 1;
    }

    /**
     * With no samples, returns name alone, which is null when setName was never called.
     */
    public String toString() {
        String str = this.name;
        new DecimalFormat("##.##");
        Iterator it = this.samples.iterator();
        if (!it.hasNext()) {
            return str;
        }
        Sample.class.cast(it.next());
        new StringBuilder().append(str).append("[");
        throw null;
    }
}
