/*
 * Read-only cursor over a list of maps with one column, "initial", whose value is the map entry
 * under that key in the row at the current position. Every numeric getter parses that string, so a
 * missing or non-numeric value reads as 0. A null list behaves as empty.
 */
package com.evlalio.util;

import android.database.AbstractCursor;

import java.util.List;
import java.util.Map;

/**
 * 以 List<Map> 为数据的Cursor，第0列为每行的首字母（"initial"），供 AlphabetIndexer 使用
 */
public class MyCursor extends AbstractCursor {
	private static final String[] COLUMNS = { "initial" };
	private List<Map<String, Object>> list;

	public MyCursor(List<Map<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}

	@Override
	public String getString(int column) {
		checkColumn(column);
		// checkColumn also runs checkPosition, which throws before the first move or past the last
		// row.
		Object o = list.get(getPosition()).get(COLUMNS[column]);
		return o == null ? null : o.toString();
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public long getLong(int column) {
		// Whole numbers go through double and truncate, so "3.9" reads as 3.
		return (long) getDouble(column);
	}

	@Override
	public float getFloat(int column) {
		return (float) getDouble(column);
	}

	@Override
	public double getDouble(int column) {
		String s = getString(column);
		try {
			// Surrounding spaces are trimmed, so " 12 " parses as 12.
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isNull(int column) {
		return getString(column) == null;
	}

	private void checkColumn(int column) {
		if (column < 0 || column >= COLUMNS.length)
			throw new IllegalArgumentException("no column " + column);
		checkPosition();
	}
}
