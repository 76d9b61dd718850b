/*
 * Stores tours, their waypoints, one settings row and favorite waypoints in a single SQLite
 * database, converting between those rows and the Tour, Waypoint and Config model objects. A
 * private SQLiteOpenHelper creates or upgrades the tables. open() must run before anything else,
 * because every read and write goes through the db field it sets. Write methods copy model getters
 * into ContentValues keyed by the column constants. Read methods walk cursors and rebuild objects
 * through makeTour and makeLocation, or through an inline copy of the same mapping. Favorites are
 * written two ways: full waypoint rows in Favorite, and bare ids in FavWavpoints.
 */
package com.zenteto.donegal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;

import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter {

	/**
	 * Primary key of every table. Inserts take its value from the model object's own id instead of
	 * letting SQLite generate one, and newSetting pins it to 1.
	 */
	public static final String KEY_ROWID = "_id";

	// Tour/Waypoint overlapping fields
	public static final String KEY_TOUR_NAME = "name";
	/**
	 * Tours and waypoints share the column names desc and category. This causes no clash because
	 * each lives in its own table.
	 */
	public static final String KEY_TOUR_DESC = "desc";
	public static final String KEY_TOUR_TIME = "time";
	public static final String KEY_TOUR_IMAGE = "introImage";

	// Waypoint Constants

	public static final String KEY_WP_TITLE = "title";
	public static final String KEY_WP_DESC = "desc";
	public static final String KEY_WP_LATITUDE = "lat";
	public static final String KEY_WP_LONGITUDE = "lon";
	public static final String KEY_WP_VIDEO_URL = "videoURL";
	public static final String KEY_WP_AUDIO_URL = "audioURL";
	public static final String KEY_WP_IMAGE_URL = "imageURL";
	public static final String KEY_WP_YOUTUBE_URL = "youtubeURL";
	public static final String KEY_WP_LOADED = "loaded"; 
	/**
	 * Same string as KEY_SET_PROXIMITY, but that constant is used only against the Setting table.
	 */
	public static final String KEY_WP_PROXIMITY = "proximity";
	public static final String KEY_WP_ORDER_ID = "orderId";
	public static final String KEY_WP_TOUR_ID = "tourId";
	public static final String KEY_WP_HEADING = "heading";
	public static final String KEY_WP_CATEGORY = "category";
	public static final String KEY_WP_MAGVAR = "magvar";

	public static final String KEY_WP_ADDRESS = "address";
	public static final String KEY_WP_PHONE1 = "phone1";
	public static final String KEY_WP_PHONE2 = "phone2";
	public static final String KEY_WP_FAX = "fax";
	public static final String KEY_WP_EMAIL = "email";
	public static final String KEY_WP_URL = "url";

	// Tour Constants
	private static final String KEY_TOUR_TYPE = "type";
	/**
	 * KEY_TOUR_TYPE above is private, so only this class writes and reads the type column by that
	 * constant.
	 */
	public static final String KEY_TOUR_LINK = "link";
	public static final String KEY_TOUR_AUTHOR = "author";
	public static final String KEY_TOUR_CATEGORY = "category";
	public static final String KEY_TOUR_LOCATION = "location";
	public static final String KEY_TOUR_NUM_LOCATIONS = "numLocations";
	public static final String KEY_TOUR_PRICE = "price";
	public static final String KEY_TOUR_NUM_VIEWS = "numViews";
	public static final String KEY_TOUR_AUDIO = "introAudio";
	/**
	 * Stored as 0 or 1. insertTour always writes 0, updateTour writes the tour's flag, and
	 * makeTour treats only the value 1 as true.
	 */
	public static final String KEY_TOUR_WAYPOINT_LOADED = "waypointLoaded";
	public static final String KEY_TOUR_MEDIA_TYPE = "mediaType";
	public static final String KEY_TOUR_PURCHASE_URL = "purchaseURL";
	public static final String KEY_TOUR_MEDIA_URL = "mediaURL";


	// Setting Constants
	public static final String KEY_SET_PROXIMITY = "proximity";
	/**
	 * The settings booleans are integer columns, and currentSetting reads each back as true only
	 * when it equals 1.
	 */
	public static final String KEY_SET_DOWNLOAD_MEDIA = "downloadMedia";
	public static final String KEY_SET_MEDIA_REPEAT = "mediaRepeat";
	public static final String KEY_SET_BACKGROUND_SERVICE = "backGroundService";
	public static final String KEY_SET_LANGUAGE = "language";
	/**
	 * These three hold -1 after resetMapSettings, and also when the columns were added by the
	 * upgrade from version 1.
	 */
	public static final String KEY_SET_MAPLAT = "mapLat";
	public static final String KEY_SET_MAPLON = "mapLon";
	public static final String KEY_SET_MAPZOOMLEVEL = "mapZoomLevel";

	private static final String TAG = "DBAdapter";

	public static final String DATABASE_FAVORITE_TABLE = "Favorite";
	/**
	 * One row per tour, keyed by the tour id (see DATABASE_CREATE). Name, link, author and time
	 * are not null, so inserting a tour that lacks any of them makes insert return -1.
	 */
	private static final String DATABASE_MYTOURS_TABLE = "MyTours";
	private static final String DATABASE_WAYPOINT_TABLE = "Waypoint";
	private static final String DATABASE_SETTING_TABLE = "Setting";
	/**
	 * The helper compares this with the version stored in the database file and calls onUpgrade
	 * when the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 3;


	// TABLE CREATION QUERY
	private static final String DATABASE_CREATE =
			"create table if not exists " 
					+ DATABASE_MYTOURS_TABLE 
					+ " (" 
					+ KEY_ROWID + " integer primary key, " + KEY_TOUR_NAME + " text not null, "
					+ KEY_TOUR_DESC + " text," + KEY_TOUR_TYPE + " text, "
					+ KEY_TOUR_LINK + " text not null, "
					+ KEY_TOUR_AUTHOR + " text not null, " 
					+KEY_TOUR_TIME + " text not null, "
					+ KEY_TOUR_IMAGE + " text, " 
					+KEY_TOUR_AUDIO + " text,"
					+KEY_TOUR_CATEGORY + " text, "+KEY_TOUR_LOCATION
					+ " text, " + KEY_TOUR_NUM_LOCATIONS
					+ " integer, " + KEY_TOUR_PRICE + " text, " + KEY_TOUR_NUM_VIEWS
					+ " integer, " + KEY_TOUR_WAYPOINT_LOADED + " integer, " + KEY_TOUR_MEDIA_TYPE
					+ " text, " + KEY_TOUR_PURCHASE_URL + " text, "+ KEY_TOUR_MEDIA_URL
					+" text);";

	/**
	 * Waypoint rows point to their tour through tourId, and fetchAllWaypoint sorts them by
	 * orderId. The DDL declares no foreign key, so deleting a tour row does not touch its
	 * waypoints.
	 */
	private static final String DATABASE_WP_CREATE =
			"create table if not exists " 
					+ DATABASE_WAYPOINT_TABLE 
					+ " (" 
					+ KEY_ROWID 
					+ " integer primary key, " 
					+ KEY_WP_TITLE
					+ " text not null, " 
					+ KEY_WP_DESC + " text," 
					+ KEY_WP_LATITUDE + " real, " 
					+ KEY_WP_LONGITUDE
					+ " real, " + KEY_WP_VIDEO_URL + " text, " + KEY_WP_AUDIO_URL
					+ " text, " + KEY_WP_IMAGE_URL + " text, " + KEY_WP_YOUTUBE_URL
					+ " text, " + KEY_WP_LOADED + " integer, " + KEY_WP_PROXIMITY
					+ " real, " 
					+ KEY_WP_ORDER_ID + " integer, " 
					+ KEY_WP_TOUR_ID + " integer, " 
					+KEY_WP_HEADING + " text, " 
					+KEY_WP_CATEGORY + " text, "
					+KEY_WP_MAGVAR + " real, "
					+KEY_WP_ADDRESS + " text, "
					+KEY_WP_PHONE1 + " text, "
					+KEY_WP_PHONE2 + " text, "
					+KEY_WP_FAX + " text, "
					+KEY_WP_EMAIL + " text, "
					+KEY_WP_URL + " text);";




	/**
	 * Holds a single row with _id 1, written by newSetting and then changed through updateSetting
	 * and resetMapSettings.
	 */
	private static final String DATABASE_SETTING_CREATE =
			"create table if not exists " 
					+ DATABASE_SETTING_TABLE 
					+ " (" 
					+ KEY_ROWID + " integer primary key, " 
					+ KEY_SET_PROXIMITY + " real, " 
					+ KEY_SET_DOWNLOAD_MEDIA
					+ " integer, " + KEY_SET_BACKGROUND_SERVICE + " integer, " + KEY_SET_MEDIA_REPEAT
					+ " integer, "  + KEY_SET_MAPLAT
					+ " integer, " + KEY_SET_MAPLON + " integer, "	+ KEY_SET_MAPZOOMLEVEL
					+ " integer);";

	/**
	 * Name of the database file that the helper opens or creates.
	 */
	public static final String DATABASE_NAME = "geotour";

	/**
	 * Holds only the ids of favorite waypoints. favIdWavePoints, getfavWavePointByIds, getfavById
	 * and deleteFavorites all work on this table.
	 */
	private static final String DATABASE_Fav_CREATE =
			"create table if not exists " 
					+ "FavWavpoints" 
					+ " (" 
					+ KEY_ROWID 
					+ " integer primary key);";

	/**
	 * Same columns, in the same order, as the Waypoint table. copyItemToFav's select * copies rows
	 * by position and depends on that.
	 */
	public static final String DATABASE_CREATE_FAV =
			"create table if not exists " 
					+ "Favorite" 
					+ " (" 
					+ KEY_ROWID 
					+ " integer primary key, " 
					+ KEY_WP_TITLE
					+ " text not null, " 
					+ KEY_WP_DESC + " text," 
					+ KEY_WP_LATITUDE + " real, " 
					+ KEY_WP_LONGITUDE
					+ " real, " + KEY_WP_VIDEO_URL + " text, " + KEY_WP_AUDIO_URL
					+ " text, " + KEY_WP_IMAGE_URL + " text, " + KEY_WP_YOUTUBE_URL
					+ " text, " + KEY_WP_LOADED + " integer, " + KEY_WP_PROXIMITY
					+ " real, " 
					+ KEY_WP_ORDER_ID + " integer, " 
					+ KEY_WP_TOUR_ID + " integer, " 
					+KEY_WP_HEADING + " text, " 
					+KEY_WP_CATEGORY + " text, "
					+KEY_WP_MAGVAR + " real, "
					+KEY_WP_ADDRESS + " text, "
					+KEY_WP_PHONE1 + " text, "
					+KEY_WP_PHONE2 + " text, "
					+KEY_WP_FAX + " text, "
					+KEY_WP_EMAIL + " text, "
					+KEY_WP_URL + " text);";


	/**
	 * Kept only to build the helper.
	 */
	private final Context context;
	/**
	 * Created once in the constructor. It owns the connection that db points to.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs, so every query method needs open() called first.
	 */
	private SQLiteDatabase db;

	/**
	 * Building the helper does not touch the file yet; the database is created or upgraded on the
	 * first open().
	 */
	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Handles when version changes
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// A null CursorFactory makes queries return the platform's default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs when the database file is new. Every statement uses "if not exists", so calling
			// this again from onUpgrade only adds tables that are absent.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_WP_CREATE);
			db.execSQL(DATABASE_SETTING_CREATE);
			db.execSQL(DATABASE_Fav_CREATE);
			Log.w(TAG,"create database "+DATABASE_NAME);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");


			// Only case 1 has steps. From version 1, four Setting columns are added with default
			// -1 and then onCreate runs. From version 2, nothing matches, so only onCreate runs
			// and adds any missing table.
			switch (oldVersion)
			{
			case 1:
				// upgrade from version 1: add the map and background service columns
				db.execSQL("ALTER TABLE Setting ADD COLUMN mapLat INTEGER DEFAULT -1;");
				db.execSQL("ALTER TABLE Setting ADD COLUMN mapLon INTEGER DEFAULT -1;");
				db.execSQL("ALTER TABLE Setting ADD COLUMN mapZoomLevel INTEGER DEFAULT -1;");
				db.execSQL("ALTER TABLE Setting ADD COLUMN backgroundService INTEGER DEFAULT -1;");

			}

			// Existing tables and their rows are left as they are, because the create statements
			// skip tables that already exist.
			onCreate(db);
		}
	}    

	// ---opens the database---
	public DBAdapter open() throws SQLException {
		// The first call creates the file or runs onUpgrade, and it throws SQLException if the
		// database can't be opened. Returning this allows new DBAdapter(ctx).open() as one
		// expression.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
		// Closes the connection held by the helper. The db field still refers to it, so open() is
		// needed again before further calls.
		DBHelper.close();
	}
	
	

	// ---insert a Tour into the database---
	public long insertTour(Tour tour) {

		
		// The tour id becomes _id. A tour whose id is already stored, or that has null in a
		// not-null column, makes insert return -1 instead of throwing.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, tour.getTourId());
		initialValues.put(KEY_TOUR_AUDIO, tour.getIntroAudio());
		initialValues.put(KEY_TOUR_IMAGE, tour.getIntroImage());
		initialValues.put(KEY_TOUR_NAME, tour.getName());
		initialValues.put(KEY_TOUR_AUTHOR, tour.getAuthor());
		initialValues.put(KEY_TOUR_CATEGORY, tour.getCategory());
		initialValues.put(KEY_TOUR_DESC, tour.getDesc());
		initialValues.put(KEY_TOUR_TIME, tour.getTime());
		initialValues.put(KEY_TOUR_TYPE, tour.getType());
		initialValues.put(KEY_TOUR_LINK, tour.getLink());
		initialValues.put(KEY_TOUR_LOCATION, tour.getLocation());
		initialValues.put(KEY_TOUR_MEDIA_TYPE, tour.getMediaType());
		initialValues.put(KEY_TOUR_MEDIA_URL, tour.getMediaURL());
		initialValues.put(KEY_TOUR_NUM_LOCATIONS, tour.getNumLocations());
		initialValues.put(KEY_TOUR_NUM_VIEWS, tour.getNumViews());
		initialValues.put(KEY_TOUR_PRICE, tour.getPrice());
		initialValues.put(KEY_TOUR_PURCHASE_URL, tour.getPurchaseURL());
		initialValues.put(KEY_TOUR_TIME, tour.getTime());
		// A freshly inserted tour is always marked as not having its waypoints loaded; updateTour
		// later stores the real flag.
		initialValues.put(KEY_TOUR_WAYPOINT_LOADED, 0);
		return db.insert(DATABASE_MYTOURS_TABLE, null, initialValues);
	}

	// ---update a Tour record---
	public long updateTour(Tour tour) {

		// Overwrites every column except _id for the row matching the tour id. The return value is
		// the number of rows changed, so 0 means no tour with that id is stored.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TOUR_AUDIO, tour.getIntroAudio());
		initialValues.put(KEY_TOUR_IMAGE, tour.getIntroImage());
		initialValues.put(KEY_TOUR_NAME, tour.getName());
		initialValues.put(KEY_TOUR_AUTHOR, tour.getAuthor());
		initialValues.put(KEY_TOUR_CATEGORY, tour.getCategory());
		initialValues.put(KEY_TOUR_DESC, tour.getDesc());
		initialValues.put(KEY_TOUR_TIME, tour.getTime());
		initialValues.put(KEY_TOUR_TYPE, tour.getType());
		initialValues.put(KEY_TOUR_LINK, tour.getLink());
		initialValues.put(KEY_TOUR_LOCATION, tour.getLocation());
		initialValues.put(KEY_TOUR_MEDIA_TYPE, tour.getMediaType());
		initialValues.put(KEY_TOUR_MEDIA_URL, tour.getMediaURL());
		initialValues.put(KEY_TOUR_NUM_LOCATIONS, tour.getNumLocations());
		initialValues.put(KEY_TOUR_NUM_VIEWS, tour.getNumViews());
		initialValues.put(KEY_TOUR_PRICE, tour.getPrice());
		initialValues.put(KEY_TOUR_PURCHASE_URL, tour.getPurchaseURL());
		initialValues.put(KEY_TOUR_TIME, tour.getTime());
		// The boolean is stored as 1 or 0 to match how makeTour reads it back.
		initialValues.put(KEY_TOUR_WAYPOINT_LOADED, (tour.getWaypointsLoaded() ? 1: 0));

		return db.update(DATABASE_MYTOURS_TABLE, initialValues, KEY_ROWID
				+ "=" + tour.getTourId(), null);
	}

	// ---insert a Setting into the database---
	public long newSetting(Config s) {
		// Always uses _id 1, so a second call hits the primary key and returns -1. After the first
		// call, changes go through updateSetting.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, 1);
		initialValues.put(KEY_SET_DOWNLOAD_MEDIA, (s.isDownloadMedia()? 1: 0));
		initialValues.put(KEY_SET_MEDIA_REPEAT, (s.isMediaRepeat()? 1: 0));
		initialValues.put(KEY_SET_BACKGROUND_SERVICE, s.isBackGroundService());
		initialValues.put(KEY_SET_PROXIMITY, s.getProximity());
		initialValues.put(KEY_SET_MAPLAT, s.getMapLat());
		initialValues.put(KEY_SET_MAPLON, s.getMapLon());
		initialValues.put(KEY_SET_MAPZOOMLEVEL, s.getMapZoomLevel());	
		return db.insert(DATABASE_SETTING_TABLE, null, initialValues);
	}

	// ---update a Setting record---
	public long updateSetting(Config s) {
		// Targets row 1 only. If newSetting has never run, nothing matches and 0 is returned.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SET_DOWNLOAD_MEDIA, (s.isDownloadMedia()? 1: 0));
		initialValues.put(KEY_SET_MEDIA_REPEAT, (s.isMediaRepeat()? 1: 0));
		initialValues.put(KEY_SET_BACKGROUND_SERVICE, s.isBackGroundService());
		initialValues.put(KEY_SET_PROXIMITY, s.getProximity());
		initialValues.put(KEY_SET_MAPLAT, s.getMapLat());
		initialValues.put(KEY_SET_MAPLON, s.getMapLon());
		initialValues.put(KEY_SET_MAPZOOMLEVEL, s.getMapZoomLevel());

		return db.update(DATABASE_SETTING_TABLE, initialValues, KEY_ROWID
				+ "=1", null);
	}

	// ---update a map setting record---
	public long resetMapSettings()
	{
		// Writes -1 into the map position and zoom, leaving the other settings alone. -1 is also
		// the default the version 1 upgrade gave these columns.
		ContentValues args = new ContentValues();
		args.put(KEY_SET_MAPLAT, -1);
		args.put(KEY_SET_MAPLON, -1);
		args.put(KEY_SET_MAPZOOMLEVEL, -1);
		return db.update(DATABASE_SETTING_TABLE, args, KEY_ROWID+ "=1", null);
	}


	// ---deletes a particular Tour---
	public boolean deleteTour(long rowId) {
		// True when a row was removed. Waypoints carrying this tour id stay in the Waypoint table
		// until deleteWaypoints is called with the same id.
		return db.delete(DATABASE_MYTOURS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// ---insert a Waypoint into the database---
	public long insertWaypoint(Waypoint wp) {
		// The waypoint id becomes _id and the tour id is read from wp.getTour(), so the waypoint
		// must have a tour set. Returns the new row id, or -1 if the insert fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, wp.getWaypointId());
		initialValues.put(KEY_WP_TITLE, wp.getTitle());
		initialValues.put(KEY_WP_AUDIO_URL, wp.getAudioURL());
		initialValues.put(KEY_WP_CATEGORY, wp.getCategory());
		initialValues.put(KEY_WP_DESC, wp.getDesc());
		initialValues.put(KEY_WP_HEADING, wp.getHeading());
		initialValues.put(KEY_WP_IMAGE_URL, wp.getImageURL());
		initialValues.put(KEY_WP_LATITUDE, wp.getLat());
		initialValues.put(KEY_WP_LONGITUDE, wp.getLon());
		initialValues.put(KEY_WP_LOADED, (wp.getWaypointDownloaded() ? 1:0));
		initialValues.put(KEY_WP_ORDER_ID, wp.getOrderId());
		initialValues.put(KEY_WP_PROXIMITY, wp.getProximity());
		initialValues.put(KEY_WP_TOUR_ID, wp.getTour().getTourId());
		initialValues.put(KEY_WP_VIDEO_URL, wp.getVideoURL());
		initialValues.put(KEY_WP_YOUTUBE_URL, wp.getYouTubeURL());
		initialValues.put(KEY_WP_MAGVAR, wp.getMagvar());
		initialValues.put(KEY_WP_ADDRESS, wp.getAddress());
		initialValues.put(KEY_WP_PHONE1, wp.getPhone1());
		initialValues.put(KEY_WP_PHONE2, wp.getPhone2());
		initialValues.put(KEY_WP_FAX, wp.getFax());
		initialValues.put(KEY_WP_EMAIL, wp.getEmail());
		initialValues.put(KEY_WP_URL, wp.getURL());
		return db.insert(DATABASE_WAYPOINT_TABLE, null, initialValues);
	}

    /**
     * Uses the same column mapping as insertWaypoint but writes to Favorite. Because _id is the
     * waypoint id, a waypoint can be stored there only once; a repeat returns -1.
     */
    public long insertFav(Waypoint wp) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, wp.getWaypointId());
		initialValues.put(KEY_WP_TITLE, wp.getTitle());
		initialValues.put(KEY_WP_AUDIO_URL, wp.getAudioURL());
		initialValues.put(KEY_WP_CATEGORY, wp.getCategory());
		initialValues.put(KEY_WP_DESC, wp.getDesc());
		initialValues.put(KEY_WP_HEADING, wp.getHeading());
		initialValues.put(KEY_WP_IMAGE_URL, wp.getImageURL());
		initialValues.put(KEY_WP_LATITUDE, wp.getLat());
		initialValues.put(KEY_WP_LONGITUDE, wp.getLon());
		initialValues.put(KEY_WP_LOADED, (wp.getWaypointDownloaded() ? 1:0));
		initialValues.put(KEY_WP_ORDER_ID, wp.getOrderId());
		initialValues.put(KEY_WP_PROXIMITY, wp.getProximity());
		initialValues.put(KEY_WP_TOUR_ID, wp.getTour().getTourId());
		initialValues.put(KEY_WP_VIDEO_URL, wp.getVideoURL());
		initialValues.put(KEY_WP_YOUTUBE_URL, wp.getYouTubeURL());
		initialValues.put(KEY_WP_MAGVAR, wp.getMagvar());
		initialValues.put(KEY_WP_ADDRESS, wp.getAddress());
		initialValues.put(KEY_WP_PHONE1, wp.getPhone1());
		initialValues.put(KEY_WP_PHONE2, wp.getPhone2());
		initialValues.put(KEY_WP_FAX, wp.getFax());
		initialValues.put(KEY_WP_EMAIL, wp.getEmail());
		initialValues.put(KEY_WP_URL, wp.getURL());
		return db.insert(DATABASE_FAVORITE_TABLE, null, initialValues);
	}

    /**
     * Records only the id. On success the returned row id equals waveId, since an integer primary
     * key is the row id itself; an id that is already present gives -1.
     */
    public long favIdWavePoints(int waveId)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ROWID, waveId);
    	long id = db.insert("FavWavpoints", null, initialValues);
    	return id;
    }




	/**
	 * True when a waypoint with this id existed and was removed.
	 */
	public boolean deleteWaypoint(long rowId) {
		return db.delete(DATABASE_WAYPOINT_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Removes every waypoint of one tour. It returns false when the tour had none.
	 */
	public boolean deleteWaypoints(long tourId) {
		return db.delete(DATABASE_WAYPOINT_TABLE, KEY_WP_TOUR_ID  + "=" + tourId, null) > 0;
	}

	// ---builds model objects from cursor rows---

	private Tour makeTour(Cursor c, boolean fullTour)
	{
		// Looks up columns by name, so column order in the cursor does not matter. With fullTour
		// false, only the id, name, desc and image columns selected by fetchAllTours are read; the
		// full branch needs every column, as getTour's null projection supplies.
		Tour t = new Tour();
		t.setTourId(c.getInt(c.getColumnIndex(KEY_ROWID)));
		t.setName(c.getString(c.getColumnIndex(KEY_TOUR_NAME)));
		t.setDesc(c.getString(c.getColumnIndex(KEY_TOUR_DESC)));
		t.setIntroImage(c.getString(c.getColumnIndex(KEY_TOUR_IMAGE)));

		if (fullTour)
		{
			t.setAuthor(c.getString(c.getColumnIndex(KEY_TOUR_AUTHOR)));
			t.setCategory(c.getString(c.getColumnIndex(KEY_TOUR_CATEGORY)));
			t.setIntroAudio(c.getString(c.getColumnIndex(KEY_TOUR_AUDIO)));
			t.setLink(c.getString(c.getColumnIndex(KEY_TOUR_LINK)));
			t.setLocation(c.getString(c.getColumnIndex(KEY_TOUR_LOCATION)));
			t.setMediaType(c.getString(c.getColumnIndex(KEY_TOUR_MEDIA_TYPE)));
			t.setMediaURL(c.getString(c.getColumnIndex(KEY_TOUR_MEDIA_URL)));
			t.setCategory(c.getString(c.getColumnIndex(KEY_TOUR_CATEGORY)));
			t.setPrice(c.getString(c.getColumnIndex(KEY_TOUR_PRICE)));
			t.setTime(c.getString(c.getColumnIndex(KEY_TOUR_TIME)));
			t.setType(c.getString(c.getColumnIndex(KEY_TOUR_TYPE)));
			t.setPurchaseURL(c.getString(c.getColumnIndex(KEY_TOUR_PURCHASE_URL)));
			t.setNumLocations(c.getInt(c.getColumnIndex(KEY_TOUR_NUM_LOCATIONS)));
			t.setNumViews(c.getInt(c.getColumnIndex(KEY_TOUR_NUM_VIEWS)));
			t.setWaypointsLoaded(c.getInt(c.getColumnIndex(KEY_TOUR_WAYPOINT_LOADED)) == 1);
		}

		return t;
	}

	private Waypoint makeLocation(Cursor c, boolean fullData)
	{
		// Lat and lon go to the constructor, and the remaining columns are copied by name.
		Waypoint wpt = new Waypoint(c.getDouble(c.getColumnIndex(KEY_WP_LATITUDE)),c.getDouble(c.getColumnIndex(KEY_WP_LONGITUDE)));
		wpt.setTitle(c.getString(c.getColumnIndex(KEY_WP_TITLE)));
		wpt.setWaypointId(c.getInt(c.getColumnIndex(KEY_ROWID)));
		wpt.setProximity(c.getDouble(c.getColumnIndex(KEY_WP_PROXIMITY)));
		// The tour here is a new Tour built from the stored tourId only. Code that needs the
		// tour's other fields has to load it with getTour.
		wpt.setTour(new Tour(c.getInt(c.getColumnIndex(KEY_WP_TOUR_ID))));
		wpt.setAudioURL(c.getString(c.getColumnIndex(KEY_WP_AUDIO_URL)));
		wpt.setMagvar(c.getDouble(c.getColumnIndex(KEY_WP_MAGVAR)));
		wpt.setDesc(c.getString(c.getColumnIndex(KEY_WP_DESC)));
		wpt.setCategory(c.getString(c.getColumnIndex(KEY_WP_CATEGORY)));
		wpt.setHeading(c.getString(c.getColumnIndex(KEY_WP_HEADING)));
		wpt.setImageURL(c.getString(c.getColumnIndex(KEY_WP_IMAGE_URL)));
		wpt.setOrderId(c.getInt(c.getColumnIndex(KEY_WP_ORDER_ID)));
		wpt.setVideoURL(c.getString(c.getColumnIndex(KEY_WP_VIDEO_URL)));
		wpt.setWaypointDownloaded(c.getInt(c.getColumnIndex(KEY_WP_LOADED)) == 1);
		wpt.setProximity(c.getDouble(c.getColumnIndex(KEY_WP_PROXIMITY)));
		wpt.setWaypointId(c.getInt(c.getColumnIndex(KEY_ROWID)));
		wpt.setYouTubeURL(c.getString(c.getColumnIndex(KEY_WP_YOUTUBE_URL)));

		wpt.setAddress(c.getString(c.getColumnIndex(KEY_WP_ADDRESS)));
		wpt.setPhone1(c.getString(c.getColumnIndex(KEY_WP_PHONE1)));
		wpt.setPhone2(c.getString(c.getColumnIndex(KEY_WP_PHONE2)));
		wpt.setFax(c.getString(c.getColumnIndex(KEY_WP_FAX)));
		wpt.setEmail(c.getString(c.getColumnIndex(KEY_WP_EMAIL)));
		wpt.setURL(c.getString(c.getColumnIndex(KEY_WP_URL)));
		return wpt;
	}
    
    /**
     * Returns the waypoint with this id, or null when no row matches or an exception is caught and
     * printed. The loop repeats the makeLocation mapping inline, so a column change has to be made
     * in both places.
     */
    public Waypoint getAllWavePointById(int id)
    {
		Waypoint wpt = null;
		Cursor cursor = null;
    	try{
    		HashMap<String, String> projectionMap = new  HashMap<String, String>(); 
    	   projectionMap.put(KEY_ROWID, KEY_ROWID);
    		projectionMap.put(KEY_WP_TITLE, KEY_WP_TITLE);
    		
    	    projectionMap.put(KEY_WP_DESC, KEY_WP_DESC);
    	    projectionMap.put(KEY_WP_HEADING, KEY_WP_HEADING);
    		projectionMap.put(KEY_WP_IMAGE_URL, KEY_WP_IMAGE_URL);
    		projectionMap.put(KEY_WP_LATITUDE, KEY_WP_LATITUDE);
    		projectionMap.put(KEY_WP_LONGITUDE, KEY_WP_LONGITUDE);
    		projectionMap.put(KEY_WP_LOADED, KEY_WP_LOADED);
    		projectionMap.put(KEY_WP_ORDER_ID, KEY_WP_ORDER_ID);
    		projectionMap.put(KEY_WP_PROXIMITY, KEY_WP_PROXIMITY);
    		projectionMap.put(KEY_WP_TOUR_ID, KEY_WP_TOUR_ID);
    		projectionMap.put(KEY_WP_VIDEO_URL, KEY_WP_VIDEO_URL);
    		projectionMap.put(KEY_WP_YOUTUBE_URL, KEY_WP_YOUTUBE_URL);
    		projectionMap.put(KEY_WP_MAGVAR, KEY_WP_MAGVAR);
    		projectionMap.put(KEY_WP_ADDRESS, KEY_WP_ADDRESS);
    		projectionMap.put(KEY_WP_PHONE1, KEY_WP_PHONE1);
    		projectionMap.put(KEY_WP_PHONE2, KEY_WP_PHONE2);
    		projectionMap.put(KEY_WP_FAX, KEY_WP_FAX);
    		projectionMap.put(KEY_WP_EMAIL, KEY_WP_EMAIL);
    		projectionMap.put(KEY_WP_URL, KEY_WP_URL);
    		
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    		qb.setTables(DATABASE_WAYPOINT_TABLE);
    		qb.setProjectionMap(projectionMap);
    		String[] arg = new String []{String.valueOf(id)};	
    		// The id is bound through the ? placeholder, and SELECT * returns every column that
    		// the mapping below reads.
    		cursor =  db.rawQuery("SELECT * FROM "+DATABASE_WAYPOINT_TABLE+ " WHERE "+KEY_ROWID+"=?", arg); 
    		if(cursor != null){
    			// The cursor starts before the first row, so moveToNext lands on it. Since _id is
    			// unique, the body runs at most once.
    			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
    				 wpt = new Waypoint(cursor.getDouble(cursor.getColumnIndex(KEY_WP_LATITUDE)),cursor.getDouble(cursor.getColumnIndex(KEY_WP_LONGITUDE)));
    				wpt.setTitle(cursor.getString(cursor.getColumnIndex(KEY_WP_TITLE)));
    				wpt.setWaypointId(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
    				wpt.setProximity(cursor.getDouble(cursor.getColumnIndex(KEY_WP_PROXIMITY)));
    				wpt.setTour(new Tour(cursor.getInt(cursor.getColumnIndex(KEY_WP_TOUR_ID))));

    				wpt.setAudioURL(cursor.getString(cursor.getColumnIndex(KEY_WP_AUDIO_URL)));
    				wpt.setMagvar(cursor.getDouble(cursor.getColumnIndex(KEY_WP_MAGVAR)));
    				wpt.setDesc(cursor.getString(cursor.getColumnIndex(KEY_WP_DESC)));
    				wpt.setCategory(cursor.getString(cursor.getColumnIndex(KEY_WP_CATEGORY)));
    				wpt.setHeading(cursor.getString(cursor.getColumnIndex(KEY_WP_HEADING)));
    				wpt.setImageURL(cursor.getString(cursor.getColumnIndex(KEY_WP_IMAGE_URL)));
    				wpt.setOrderId(cursor.getInt(cursor.getColumnIndex(KEY_WP_ORDER_ID)));
    				wpt.setVideoURL(cursor.getString(cursor.getColumnIndex(KEY_WP_VIDEO_URL)));
    				wpt.setWaypointDownloaded(cursor.getInt(cursor.getColumnIndex(KEY_WP_LOADED)) == 1);
    				wpt.setProximity(cursor.getDouble(cursor.getColumnIndex(KEY_WP_PROXIMITY)));
    				wpt.setWaypointId(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
    				wpt.setYouTubeURL(cursor.getString(cursor.getColumnIndex(KEY_WP_YOUTUBE_URL)));

    				wpt.setAddress(cursor.getString(cursor.getColumnIndex(KEY_WP_ADDRESS)));
    				wpt.setPhone1(cursor.getString(cursor.getColumnIndex(KEY_WP_PHONE1)));
    				wpt.setPhone2(cursor.getString(cursor.getColumnIndex(KEY_WP_PHONE2)));
    				wpt.setFax(cursor.getString(cursor.getColumnIndex(KEY_WP_FAX)));
    				wpt.setEmail(cursor.getString(cursor.getColumnIndex(KEY_WP_EMAIL)));
    				wpt.setURL(cursor.getString(cursor.getColumnIndex(KEY_WP_URL)));
    			}
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}finally{
    		// Runs after success or a caught exception, so the cursor is released on both paths.
    		if(cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    		if(db!=null && !db.isOpen())
    		{
    			db.close();
    		}
    	}
		return wpt;
    }

    public String getfavWavePointByIds()
    {
    	// Builds a comma-separated id list. For ids 4 and 9, the loop gives "4,9," and the trim
    	// after the finally block gives "4,9"; an empty table leaves "" and the trim is skipped.
    	String waveIds ="";
		Cursor cursor = null;
    	try{
    		HashMap<String, String> projectionMap = new  HashMap<String, String>(); 
    	   projectionMap.put(KEY_ROWID, KEY_ROWID);
    		
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    		qb.setTables("FavWavpoints");
    		qb.setProjectionMap(projectionMap);
    		
    		cursor =  db.rawQuery("SELECT * FROM FavWavpoints", null); 
    		if(cursor != null){
    			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
    				 int id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
    				waveIds += id+","; 
    			}
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}finally{
    		if(cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    		if(db!=null && !db.isOpen())
    		{
    			db.close();
    		}
    	}
    	// strip the trailing comma
    	if(!waveIds.equalsIgnoreCase(""))
    		waveIds = waveIds.substring(0, (waveIds.length()-1));
		return waveIds;
    }

    public boolean getfavById(int waveid){
		// Becomes true when a FavWavpoints row has this id. Any failure is printed and leaves it
		// false.
		boolean check=false;
		Cursor cursor = null;
    	try{
    		HashMap<String, String> projectionMap = new  HashMap<String, String>(); 
    	   projectionMap.put(KEY_ROWID, KEY_ROWID);
    		
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    		qb.setTables("FavWavpoints");
    		qb.setProjectionMap(projectionMap);
    		String[] arg = new String []{String.valueOf(waveid)};
    		
    		cursor =  db.rawQuery("SELECT * FROM FavWavpoints WHERE "+KEY_ROWID+"=?", arg); 
    		if(cursor != null){
    			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
    				 check=true;
    			}
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}finally{
    		if(cursor != null && !cursor.isClosed())
    		{
    			cursor.close();
    		}
    		if(db!=null && !db.isOpen())
    		{
    			db.close();
    		}
    	}
		return check;
    }
	

	/**
	 * Returns the tours sorted by name, each filled only with id, name, desc and intro image. The
	 * list is empty when no tours are stored, and the cursor is closed in both cases.
	 */
	public ArrayList <Tour> getAllTours() {
		Cursor c= this.fetchAllTours();
		ArrayList<Tour> arr = new ArrayList<Tour>();
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			for (int i=0; i < c.getCount(); i++)
			{
				// Must stay false, because fetchAllTours selects only four columns and the full
				// branch would look up columns missing from this cursor.
				arr.add(makeTour(c, false));
				c.moveToNext();
			}
		}
		c.close();
		return arr;
	}

	/**
	 * Returns the tour's waypoints in ascending orderId. Each one carries an id-only Tour, as
	 * built in makeLocation.
	 */
	public ArrayList <Waypoint> getAllLocations(Tour t) {
		Cursor c= this.fetchAllWaypoint(t);
		ArrayList<Waypoint> arr = new ArrayList<Waypoint>();
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			for (int i=0; i < c.getCount(); i++)
			{
				arr.add(makeLocation(c, false));
				c.moveToNext();
			}
		}
		c.close();
		return arr;

	}

	/**
	 * Returns an open cursor positioned before the first row, and the caller must close it.
	 * getAllTours is the shown user.
	 */
	public Cursor fetchAllTours() {
		return db.query(DATABASE_MYTOURS_TABLE, new String[] { KEY_ROWID,
				KEY_TOUR_NAME, KEY_TOUR_DESC, KEY_TOUR_IMAGE }, null,
				null, null, null, KEY_TOUR_NAME + " ASC");
	}

	public Tour getTour(long rowId) throws SQLException {

		// A null projection selects every column, which makeTour's full branch needs. The id is
		// joined into the where clause as a number.
		Cursor mCursor =
				db.query(true, DATABASE_MYTOURS_TABLE, null, KEY_ROWID + "="
						+ rowId, null, null, null, null, null);
		Tour t= null;
		// Exactly one matching row is required; otherwise null is returned.
		if (mCursor != null && mCursor.getCount()==1) {
			mCursor.moveToFirst();
			t = makeTour(mCursor, true);
			mCursor.close();
		}
		else
		{
			mCursor.close();
		}
		return t;
	}

	public Config currentSetting() throws SQLException {

		// Reads the single settings row. It returns null if newSetting has never stored it.
		Cursor mCursor = 
				db.query(true, DATABASE_SETTING_TABLE, null,
						KEY_ROWID + "=1", null, null, null, null, null);

		Config s = null;
		if (mCursor.getCount()==1) {
			mCursor.moveToFirst();
			// Arguments follow Config's constructor order (proximity, media repeat, download
			// media, background service, map lat, map lon, zoom), not the table's column order, so
			// they must be kept aligned with that constructor.
			s = new Config(mCursor.getDouble(mCursor.getColumnIndex(KEY_SET_PROXIMITY)),
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_MEDIA_REPEAT)) == 1,
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_DOWNLOAD_MEDIA)) == 1,
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_BACKGROUND_SERVICE)) == 1,
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_MAPLAT)),
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_MAPLON)),
					mCursor.getInt(mCursor.getColumnIndex(KEY_SET_MAPZOOMLEVEL))
					);
			
			mCursor.close();
		}
		else
		{
			mCursor.close();
		}
		return s;
	}

	public Cursor fetchAllWaypoint(Tour t) {

		// Distinct query over all columns of one tour's waypoints, ordered so that orderIds 3, 1,
		// 2 come back as 1, 2, 3. The caller owns and closes the cursor.
		Cursor mCursor =
				db.query(true, DATABASE_WAYPOINT_TABLE, null, KEY_WP_TOUR_ID + "="
						+ t.getTourId(), null, null, null, KEY_WP_ORDER_ID + " ASC", null);

		return mCursor;

	}

	public Waypoint getWaypoint(long rowId) throws SQLException {

		// Loads every column of the row and returns null when no waypoint has this id.
		Cursor mCursor =
				db.query(true, DATABASE_WAYPOINT_TABLE, null, KEY_ROWID + "="
						+ rowId, null, null, null, null, null);
		Waypoint wp = null;
		
		if (mCursor != null && mCursor.getCount() == 1) 
		{
			mCursor.moveToFirst();
			wp = makeLocation(mCursor, true);
			mCursor.close();
		} else {
			
			mCursor.close();
		}
        
		return wp;
	}

    
    public int deleteFavorites(String where , String [] whereArgs){
   	 // Works on the FavWavpoints id table, not Favorite. A null where clause deletes every row,
   	 // while "_id=?" with {"7"} removes one id; the return value is the count removed.
   	 int  count = db.delete("FavWavpoints", where, whereArgs);
    	   return count;
   }

    
 // ---retrieves all the Favorite Wavepoints from DB ---
 	public Cursor fetchAllFav() {

 		// The cursor comes back already moved to its first row, so callers read without moving
 		// first. On an empty table it has no current row, so check getCount. The caller must close
 		// it.
 		Cursor mCursor = db.query(DATABASE_FAVORITE_TABLE, new String[]
 				{
 				KEY_ROWID,
 				KEY_WP_DESC,
 				KEY_WP_LATITUDE,
 				KEY_WP_LONGITUDE,
 				KEY_WP_VIDEO_URL,
 				KEY_WP_AUDIO_URL,
 				KEY_WP_IMAGE_URL,
 				KEY_WP_YOUTUBE_URL,
 				KEY_WP_LOADED,
 				KEY_WP_PROXIMITY,
 				KEY_WP_ORDER_ID,
 				KEY_WP_TOUR_ID,
 				KEY_WP_HEADING,
 				KEY_WP_CATEGORY,
 				KEY_WP_MAGVAR,
 				KEY_WP_ADDRESS,
 				KEY_WP_PHONE1,
 				KEY_WP_PHONE2,
 				KEY_WP_FAX,
 				KEY_WP_EMAIL,
 				KEY_WP_URL
 				}, null, null, null, null, null);

 		if (mCursor != null) 
 		{
 			mCursor.moveToFirst();
 		}
 		return mCursor;
 	}
 	
 	public void copyItemToFav(int id) throws SQLException{
 		
 		// The Waypoint row with this id is copied, column by column in table order. If its _id
 		// already exists in Favorite, the primary key conflict makes execSQL throw SQLException.
 		String query = "insert into Favorite select * from Waypoint where " + KEY_ROWID + " = ?";
 		// The id is bound as a parameter, and the values come straight from the stored Waypoint
 		// row rather than from a Waypoint object as in insertFav.
 		db.execSQL(query, new Object[] { id });
 		// Reached only if execSQL did not throw, so this log line marks a completed copy.
 		Log.e("Data Copying...", "in fav");

 	}
}
