/*
 * Easing curve given as a list of values such as "(0, 0.5, 1)". The constructor parses the values
 * and fits a monotonic spline, which get and getDiff evaluate.
 */
package unnamed;

import androidx.constraintlayout.core.motion.utils.Easing;
import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

import java.util.Arrays;

public class ParsedCurve extends Easing {

	public String expression;
	public MonotonicCurveFit spline;

	/**
	 * Places the n values at x = i/(n-1) and adds copies shifted one unit right and left, for 3n-2
	 * points in all. For (0, 0.5, 1), x runs -1, -0.5, 0, 0.5, 1, 1.5, 2, with y equal to x at
	 * each point.
	 */
	public static MonotonicCurveFit buildSpline(double[] p)
	{
		int linSize = p.length;
		int size = 3 * linSize - 2;
		double[][] f = new double[size][1];
		double[] points = new double[size];
		int ofs = (linSize -1);
		double step = 1d / ofs;
		for (int i=0;i < linSize;i++) {
			double m = p[i];
			f[i+ofs][0] = m;
			points[i+ofs] = i * step;
			if (i>0) {
				f[i + 2*linSize-2][0] = m + 1;
				points[i + 2*linSize-2]= i * step + 1;
				f[i - 1][0] = m -1 -step;
				points[i - 1] = i * step -1-step;
			}
		}
		
		MonotonicCurveFit s = new MonotonicCurveFit(points, f);
		System.out.println(" 0 "+s.getPos(0, 0));
		System.out.println(" 1 "+s.getPos(1, 0));
		return s;
	}
	
	public ParsedCurve(String expr) {
		expression= expr;
		// comma-separated values inside parentheses: (v1,v2, ..., vn)
		double[] p =new double[expr.length()/2];
		int ofs1 = expr.indexOf('(')+1;
		int ofs2 = expr.indexOf(',', ofs1);
		int n = 0;
		while (ofs2 != -1) {
			double v = Double.parseDouble(expr.substring(ofs1,ofs2).trim());
			p[n++] = v;
			ofs1 = ofs2+1;
			ofs2 = expr.indexOf(',', ofs1);
		}
		double v = Double.parseDouble(expr.substring(ofs1,expr.indexOf(')', ofs1)).trim());
		p[n++] = v;
		
		spline = buildSpline(Arrays.copyOf(p, n));
	}

	@Override
	public double get(double x) {
		return spline.getPos(x, 0);
	}

	@Override
	public double getDiff(double x) {
		return spline.getSlope(x, 0);
	}

}
