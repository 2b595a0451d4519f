/*
 * Provides one process-wide store that reads a saved GoogleSignInAccount from private
 * SharedPreferences. getInstance creates the instance lazily while holding a static lock, and
 * readString guards each read with a per-instance lock. getSavedAccount reads in two steps: the
 * default key yields an id, and buildKey turns that id into the key whose stored string is passed
 * to GoogleSignInAccount.zab.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountStore {
    /**
     * Set on the first getInstance call and reused after that; read and written only while
     * instanceLock is held.
     */
    private static SignInAccountStore instance;
    private static final Lock instanceLock;
    private final Lock lock;
    private final SharedPreferences preferences;

    static {
        instanceLock = new ReentrantLock();
    }

    @VisibleForTesting
    SignInAccountStore(Context context) {
        this.lock = new ReentrantLock();
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the first instance whatever context they pass, because the context is
     * only used when the instance is created.
     */
    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * buildKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc". A null id
     * becomes "null" through String.valueOf.
     */
    private static final String buildKey(String prefix, String id) {
        // Sizes the builder exactly: prefix length, plus one for the colon, plus the id length.
        int length = String.valueOf(id).length();
        return new StringBuilder((prefix.length() + 1) + length).append(prefix).append(":").append(id).toString();
    }

    /**
     * Returns null when no default id is saved, the id is empty, the account key has no value, or
     * GoogleSignInAccount.zab throws JSONException.
     */
    public GoogleSignInAccount getSavedAccount() {
        GoogleSignInAccount googleSignInAccount = null;
        String readString = readString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(readString)) {
            readString = readString(buildKey("googleSignInAccount", readString));
            if (readString != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.zab(readString);
                } catch (JSONException e) {
                }
            }
        }
        return googleSignInAccount;
    }

    /**
     * Returns null for an absent key, because null is the default passed to getString.
     */
    protected final String readString(String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
