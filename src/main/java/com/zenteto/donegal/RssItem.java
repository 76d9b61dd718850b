package com.zenteto.donegal;

/**
 * One item of the news feed. The list shows its title.
 */
public class RssItem {
	private String title;
	private String link;

	public RssItem(String title, String link) {
		this.title = title;
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	@Override
	public String toString() {
		return title;
	}
}
