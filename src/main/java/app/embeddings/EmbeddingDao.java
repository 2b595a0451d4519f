/*
 * Reads and writes rows of the embeddings table through an EmbeddingDbHelper. Each row holds name,
 * name2, zoom, leverage and path, followed by 128 real embedding values. Callers must call open()
 * before findByZoomAndLeverage, insert or upgrade, because those use the database field that
 * open() sets, and close() releases the helper. Queries map each row into an EmbeddingEntry by
 * column position, and inserts use replace, so a row with the same name primary key is
 * overwritten.
 */
package app.embeddings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EmbeddingDao {

    private SQLiteDatabase database;
    private EmbeddingDbHelper helper;
    private String[] columns = {"name", "zoom", "leverage"};

    public EmbeddingDao(Context context, String databaseName) {
        helper = new EmbeddingDbHelper(context, databaseName);
        // 5 fixed columns followed by 128 embedding columns
        columns = new String[133];
        columns[0] = "name";
        columns[1] = "name2";
        columns[2] = "zoom";
        columns[3] = "leverage";
        columns[4] = "path";
        // Indexes 5..132 get embedding0..embedding127, the columns EmbeddingDbHelper creates;
        // readRecord depends on this order.
        for (int i = 5; i < columns.length; i++)
            columns[i] = "embedding" + String.valueOf(i - 5);
    }

    /**
     * Reads by position, so it relies on the query listing columns in the order built by the
     * constructor: index 2 is zoom, index 5 is embedding0 and index 132 is embedding127.
     */
    private EmbeddingEntry readRecord(Cursor cursor) {
        EmbeddingEntry embeddingEntry = new EmbeddingEntry();
        embeddingEntry.setName(cursor.getString(0));
        embeddingEntry.setName2(cursor.getString(1));
        embeddingEntry.setZoom(cursor.getInt(2));
        embeddingEntry.setLeverage(cursor.getInt(3));
        embeddingEntry.setPath(cursor.getString(4));
        double[] embedding = new double[128];
        for (int i = 0; i < 128; i++)
            embedding[i] = cursor.getDouble(i + 5);
        embeddingEntry.setEmbedding(embedding);
        return embeddingEntry;
    }

    /**
     * Drops and recreates the table through the helper, which deletes every stored row; the
     * version numbers passed only appear in the log message.
     */
    public void upgrade() {
        helper.onUpgrade(database, 0, 1);
    }

    public void close() {
        helper.close();
    }

    public List<EmbeddingEntry> findByZoomAndLeverage(int zoom, int leverage) {
        List<EmbeddingEntry> all = new ArrayList<>();
        // Both values are ints, so the clause is built as text: zoom 3 and leverage 2 give "zoom=3
        // and leverage=2".
        String selection = "zoom=" + String.valueOf(zoom) + " and leverage=" + String.valueOf(leverage);
        Cursor cursor = database.query("embeddings", // a. table
                columns, // b. column names
                selection, // c. selections
                null, // d. selections args
                null, // e. group by
                null, // f. having
                null);
        // On an empty result the cursor is already after the last row, so the loop never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            EmbeddingEntry embeddingEntry = readRecord(cursor);
            all.add(embeddingEntry);
            cursor.moveToNext();
        }
        cursor.close();
        return all;
    }

    /**
     * Column names come from the array index, so an array shorter than 128 leaves the later
     * embedding columns unset, and an array longer than 128 names columns the table lacks, so no
     * row is stored.
     */
    public void insert(String name, String name2, String path, int zoom, int leverage, double[] embedding) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("name2", name2);
            contentValues.put("zoom", zoom);
            contentValues.put("leverage", leverage);
            contentValues.put("path", path);
            for (int i = 0; i < embedding.length; i++)
                contentValues.put("embedding" + String.valueOf(i), embedding[i]);
            database.replace("embeddings", null, contentValues);
        } catch (Exception e) {
        }
    }

    public void open() {
        database = helper.getWritableDatabase();
    }
}
