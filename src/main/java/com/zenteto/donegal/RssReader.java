package com.zenteto.donegal;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the title and link of each item of an RSS 2.0 channel. The feed is fetched once, on the
 * first call to getItems.
 */
public class RssReader {
	private String rssUrl;
	private List<RssItem> items;

	public RssReader(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public List<RssItem> getItems() throws Exception {
		if (items == null) {
			InputStream in = new URL(rssUrl).openStream();
			try {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("item");
				items = new ArrayList<RssItem>();
				for (int i = 0; i < nodes.getLength(); i++) {
					Element item = (Element) nodes.item(i);
					items.add(new RssItem(text(item, "title"), text(item, "link")));
				}
			} finally {
				in.close();
			}
		}
		return items;
	}

	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
