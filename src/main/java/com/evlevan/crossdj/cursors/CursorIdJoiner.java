/*
 * A merge-join iterator over two cursors. Each next() call advances the cursor or cursors consumed
 * by the previous step, then compares the id column of both current rows. It reports LEFT when
 * only the left row is taken, RIGHT when only the right row is, and BOTH when the ids match. Pairs
 * of equal ids line up only when both cursors are ordered by ascending id. The cursors move in
 * place, so each call depends on the result stored by the call before it.
 */
package com.evlevan.crossdj.cursors;

import android.database.Cursor;

import java.util.Iterator;

public class CursorIdJoiner implements Iterable<CursorIdJoiner.Result>,
		Iterator<CursorIdJoiner.Result> {
	/**
	 * Both cursors are owned by the joiner while it iterates. It moves them, so outside code
	 * should not reposition them in the meantime.
	 */
	private Cursor mCursorLeft;
	private Cursor mCursorRight;
	private int mColumnIdLeft;
	private int mColumnIdRight;
	/**
	 * mCompareResult is the last value returned by next(). It is only meaningful while
	 * mCompareResultIsValid is true, and it tells incrementCursors which side to advance.
	 */
	private Result mCompareResult;
	private boolean mCompareResultIsValid;

	/**
	 * columnIds holds exactly two entries: the id column index in the left cursor, then the id
	 * column index in the right cursor.
	 */
	public CursorIdJoiner(Cursor cursorLeft, Cursor cursorRight, int[] columnIds) {
		if (columnIds.length != 2) {
			throw new IllegalArgumentException(
					"You must provide 2 columns to compare each Id in tables");
		}
		mCursorLeft = cursorLeft;
		mCursorRight = cursorRight;
		mCursorLeft.moveToFirst();
		if(mCursorRight != null){
			mCursorRight.moveToFirst();
		}else{
			try{
				mCursorRight.moveToFirst();
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		}
		// No comparison exists yet, so the first next() reads both first rows without advancing
		// either cursor.
		mCompareResultIsValid = false;
		mColumnIdLeft = columnIds[0];
		mColumnIdRight = columnIds[1];
	}

	public Iterator<Result> iterator() {
		return this;
	}

	public boolean hasNext() {
		boolean lastleft, lastright, hasnext;
		hasnext = false;
		if (!mCompareResultIsValid) {
			// have to compare the values to make sure that we give back the
			// right value from hasNext()
			// (to handle the case where we are on the last element on one side
			// and have another to go on the other)
			boolean finishedLeft = mCursorLeft.isAfterLast();
			boolean finishedRight = mCursorRight.isAfterLast();
			hasnext = (!finishedLeft || !finishedRight);
		} else {
			// Predicts whether the advance that next() will perform leaves any row. For example,
			// after LEFT only the left cursor moves, so nothing remains when left is on its last
			// row and right is already past its end.
			switch (mCompareResult) {
			case LEFT:
				lastleft = mCursorLeft.isLast();
				lastright = mCursorRight.isAfterLast();
				hasnext = !(lastleft && lastright);
				break;
			case RIGHT:
				lastleft = mCursorLeft.isAfterLast();
				lastright = mCursorRight.isLast();
				hasnext = !(lastright && lastleft);
				break;
			case BOTH:
				lastleft = mCursorLeft.isLast();
				lastright = mCursorRight.isLast();
				hasnext = !(lastright && lastleft);
				break;
			default:
				throw new IllegalStateException(
						"bad value for mCompareResult, " + mCompareResult);
			}
		}
		return hasnext;
	}

	public Result next() {
		try {
			if (!hasNext()) {
				return null;
			}
			// This must run before the comparison, so the rows consumed by the previous result are
			// skipped.
			incrementCursors();
			assert hasNext();
			// A cursor counts as non-empty only when it is positioned on a real row.
			boolean isNotEmptyLeft = !mCursorLeft.isBeforeFirst()
					&& !mCursorLeft.isAfterLast();
			boolean isNotEmptyRight = !mCursorRight.isBeforeFirst()
					&& !mCursorRight.isAfterLast();
			if (isNotEmptyLeft && isNotEmptyRight) {
				long leftid = mCursorLeft.getLong(mColumnIdLeft);
				long rightid = mCursorRight.getLong(mColumnIdRight);
				int compareResult = compareIds(leftid, rightid);
				switch (compareResult) {
				case -1:
					mCompareResult = Result.LEFT;
					break;
				case 0:
					mCompareResult = Result.BOTH;
					break;
				case 1:
					mCompareResult = Result.RIGHT;
					break;
				}
			} else if (isNotEmptyLeft) {
				mCompareResult = Result.LEFT;
			} else {
				assert isNotEmptyRight;
				mCompareResult = Result.RIGHT;
			}
			mCompareResultIsValid = true;
			return mCompareResult;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void incrementCursors() {
		if (mCompareResultIsValid) {
			switch (mCompareResult) {
			case LEFT:
				mCursorLeft.moveToNext();
				break;

			case RIGHT:
				mCursorRight.moveToNext();
				break;

			case BOTH:
				mCursorLeft.moveToNext();
				mCursorRight.moveToNext();
				break;
			}
			mCompareResultIsValid = false;
		}
	}

	public void remove() {
		throw new UnsupportedOperationException("not implemented");
	}

	protected int compareIds(long idLeft, long idRight) {
		return idLeft == idRight ? 0 : idLeft < idRight ? -1 : 1;
	}

	public enum Result {

		RIGHT, LEFT, BOTH
	}
}
