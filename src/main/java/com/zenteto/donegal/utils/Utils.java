package com.zenteto.donegal.utils;

public class Utils {
	/**
	 * Scales by height/width against a 120 cell: (200, 100) gives 0.5 * 120 = 60. A zero width
	 * divides to Infinity or NaN, and intValue turns those into Integer.MAX_VALUE or 0.
	 */
	public static int calculateWidth(int imageWidth, int imageHeight) {
		float ratio = 0;
		float cellHeight = 120;
		ratio = (float) imageHeight / (float) imageWidth;
		Float width = Float.valueOf(cellHeight * ratio);
		return width.intValue();
	}

	/**
	 * Uses width/height against 120: (200, 100) gives 2 * 120 = 240.
	 */
	public static int calculateHeight(int imageWidth, int imageHeight) {
		float ratio = 0;
		float cellWidth = 120;
		ratio = (float) imageWidth / (float) imageHeight;
		Float height = Float.valueOf(cellWidth * ratio);
		return height.intValue();
	}

	/**
	 * Same as calculateWidth with a 60 cell: (200, 100) gives 30.
	 */
	public static int calculateWidthS(int imageWidth, int imageHeight) {
		float ratio = 0;
		float cellHeight = 60;
		ratio = (float) imageHeight / (float) imageWidth;
		Float width = Float.valueOf(cellHeight * ratio);
		return width.intValue();
	}

	public static int calculateHeightS(int imageWidth, int imageHeight) {
		float ratio = 0;
		float cellWidth = 60;
		ratio = (float) imageWidth / (float) imageHeight;
		Float height = Float.valueOf(cellWidth * ratio);
		return height.intValue();
	}
}
