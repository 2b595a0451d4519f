/*
 * Test fixtures for the screens: each test calls setUp, which holds every AsyncTask in a paused
 * executor, grants storage access and registers a documents provider that serves files under the
 * external storage. Tests then copy photos from the test resources, build document or tree URIs,
 * answer the picker with one, and call runTasks, which runs the held tasks on another thread while
 * idling the main looper so that progress reaches the screen. Helpers read texts, dialogs,
 * notifications and output files back.
 */
package com.minevan.gnetface;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the screen tests share: the test photos on the external storage, the device's
 * external-storage documents provider over them, and the screens' tasks, which wait until run.
 */
final class AppTestSupport {

    /**
     * The authority that document and tree give their URIs, and the one FolderDocumentsProvider is
     * registered under.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Replaced by each setUp, so no held task carries over from one test to the next.
     */
    static PausedExecutorService tasks;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call before each test. */
    static void setUp() {
        tasks = new PausedExecutorService();
        // Every AsyncTask now waits in this executor until runTasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // With the permission granted, requestPermission returns true and no request is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** Runs the queued tasks while the screen shows what they hand to it, as on a device. */
    static void runTasks() throws InterruptedException {
        // The tasks run on another thread because the provider's openFile waits for the main
        // looper; idling the main looper every 5 ms while the worker lives runs what they post,
        // and the last idle hands over what they posted at the end.
        Thread worker = new Thread(tasks::runAll);
        worker.start();
        while (worker.isAlive()) {
            idle();
            worker.join(5);
        }
        idle();
    }

    /** Keeps each text that the view shows from now on; first runs at the first change. */
    static List<String> watch(Activity activity, int id, Runnable first) {
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
                // first runs once, inside the listener, right after the first change is recorded.
                if (shown.size() == 1) {
                    first.run();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return shown;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        // Booleans are stored as booleans; any other value is stored as its string, as readInt
        // parses strings.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    /** Copies test photos into a folder of the external storage. */
    static File photos(String folder, String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        for (String name : names) {
            // Each photo comes from /faces/ in the test resources and replaces a file of the same
            // name.
            try (InputStream in = AppTestSupport.class.getResourceAsStream("/faces/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /** pics: three photos, one without a face; pics/sub: the photo named. */
    static void folderOfFaces(String inSubfolder) throws Exception {
        photos("pics", "astronaut.jpg", "grace_hopper.jpg", "coffee.jpg");
        photos("pics/sub", inSubfolder);
    }

    static Uri document(String path) {
        // The document id is "primary:" and the path; file removes that prefix again.
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /** Answers the picker that the activity started last, as the user's choice of uri. */
    static void pick(Activity activity, Uri uri) {
        // Delivers RESULT_OK with the uri as data to the latest activity started for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling lets whatever the click posted to the main looper run before the test reads the
        // screen.
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The question on screen; "Yes" when answer is true. */
    static String answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the button is clicked, and idling lets the answer take
        // effect.
        String question = shadowOf(dialog).getMessage().toString();
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return question;
    }

    static String lastNotificationText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1007);
        // Gives null when no notification with id 1007 is posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static File documents(String name) {
        // The file name under the G-NetFace folder in the public Documents folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "G-NetFace/" + name);
    }

    /**
     * The device's external-storage documents provider, answering its document and tree URIs:
     * "primary:<path>" under the external storage.
     */
    public static class FolderDocumentsProvider extends ContentProvider {

        static File file(String id) {
            // Removes the "primary:" prefix and resolves the rest under the external storage.
            return new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            String[] ids = {id};
            // A children URI lists the folder: names are sorted, so rows come in a fixed order,
            // and each child's id is the parent's id, "/" and its name.
            if (uri.getPath().endsWith("/children")) {
                ids = file(id).list();
                Arrays.sort(ids);
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = id + "/" + ids[i];
                }
            }
            // With no projection asked for, the four columns below are returned.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            for (String child : ids) {
                File file = file(child);
                // Folders get the directory MIME type and every other file is reported as
                // image/jpeg.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                        .add(Document.COLUMN_FLAGS, 0);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reading takes a device some time: the screen has shown the tasks' progress so far.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // On a worker thread, waits up to ten seconds until the main looper runs a posted
                // runnable, so anything posted before it is handled first; on the main thread the
                // wait is skipped, since that thread could not run the runnable while blocked.
                CountDownLatch shown = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(shown::countDown);
                try {
                    shown.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interruption is reported as FileNotFoundException, the checked exception
                    // that openFile may throw.
                    throw new FileNotFoundException(e.toString());
                }
            }
            // Files open read-only.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Nothing needs setting up; true reports a successful start.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only querying and opening files are served; insert, delete and update change
            // nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
