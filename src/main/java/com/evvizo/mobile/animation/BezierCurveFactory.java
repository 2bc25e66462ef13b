package com.evvizo.mobile.animation;

import android.graphics.Point;

import java.util.HashMap;

/**
 * Factory class to instantiate BezerCurves and reuse BezierCurves if
 * possible.
 */
public final class BezierCurveFactory {
  /** The single instance of BezierCurveFactory. */
  private static BezierCurveFactory mInstance = null;

  /** Cache of known curves, keyed by their string representation. */
  private final HashMap<String, BezierCurve> mCurves =
      new HashMap<String, BezierCurve>();

  /**
   * Constructor for the BezierCurveFactory factory class.  Note the
   * static field mInstance.
   */
  private BezierCurveFactory() {
    mInstance = this;
  }

  /**
   * <p>Creates a Quadratic Bezier Curve object with the points
   * specified.
   * </p>
   *
   * <p>Note that this method will return a memoized bezier curve if
   * possible, and therefore it is important NOT to modify the
   * returned value.
   * </p>
   * 
   * @param aStart Start of the bezier curve
   * @param aControl Control point on the bezier curve
   * @param aEnd The end point
   * @return The Bezier Curve
   */
  public static BezierCurve createQuadraticBezierCurve(Point aStart,
      Point aControl, Point aEnd) {
    BezierCurve curve = null;

    if (mInstance == null) {
      mInstance = new BezierCurveFactory();
    }

    String curveKey = BezierCurve.getStringFor(aStart, aControl, aEnd);
    if (mInstance.mCurves.containsKey(curveKey)) {
      curve = mInstance.mCurves.get(curveKey);
    }

    if (curve == null) {
      curve = new BezierCurve(aStart, aControl, aEnd);
      mInstance.mCurves.put(curve.toString(), curve);
    }

    return curve;
  }
}
