/*
 * Static view helpers used across the library. They cover applying window insets against padding
 * captured when the listener is attached, deferring the insets request until the view is attached,
 * and showing the soft keyboard through either the insets controller or InputMethodManager. Other
 * helpers convert dp to px, sum ancestor elevation, detect RTL, read a background color, and map
 * tint-mode values.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.drawable.DrawableUtils;

public class ViewUtils {
    public static void doOnApplyWindowInsets(View view, final InsetsListener insetsListener) {
        // The padding is captured once, when the listener is installed. It is not re-read on each
        // insets pass.
        final RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                // Each dispatch gets a fresh copy, so a listener that edits the padding it
                // receives does not affect the next pass.
                return insetsListener.onApplyWindowInsets(view, windowInsetsCompat, new RelativePadding(initialPadding));
            }
        });
        // Without this request, a view that is already laid out might not receive insets until
        // something else triggers a pass.
        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp) {
        // The value is scaled by display density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Integer getBackgroundColor(View view) {
        ColorStateList colorStateList = DrawableUtils.getColorStateListOrNull(view.getBackground());
        if (colorStateList != null) {
            // The default color of the state list is returned. Null means the background yielded
            // no ColorStateList.
            return Integer.valueOf(colorStateList.getDefaultColor());
        }
        return null;
    }

    private static InputMethodManager getInputMethodManager(View view) {
        return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
    }

    public static float getAccumulatedElevation(View view) {
        float elevation = 0.0f;
        // The loop walks up while each parent is a View and stops at the first parent that is not.
        // The view's own elevation is excluded, so parents at 4 and 2 give 6.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            elevation += ViewCompat.getElevation((View) parent);
        }
        return elevation;
    }

    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    private static void showSoftInputNow(View view, boolean useWindowInsetsController) {
        showSoftInput(view, useWindowInsetsController);
    }

    // Maps a tint mode attribute value to its PorterDuff mode.
    public static PorterDuff.Mode toPorterDuffMode(int value, PorterDuff.Mode mode) {
        // Tracing the branches: 3 gives SRC_OVER, 5 gives SRC_IN, 9 gives SRC_ATOP, 14 to 16 give
        // MULTIPLY, SCREEN and ADD, and any other value such as 7 returns the supplied default.
        if (value != 3) {
            if (value != 5) {
                if (value == 9) {
                    return PorterDuff.Mode.SRC_ATOP;
                }
                switch (value) {
                    case 14:
                        return PorterDuff.Mode.MULTIPLY;
                    case 15:
                        return PorterDuff.Mode.SCREEN;
                    case 16:
                        return PorterDuff.Mode.ADD;
                    default:
                        return mode;
                }
            }
            return PorterDuff.Mode.SRC_IN;
        }
        return PorterDuff.Mode.SRC_OVER;
    }

    public static void requestApplyInsetsWhenAttached(View view) {
        // A detached view cannot receive insets yet, so the request waits for the attach callback.
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                    // The listener removes itself first so it fires only on the first attach.
                    attachedView.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(attachedView);
                }
                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                }
            });
        }
    }

    public static void requestFocusAndShowIme(View view, final boolean useWindowInsetsController) {
        view.requestFocus();
        // Showing the keyboard is posted to run later on the UI thread, after requestFocus has
        // taken effect.
        view.post(new Runnable() {
            @Override
            public void run() {
                showSoftInputNow(view, useWindowInsetsController);
            }
        });
    }

    public static void showSoftInput(View view, boolean useWindowInsetsController) {
        // The window insets controller is preferred when asked for. Otherwise, or when there is no
        // controller, it falls back to InputMethodManager with the implicit-show flag.
        if (useWindowInsetsController) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);
            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsetsCompat.Type.ime());
                return;
            }
        }
        // This branch is used when the controller was not requested or is unavailable.
        getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Padding is stored as start and end rather than left and right, so it follows layout
     * direction.
     */
    public static class RelativePadding {
        public int bottom;
        public int end;
        public int start;
        public int top;

        public RelativePadding(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        /**
         * Copies all four sides so the copy can be changed independently of the source.
         */
        public RelativePadding(RelativePadding relativePadding) {
            this.start = relativePadding.start;
            this.top = relativePadding.top;
            this.end = relativePadding.end;
            this.bottom = relativePadding.bottom;
        }
    }

    /**
     * The padding passed to this listener is a copy of what the view had when the listener was
     * installed.
     */
    public interface InsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat, RelativePadding relativePadding);
    }
}
