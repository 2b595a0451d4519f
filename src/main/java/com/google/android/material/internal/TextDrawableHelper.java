/*
 * Measures a string with a shared anti-aliased TextPaint and caches its width and ascent until the
 * cache is marked dirty. updateTextAppearance applies a new TextAppearance to the paint, copies
 * the delegate's drawable state onto it, and marks the cache dirty. The delegate is notified
 * whenever the appearance or a loaded font changes. The delegate is held weakly, so every
 * notification first checks that it still exists.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each async font result, success or failure, marks the cached measurements dirty and asks the
     * delegate to redraw.
     */
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            TextDrawableHelper.this.textDirty = true;
            StatefulDelegate statefulDelegate = TextDrawableHelper.this.delegate.get();
            if (statefulDelegate != null) {
                statefulDelegate.onTextAppearanceChanged();
            }
        }
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously is already applied inside updateTextAppearance, which
            // marks the cache dirty and notifies the delegate itself.
            if (fontResolvedSynchronously) {
                return;
            }
            TextDrawableHelper.this.textDirty = true;
            StatefulDelegate statefulDelegate = TextDrawableHelper.this.delegate.get();
            if (statefulDelegate != null) {
                statefulDelegate.onTextAppearanceChanged();
            }
        }
    };

    private float textWidth;
    private float textAscent;
    private boolean textDirty = true;
    /**
     * A weak reference means the helper does not keep the delegate alive, so each use must handle
     * a null result from get().
     */
    private WeakReference<StatefulDelegate> delegate = new WeakReference<>(null);
    private TextAppearance textAppearance;

    public interface StatefulDelegate {
        void onTextAppearanceChanged();
        int[] getState();
        boolean onStateChange(int[] state);
    }

    public TextDrawableHelper(StatefulDelegate statefulDelegate) {
        setDelegate(statefulDelegate);
    }

    private float getAscent(String text) {
        if (text == null) {
            return 0.0f;
        }
        // Font metrics report ascent as a negative offset above the baseline, so abs turns it into
        // a positive height. It depends on the paint, not on the text, apart from null.
        return Math.abs(textPaint.getFontMetrics().ascent);
    }

    private float measureWidth(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        }
        return textPaint.measureText(charSequence, 0, charSequence.length());
    }

    private void measure(String text) {
        this.textWidth = measureWidth(text);
        this.textAscent = getAscent(text);
        // Clearing the flag here is what makes later getTextWidth calls return the cached width.
        this.textDirty = false;
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * While the cache is clean this returns the last width even if text differs. Callers must call
     * setTextDirty(true) when the text changes.
     */
    public float getTextWidth(String text) {
        if (!this.textDirty) {
            return this.textWidth;
        }
        measure(text);
        return this.textWidth;
    }

    public void setDelegate(StatefulDelegate statefulDelegate) {
        this.delegate = new WeakReference<>(statefulDelegate);
    }

    public void updateTextAppearance(TextAppearance textAppearance, Context context) {
        // The check compares references, so passing the same instance again does nothing. Changes
        // inside that instance need refreshTextAppearance.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);
                StatefulDelegate statefulDelegate = this.delegate.get();
                if (statefulDelegate != null) {
                    // The drawable state is set before updateDrawState so that state-dependent
                    // colors resolve for the delegate's current state.
                    this.textPaint.drawableState = statefulDelegate.getState();
                }
                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textDirty = true;
            }
            // The delegate is notified even when the appearance was cleared to null.
            StatefulDelegate statefulDelegate = this.delegate.get();
            if (statefulDelegate != null) {
                statefulDelegate.onTextAppearanceChanged();
                statefulDelegate.onStateChange(statefulDelegate.getState());
            }
        }
    }

    public void setTextDirty(boolean textDirty) {
        this.textDirty = textDirty;
    }

    public void refreshTextAppearance(Context context) {
        // This needs a non-null appearance from updateTextAppearance. It does not mark the
        // measurement cache dirty.
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }
}
