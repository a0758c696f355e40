/*
 * Keeps the user's library in memory and mirrors it in SQLite. getSharedManager creates the single
 * manager, and its init reads every volume row and then every puzzle row into one Family keyed by
 * volume id. Changes to a volume are written back whole through storeVolume, which Family's
 * update, hide and unhide call. A puzzle's save is written alone to its own row by Puzzle.setSave.
 * Solved counts and started flags are not stored; they are worked out by calculateProgress with
 * the calculator the app sets, and stay zero or false until then. The sort key and the current and
 * playing ids live in the "Library" preferences.
 */
package com.valvodex.generic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's library: the family's volumes and their puzzles, kept across restarts in one SQLite
 * database (thumbnails as PNG blobs). The database is read once; the same Volume and Puzzle
 * objects then stand for their ids. The current and playing ids and the sort key are kept in the
 * "Library" preferences.
 */
public final class GenVolumesManager {
    /**
     * Created and assigned only inside getSharedManager's class lock.
     */
    private static volatile GenVolumesManager sharedManager;

    private static final String BONUS_VOLUME_ID = "com.valvodex.sudoku.bonus";

    private SQLiteDatabase database;
    private SharedPreferences preferences;
    private Family family;
    /**
     * Null until setPuzzleProgressCalculator; while it is null, calculateProgress counts nothing.
     */
    private volatile IPuzzleProgressCalculator progressCalculator;

    /**
     * The family's volumes, by id.
     */
    public static class Family {
        /**
         * A ConcurrentHashMap gives no useful order, which is why getVolumes sorts a copy.
         */
        private final ConcurrentHashMap<String, Volume> volumes = new ConcurrentHashMap<>();

        /** The volumes ordered by the sort key: index (the volume id), name or isPurchased. */
        public ArrayList<Volume> getVolumes() {
            // A new list is built and sorted on each call, so callers may keep or change it
            // without touching the map.
            ArrayList<Volume> list = new ArrayList<>(volumes.values());
            String sortKey = getSortKey();
            // A leading "-" means descending; for example "-name" gives key "name" with descending
            // true.
            final boolean descending = sortKey.startsWith("-");
            final String key = descending ? sortKey.substring(1) : sortKey;
            Collections.sort(list, new Comparator<Volume>() {
                @Override
                public int compare(Volume a, Volume b) {
                    // Any other key, "index" included, leaves result at 0, so the volume id alone
                    // decides the order.
                    int result = 0;
                    if (key.equals("name")) {
                        result = a.getName().compareToIgnoreCase(b.getName());
                    } else if (key.equals("isPurchased")) {
                        // Boolean.compare puts false before true, so ascending lists unpurchased
                        // volumes first.
                        result = Boolean.compare(a.getIsPurchased(), b.getIsPurchased());
                    }
                    // Ties fall back to the volume id, so the order is total and repeats between
                    // calls.
                    if (result == 0) {
                        result = a.getVolumeId().compareTo(b.getVolumeId());
                    }
                    // The sign flips after the tie-break, so "-name" also reverses the id order
                    // among equal names.
                    return descending ? -result : result;
                }
            });
            return list;
        }

        /**
         * The index refers to the list as sorted by the current key; out of range gives null.
         */
        public Volume getVolumeAtIndex(int index) {
            ArrayList<Volume> list = getVolumes();
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        public Volume getVolumeWithId(String volumeId) {
            // ConcurrentHashMap.get throws on a null key, hence the explicit null check.
            return volumeId == null ? null : volumes.get(volumeId);
        }

        /** Adds the volume, or replaces the one with its id, and stores it. */
        public void updateVolume(Volume volume) {
            // Replaces the map entry, so references to an earlier Volume object with this id no
            // longer reach the family.
            volumes.put(volume.getVolumeId(), volume);
            getSharedManager().storeVolume(volume);
        }

        public void hideVolume(String volumeId) {
            Volume volume = volumes.get(volumeId);
            // The id must be in the family; the flag is set on the shared object, then the whole
            // volume row and its puzzles are rewritten.
            volume.isHidden = true;
            getSharedManager().storeVolume(volume);
        }

        public void unhideVolume(String volumeId) {
            Volume volume = volumes.get(volumeId);
            volume.isHidden = false;
            getSharedManager().storeVolume(volume);
        }

        public String getSortKey() {
            // "index" is the order used while no key has been stored.
            return getSharedManager().preferences.getString("sortKey", "index");
        }

        public void setSortKey(String sortKey) {
            // apply updates the in-memory preferences at once, so getSortKey sees the new key
            // straight away even before the disk write.
            getSharedManager().preferences.edit().putString("sortKey", sortKey).apply();
        }

        /** The volumes the family offers that are not the user's yet. */
        public int getMoreVolumesCount() {
            // Hidden volumes are counted too, since only isPurchased is tested.
            int count = 0;
            for (Volume volume : volumes.values()) {
                if (!volume.getIsPurchased()) {
                    count++;
                }
            }
            return count;
        }

        /** True while no volume has been started. */
        public boolean isNew() {
            // Relies on each volume's isStarted, which stays false until a calculator has been
            // set, so the family reads as new until then.
            for (Volume volume : volumes.values()) {
                if (volume.getIsStarted()) {
                    return false;
                }
            }
            return true;
        }

        public String getBonusVolumeId() {
            return BONUS_VOLUME_ID;
        }

        public Volume getBonusVolume() {
            // Null when the family has no volume with the bonus id.
            return getVolumeWithId(BONUS_VOLUME_ID);
        }
    }

    /**
     * A volume: its catalogue data and its puzzles. There is no store catalogue in this build,
     * so the urls are empty and the catalogue date is the content date.
     */
    public static class Volume {
        private final String volumeId;
        private volatile String name = "";
        private volatile Date date = new Date(0);
        /**
         * The catalogue's count, shown by getPuzzlesCount while no puzzles are held.
         */
        private volatile int infoPuzzlesCount;
        private volatile String info = "";
        private volatile boolean isPurchased;
        private volatile boolean isHidden;
        private volatile boolean tabletOnly;
        private volatile Bitmap smallThumbnail;
        private volatile Bitmap largeThumbnail;
        /** Replaced whole, never changed once set, so readers on any thread see a whole list. */
        private volatile ArrayList<Puzzle> puzzles = new ArrayList<>();
        /**
         * Not stored in the database; recomputed by calculateProgress.
         */
        private volatile int completed;
        private volatile boolean isStarted;

        /**
         * Volumes come only from init and newVolume.
         */
        private Volume(String volumeId) {
            this.volumeId = volumeId;
        }

        public String getVolumeId() {
            return volumeId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Date getCatalogDate() {
            return date;
        }

        public Date getUpdateDate() {
            return date;
        }

        public void setInfoPuzzlesCount(int count) {
            infoPuzzlesCount = count;
        }

        /** The puzzles held, or the catalogue's count while none are. */
        public int getPuzzlesCount() {
            // The field is read once so the empty test and the size come from the same list. With
            // none held and a catalogue count of 30 the result is 30; with 12 held it is 12.
            ArrayList<Puzzle> list = puzzles;
            return list.isEmpty() ? infoPuzzlesCount : list.size();
        }

        public int getAvailablePuzzlesCount() {
            return puzzles.size();
        }

        public ArrayList<Puzzle> getPuzzles() {
            return puzzles;
        }

        public Puzzle getPuzzleAtIndex(int index) {
            ArrayList<Puzzle> list = puzzles;
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        /** Sets the puzzles and info text read from the volume's XML; saves of puzzles kept by id stay. */
        void setPuzzles(ArrayList<Puzzle> newPuzzles, String newInfo) {
            // Must run before the list is replaced, because getPuzzleWithId searches the old list.
            // With old A (saved) and B, and new A, B and C, the new A keeps the save and C starts
            // with none; puzzles dropped from the list lose theirs.
            for (Puzzle puzzle : newPuzzles) {
                Puzzle old = getPuzzleWithId(puzzle.getPuzzleId());
                if (old != null) {
                    puzzle.save = old.save;
                }
            }
            // Nothing is written to the database here; the list reaches it when the volume goes
            // through storeVolume.
            puzzles = newPuzzles;
            info = newInfo;
            calculateProgress();
        }

        Puzzle getPuzzleWithId(String puzzleId) {
            // Linear scan that returns the first puzzle with an equal id, or null.
            for (Puzzle puzzle : puzzles) {
                if (puzzle.getPuzzleId().equals(puzzleId)) {
                    return puzzle;
                }
            }
            return null;
        }

        public Bitmap getSmallThumbnail() {
            return smallThumbnail;
        }

        public void setSmallThumbnail(Bitmap thumbnail) {
            smallThumbnail = thumbnail;
        }

        public void setLargeThumbnail(Bitmap thumbnail) {
            largeThumbnail = thumbnail;
        }

        public boolean hasSmallThumbnail() {
            return smallThumbnail != null;
        }

        public boolean hasLargeThumbnail() {
            return largeThumbnail != null;
        }

        public String getSmallUrl() {
            return "";
        }

        public String getLargeUrl() {
            return "";
        }

        public String getInfoUrl() {
            return "";
        }

        public String getVolumeUrl() {
            return "";
        }

        public String getInfo() {
            return info;
        }

        public String getPuzzlesInfo() {
            return info;
        }

        public String getPrice() {
            return "";
        }

        public boolean getIsPurchased() {
            return isPurchased;
        }

        public void setIsPurchased(boolean isPurchased) {
            this.isPurchased = isPurchased;
        }

        public boolean getIsHidden() {
            return isHidden;
        }

        public boolean getIsFree() {
            return false;
        }

        /** A volume is new until one of its puzzles is started. */
        public boolean getIsNew() {
            return !isStarted;
        }

        public boolean getTabletOnly() {
            return tabletOnly;
        }

        public void setTabletOnly(boolean tabletOnly) {
            this.tabletOnly = tabletOnly;
        }

        /** Purchased, but no puzzles held. */
        public boolean getIsMissing() {
            // A volume that is not purchased and holds no puzzles is not missing.
            return isPurchased && puzzles.isEmpty();
        }

        public boolean getIsStarted() {
            return isStarted;
        }

        public int getCompleted() {
            return completed;
        }

        /** Counts the solved puzzles (progress 100) and whether any puzzle is started. */
        public void calculateProgress() {
            // Read once so one pass uses a single calculator.
            IPuzzleProgressCalculator calculator = getSharedManager().progressCalculator;
            int solved = 0;
            boolean started = false;
            if (calculator != null) {
                for (Puzzle puzzle : puzzles) {
                    int progress = calculator.calculatePuzzleProgress(puzzle);
                    // Progress 100 or more counts as solved, and any progress above 0 counts as
                    // started, so a solved puzzle is also started.
                    if (progress >= 100) {
                        solved++;
                    }
                    started = started || progress > 0;
                }
            }
            // Assigned after the loop, so readers never see a partly counted total.
            completed = solved;
            isStarted = started;
        }
    }

    /**
     * A puzzle of a volume, with the engine's save.
     */
    public static class Puzzle {
        /**
         * Gives setSave the volume id it needs to find the row.
         */
        private final Volume volume;
        private final String puzzleId;
        private final String name;
        private final String variant;
        private final int size;
        private final String model;
        private final int dots;
        private final String difficulty;
        private volatile String save;

        Puzzle(Volume volume, String puzzleId, String name, String variant, int size,
               String model, int dots, String difficulty) {
            this.volume = volume;
            this.puzzleId = puzzleId;
            this.name = name;
            this.variant = variant;
            this.size = size;
            this.model = model;
            this.dots = dots;
            this.difficulty = difficulty;
        }

        public String getPuzzleId() {
            return puzzleId;
        }

        public String getName() {
            return name;
        }

        public String getVariant() {
            return variant;
        }

        public int getSize() {
            return size;
        }

        public String getModel() {
            return model;
        }

        public int getDots() {
            return dots;
        }

        public String getDifficulty() {
            return difficulty;
        }

        public String getSave() {
            return save;
        }

        /** Stores the engine's save; null = no save. */
        public void setSave(String save) {
            // The memory copy is set first, then only the matching existing row is updated; if the
            // puzzle's volume was never stored, no row matches and only memory changes.
            this.save = save;
            ContentValues values = new ContentValues();
            values.put("save", save);
            getSharedManager().database.update("puzzles", values, "volumeId = ? AND puzzleId = ?",
                    new String[] { volume.getVolumeId(), puzzleId });
        }

        public void clear() {
            setSave(null);
        }
    }

    public static GenVolumesManager getSharedManager() {
        // The whole check runs under the class lock, so init runs at most once and other callers
        // wait until it has finished.
        synchronized (GenVolumesManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenVolumesManager();
                sharedManager.init();
            }
            return sharedManager;
        }
    }

    private GenVolumesManager() {
    }

    /**
     * Opens the database and reads the whole library once.
     */
    private void init() {
        Log.i("GenVolumesManager::init BEGIN");
        Context context = GenericApplication.getAppContext();
        preferences = context.getSharedPreferences("Library", Context.MODE_PRIVATE);
        // Version 1; onCreate makes the tables only when the database file is first created.
        database = new SQLiteOpenHelper(context, "Library.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE volumes (volumeId TEXT PRIMARY KEY, name TEXT, date INTEGER,"
                        + " infoPuzzlesCount INTEGER, info TEXT, isPurchased INTEGER, isHidden INTEGER,"
                        + " tabletOnly INTEGER, smallThumbnail BLOB, largeThumbnail BLOB)");
                // No key on this table; puzzleIndex keeps the order of a volume's puzzles.
                db.execSQL("CREATE TABLE puzzles (volumeId TEXT, puzzleIndex INTEGER, puzzleId TEXT,"
                        + " name TEXT, variant TEXT, size INTEGER, model TEXT, dots INTEGER,"
                        + " difficulty TEXT, save TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        family = new Family();

        // The column order here fixes the indexes 0 to 9 read below.
        Cursor cursor = database.query("volumes", new String[] { "volumeId", "name", "date",
                "infoPuzzlesCount", "info", "isPurchased", "isHidden", "tabletOnly",
                "smallThumbnail", "largeThumbnail" }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Volume volume = new Volume(cursor.getString(0));
            volume.name = cursor.getString(1);
            volume.date = new Date(cursor.getLong(2));
            volume.infoPuzzlesCount = cursor.getInt(3);
            volume.info = cursor.getString(4);
            // Booleans are stored as integers, and any non-zero value reads as true.
            volume.isPurchased = cursor.getInt(5) != 0;
            volume.isHidden = cursor.getInt(6) != 0;
            volume.tabletOnly = cursor.getInt(7) != 0;
            // A NULL blob gives a null thumbnail.
            volume.smallThumbnail = decodeThumbnail(cursor.getBlob(8));
            volume.largeThumbnail = decodeThumbnail(cursor.getBlob(9));
            family.volumes.put(volume.getVolumeId(), volume);
        }
        cursor.close();

        // Sorted by volume and then puzzleIndex, so appending in order rebuilds each volume's list
        // as stored.
        cursor = database.query("puzzles", new String[] { "volumeId", "puzzleId", "name", "variant",
                "size", "model", "dots", "difficulty", "save" }, null, null, null, null,
                "volumeId, puzzleIndex");
        while (cursor.moveToNext()) {
            Volume volume = family.volumes.get(cursor.getString(0));
            Puzzle puzzle = new Puzzle(volume, cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getInt(6),
                    cursor.getString(7));
            puzzle.save = cursor.getString(8);
            // No other code has seen these lists yet, so they are filled in place rather than
            // replaced.
            volume.puzzles.add(puzzle);
        }
        cursor.close();
        Log.i("GenVolumesManager::init END %d volumes", family.volumes.size());
    }

    private static Bitmap decodeThumbnail(byte[] png) {
        // Null in gives null out; BitmapFactory also returns null for bytes it cannot decode.
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static byte[] encodeThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /** Writes the volume and its puzzles, saves included. */
    private void storeVolume(Volume volume) {
        ContentValues values = new ContentValues();
        values.put("volumeId", volume.getVolumeId());
        values.put("name", volume.name);
        values.put("date", volume.date.getTime());
        values.put("infoPuzzlesCount", volume.infoPuzzlesCount);
        values.put("info", volume.info);
        values.put("isPurchased", volume.isPurchased);
        values.put("isHidden", volume.isHidden);
        values.put("tabletOnly", volume.tabletOnly);
        values.put("smallThumbnail", encodeThumbnail(volume.smallThumbnail));
        values.put("largeThumbnail", encodeThumbnail(volume.largeThumbnail));
        String[] volumeIdArgs = new String[] { volume.getVolumeId() };
        // The volume row and all its puzzle rows change together: endTransaction commits only
        // after setTransactionSuccessful, so an exception leaves the old rows.
        database.beginTransaction();
        try {
            // replace inserts or overwrites by the volumeId primary key.
            database.replace("volumes", null, values);
            // The old puzzle rows are dropped and all rows are written again, with i as
            // puzzleIndex; three puzzles give indexes 0, 1 and 2.
            database.delete("puzzles", "volumeId = ?", volumeIdArgs);
            // Read once, since setPuzzles may swap the list meanwhile.
            ArrayList<Puzzle> puzzles = volume.puzzles;
            for (int i = 0; i < puzzles.size(); i++) {
                Puzzle puzzle = puzzles.get(i);
                values = new ContentValues();
                values.put("volumeId", volume.getVolumeId());
                values.put("puzzleIndex", i);
                values.put("puzzleId", puzzle.puzzleId);
                values.put("name", puzzle.name);
                values.put("variant", puzzle.variant);
                values.put("size", puzzle.size);
                values.put("model", puzzle.model);
                values.put("dots", puzzle.dots);
                values.put("difficulty", puzzle.difficulty);
                // Saves are rewritten too, so the in-memory saves survive the delete above.
                values.put("save", puzzle.save);
                database.insert("puzzles", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public Family getFamily() {
        return family;
    }

    /** A volume that is not stored until the family's updateVolume. */
    public Volume newVolume(String volumeId) {
        // Neither added to the family nor stored yet.
        return new Volume(volumeId);
    }

    /** Sets the calculator and works out the progress of every volume with it. */
    public void setPuzzleProgressCalculator(IPuzzleProgressCalculator calculator) {
        // Set before the loop, because calculateProgress reads the field through the shared
        // manager.
        progressCalculator = calculator;
        for (Volume volume : family.volumes.values()) {
            volume.calculateProgress();
        }
    }

    public String getCurrentVolumeId() {
        // Null while never set.
        return preferences.getString("currentVolumeId", null);
    }

    public void setCurrentVolumeId(String volumeId) {
        preferences.edit().putString("currentVolumeId", volumeId).apply();
    }

    public String getCurrentPuzzleId() {
        return preferences.getString("currentPuzzleId", null);
    }

    public void setCurrentPuzzleId(String puzzleId) {
        preferences.edit().putString("currentPuzzleId", puzzleId).apply();
    }

    public String getPlayingVolumeId() {
        return preferences.getString("playingVolumeId", null);
    }

    public void setPlayingVolumeId(String volumeId) {
        preferences.edit().putString("playingVolumeId", volumeId).apply();
    }

    public String getPlayingPuzzleId() {
        return preferences.getString("playingPuzzleId", null);
    }

    public void setPlayingPuzzleId(String puzzleId) {
        preferences.edit().putString("playingPuzzleId", puzzleId).apply();
    }

    public Volume getCurrentVolume() {
        return family.getVolumeWithId(getCurrentVolumeId());
    }

    public Puzzle getCurrentPuzzle() {
        Volume volume = getCurrentVolume();
        // Null when there is no current volume or no puzzle with the current id.
        return volume == null ? null : volume.getPuzzleWithId(getCurrentPuzzleId());
    }

    public Volume getPlayingVolume() {
        return family.getVolumeWithId(getPlayingVolumeId());
    }

    public Puzzle getPlayingPuzzle() {
        Volume volume = getPlayingVolume();
        return volume == null ? null : volume.getPuzzleWithId(getPlayingPuzzleId());
    }
}
