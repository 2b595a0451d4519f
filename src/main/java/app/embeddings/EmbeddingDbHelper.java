/*
 * Creates and versions the SQLite database that EmbeddingDao uses. The constructor builds the
 * create statement for one embeddings table and stores it in a static field that onCreate
 * executes. That table has name as its primary key, plus name2, zoom, leverage, path and 128 real
 * columns. onUpgrade drops the table and rebuilds it, so any version change discards all stored
 * data.
 */
package app.embeddings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EmbeddingDbHelper extends SQLiteOpenHelper {

    private static String createTableSql = "";


    public EmbeddingDbHelper(Context context, String databaseName) {
        // When this version differs from the stored one, SQLiteOpenHelper calls onUpgrade on the
        // next open, which wipes the table.
        super(context, databaseName, null, 5 // database version
        );
        createTableSql =
                "create table embeddings(" + " name text primary key" + ", name2 text"
                        + ", zoom integer" + ", leverage integer"
                        + ", path text" + ", ";
        // generate the flat embedding structure
        for (int i = 0; i < 127; i++)
            createTableSql += "embedding" + String.valueOf(i) + " real,";

        createTableSql += "embedding127 real);";
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(EmbeddingDbHelper.createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(EmbeddingDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS embeddings");
        onCreate(db);
    }
}
