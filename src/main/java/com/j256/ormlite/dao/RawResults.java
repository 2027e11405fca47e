package com.j256.ormlite.dao;

/**
 * Class to handle iterating through raw query results.
 * 
 */
public interface RawResults extends CloseableIterable<String[]> {

	/**
	 * Return the names of the columns returned from the raw query.
	 */
	public String[] getColumnNames();
	
	/**
	 * Return the number of columns returned by the raw query.
	 */
	public int getNumberColumns();
}
