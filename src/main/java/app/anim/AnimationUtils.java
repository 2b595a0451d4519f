/*
 * Shared, stateless animation helpers: five interpolator instances built once in the static
 * initializer and reused by every caller, plus linear interpolation for floats and ints.
 */
package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class AnimationUtils {

    /**
     * Each interpolator field is assigned exactly once in the static block below, so callers share
     * one instance per curve.
     */
    public static final TimeInterpolator decelerateInterpolator;

    public static final TimeInterpolator fastOutSlowInInterpolator;

    public static final TimeInterpolator linearInterpolator;

    public static final TimeInterpolator linearOutSlowInInterpolator;

    public static final TimeInterpolator fastOutLinearInInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
        fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
        fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
    }

    /**
     * Unclamped, so a fraction outside 0..1 extrapolates: lerp(10, 20, 1.5) gives 25, and fraction
     * 0 returns startValue exactly.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return ((endValue - startValue) * fraction) + startValue;
    }

    /**
     * Maps fraction from startFraction..endFraction onto start..end, clamped at both ends: (0, 100,
     * 0.2, 0.6, 0.4) gives 50. Equal bounds never divide, because one clamp always matches.
     */
    public static float lerpClamped(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        return fraction <= startFraction ? startValue : fraction >= endFraction ? endValue : lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }

    /**
     * Only the offset is rounded, so fraction 0 returns startValue exactly; lerpInt(0, 10, 0.25)
     * gives 0 + Math.round(2.5) = 3, since Math.round rounds halves up.
     */
    public static int lerpInt(int startValue, int endValue, float fraction) {
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
