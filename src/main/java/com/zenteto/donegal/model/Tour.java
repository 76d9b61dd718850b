/*
 * Serializable data holder for one tour, passed between screens in Intents. It has only plain
 * getters and setters and does no checks. Until they are set, ints stay 0, booleans false and
 * Strings null.
 */
package com.zenteto.donegal.model;

import android.graphics.drawable.BitmapDrawable;

import java.io.Serializable;

/**
 * A tour as listed by the search server, tourlist.json or the database. Text fields may be null.
 * The thumbnail cache is transient, so it does not travel in an Intent.
 */
public class Tour implements Serializable {
	/**
	 * Fixed id, so serialized copies keep matching the class after compatible edits; without it
	 * the id would be computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Key used by the database: the tests read a tour back with getTour(1), and fetch waypoints
	 * through a Tour that holds nothing but this id.
	 */
	private int tourId;
	private String name;
	private String author;
	private String category;
	private String desc;
	private String introAudio;
	private String introImage;
	private String link;
	private String location;
	private String mediaType;
	private String mediaURL;
	/**
	 * A count as stored or received; nothing here keeps it in step with any list of waypoints.
	 */
	private int numLocations;
	private int numViews;
	/**
	 * Kept as text exactly as received; no numeric parsing happens here.
	 */
	private String price;
	private String purchaseURL;
	private String type;
	private String time;
	private boolean waypointsLoaded;
	private boolean locationFound;
	/**
	 * After a Tour arrives through an Intent this is null, so a reader has to check it and reload
	 * the image when needed.
	 */
	private transient BitmapDrawable tempIntro;

	public Tour() {
		super();
	}
	/**
	 * Builds a key-only tour with every other field left at its default. That is enough for
	 * lookups that read just the id, as the test does with getAllLocations(new Tour(2)).
	 */
	public Tour(int tourId) {
		super();
		this.tourId = tourId;
	}
	public int getTourId() {
		return tourId;
	}
	public void setTourId(int tourId) {
		this.tourId = tourId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getIntroAudio() {
		return introAudio;
	}
	public void setIntroAudio(String introAudio) {
		this.introAudio = introAudio;
	}
	public String getIntroImage() {
		return introImage;
	}
	public void setIntroImage(String introImage) {
		this.introImage = introImage;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getMediaURL() {
		return mediaURL;
	}
	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}
	public int getNumLocations() {
		return numLocations;
	}
	public void setNumLocations(int numLocations) {
		this.numLocations = numLocations;
	}
	public int getNumViews() {
		return numViews;
	}
	public void setNumViews(int numViews) {
		this.numViews = numViews;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPurchaseURL() {
		return purchaseURL;
	}
	public void setPurchaseURL(String purchaseURL) {
		this.purchaseURL = purchaseURL;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public boolean getWaypointsLoaded() {
		return waypointsLoaded;
	}
	public void setWaypointsLoaded(boolean waypointsLoaded) {
		this.waypointsLoaded = waypointsLoaded;
	}
	public void setLocationFound(boolean locationFound) {
		this.locationFound = locationFound;
	}
	public BitmapDrawable getTempIntro() {
		return tempIntro;
	}
	public void setTempIntro(BitmapDrawable tempIntro) {
		this.tempIntro = tempIntro;
	}
}
