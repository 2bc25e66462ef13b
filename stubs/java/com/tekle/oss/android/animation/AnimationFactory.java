/*
 * Small working replacement of the tekle flip animation library (not served by any registry here):
 * the directions of a card flip between the two children of a ViewAnimator, as the degrees that
 * FlipAnimation turns each child through. Only the members that the app calls.
 */
package com.tekle.oss.android.animation;

public final class AnimationFactory {

    private AnimationFactory() {
    }

    /**
     * The first view turns away from 0 to a quarter turn; the second comes in from the opposite
     * quarter turn to 0.
     */
    public enum FlipDirection {
        LEFT_RIGHT(90),
        RIGHT_LEFT(-90);

        private final float quarterTurn;

        FlipDirection(final float quarterTurn) {
            this.quarterTurn = quarterTurn;
        }

        public static float getStartDegreeForFirstView() {
            return 0;
        }

        public float getEndDegreeForFirstView() {
            return quarterTurn;
        }

        public float getStartDegreeForSecondView() {
            return -quarterTurn;
        }

        public static float getEndDegreeForSecondView() {
            return 0;
        }
    }
}
