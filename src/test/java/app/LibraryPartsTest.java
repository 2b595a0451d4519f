/*
 * Robolectric tests of library helpers that the app relies on, each checked against fixed inputs
 * and expected numbers: the interpolators and lerp functions, the Material view utilities for
 * measuring, walking and insetting views, the width cache of the text drawable helper, the sign-in
 * account store over shared preferences, and the embedding store that keeps one row per label.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import app.anim.AnimationUtils;
import app.embeddings.EmbeddingDao;
import app.embeddings.EmbeddingEntry;
import app.signin.SignInAccountStore;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.internal.TextDrawableHelper;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * The Robolectric application is the context for every preference file, view and database that
     * these tests open.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void animationUtilsInterpolateFromZeroToOneAndLerpAsStated() {
        // Every interpolator must map 0 to 0 and 1 to 1 within 0.001.
        for (TimeInterpolator interpolator : new TimeInterpolator[]{AnimationUtils.linearInterpolator,
                AnimationUtils.fastOutSlowInInterpolator, AnimationUtils.linearOutSlowInInterpolator,
                AnimationUtils.fastOutLinearInInterpolator, AnimationUtils.decelerateInterpolator}) {
            assertEquals(0, interpolator.getInterpolation(0), 0.001);
            assertEquals(1, interpolator.getInterpolation(1), 0.001);
        }
        // lerp(10, 20, 0.25) is 10 + 0.25 × 10 = 12.5; with 1.5 it goes past the end to 25, so
        // lerp does not clamp.
        assertEquals(12.5f, AnimationUtils.lerp(10, 20, 0.25f), 0);
        assertEquals(25f, AnimationUtils.lerp(10, 20, 1.5f), 0);
        // lerpClamped rescales the fraction between 0.2 and 0.6: (0.4 − 0.2) / (0.6 − 0.2) = 0.5
        // gives 50, while 0.1 and 0.9 lie outside and give the start and end values.
        assertEquals(50f, AnimationUtils.lerpClamped(0, 100, 0.2f, 0.6f, 0.4f), 0.001);
        assertEquals(0f, AnimationUtils.lerpClamped(0, 100, 0.2f, 0.6f, 0.1f), 0);
        assertEquals(100f, AnimationUtils.lerpClamped(0, 100, 0.2f, 0.6f, 0.9f), 0);
        // When the two bounds are equal, the test expects the start value, 0.
        assertEquals(0f, AnimationUtils.lerpClamped(0, 100, 0.5f, 0.5f, 0.5f), 0);
        // 0 + 0.5 × 3 is 1.5 and the expected result is 2, so lerpInt rounds rather than
        // truncates.
        assertEquals(2, AnimationUtils.lerpInt(0, 3, 0.5f));
    }

    @Test
    public void viewUtilsMeasureWalkAndInsetViews() {
        assertEquals(8 * context.getResources().getDisplayMetrics().density, ViewUtils.dpToPx(context, 8), 0.001);
        // Codes 3, 5, 9 and 16 map to their modes; code 7 is not mapped, so the default passed in,
        // XOR, comes back.
        assertEquals(PorterDuff.Mode.SRC_OVER, ViewUtils.toPorterDuffMode(3, null));
        assertEquals(PorterDuff.Mode.SRC_IN, ViewUtils.toPorterDuffMode(5, null));
        assertEquals(PorterDuff.Mode.SRC_ATOP, ViewUtils.toPorterDuffMode(9, null));
        assertEquals(PorterDuff.Mode.ADD, ViewUtils.toPorterDuffMode(16, null));
        assertEquals(PorterDuff.Mode.XOR, ViewUtils.toPorterDuffMode(7, PorterDuff.Mode.XOR));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout outer = new FrameLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        EditText view = new EditText(activity);
        outer.setElevation(2);
        inner.setElevation(3);
        view.setElevation(50);
        inner.addView(view);
        outer.addView(inner);
        // Only the ancestors' elevations are summed, 2 + 3 = 5; the view's own 50 is left out.
        assertEquals(5, ViewUtils.getAccumulatedElevation(view), 0);
        view.setBackgroundColor(Color.RED);
        assertEquals(Integer.valueOf(Color.RED), ViewUtils.getBackgroundColor(view));

        view.setPaddingRelative(1, 2, 3, 4);
        List<Integer> tops = new ArrayList<>();
        // The listener adds 10 to padding.top on each call, yet each recorded top must be 2, so
        // every dispatch hands over the padding as it was set, not as the last call left it.
        ViewUtils.doOnApplyWindowInsets(view, (v, insets, padding) -> {
            tops.add(padding.top);
            padding.top += 10;
            return insets;
        });
        // Attaching the views and idling the main looper lets a first insets pass reach the
        // listener.
        activity.setContentView(outer);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ViewUtils.isLayoutRtl(view));
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        assertTrue(ViewUtils.isLayoutRtl(view));
        // Two more dispatches ensure the listener runs at least twice, which the loop below needs
        // in order to show the padding is not carried over.
        view.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        view.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertTrue(tops.size() >= 2);
        for (int top : tops) {
            assertEquals(2, top);
        }

        // The focus is there at once, but the keyboard counts as shown only after the main looper
        // has idled.
        ViewUtils.requestFocusAndShowIme(view, false);
        assertTrue(view.hasFocus());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void textDrawableHelperCachesTheWidthUntilTheTextIsDirty() throws Exception {
        // A one-element array lets the anonymous delegate count callbacks, since a captured local
        // cannot be reassigned.
        int[] changes = {0};
        TextDrawableHelper helper = new TextDrawableHelper(new TextDrawableHelper.StatefulDelegate() {
            public void onTextAppearanceChanged() {
                changes[0]++;
            }

            public int[] getState() {
                return new int[0];
            }

            public boolean onStateChange(int[] state) {
                return false;
            }
        });
        // While the text is not dirty, the width measured for "abc" is returned for "abcdef" as
        // well.
        float width = helper.getTextWidth("abc");
        assertEquals(width, helper.getTextWidth("abcdef"), 0);
        // Marking the text dirty makes the next call measure anew, so the longer text is wider.
        helper.setTextDirty(true);
        assertTrue(helper.getTextWidth("abcdef") > width);

        TextAppearance appearance = new TextAppearance(context, com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline1);
        // Applying the appearance copies its size to the paint and calls onTextAppearanceChanged
        // once; the width measured next is then cached, so "a" reports the same width as "abcdef".
        helper.updateTextAppearance(appearance, context);
        assertEquals(appearance.getTextSize(), helper.getTextPaint().getTextSize(), 0);
        assertEquals(1, changes[0]);
        float large = helper.getTextWidth("abcdef");
        assertEquals(large, helper.getTextWidth("a"), 0);

        // The font callback is private, so reflection reaches it; a retrieved font counts a second
        // change and makes the width stale, and "a" then measures narrower.
        Field callback = TextDrawableHelper.class.getDeclaredField("fontCallback");
        callback.setAccessible(true);
        ((TextAppearanceFontCallback) callback.get(helper)).onFontRetrieved(Typeface.DEFAULT, false);
        assertEquals(2, changes[0]);
        assertTrue(helper.getTextWidth("a") < large);
    }

    @Test
    public void signInAccountStoreReadsTheSavedAccount() {
        SignInAccountStore store = SignInAccountStore.getInstance(context);
        // getInstance gives the same store for the same context.
        assertSame(store, SignInAccountStore.getInstance(context));
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
        assertNull(store.getSavedAccount());
        preferences.edit().putString("defaultGoogleSignInAccount", "42").commit();
        // An account id saved without its matching account entry still reads as no account.
        assertNull(store.getSavedAccount());

        // The account is built with zaa and stored with zad under "googleSignInAccount:" plus the
        // saved id, which is where the store looks for its email.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", null, "ada@example.org", "Ada", null, null, null,
                Long.valueOf(1), "obfuscated", new HashSet<>());
        preferences.edit().putString("googleSignInAccount:42", account.zad()).commit();
        assertEquals("ada@example.org", store.getSavedAccount().getEmail());
        // An entry that does not parse reads as no account, with no exception.
        preferences.edit().putString("googleSignInAccount:42", "{not json").commit();
        assertNull(store.getSavedAccount());
    }

    @Test
    public void embeddingDaoReplacesFiltersAndEmpties() {
        EmbeddingDao dao = new EmbeddingDao(context, "parts.db");
        dao.open();
        double[] embedding = new double[128];
        embedding[127] = 0.5;
        // The second insert under face_1 replaces the first, and face_2 has height 100, so a
        // lookup with 10 and 120 returns one row whose path is "second" and whose embedding kept
        // its 0.5.
        dao.insert("face_1", "face", "first", 10, 120, embedding);
        dao.insert("face_1", "face", "second", 10, 120, embedding);
        dao.insert("face_2", "face", "other", 10, 100, embedding);
        List<EmbeddingEntry> rows = dao.findByZoomAndLeverage(10, 120);
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getPath());
        assertEquals(0.5, rows.get(0).getEmbedding()[127], 0);
        // upgrade leaves no rows, so the same lookup then comes back empty.
        dao.upgrade();
        assertTrue(dao.findByZoomAndLeverage(10, 120).isEmpty());
        dao.close();
    }
}
