package com.evvizo.mobile.animation;

import android.graphics.Point;

/**
 * <p>
 *  This class encapsulates logic needed to generate bezier curves.
 * </p>
 * <p>A bezier curve is a mathematically well-known curve that can be
 * used to create natural looking motion on the screen. Read about <A
 * HREF="http://en.wikipedia.org/wiki/B%C3%A9zier_curve">Bezier
 * Curves</A> from Wikipedia for a more detailed description. The
 * BezierCurveFactory and BezierPositionEvaluator can then be used to
 * control movement of an object along this curve programatically.
 * </p>
 *
 * <p>
 * Note that the current implementation only supports quadratic bezier
 * curves (3 point curves) rather than cube bezier curves (4 point
 * curves).
 * </p>
 */
public final class BezierCurve {
  // Precondition: Point.x and Point.y are integer x and y coordinates
  /**
   * Level of fidelity.  Fidelity refers to how many two dimensional
   * points along the curve are generated when constructing the
   * look-up table.  Fidelity is inversely proportional to the
   * distance between sample points created when specifying the curve
   */
  public enum Fidelity {
    /** INFINITE implies that no look-up table will be created.
     * interpolate(t) computes the two dimensional point (x, y) along
     * the Bezier curve every time Interpolate is called with the
     * ratio t.
     *
     * This could be intensive, but provides an exact results
     * regardless of how frequently this is called
     */
    INFINITE(0),
    /**
     * LOW means that there are 5 sample points stored in the
     * look-up table <tt>mInterpolatedPoints</tt>.
     */
    LOW(5),
    /**
     * MED means that there are 50 sample points stored in the
     * look-up table <tt>mInterpolatedPoints</tt>
     */
    MED(50),
    /**
     * HIGH means that there are 100 sample points stored in the
     * look-up table <tt>mInterpolatedPoints</tt>.
     */
    HIGH(100);

    /** The number of samples. */
    private int mSamples;

    /**
     * Construct a fidelity with <code>aSamples</code> number of
     * samples.
     * 
     * @param aSamples Number of samples
     */
    private Fidelity(int aSamples) {
      mSamples = aSamples;
    }

    /**
     * Return the number of samples.
     * 
     * @return Number of samples
     */
    public final int getNumSamples() {
      return mSamples;
    }
  };

  /** Default fidelity. */
  public static final Fidelity DEFAULT_FIDELITY = Fidelity.HIGH;

  /** The sample points used to reduce computation, if not set to INFINITE. */
  Point[] mInterpolatedPoints = null;

  /** The level of fidelity desired. */
  Fidelity mFidelity = Fidelity.INFINITE;

  /** The start of the curve. */
  private final Point mStart;

  /** The end of the curve. */
  private final Point mEnd;

  /** The control point, defining the shape of the curve. */
  private final Point mControl;

  /**
   * Constructor for providing a specific fidelity for the curve.
   * 
   * @param aStart The Point on the curve where the animation
   * trajectory will start
   * @param aControl Constructs a quadratic curve that has aControl as
   * the control point for the quadratic Bezier curve equation.
   * @param aEnd The Point on the curve where the animation
   * trajectory will end
   * @param aFidelity The fidelity of the look-up table
   */
  private BezierCurve(Point aStart, Point aControl, Point aEnd, Fidelity aFidelity) {
    mStart = aStart;
    mEnd = aEnd;
    mControl = aControl;
    mFidelity = aFidelity;
    recomputeInterpolatedPoints();
  }

  /**
   * <p>
   * Quadratic Bezier curve with the default fidelity.
   * </p>
   *
   * <p>Note that once a BezierCurve is instantiated, it is immutable.
   * This is done to cache the results of the interpolation calls to
   * avoid duplicating calculations.
   *
   * Visibility is protected nature of the constructor, as public
   * access is controlled through BezierCurveFactory.
   * </p>
   * 
   * @param aStart Start of the bezier curve
   * @param aControl Control point on the bezier curve
   * @param aEnd The end point
   */
  protected BezierCurve(Point aStart, Point aControl, Point aEnd) {
    this(aStart, aControl, aEnd, DEFAULT_FIDELITY);
  }
  
  /**
   * Request object interpolation.  Takes whatever fidelity is
   * specified in mFidelity and if finite, picks an approximation of
   * the result from the look up table.
   * 
   * @param t The ratio a floating point number between 0 and 1 (inclusive)
   * @return The point on the curve
   * @throws IllegalArgumentException
   */
  public final Point interpolate(double t) throws IllegalArgumentException {
    Point result;

    // Check argument
    if (t < 0 || t > 1) {
      throw new IllegalArgumentException("Invalid argument: t=" + t
          + " is not between 0 and 1");
    }

    if (mFidelity == Fidelity.INFINITE) { // compute with zero look up table
      result = computeInterpolation(t);
    } else {
      // Interpolation is a discrete approximation.
      double stepSize = 1.0 / (mFidelity.getNumSamples() - 1);

      Long index = Math.round(t / stepSize);
      result = mInterpolatedPoints[index.intValue()];
    }

    return result;
  }

  /** Recompute the interpolated points. */
  private void recomputeInterpolatedPoints() {
    if (mFidelity != Fidelity.INFINITE) {
      mInterpolatedPoints = new Point[mFidelity.getNumSamples()];
      double stepSize = 1.0 / (mFidelity.getNumSamples() - 1);
      int i = 0;
      double t = 0.0;
      while (t <= 1.0) {
        mInterpolatedPoints[i] = computeInterpolation(t);
        t += stepSize;
        i++;
      }
      mInterpolatedPoints[mInterpolatedPoints.length-1] =
          computeInterpolation(1.0);
    }
  }

  // Precondition: t must be between 0 and 1 inclusive, otherwise
  // throw IllegalArgumentException
  /**
   * Returns the animation trajectory point within the defined bezier
   * curve.  When at the starting point of the animation, t should be
   * zero.  When it is at the end of the animation, t should be 1.
   * 
   * @param t the ratio a floating point number between 0 and 1 (inclusive)
   * @return The interpolated point
   * @throws IllegalArgumentException
   */
  private Point computeInterpolation(double t) throws IllegalArgumentException {
    double x;
    double y;
    double oneMinusT;

    if (t < 0 || t > 1) {
      throw new IllegalArgumentException("Invalid argument: t=" + t
          + " is not between 0 and 1");
    }

    oneMinusT = 1.0 - t;

    x = oneMinusT * (oneMinusT * mStart.x + t * mControl.x) +
        t * (oneMinusT * mControl.x + t * mEnd.x);

    y = oneMinusT * (oneMinusT * mStart.y + t * mControl.y) +
        t * (oneMinusT * mControl.y + t * mEnd.y);

    return new Point((int) Math.rint(x), (int) Math.rint(y));
  }

  /**
   * Get the destination point of the curve, set in the constructor.
   * 
   * @return The destination point
   */
  public final Point getEnd() {
    return mEnd;
  }

  /**
   * <p>We define the string representation of a BezierCurve as a
   * normalized or canonical representation of the parameters used in
   * the constructor.
   * </p>
   *
   * <p>String is in the form of
   * "bezierCurve{start.x}-{start.y}_{control.x}-{control.y}_{end.x}-"
   * "{end.y}"
   * </p>
   * 
   * @return the string representation
   */
  @Override public final String toString() {
    return getStringFor(mStart, mControl, mEnd);
  }

  /**
   * Return the hash code for this bezier curve.
   * 
   * @return Hash code
   */
  @Override public final int hashCode() {
    return toString().hashCode();
  }

  /**
   * Format the parameters to a bezier curve as a string. This method
   * defines the string representation of a BezierCurve as a
   * normalized or canonical representation of the parameters used in
   * the constructor.
   *
   * String is in the form of
   * "bezierCurve{start.x}-{start.y}_{control.x}-{control.y}_{end.x}-"
   * "{end.y}"
   * 
   * @param aStart Start of the bezier curve
   * @param aControl The control point of the curve
   * @param aEnd End of the bezier curve
   * @return The string representation of these bezier curve parameters
   */
  protected static String getStringFor(Point aStart, Point aControl,
      Point aEnd) {
    return "bezierCurve" + aStart.x + "-" + aStart.y + "_" + aControl.x + "-"
      + aControl.y + "_" + aEnd.x + "-" + aEnd.y;
  }
}
