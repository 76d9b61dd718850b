/*
 * Database name, version, table name and column names kept as shared constants.
 */
package com.zenteto.donegal.database;

public class fvrInformation {

	
	public static final String FAV_INFORMATION_TABLE = "FAV_INFORMATION";
	public static final String DATABASE_NAME = "red.db";
	public static final int DATABASE_VERSION = 1;
	 public static final String COLUMN_ID = "SNAPSHOT_ID";
	 public static final String COLUMN_WAVEPOINT_ID="WAVEPOINT_ID";
}
