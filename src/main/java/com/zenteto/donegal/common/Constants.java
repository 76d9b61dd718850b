/*
 * Names of the tours table and its database.
 */
package com.zenteto.donegal.common;

public class Constants {
	public static final String TOUR_TABLE = "Tours";
	public static final String MYTOURS_DATABASE_NAME = "myToursDB";
}
