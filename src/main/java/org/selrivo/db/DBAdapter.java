package org.selrivo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elvorio.wsy.items.Macro;
import org.selrivo.crop.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the local store, the file getDatabasePath(Macro.DB_NAME). splashActivity copies
 * it from the asset Macro.ASSETS_NAME; when the file is not there yet, open() makes it the same
 * way, so a screen opened before the splash finds every table.
 */
public class DBAdapter {
    private final Context context;
    private SQLiteDatabase db;

    public DBAdapter(Context context) {
        this.context = context;
    }

    public DBAdapter open() {
        File file = context.getDatabasePath(Macro.DB_NAME);
        // The asset is copied only when no file is there, and an existing store is never replaced.
        // Changes to the asset therefore reach only new installs or a deleted file.
        if (!file.exists()) {
            copyAsset(file);
        }
        // Opened without CREATE, so the file must already exist; the copy above ensures it does.
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        return this;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        if (db != null) {
            db.close();
            // Cleared so that a second close does nothing.
            db = null;
        }
    }

    private void copyAsset(File file) {
        // The databases folder may not exist on a fresh install.
        file.getParentFile().mkdirs();
        try {
            InputStream in = context.getAssets().open(Macro.ASSETS_NAME);
            OutputStream out = new FileOutputStream(file);
            try {
                ImageUtil.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // A partly copied file is removed, so the next open copies again instead of opening a
            // truncated store.
            file.delete();
            throw new IllegalStateException("cannot create " + file, e);
        }
    }
}
