/*
 * Small working replacement of the tekle flip animation library (not served by any registry here):
 * turns a view about the vertical axis through its centre point, from one angle to another, shrinking
 * it as it turns away or growing it as it turns in. Only the members that the app calls.
 */
package com.tekle.oss.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    /** How small a turning view gets at a quarter turn. */
    private static final float SMALLEST = 0.75f;

    public enum ScaleUpDownEnum {
        SCALE_UP,
        SCALE_DOWN
    }

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final ScaleUpDownEnum scaleType;
    private Camera camera;

    public FlipAnimation(final float fromDegrees, final float toDegrees, final float centerX,
            final float centerY, final ScaleUpDownEnum scaleType) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.scaleType = scaleType;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float scale = scaleType == ScaleUpDownEnum.SCALE_DOWN
                ? 1 - (1 - SMALLEST) * interpolatedTime
                : SMALLEST + (1 - SMALLEST) * interpolatedTime;
        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX, centerY);
    }
}
