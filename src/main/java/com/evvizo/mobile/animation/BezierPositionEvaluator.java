package com.evvizo.mobile.animation;

import android.animation.TypeEvaluator;
import android.graphics.Point;

/**
 * Provides programmatic interpolation along a BezierCurve expressed
 * as a TypeEvaluator.
 * 
 * A TypeEvaluator allows a Bezier Curve to easily integrate with
 * <code>PropertyAnimator</code>.
 */
public final class BezierPositionEvaluator implements TypeEvaluator {
  /** The bezier curve along which evaluation takes place. */
  private final BezierCurve mCurve;

  /**
   * Constructor for the evaluator class.
   * 
   * @param aStart Start of the bezier curve
   * @param aControl Control point on the bezier curve
   * @param aEnd The end point
   */
  public BezierPositionEvaluator(Point aStart, Point aControl, Point aEnd) {
    mCurve = BezierCurveFactory.createQuadraticBezierCurve(aStart, aControl,
        aEnd);
  }

  /**
   * Evaluate the point along the curve.
   * 
   * @param aFraction
   * @param aStartValue
   * @param aEndValue
   * @return The point
   */
  @Override public final Object evaluate(float aFraction, Object aStartValue,
      Object aEndValue) {
    return mCurve.interpolate(aFraction);
  }

  /**
   * Get the end point of this evaluator.
   * 
   * @return The end point
   */
  public final Point getEnd() {
    return mCurve.getEnd();
  }
}
