/*
 * A read-only cursor whose row order comes from a list of id pairs. Index 0 of each pair is the
 * audio id, and index 1 is the playlist member id. Column values are looked up in a map from audio
 * id to a string array of column values. Both setInfoTracks and setIdsOrdered must be called
 * before any count or value is read, because those reads dereference the two collections directly.
 * Every value is stored as text and parsed by the typed getters.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class MappedCursor extends AbstractCursor {

    protected static final int AUDIO_ID_INDEX = 0;
    private final static int PLAYLIST_MEMBER_ID_INDEX = 1;

    /**
     * Entry positions match cursor positions, so mPos indexes this list directly.
     */
    protected ArrayList<Long[]> idsOrdered;
    protected Map<Long, String[]> infoTracks;
    protected String[] columnNames;

    public MappedCursor(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Return the column index of the given column,
     * or throw if it isn't present in this cursor.
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int iColumn = getColumnIndex(columnName);
        if (iColumn < 0) {
            throw new IllegalArgumentException("column '" + columnName
                    + "' does not exist");
        }
        return iColumn;
    }

    protected String get(int column) {

        if (column < 0 || column >= columnNames.length)
            throw new CursorIndexOutOfBoundsException("Requested column: "
                    + column + ", # of columns: " + columnNames.length);

        if (mPos < 0)
            throw new CursorIndexOutOfBoundsException("Before first row.");

        if (mPos >= idsOrdered.size())
            throw new CursorIndexOutOfBoundsException("After last row.");

        String value = null;
        try {
            // The row's audio id selects the map entry, and the column picks from its array. When
            // the id has no entry, the lookup yields null, and the resulting exception is logged,
            // so the caller gets null.
            value = infoTracks.get(idsOrdered.get(mPos)[AUDIO_ID_INDEX])[column];
        } catch (NullPointerException e) {
            Log.e("MappedCursor",
                    "No Value found for specific row");
        }
        return value;
    }

    @Override
    public int getCount() {
        return idsOrdered.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public double getDouble(int column) {
        double value;
        try {
            // Text that fails to parse as a number gives 0 instead of an exception.
            value = Double.parseDouble(get(column));
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public float getFloat(int column) {
        float value;
        try {
            value = Float.parseFloat(get(column));
        } catch (NumberFormatException e) {
            value = 0.f;
        }
        return value;
    }

    @Override
    public int getInt(int column) {
        int value;
        try {
            value = Integer.parseInt(get(column));
        } catch (NumberFormatException e) {
            // Integer.parseInt also throws NumberFormatException on null, so a missing value gives
            // 0 too.
            value = 0;
        }
        return value;
    }

    @Override
    public long getLong(int column) {
        long value;
        try {
            value = Long.parseLong(get(column));
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public short getShort(int column) {
        // Unlike the other numeric getters, this one has no fallback, so a parse failure reaches
        // the caller.
        return Short.parseShort(get(column));
    }

    @Override
    public String getString(int column) {
        return get(column);
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }

    public void setInfoTracks(Map<Long, String[]> map) {
        this.infoTracks = map;
    }

    public void setIdsOrdered(ArrayList<Long[]> array) {
        this.idsOrdered = array;
    }

    /**
     * Reads index 1 of the current row's id pair. It applies the same row bounds checks as get().
     */
    public long getPlaylistMemberId() {

        if (mPos < 0)
            throw new CursorIndexOutOfBoundsException("Before first row.");

        if (mPos >= idsOrdered.size())
            throw new CursorIndexOutOfBoundsException("After last row.");

        return idsOrdered.get(mPos)[PLAYLIST_MEMBER_ID_INDEX];
    }
}
