/*
 * Keeps the download catalogue in a local SQLite database with four linked tables: features, their
 * versions, each version's files, and each file's blocks. Each public read or write takes the
 * shared mutex, opens the database through the helper, runs one query or statement, and closes it
 * again, so every call is self-contained. The persist methods decide between insert and update by
 * first reading the row back. Version queries join versions to features and return one Feature per
 * version row. The aggregate methods sum block and file sizes to report download progress.
 */
package com.garteren.navigation.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.FileBlock;
import com.garteren.navigation.download.model.FileDesc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Android helper that creates and migrates the schema and holds all row mapping between the model
 * objects and the four tables.
 */
public class FeatureDBAccess extends SQLiteOpenHelper {
    /**
     * Raising this makes Android call onUpgrade on the next open; only a move from 22 to 23 keeps
     * the stored rows.
     */
    private static final int DATABASE_VERSION = 23;

    private static final String DATABASE_NAME = "downloads";

    private static final String TABLE_FEATURES = "features";
    private static final String COL_FEATURE_ID = "id";
    private static final String COL_FEATURE_NAME = "name";
    private static final String COL_FEATURE_DESCRIPTION = "description";
    private static final String COL_FEATURE_TYPE = "type";

    private static final String TABLE_FEATURE_VERSIONS = "feature_versions";
    private static final String COL_FEATURE_VERSION_ID = "id";
    private static final String COL_FEATURE_VERSION_FEATURE_ID = "feature_id";
    private static final String COL_FEATURE_VERSION_SIZE = "size";
    private static final String COL_FEATURE_VERSION_STATUS = "status";
    private static final String COL_FEATURE_VERSION_VERSION_NUMBER = "version_number";
    private static final String COL_FEATURE_VERSION_VERSION_NAME = "version_name";
    private static final String COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER = "major_version_number";

    private static final String TABLE_FILES = "files";
    private static final String COL_FILE_ID = "id";
    private static final String COL_FILE_NAME = "name";
    private static final String COL_FILE_SIZE = "size";
    private static final String COL_FILE_HASH = "hash";
    private static final String COL_FILE_FEATURE_VERSION_ID = "feature_version_id";
    private static final String COL_FILE_STATUS = "status";

    private static final String TABLE_BLOCKS = "blocks";
    private static final String COL_BLOCK_ID = "id";
    private static final String COL_BLOCK_FILE_ID = "file_id";
    private static final String COL_BLOCK_HASH = "hash";
    private static final String COL_BLOCK_STATUS = "status";
    private static final String COL_BLOCK_SIZE = "size";

    /**
     * Every synchronized block in the class locks on this object. Because it holds a string
     * literal, which Java interns, all instances of the class lock on the same object, so calls
     * from different instances also run one at a time.
     */
    private Object mutex = "sqliteMutex";

    /**
     * No database is opened here; the file is created or opened lazily by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public FeatureDBAccess() {
        super(Application.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            db.setLockingEnabled(true);
        }
    }

    /**
     * Called only when the database file does not exist yet, and again from onUpgrade after the
     * tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        for(String SQL_CREATE_TABLE : CREATE_TABLE_STATEMENTS) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }

    /**
     * Order matters: each table references one created before it, features, then feature_versions,
     * then files, then blocks. Blocks use the pair (id, file_id) as key, so two files may each
     * have a block 0. A status column that no insert fills starts at 0.
     */
    private static final String[] CREATE_TABLE_STATEMENTS = {
        "CREATE TABLE " + TABLE_FEATURES + "(" + COL_FEATURE_ID + " INTEGER PRIMARY KEY, " + COL_FEATURE_NAME + " VARCHAR(50), " +
                COL_FEATURE_DESCRIPTION + " VARCHAR(2048), " + COL_FEATURE_TYPE +" INTEGER" +")",
        "CREATE TABLE " + TABLE_FEATURE_VERSIONS + "(" + COL_FEATURE_VERSION_ID + " INTEGER PRIMARY KEY, " +
                COL_FEATURE_VERSION_FEATURE_ID + " INTEGER REFERENCES " + TABLE_FEATURES +"("+COL_FEATURE_ID+ ") ON DELETE CASCADE, " +
                COL_FEATURE_VERSION_SIZE + " INTEGER, " + COL_FEATURE_VERSION_STATUS + " INTEGER DEFAULT 0, " +
                COL_FEATURE_VERSION_VERSION_NUMBER + " INTEGER DEFAULT 0, " +
                COL_FEATURE_VERSION_VERSION_NAME + " VARCHAR(2048), " + COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER + " INTEGER DEFAULT 0 )",
        "CREATE TABLE " + TABLE_FILES + "(" + COL_FILE_ID + " INTEGER PRIMARY KEY, " + COL_FILE_NAME + " VARCHAR(1024), " +
                COL_FILE_SIZE + " INTEGER, " + COL_FILE_HASH + " VARCHAR(32), " +
                COL_FILE_FEATURE_VERSION_ID + " INTEGER REFERENCES " + TABLE_FEATURE_VERSIONS +"(" + COL_FEATURE_VERSION_ID+ ") ON DELETE CASCADE, " +
                COL_FILE_STATUS +" INTEGER DEFAULT 0)",
        "CREATE TABLE " + TABLE_BLOCKS + "(" + COL_BLOCK_ID + " INTEGER, " +
                COL_BLOCK_FILE_ID + " INTEGER REFERENCES " + TABLE_FILES +"(" + COL_FILE_ID + ") ON DELETE CASCADE, "+
                COL_BLOCK_HASH + " VARCHAR(32), " + COL_BLOCK_STATUS +" INTEGER DEFAULT 0, " + COL_BLOCK_SIZE + " INTEGER, "+
                "PRIMARY KEY("+COL_BLOCK_ID + ", " + COL_BLOCK_FILE_ID + ")"+")",
    };

    /**
     * The 22 to 23 step only adds the major version column, which existing rows receive as 0. Any
     * other pair of versions, for example 21 to 23, falls to the else branch and rebuilds the
     * schema empty, losing all stored downloads.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 22 && newVersion == 23) {
            db.execSQL("ALTER TABLE " + TABLE_FEATURE_VERSIONS + " ADD COLUMN " + COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER +
                        " INTEGER DEFAULT 0 ");
        } else {
            // Tables are dropped one by one with IF EXISTS, so the rebuild also works when some
            // tables were never created.
            for (String table : new String[]{TABLE_FEATURE_VERSIONS, TABLE_FILES, TABLE_BLOCKS, TABLE_FEATURES}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }

    }

    /**
     * Writes a new version row linked to featureId. insertOrThrow raises an SQLException instead
     * of returning -1, for example when the id already exists or, with foreign keys on, when
     * featureId has no features row.
     */
    private void insert(FeatureVersion fv, int featureId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FEATURE_VERSION_ID, fv.getFeatureVersionId());
        values.put(COL_FEATURE_VERSION_FEATURE_ID, featureId);
        values.put(COL_FEATURE_VERSION_SIZE, fv.getSize());
        values.put(COL_FEATURE_VERSION_VERSION_NUMBER, fv.getVersionNumber());
        values.put(COL_FEATURE_VERSION_VERSION_NAME, fv.getVersionName());
        values.put(COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER, fv.getMajorVersionNumber());
        // A null status leaves the column out, so the insert stores the schema default 0.
        if (fv.getStatus() != null) {
            values.put(COL_FEATURE_VERSION_STATUS, fv.getStatus().getId());
        }

        // Inserting Row
        db.insertOrThrow(TABLE_FEATURE_VERSIONS, null, values);
        // Closing here means the next call reopens the database and runs onOpen again.
        db.close(); // Closing database connection
    }

    /**
     * fa.type must be non-null because its id is read unconditionally.
     */
    private void insert(Feature.FeatureAttributes fa) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FEATURE_ID, fa.id);
        values.put(COL_FEATURE_DESCRIPTION, fa.description);
        values.put(COL_FEATURE_NAME, fa.name);
        values.put(COL_FEATURE_TYPE, fa.type.getId());

        // Inserting Row
        db.insertOrThrow(TABLE_FEATURES, null, values);
        db.close(); // Closing database connection
    }

    /**
     * The file row links to its version through getFeatureVersionId; with foreign keys on, that
     * version row must already exist.
     */
    private void insert(FileDesc fd) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FILE_ID, fd.getId());
        values.put(COL_FILE_NAME, fd.getName());
        values.put(COL_FILE_SIZE, fd.getSize());
        values.put(COL_FILE_HASH, fd.getHash());
        values.put(COL_FILE_FEATURE_VERSION_ID, fd.getFeatureVersionId());
        if (fd.getStatus() != null) {
            values.put(COL_FILE_STATUS, fd.getStatus().getId());
        }

        // Inserting Row
        db.insertOrThrow(TABLE_FILES, null, values);
        db.close(); // Closing database connection
    }

    /**
     * The row is keyed by both the block id and its file id, matching the composite primary key.
     */
    private void insert(FileBlock fb) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_BLOCK_ID, fb.getId());
        values.put(COL_BLOCK_FILE_ID, fb.getFileId());
        values.put(COL_BLOCK_HASH, fb.getHash());
        values.put(COL_BLOCK_SIZE, fb.getSize());
        if (fb.getStatus() != null) {
            values.put(COL_BLOCK_STATUS, fb.getStatus().getId());
        }

        // Inserting Row
        db.insertOrThrow(TABLE_BLOCKS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Rewrites every column of the version with the same id; a null status is left out, so the
     * stored status is kept rather than reset to 0. Nothing changes if no row has that id.
     */
    private void update(FeatureVersion fv, int featureId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FEATURE_VERSION_ID, fv.getFeatureVersionId());
        values.put(COL_FEATURE_VERSION_FEATURE_ID, featureId);
        values.put(COL_FEATURE_VERSION_SIZE, fv.getSize());
        values.put(COL_FEATURE_VERSION_VERSION_NUMBER, fv.getVersionNumber());
        values.put(COL_FEATURE_VERSION_VERSION_NAME, fv.getVersionName());
        values.put(COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER, fv.getMajorVersionNumber());
        if (fv.getStatus() != null) {
            values.put(COL_FEATURE_VERSION_STATUS, fv.getStatus().getId());
        }

        // Updating row
        db.update(TABLE_FEATURE_VERSIONS, values, COL_FEATURE_VERSION_ID + " = ?",
                new String[]{String.valueOf(fv.getFeatureVersionId())});

        db.close(); // Closing database connection
    }

    /**
     * Rewrites name, description and type of the feature whose id is fa.id.
     */
    private void update(Feature.FeatureAttributes fa) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FEATURE_ID, fa.id);
        values.put(COL_FEATURE_DESCRIPTION, fa.description);
        values.put(COL_FEATURE_NAME, fa.name);
        values.put(COL_FEATURE_TYPE, fa.type.getId());

        // Update Row
        db.update(TABLE_FEATURES, values, COL_FEATURE_ID + " = ?",
                new String[]{String.valueOf(fa.id)});

        db.close(); // Closing database connection
    }

    /**
     * The id is used only in the WHERE clause and is not part of the written values.
     */
    private void update(FileDesc fd) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_FILE_NAME, fd.getName());
        values.put(COL_FILE_SIZE, fd.getSize());
        values.put(COL_FILE_HASH, fd.getHash());
        values.put(COL_FILE_FEATURE_VERSION_ID, fd.getFeatureVersionId());
        if (fd.getStatus() != null) {
            values.put(COL_FILE_STATUS, fd.getStatus().getId());
        }

        // Updating row
        db.update(TABLE_FILES, values, COL_FILE_ID + " = ?",
                new String[] { String.valueOf(fd.getId()) });

        db.close(); // Closing database connection
    }

    /**
     * Matches on both key columns, since block ids repeat across files.
     */
    private void update(FileBlock fb) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_BLOCK_FILE_ID, fb.getFileId());
        values.put(COL_BLOCK_HASH, fb.getHash());
        values.put(COL_BLOCK_SIZE, fb.getSize());
        if (fb.getStatus() != null) {
            values.put(COL_BLOCK_STATUS, fb.getStatus().getId());
        }

        // Updating row
        db.update(TABLE_BLOCKS, values, COL_BLOCK_ID + " = ? AND "+ COL_BLOCK_FILE_ID + " = ?",
                new String[]{String.valueOf(fb.getId()), String.valueOf(fb.getFileId())});

        db.close(); // Closing database connection
    }

    /**
     * The lookup and the write run inside one lock hold, so no other caller of this class can
     * insert the same id between the check and the insert. The lock is reentrant, so the nested
     * synchronized helpers do not block here.
     */
    public void persistFeature(Feature.FeatureAttributes fa){
        synchronized(mutex) {
            if (getFeature(fa.id) == null) {
                insert(fa);
            } else {
                update(fa);
            }
        }
    }

    /**
     * Existence is judged through the join with features, so a version counts as stored only when
     * its features row also exists. The feature id comes from fv.getFeatureAttributes(), which
     * must be set.
     */
    public void persistFeatureVersion(FeatureVersion fv) {
        synchronized (mutex) {
            if (getFeatureWithFeatureVersion(fv.getFeatureVersionId()) == null) {
                insert(fv, fv.getFeatureAttributes().id);
            } else {
                update(fv, fv.getFeatureAttributes().id);
            }
        }
    }

    /**
     * Inserts the file row when no row has its id yet, otherwise updates that row.
     */
    public void persist(FileDesc fd) {
        synchronized(mutex) {
            if (getFileDesc(fd.getId()) == null) {
                insert(fd);
            } else {
                update(fd);
            }
        }
    }

    /**
     * Existence is checked on the pair of block id and file id.
     */
    public void persist(FileBlock fb) {
        synchronized(mutex) {
            if (getFileBlock(fb.getId(), fb.getFileId()) == null) {
                insert(fb);
            } else {
                update(fb);
            }
        }
    }

    /**
     * Deletes by the feature's id only.
     */
    public int delete(Feature f) {
        return delete(f.getFeatureId());
    }

    /**
     * Returns the number of feature rows removed, 0 or 1 since id is the primary key. On a
     * connection with foreign keys on, the cascades also remove that feature's versions, their
     * files and their blocks.
     */
    public int delete(int featureId) {
        synchronized (mutex) {
            SQLiteDatabase db = this.getWritableDatabase();

            int deleted = db.delete(TABLE_FEATURES, COL_FEATURE_ID + "=?", new String[]{String.valueOf(featureId)});

            db.close(); // Closing database connection
            return deleted;
        }
    }

    /**
     * Removes only the version row; its files and blocks go with it only through the foreign key
     * cascade.
     */
    public int delete(FeatureVersion fv) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getWritableDatabase();

            int deleted = db.delete(TABLE_FEATURE_VERSIONS, COL_FEATURE_VERSION_ID + "=?",new String[]{String.valueOf(fv.getFeatureVersionId())});

            db.close(); // Closing database connection
            return deleted;
        }
    }

    /**
     * Removes children before parents, blocks, then files, then the version, so the deletion does
     * not depend on the cascade being active. Each step is its own statement outside any
     * transaction. Returns the number of version rows removed, 0 or 1.
     */
    public int cascadedDelete(FeatureVersion fv) {
        synchronized(mutex) {
            List<FileDesc> files = getFiles(COL_FILE_FEATURE_VERSION_ID + " = ?",
                    new String[]{String.valueOf(fv.getFeatureVersionId())});

            // Delete the blocks of each file, then the file, then the version itself
            for (FileDesc fd : files) {
                // Blocks go before their file so no block row is left pointing at a deleted file.
                deleteBlocksByFileId(fd.getId());
                delete(fd);
            }

            // The nested delete calls reenter the lock this method already holds.
            return delete(fv);
        }
    }

    /**
     * Returns how many blocks the file had, for example 12 for a file split into 12 blocks.
     */
    public int deleteBlocksByFileId(int fileId) {
        synchronized (mutex) {
            SQLiteDatabase db = this.getWritableDatabase();
            int deleted = db.delete(TABLE_BLOCKS, COL_BLOCK_FILE_ID + "=?", new String[]{String.valueOf(fileId)});

            db.close(); // Closing database connection
            return deleted;
        }
    }

    /**
     * Returns 0 when no file row has this id.
     */
    public int delete(FileDesc fd) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getWritableDatabase();

            int deleted = db.delete(TABLE_FILES, COL_FILE_ID + "=?", new String[]{String.valueOf(fd.getId())});

            db.close(); // Closing database connection
            return deleted;
        }
    }

    /**
     * Removes only the block matching both the block id and its file id.
     */
    public int delete(FileBlock fb) {
        synchronized (mutex) {
            SQLiteDatabase db = this.getWritableDatabase();

            // Block ids are only unique per file
            int deleted = db.delete(TABLE_BLOCKS, COL_BLOCK_ID + "=? AND " + COL_BLOCK_FILE_ID + "=?",
                    new String[]{String.valueOf(fb.getId()), String.valueOf(fb.getFileId())});

            db.close(); // Closing database connection
            return deleted;
        }
    }

    /**
     * Because version id is a primary key and each version joins to one feature, the list holds
     * zero or one entry; anything else is reported as null. The returned Feature carries just this
     * one version.
     */
    public Feature getFeatureWithFeatureVersion(int featureVersionId) {
        List<Feature> features = getFeaturesWithFeatureVersions(TABLE_FEATURE_VERSIONS+"."
                +COL_FEATURE_VERSION_ID + " = ?",new String[]{""+featureVersionId});
        if(features.size() == 1) {
            return features.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reads the single feature row by primary key, without its versions; returns null when the id
     * is absent.
     */
    public Feature getFeature(int featureId) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor features = db.query(TABLE_FEATURES, new String[]{COL_FEATURE_ID, COL_FEATURE_NAME, COL_FEATURE_DESCRIPTION,
                            COL_FEATURE_TYPE}, COL_FEATURE_ID + " = ?",
                    new String[]{String.valueOf(featureId)}, null, null, null);

            if (!features.moveToFirst()) {
                features.close();
                return null;
            }

            // Column indexes follow the projection order above: id, name, description, type.
            Feature feature = new Feature(features.getInt(0), features.getString(1), features.getString(2),
                    Feature.Type.fromInt(features.getInt(3)), false);

            features.close();
            db.close(); // Closing database connection
            return feature;
        }
    }

    /**
     * Returns null for no match and throws when more than one row matches, a case the primary key
     * on id rules out.
     */
    public FileDesc getFileDesc(int fileId) {
        synchronized(mutex) {
            List<FileDesc> fds = getFiles(COL_FILE_ID+"=?", new String[] {String.valueOf(fileId)});

            if(fds.size() == 1) {
                return fds.get(0);
            } else if(fds.size() == 0) {
                return null;
            } else {
                throw new RuntimeException("Unable to get filedesc: file id is not unique");
            }
        }
    }

    /**
     * Looks up one block by both key columns and returns null when the pair is absent.
     */
    public FileBlock getFileBlock(int blockId, int fileId) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor resultSet = db.query(TABLE_BLOCKS,
                    new String[]{ COL_BLOCK_ID, COL_BLOCK_FILE_ID, COL_BLOCK_HASH, COL_BLOCK_STATUS, COL_BLOCK_SIZE},
                    COL_BLOCK_ID + "=? AND " + COL_BLOCK_FILE_ID + "=?",
                    new String[] {String.valueOf(blockId), String.valueOf(fileId)}, null, null, null);

            if (!resultSet.moveToFirst()) {
                resultSet.close();
                return null;
            }

            FileBlock fileblock = new FileBlock(resultSet.getInt(0), resultSet.getInt(1), resultSet.getString(2),
                    FileBlock.Status.fromInt(resultSet.getInt(3)), resultSet.getInt(4));

            resultSet.close();
            db.close(); // Closing database connection
            return fileblock;
        }
    }

    /**
     * Shared reader for the file lists and lookups; an empty result yields an empty list rather
     * than null.
     */
    private List<FileDesc> getFiles (String whereClause, String[] whereArgs) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor resultSet = db.query(TABLE_FILES,
                    new String[]{ COL_FILE_ID, COL_FILE_NAME, COL_FILE_SIZE, COL_FILE_HASH, COL_FILE_FEATURE_VERSION_ID, COL_FILE_STATUS},
                    whereClause, whereArgs, null, null, null);


            List<FileDesc> versions = new ArrayList<>();

            while (resultSet.moveToNext()) {
                versions.add(new FileDesc(resultSet.getInt(0), resultSet.getString(1), resultSet.getInt(2),
                        resultSet.getString(3), resultSet.getInt(4), FileDesc.Status.fromInt(resultSet.getInt(5))));
            }

            resultSet.close();
            db.close(); // Closing database connection
            return versions;
        }
    }

    /**
     * Joins versions to features with an inner join, so a feature with no version rows never
     * appears. Each result row becomes its own Feature holding exactly one version: a feature with
     * three versions comes back as three Feature objects with the same id.
     */
    private List<Feature> getFeaturesWithFeatureVersions(String whereClause, String[] whereArgs) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            SQLiteQueryBuilder resultSet = new SQLiteQueryBuilder();
            resultSet.setTables(TABLE_FEATURE_VERSIONS+","+TABLE_FEATURES);
            // SQLiteQueryBuilder combines this appended condition with the caller's whereClause
            // using AND, so every query through this method keeps the join.
            resultSet.appendWhere(TABLE_FEATURE_VERSIONS +"."
                                  + COL_FEATURE_VERSION_FEATURE_ID + "="+TABLE_FEATURES+"." + COL_FEATURE_ID); ///< join condition
            Cursor resultCursor = resultSet.query(db,
                                          new String[]{TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_ID,
                                                       TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_SIZE,
                                                       TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_STATUS,
                                                       TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_VERSION_NUMBER,
                                                       TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_VERSION_NAME,
                                                       TABLE_FEATURE_VERSIONS+"."+COL_FEATURE_VERSION_MAJOR_VERSION_NUMBER,
                                                       TABLE_FEATURES+"."+COL_FEATURE_ID,
                                                       TABLE_FEATURES+"."+COL_FEATURE_NAME,
                                                       TABLE_FEATURES+"."+COL_FEATURE_DESCRIPTION,
                                                       TABLE_FEATURES+"."+COL_FEATURE_TYPE},
                                          whereClause,
                                          whereArgs,
                                          null, null, null);
            List<Feature> versions = new ArrayList<>();

            // Indexes 0 to 5 are version columns and 6 to 9 feature columns, in the projection
            // order above.
            while (resultCursor.moveToNext()) {
                FeatureVersion fv = new FeatureVersion(resultCursor.getInt(0),
                        resultCursor.getInt(1), FeatureVersion.DownloadStatus.fromInt(resultCursor.getInt(2)),
                        resultCursor.getInt(3), resultCursor.getString(4), resultCursor.getInt(5));
                Feature f = new Feature(resultCursor.getInt(6), resultCursor.getString(7), resultCursor.getString(8),
                        Feature.Type.fromInt(resultCursor.getInt(9)), false);
                f.addFeatureVersion(fv);
                versions.add(f);
            }

            resultCursor.close();
            db.close(); // Closing database connection
            return versions;
        }
    }

    /**
     * The unqualified status column is unambiguous because features has no status column. The
     * argument is the enum's toString value.
     */
    public List<Feature> getVerifiedFeatureVersions() {
        return getFeaturesWithFeatureVersions(COL_FEATURE_VERSION_STATUS+" = ?",
                new String[] {FeatureVersion.DownloadStatus.Installed.toString()});
    }

    /**
     * Narrows the installed versions to those belonging to one feature id.
     */
    public List<Feature> getVerifiedFeatureVersionsById(int featureId) {
        return getFeaturesWithFeatureVersions(COL_FEATURE_VERSION_STATUS+" = ? AND " + COL_FEATURE_VERSION_FEATURE_ID + " = ? ",
                new String[] {FeatureVersion.DownloadStatus.Installed.toString(), Integer.toString(featureId)});
    }

    /**
     * 1=1 with no arguments matches every joined row, so this lists every version paired with its
     * feature.
     */
    public List<Feature> getFeatures() {
        return getFeaturesWithFeatureVersions("1=1", new String[]{});
    }

    /**
     * The type id is written into the SQL text while the status is bound as an argument; the
     * columns are qualified with their table names.
     */
    public List<Feature> getVerifiedFeatureVersionsByType(Feature.Type type) {
        return getFeaturesWithFeatureVersions(TABLE_FEATURE_VERSIONS + "." +
                COL_FEATURE_VERSION_STATUS   + " = ? AND " +
                TABLE_FEATURES + "." + COL_FEATURE_TYPE + " = " + type.getId(),
                new String[] {FeatureVersion.DownloadStatus.Installed.toString()});
    }

    /**
     * Passes null arguments because the clause contains no placeholders; versions of any status
     * are returned.
     */
    public List<Feature> getAnyFeatureByType(Feature.Type type) {
        return getFeaturesWithFeatureVersions(TABLE_FEATURES+"."+COL_FEATURE_TYPE + " = " + type.getId(), null);
    }

    /**
     * Selects every version whose status differs from the Installed argument.
     */
    public List<Feature> getUnverifiedFeatureVersions(){
        return getFeaturesWithFeatureVersions(COL_FEATURE_VERSION_STATUS+" != ?",
                new String[] {FeatureVersion.DownloadStatus.Installed.toString()});
    }

    /**
     * Versions in the Disconnected state, such as those reset by
     * resetAllDownloadingFeaturesToDisconnected.
     */
    public List<Feature> getDisconnectedFeatureVersions(){
        return getFeaturesWithFeatureVersions(COL_FEATURE_VERSION_STATUS+" = ?",
                new String[] {FeatureVersion.DownloadStatus.Disconnected.toString()});
    }

    /**
     * Versions in the Queued state.
     */
    public List<Feature> getQueuedFeatureVersions(){
        return getFeaturesWithFeatureVersions(COL_FEATURE_VERSION_STATUS+" = ?",
                new String[] {FeatureVersion.DownloadStatus.Queued.toString()});
    }

    /**
     * Reads only the id column, so no join with features is needed and versions without a features
     * row are included.
     */
    public List<Integer> getAllFeatureVersionIds(FeatureVersion.DownloadStatus featureVersionStatus){
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor resultSet = db.query(TABLE_FEATURE_VERSIONS,
                    new String[]{COL_FEATURE_VERSION_ID},
                    COL_FEATURE_VERSION_STATUS+"= ?",
                    new String[]{featureVersionStatus.toString()}, null, null, null);

            List<Integer> versionIds = new ArrayList<>();

            while (resultSet.moveToNext()) {
                versionIds.add(resultSet.getInt(0));
            }

            resultSet.close();
            db.close(); // Closing database connection
            return versionIds;
        }
    }

    /**
     * Shortcut for the Downloading state.
     */
    public List<Integer> getAllDownloadingFeatureVersionIds(){
        return getAllFeatureVersionIds(FeatureVersion.DownloadStatus.Downloading);
    }

    /**
     * Delegates using the version's id.
     */
    public List<FileDesc> getUnverifiedFiles(FeatureVersion featureVersion) {
        return getUnverifiedFiles(featureVersion.getFeatureVersionId());
    }

    /**
     * Delegates using the version's id.
     */
    public List<FileDesc> getAllFiles(FeatureVersion featureVersion) {
        return getAllFiles(featureVersion.getFeatureVersionId());
    }

    /**
     * Files of the version whose status differs from the Verified argument.
     */
    public List<FileDesc> getUnverifiedFiles(int featureVersionId) {
        return getFiles(COL_FILE_FEATURE_VERSION_ID + " = ? AND " + COL_FILE_STATUS +" != ?",
                new String[]{String.valueOf(featureVersionId), (FileDesc.Status.Verified.toString())});
    }

    /**
     * Every file of the version regardless of status.
     */
    public List<FileDesc> getAllFiles(int featureVersionId) {
        return getFiles(COL_FILE_FEATURE_VERSION_ID + " = ?",
                new String[]{String.valueOf(featureVersionId)});
    }

    /**
     * Returns the ids of the file's blocks in the Verified state; a set because ids are unique
     * within one file.
     */
    public Set<Integer> getVerifiedBlockIds(FileDesc file){
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            // The Verified status is concatenated into the SQL text in its string form, while the
            // file id is bound.
            Cursor resultSet = db.query(TABLE_BLOCKS,
                    new String[]{COL_BLOCK_ID}, COL_BLOCK_FILE_ID + "=? AND " +
                            COL_BLOCK_STATUS + "=" + FileBlock.Status.Verified,
                    new String[]{String.valueOf(file.getId())},
                    null, null, null);

            Set<Integer> blockIds = new HashSet<>();

            while (resultSet.moveToNext()) {
                blockIds.add(resultSet.getInt(0));
            }

            resultSet.close();
            db.close(); // Closing database connection
            return blockIds;
        }
    }

    /**
     * Moves every Downloading and every Queued version to Disconnected.
     */
    public int resetAllDownloadingFeaturesToDisconnected() {
        synchronized(mutex) {
            int affected = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The value written is the Disconnected id; only the status column changes.
            values.put(COL_FEATURE_VERSION_STATUS, FeatureVersion.DownloadStatus.Disconnected.getId());

            //Update downloading status
            affected += db.update(TABLE_FEATURE_VERSIONS, values, COL_FEATURE_VERSION_STATUS + " = ?",
                    new String[]{String.valueOf(FeatureVersion.DownloadStatus.Downloading.getId())});
            //Update queued status
            db.update(TABLE_FEATURE_VERSIONS, values, COL_FEATURE_VERSION_STATUS + " = ?",
                    new String[]{String.valueOf(FeatureVersion.DownloadStatus.Queued.getId())});
            db.close();
            // Only the first update adds to the count: with 2 downloading and 3 queued versions
            // the method returns 2 although 5 rows change.
            return affected;

        }
    }

    /**
     * Sums the size of every block row for the version's files, whatever the block status. With
     * blocks of 4096 and 2048 bytes the result is 6144.
     */
    public long getBlockProgress(int featureVersionId) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getReadableDatabase();

            String sql = "SELECT SUM(B.size) FROM blocks AS B, files AS F " +
                    "WHERE F.feature_version_id=? AND F.id= B.file_id GROUP BY F.feature_version_id";
            String[] arguments = {String.valueOf(featureVersionId)};
            Cursor result = db.rawQuery(sql, arguments);

            // Because of the GROUP BY, a version with no block rows yields no row at all, and 0 is
            // returned.
            if (!result.moveToFirst()) {
                result.close();
                return 0;
            }

            long progress = result.getLong(0);

            result.close();
            db.close(); // Closing database connection
            return progress;
        }
    }

    /**
     * Takes the lock and delegates, so the unlocked variant can also be combined with others in
     * one lock hold.
     */
    public long getTotalBlockProgress() {
        synchronized(mutex) {
            return getTotalBlockProgressUnMutexed();
        }
    }

    /**
     * Sums block sizes over all files of all versions, whatever their status.
     */
    private long getTotalBlockProgressUnMutexed() {
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT SUM(B.size) FROM blocks AS B ";
        String[] arguments = {};
        Cursor result = db.rawQuery(sql, arguments);

        // An aggregate without GROUP BY returns one row even on an empty table, so this branch is
        // reached only when the cursor has no rows.
        if (!result.moveToFirst()) {
            result.close();
            return 0;
        }

        long progress = result.getLong(0);

        result.close();
        db.close(); // Closing database connection
        return progress;
    }


    /**
     * Takes the lock and delegates to the unlocked variant.
     */
    public long getTotalSize() {
        synchronized(mutex) {
            return getTotalSizeUnMutexed();
        }
    }

    /**
     * Sums the declared sizes of all files across every version.
     */
    private long getTotalSizeUnMutexed() {
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT SUM(size) FROM files";
        String[] arguments = {};
        Cursor result = db.rawQuery(sql, arguments);

        if (!result.moveToFirst()) {
            result.close();
            return 0;
        }

        long size = result.getLong(0);

        result.close();
        db.close(); // Closing database connection
        return size;
    }

    /**
     * Both sums are read in one lock hold so no write lands between them: with files summing to
     * 10000 and blocks summing to 4000 the result is 6000.
     */
    public long getTotalSizeToDownload() {
        synchronized(mutex) {
            return getTotalSizeUnMutexed() - getTotalBlockProgressUnMutexed();
        }
    }

    /**
     * True when no file of the version is in a state other than Verified, which also holds when
     * the version has no files.
     */
    public boolean isFeatureVersionDownloadComplete(int featureVersionId) {
        return getUnverifiedFiles(featureVersionId).size() == 0;
    }

    /**
     * Writes only the status column; nothing changes if no version has this id.
     */
    public void setStatusOfFeatureVersion(int featureVersionId, FeatureVersion.DownloadStatus newStatus) {
        synchronized(mutex) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_FEATURE_VERSION_STATUS, newStatus.getId());

            // Updating row
            db.update(TABLE_FEATURE_VERSIONS, values, COL_FEATURE_VERSION_ID + " = ?",
                    new String[]{String.valueOf(featureVersionId)});
            db.close(); // Closing database connection
        }
    }
}
