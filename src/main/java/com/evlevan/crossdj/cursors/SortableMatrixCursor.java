/*
 * An in-memory cursor of string rows that can be re-sorted and section-indexed. Rows are appended
 * with addRow. sortBy orders them by one column and rebuilds alphaIndexer, which maps each section
 * label to the position of the first row in that section. The label scheme depends on the sorted
 * column: bpm values get ranges of ten, durations get whole minutes, and any other column gets its
 * first letter or "#". getSections, getPositionForSection and getSectionForPosition read the index
 * built by the last sortBy call, so they need at least one sortBy call first.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SortableMatrixCursor extends AbstractCursor {

	private String[] columnNames;
	private ArrayList<String[]> values;
	private Comparator<String[]> rowsComparator;
	private String[] sections;
	/**
	 * Keys are ordered in the same direction as the rows, so iterating the keys walks the sections
	 * in row order.
	 */
	private TreeMap<String, Integer> alphaIndexer;

	/**
	 * default constructor
	 * 
	 * @param columnNames
	 */
	public SortableMatrixCursor(String[] columnNames) {
		// This constructor creates the row list with the default capacity.
		this.columnNames = columnNames;
		this.values = new ArrayList<String[]>();
	}

	/**
	 * constructor
	 * 
	 * @param columnNames
	 * @param initialCapacity
	 */
	public SortableMatrixCursor(String[] columnNames, int initialCapacity) {
		this.columnNames = columnNames;
		this.values = new ArrayList<String[]>(initialCapacity);
	}

	@Override
	public int getColumnIndex(String columnName) {

		// remove table name from INPUT columnName
		int idx = columnName.lastIndexOf('.');
		// Any prefix up to the last dot, such as a table name, is dropped before matching. The
		// lookup is still logged with a stack trace.
		if (idx != -1) {
			Exception e = new Exception();
			Log.e("TAG", "requesting column name with table name -- "+columnName, e);
			columnName = columnName.substring(idx + 1);
		}

		String[] columnNames = getColumnNames();

		for(int i = 0, len = columnNames.length; i < len; i++) {
			// Column names match case-insensitively, and the first match wins.
			if (columnNames[i].equalsIgnoreCase(columnName)) return i;
		}
		return -1;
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

	private String get(int column) {
		if (column < 0 || column >= this.columnNames.length)
			throw new CursorIndexOutOfBoundsException("Requested column: "
					+ column + ", # of columns: " + this.columnNames.length);

		if (mPos < 0)
			throw new CursorIndexOutOfBoundsException("Before first row.");

		if (mPos >= this.values.size())
			throw new CursorIndexOutOfBoundsException("After last row.");

		return this.values.get(mPos)[column];
	}

	@Override
	public String[] getColumnNames() {
		return this.columnNames;
	}

	@Override
	public int getCount() {
		return this.values.size();
	}

	@Override
	public double getDouble(int column) {
		double value;
		try {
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

	/**
	 * Each row must have exactly one value per column. The array is stored as given.
	 */
	public void addRow(String[] columnValues) {
		int len = columnValues.length;
		if (len != this.columnNames.length) {
			throw new IllegalArgumentException(
					"columnNames.length = "
							+ this.columnNames.length
							+ ", columnValues.size() = " + len);
		}
		this.values.add(columnValues);
	}
	
	/**
	 * Sort the cursor depending of the order string.
	 * 
	 * @param order
	 *            sort string.
	 */
	public void sortBy(String order) {

		// The order string has the form "column" or "column DESC". Any second word other than
		// exactly "DESC" keeps the ascending order.
		String[] words = order.split(" ");
		String columnName = null;
		boolean asc = true;

		if (words.length > 1) {
			columnName = words[1].trim();
		}

		String columnToSort = words[0];
		asc = columnName == null || !columnName.equals("DESC");

		int columnToSortIndex = getColumnIndexOrThrow(columnToSort);

		// RowsComparator always compares in ascending alphanumeric order, so descending order
		// comes from reversing it.
		rowsComparator = new RowsComparator(columnToSortIndex, asc);
		if (!asc)
			rowsComparator = Collections.reverseOrder(rowsComparator);

		Collections.sort(this.values, rowsComparator);

		if (asc)
			alphaIndexer = new TreeMap<String, Integer>(
					CollectionUtils.alphaNumericComparator);
		else
			alphaIndexer = new TreeMap<String, Integer>(
					Collections
							.reverseOrder(CollectionUtils.alphaNumericComparator));

		// Both lookups throw if the cursor has no "bpm" column, or no "duration" column when the
		// sorted column is not bpm. Sorting therefore requires those columns to exist.
		if (columnToSortIndex == this.getColumnIndexOrThrow("bpm")) {
			constructBPMIndexer(asc, columnToSortIndex);
		} else if (columnToSortIndex == this.getColumnIndexOrThrow("duration")) {
			constructDurationIndexer(asc, columnToSortIndex);
		} else {
			constructAlphaNumericIndexer(asc, columnToSortIndex);
		}

		// The labels are copied out in TreeMap order, so section i corresponds to the i-th key.
		sections = new String[alphaIndexer.keySet().size()];
		sections = alphaIndexer.keySet().toArray(sections);
		
	}

	private void constructBPMIndexer(boolean asc, int columnToSortIndex) {

		int bpmEvery = 10;
		int currentRange = (asc) ? 0 : -1;

		for (int i = 0; i < this.values.size(); i++) {
			String bpmRead = values.get(i)[columnToSortIndex];
			
			
			// A single-space value marks a missing bpm. All such rows share one " N/A" section,
			// which starts at the first one found.
			if (bpmRead.equals(" ")) {
				if (!alphaIndexer.containsKey(" N/A")) {
					alphaIndexer.put(" N/A", i);
				}
				continue;
			}
			
			// Fractional bpm values are truncated, so 127.9 counts as 127.
			int bpmRounded = (int) Double.parseDouble(bpmRead);

			if (asc) {
				// Ranges are labelled by their lower bound and include their upper bound. For
				// example, 95 gives label "90", 100 also gives "90", and 103 gives "100".
				while (bpmRounded > currentRange + bpmEvery)
					currentRange += bpmEvery;
				if (!alphaIndexer.containsKey(currentRange + "")) {
					alphaIndexer.put(currentRange + "", i);
				}
			} else {
				if (currentRange < 0)
					currentRange = (bpmRounded / bpmEvery) * bpmEvery;
				while (bpmRounded < currentRange)
					currentRange -= bpmEvery;
				if (!alphaIndexer.containsKey(currentRange + "")) {
					alphaIndexer.put(currentRange + "", i);
				}
			}
		}
	}

	private void constructDurationIndexer(boolean asc, int columnToSortIndex) {

		int durationEvery = 1000 * 60; // 1 min
		int currentRange = (asc) ? 0 : -1;

		for (int i = 0; i < this.values.size(); i++) {

			// Durations must be integer strings. They are bucketed in milliseconds and labelled in
			// minutes.
			int durationInt = Integer.parseInt(values.get(i)[columnToSortIndex]);

			if (asc) {
				// For example, 150000 ms climbs from 0 to 120000 and is labelled "2 min". Exactly
				// 120000 also stays in the "1 min" range.
				while (durationInt > currentRange + durationEvery)
					currentRange += durationEvery;
				int min = currentRange / durationEvery;

				if (!alphaIndexer.containsKey(min + " min")) {
					alphaIndexer.put(min + " min", i);
				}
			} else {
				if (currentRange < 0)
					currentRange = (durationInt / durationEvery)
							* durationEvery;
				while (durationInt < currentRange)
					currentRange -= durationEvery;
				int min = currentRange / durationEvery;

				if (!alphaIndexer.containsKey(min + " min")) {
					alphaIndexer.put(min + " min", i);
				}
			}
		}
	}

	private void constructAlphaNumericIndexer(boolean asc, int columnToSortIndex) {
		for (int i = 0; i < this.values.size(); i++) {
			// Takes the first character, so every value in this column must be non-empty.
			// Uppercasing uses the English locale so the letter test does not depend on the device
			// language.
			String substr = values.get(i)[columnToSortIndex].substring(0, 1)
					.toUpperCase(Locale.ENGLISH);
			if (substr.matches("[a-zA-Z]")) {
				if (!alphaIndexer.containsKey(substr)) {
					alphaIndexer.put(substr, i);
				}
			} else if (!alphaIndexer.containsKey("#")) {
				alphaIndexer.put("#", i);
			}
		}
	}

	private class RowsComparator implements Comparator<String[]> {

		private int columnIndex;
		private boolean ascendant;

		/**
		 * constructor
		 * 
		 * @param columnToSort
		 *            column on which we will sort the rows
		 * @param ascendant
		 *            sort order, true if ascendant
		 */
		public RowsComparator(int columnToSort, boolean ascendant) {
			this.columnIndex = columnToSort;
			this.ascendant = ascendant;
		}

		@Override
		public int compare(String[] lhs, String[] rhs) {
			return CollectionUtils.alphaNumericComparator.compare(
					lhs[this.columnIndex], rhs[this.columnIndex]);
		}
	}

	/**
	 * Section indexing
	 */

	public int getPositionForSection(int section) {

		// An out-of-range section maps to the end of the rows.
		if (section < 0 || section >= sections.length)
			return getCount();

		return alphaIndexer.get(sections[section]);
	}

	public String[] getSections() {
		return sections;
	}

	public int getSectionForPosition(int pos) {
		int index = 0;
		// Returns the last section whose start is at or before pos. For example, with starts A=0,
		// B=4 and C=9, position 5 yields 1, which is B. A position before the first start yields
		// -1.
		for (Map.Entry<String, Integer> entry : alphaIndexer.entrySet()) {
			if (entry.getValue() > pos)
				return index - 1;
			index++;
		}
		return index - 1;
	}

}
