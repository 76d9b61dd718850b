/*
 * Serializable record for one tour location: its position, display texts, media links, contact
 * details and per-user flags. Every String setter goes through text(), so callers can trim or
 * measure a field without a null check. Identity is the waypointId alone. A waypoint read again
 * from the database equals the one already held in memory. Any two waypoints whose id was never
 * set are also equal, since both have id 0.
 */
package com.zenteto.donegal.model;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import java.io.Serializable;

/**
 * One location of a tour. Text fields are never null: a missing value is stored as "", since the
 * screens trim and cut them. Two waypoints with the same waypointId are the same stored waypoint.
 * The thumbnail cache is transient, so it does not travel in an Intent.
 */
public class Waypoint implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * lat and lon are set only by the constructor and have no setters, so a moved point needs a
	 * new object.
	 */
	private double lat;
	private double lon;
	private int waypointId;
	/**
	 * orderId is separate from waypointId and takes no part in equals or hashCode.
	 */
	private int orderId;
	private String title = "";
	private String desc = "";
	private String category = "";
	private String heading = "";
	private String audioURL = "";
	private String videoURL = "";
	private String imageURL = "";
	private String youTubeURL = "";
	private String address = "";
	private String phone1 = "";
	private String phone2 = "";
	private String fax = "";
	private String email = "";
	private String URL = "";
	private double proximity;
	private double magvar;
	/**
	 * Serialized along with the waypoint, so an Intent extra holding a waypoint also carries its
	 * Tour, minus the Tour's transient image.
	 */
	private Tour tour;
	private boolean waypointDownloaded;
	private boolean mediaPlayed;
	/**
	 * The tests expect the location detail to set this on exactly one waypoint in
	 * RunTimeMemory.listWaypoints before opening ViewMap. They also expect it cleared on all of
	 * them when going back to Map.
	 */
	private boolean selected;
	/**
	 * Null after deserialization, so a waypoint taken from an Intent has to reload its image.
	 */
	private transient BitmapDrawable tempIntro;

	/**
	 * Only the coordinates are required; waypointId stays 0 until setWaypointId is called.
	 */
	public Waypoint(double lat, double lon) {
		super();
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Null becomes ""; any other value passes through unchanged and untrimmed.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Metres from this waypoint to the fix.
	 */
	public float distanceTo(Location location) {
		float[] results = new float[1];
		// distanceBetween writes the distance in metres into results[0], so a one-slot array
		// receives just that; location must not be null.
		Location.distanceBetween(lat, lon, location.getLatitude(), location.getLongitude(), results);
		return results[0];
	}

	@Override
	public boolean equals(Object o) {
		// Compares ids only. instanceof is false for null, so equals(null) returns false rather
		// than throwing.
		return o instanceof Waypoint && ((Waypoint) o).waypointId == waypointId;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, so equal waypoints hash alike, as HashMap and HashSet require.
		return waypointId;
	}

	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	public int getWaypointId() {
		return waypointId;
	}
	public void setWaypointId(int waypointId) {
		this.waypointId = waypointId;
	}
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = text(title);
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = text(desc);
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = text(category);
	}
	public String getHeading() {
		return heading;
	}
	public void setHeading(String heading) {
		this.heading = text(heading);
	}
	public String getAudioURL() {
		return audioURL;
	}
	public void setAudioURL(String audioURL) {
		this.audioURL = text(audioURL);
	}
	public String getVideoURL() {
		return videoURL;
	}
	public void setVideoURL(String videoURL) {
		this.videoURL = text(videoURL);
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = text(imageURL);
	}
	public String getYouTubeURL() {
		return youTubeURL;
	}
	public void setYouTubeURL(String youTubeURL) {
		this.youTubeURL = text(youTubeURL);
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = text(address);
	}
	public String getPhone1() {
		return phone1;
	}
	public void setPhone1(String phone1) {
		this.phone1 = text(phone1);
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = text(phone2);
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = text(fax);
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = text(email);
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String URL) {
		this.URL = text(URL);
	}
	public double getProximity() {
		return proximity;
	}
	public void setProximity(double proximity) {
		this.proximity = proximity;
	}
	public double getMagvar() {
		return magvar;
	}
	public void setMagvar(double magvar) {
		this.magvar = magvar;
	}
	public Tour getTour() {
		return tour;
	}
	public void setTour(Tour tour) {
		this.tour = tour;
	}
	public boolean getWaypointDownloaded() {
		return waypointDownloaded;
	}
	public void setWaypointDownloaded(boolean waypointDownloaded) {
		this.waypointDownloaded = waypointDownloaded;
	}
	public boolean isMediaPlayed() {
		return mediaPlayed;
	}
	public void setMediaPlayed(boolean mediaPlayed) {
		this.mediaPlayed = mediaPlayed;
	}
	public boolean getSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public BitmapDrawable getTempIntro() {
		return tempIntro;
	}
	public void setTempIntro(BitmapDrawable tempIntro) {
		this.tempIntro = tempIntro;
	}
}
