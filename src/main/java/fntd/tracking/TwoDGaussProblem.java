package fntd.tracking;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Least squares fit of a 2D Gaussian
 * f(x,y) = I/(2*pi*sx*sy) * exp(-(x-x0)^2/(2*sx^2) - (y-y0)^2/(2*sy^2)) (+ c)
 * to pixel values; the parameters are ordered I, x0, y0, sx, sy (, c).
 */
public class TwoDGaussProblem {

	private final double[] x;
	private final double[] y;
	private final double[] values;
	private final double[] start;
	private final int[] limits;
	private final boolean withOffset;

	/**
	 * @param x x offsets of the pixels
	 * @param y y offsets of the pixels
	 * @param values pixel values
	 * @param start starting parameters I, x0, y0, sx, sy and, with offset, c
	 * @param limits maximum iterations and maximum evaluations
	 * @param withOffset whether a constant offset c is fitted too
	 */
	public TwoDGaussProblem(double[] x, double[] y, double[] values, double[] start, int[] limits, boolean withOffset) {
		// The arrays are kept, not copied; x, y and values must have the same length.
		this.x = x;
		this.y = y;
		this.values = values;
		this.start = start;
		this.limits = limits;
		this.withOffset = withOffset;
	}

	/**
	 * Runs Levenberg-Marquardt with the analytic Jacobian; throws when it does not converge within
	 * the limits.
	 */
	public LeastSquaresOptimizer.Optimum fit2dGauss() {
		MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
			@Override
			public Pair<RealVector, RealMatrix> value(RealVector point) {
				double[] p = point.toArray();
				double[] f = new double[values.length];
				// One row per pixel and one column per parameter, five or six.
				double[][] jacobian = new double[values.length][p.length];
				// A zero width makes the norm infinite, so the start values must keep sx and sy
				// nonzero.
				double norm = 1.0 / (2.0 * Math.PI * p[3] * p[4]);
				for (int i = 0; i < values.length; i++) {
					double dx = x[i] - p[1];
					double dy = y[i] - p[2];
					double g = Math.exp(-dx * dx / (2.0 * p[3] * p[3]) - dy * dy / (2.0 * p[4] * p[4])) * norm;
					double gauss = p[0] * g;
					// Without offset p has five entries and p[5] is never read.
					f[i] = gauss + (withOffset ? p[5] : 0.0);
					jacobian[i][0] = g;
					// d/dx0 = gauss*dx/sx^2; for the widths the -1/sx term comes from the norm,
					// the other from the exponent.
					jacobian[i][1] = gauss * dx / (p[3] * p[3]);
					jacobian[i][2] = gauss * dy / (p[4] * p[4]);
					jacobian[i][3] = gauss * (dx * dx / (p[3] * p[3] * p[3]) - 1.0 / p[3]);
					jacobian[i][4] = gauss * (dy * dy / (p[4] * p[4] * p[4]) - 1.0 / p[4]);
					if (withOffset) {
						jacobian[i][5] = 1.0;
					}
				}
				// false wraps the arrays without copying them.
				return new Pair<RealVector, RealMatrix>(new ArrayRealVector(f, false), new Array2DRowRealMatrix(jacobian, false));
			}
		};

		// limits[0] caps the iterations and limits[1] the model evaluations; exceeding either
		// makes optimize throw.
		return new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
				.start(start)
				.model(model)
				.target(values)
				.maxIterations(limits[0])
				.maxEvaluations(limits[1])
				.lazyEvaluation(false)
				.build());
	}
}
