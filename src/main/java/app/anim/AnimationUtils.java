package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class AnimationUtils {

    public static final TimeInterpolator decelerateInterpolator;

    public static final TimeInterpolator fastOutSlowInInterpolator;

    public static final TimeInterpolator linearInterpolator;

    public static final TimeInterpolator linearOutSlowInInterpolator;

    public static final TimeInterpolator easingInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
        fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
        easingInterpolator = new FastOutLinearInInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
    }

    /**
     * lerp(10, 20, 0.25) = 12.5. Fractions outside 0..1 extrapolate.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return ((endValue - startValue) * fraction) + startValue;
    }

    /**
     * Maps fraction3 from fraction1..fraction2 onto start..end, clamped at both ends: (0, 100,
     * 0.2, 0.6, 0.4) gives 50. Equal bounds never divide, because one clamp always matches.
     */
    public static float lerpClamped(float startValue, float endValue, float fraction1, float fraction2, float fraction3) {
        return fraction3 <= fraction1 ? startValue : fraction3 >= fraction2 ? endValue : lerp(startValue, endValue, (fraction3 - fraction1) / (fraction2 - fraction1));
    }

    /**
     * Only the offset is rounded: lerpInt(0, 3, 0.5) = 2.
     */
    public static int lerpInt(int startValue, int endValue, float fraction) {
        return startValue + Math.round(fraction * ((float) (endValue - startValue)));
    }
}
