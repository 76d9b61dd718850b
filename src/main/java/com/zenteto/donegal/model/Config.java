/*
 * Mutable settings holder for a proximity radius, media repeat and download flags, a
 * background-service flag, and a map position and zoom level stored as ints. Setters store values
 * as given with no checks, so negative or zero values pass straight through.
 */
package com.zenteto.donegal.model;

public class Config {
	private double proximity;
	private boolean mediaRepeat;
	private boolean downloadMedia;
	private int mapLat = -1;
	private int mapLon =-1;
	private int mapZoomLevel = -1;
	private boolean backGroundService;
	
	
	public boolean isBackGroundService() {
		return backGroundService;
	}
	public void setBackGroundService(boolean backGroundService) {
		this.backGroundService = backGroundService;
	}
	/**
	 * Argument order is proximity, mediaRepeat, downloadMedia, backgroundService, then mapLat,
	 * mapLon, mapZoomLevel. The three booleans sit next to each other, so passing them in the
	 * wrong order still compiles. Every field is assigned here, so the -1 initializers above never
	 * show through on objects built with this constructor.
	 */
	public Config(double proximity, boolean mediaRepeat, boolean downloadMedia,boolean backgroundService, int mapLat, int mapLon, int mapZoomLevel) {
		super();
		this.proximity = proximity;
		this.mediaRepeat = mediaRepeat;
		this.downloadMedia = downloadMedia;
		this.mapLat = mapLat;
		this.mapLon = mapLon;
		this.mapZoomLevel = mapZoomLevel;
		this.backGroundService = backgroundService;
	}
	public double getProximity() {
		return proximity;
	}
	public void setProximity(double proximity) {
		this.proximity = proximity;
	}
	public boolean isMediaRepeat() {
		return mediaRepeat;
	}
	public void setMediaRepeat(boolean mediaRepeat) {
		this.mediaRepeat = mediaRepeat;
	}
	public boolean isDownloadMedia() {
		return downloadMedia;
	}
	public void setDownloadMedia(boolean downloadMedia) {
		this.downloadMedia = downloadMedia;
	}
	public void setMapLat(int mapLat) {
		this.mapLat = mapLat;
	}
	public int getMapLat() {
		return mapLat;
	}
	public void setMapLon(int mapLon) {
		this.mapLon = mapLon;
	}
	public int getMapLon() {
		return mapLon;
	}
	public void setMapZoomLevel(int mapZoomLevel) {
		this.mapZoomLevel = mapZoomLevel;
	}
	public int getMapZoomLevel() {
		return mapZoomLevel;
	}
	
	
}
