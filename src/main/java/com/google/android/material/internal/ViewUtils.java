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
        // Padding is captured once, at call time. Each insets pass receives a fresh copy, so a
        // listener can add insets to it without them piling up across passes.
        final RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                return insetsListener.onApplyWindowInsets(view, windowInsetsCompat, new RelativePadding(initialPadding));
            }
        });
        // Insets are only dispatched to attached views, so the request may have to wait for
        // attachment.
        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int i) {
        // Unit 1 is density-independent pixels. For example, 8 at density 2.0 gives 16.0f.
        return TypedValue.applyDimension(1, i, context.getResources().getDisplayMetrics());
    }

    public static Integer getBackgroundColor(View view) {
        ColorStateList colorStateList = DrawableUtils.getColorStateListOrNull(view.getBackground());
        if (colorStateList != null) {
            return Integer.valueOf(colorStateList.getDefaultColor());
        }
        return null;
    }

    private static InputMethodManager getInputMethodManager(View view) {
        return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
    }

    public static float getAccumulatedElevation(View view) {
        float f = 0.0f;
        // Sums the elevation of ancestors only, not the view itself. The loop stops at the first
        // parent that is not a View.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            f += ViewCompat.getElevation((View) parent);
        }
        return f;
    }

    public static boolean isLayoutRtl(View view) {
        // 1 is the right-to-left layout direction.
        return ViewCompat.getLayoutDirection(view) == 1;
    }

    private static void showSoftInputNow(View view, boolean z) {
        showSoftInput2(view, z);
    }

    // Maps a tint mode attribute value to its PorterDuff mode.
    public static PorterDuff.Mode toPorterDuffMode(int i, PorterDuff.Mode mode) {
        if (i != 3) {
            if (i != 5) {
                if (i == 9) {
                    return PorterDuff.Mode.SRC_ATOP;
                }
                switch (i) {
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
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view2) {
                    // The listener removes itself, so insets are requested once, on the first
                    // attach only.
                    view2.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view2);
                }
                @Override
                public void onViewDetachedFromWindow(View view2) {
                }
            });
        }
    }

    public static void requestFocusAndShowIme(View view, final boolean z) {
        view.requestFocus();
        // Posted so the IME request runs on a later pass of the message loop, after the focus
        // change has been handled.
        view.post(new Runnable() {
            @Override
            public void run() {
                showSoftInputNow(view, z);
            }
        });
    }

    public static void showSoftInput2(View view, boolean z) {
        // When z is true, the window insets controller is preferred. If z is false or there is no
        // controller, it falls back to InputMethodManager with the implicit-show flag.
        if (z) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);
            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsetsCompat.Type.ime());
                return;
            }
        }
        getInputMethodManager(view).showSoftInput(view, 1);
    }

    public static class RelativePadding {
        public int bottom;
        public int end;
        public int start;
        public int top;

        public RelativePadding(int i, int i2, int i3, int i4) {
            this.start = i;
            this.top = i2;
            this.end = i3;
            this.bottom = i4;
        }

        /**
         * Copy constructor; later changes to either instance do not affect the other.
         */
        public RelativePadding(RelativePadding relativePadding) {
            this.start = relativePadding.start;
            this.top = relativePadding.top;
            this.end = relativePadding.end;
            this.bottom = relativePadding.bottom;
        }
    }

    public interface InsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat, RelativePadding relativePadding);
    }
}
