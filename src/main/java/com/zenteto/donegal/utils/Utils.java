package com.zenteto.donegal.utils;

public class Utils {
	/**
	 * Scales by height/width against a 120 cell: (200, 100) gives 0.5 * 120 = 60. A zero width
	 * divides to Infinity or NaN, and the int cast turns those into Integer.MAX_VALUE or 0.
	 */
	public static int calculateWidth(int imageWidth, int imageHeight) {
		float cellHeight = 120;
		float ratio = (float) imageHeight / (float) imageWidth;
		return (int) (cellHeight * ratio);
	}

	/**
	 * Uses width/height against 120: (200, 100) gives 2 * 120 = 240.
	 */
	public static int calculateHeight(int imageWidth, int imageHeight) {
		float cellWidth = 120;
		float ratio = (float) imageWidth / (float) imageHeight;
		return (int) (cellWidth * ratio);
	}

	/**
	 * Same as calculateWidth with a 60 cell: (200, 100) gives 30.
	 */
	public static int calculateWidthS(int imageWidth, int imageHeight) {
		float cellHeight = 60;
		float ratio = (float) imageHeight / (float) imageWidth;
		return (int) (cellHeight * ratio);
	}

	public static int calculateHeightS(int imageWidth, int imageHeight) {
		float cellWidth = 60;
		float ratio = (float) imageWidth / (float) imageHeight;
		return (int) (cellWidth * ratio);
	}
}
