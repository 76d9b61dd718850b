/*
 * SAX handler that turns wpt elements into Waypoint objects. startElement builds a Waypoint from
 * the lat and lon attributes, child elements then set its fields from the buffered text, and
 * closing wpt adds it to the list. The in_wpt flag limits field handling to elements inside a
 * waypoint, so elements with the same names elsewhere are ignored.
 */
package com.zenteto.donegal.xmlhandler;

import android.webkit.URLUtil;

import com.zenteto.donegal.model.Waypoint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WaypointHandler extends DefaultHandler {
	private ArrayList<Waypoint> ListWaypoint = new ArrayList<Waypoint>();
	private StringBuilder sb;
	private Waypoint aWaypoint;
	/**
	 * Set when a wpt opens and reset when it closes; it is not a depth counter.
	 */
	private boolean in_wpt = false;

	public ArrayList<Waypoint> getWaypoints() {
		return ListWaypoint;
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		sb.append(ch, start, length);

	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (in_wpt) {
			if (localName.equals("wpt")) {
				ListWaypoint.add(aWaypoint);
				in_wpt = false;
			} else if (localName.equals("name")) {
				aWaypoint.setTitle(sb.toString());
			} else if (localName.equals("desc")) {
				aWaypoint.setDesc(sb.toString());
			} else if (localName.equals("Category")) {
				aWaypoint.setCategory(sb.toString());
			} else if (localName.equals("VideoURL")) {
				aWaypoint.setVideoURL(sb.toString());
			} else if (localName.equals("AudioURL")) {
				aWaypoint.setAudioURL(sb.toString());
			} else if (localName.equals("LocationId")) {
				// This text is parsed without trimming, so a value like " 5" throws
				// NumberFormatException.
				aWaypoint.setWaypointId(Integer.parseInt(sb.toString()));
			} else if (localName.equals("OrderId")) {
				aWaypoint.setOrderId(Integer.parseInt(sb.toString()));
			} else if (localName.equals("Proximity")) {
				// ProximityMonitor compares this radius with Waypoint.distanceTo, so it must be in
				// the same unit that method returns.
				aWaypoint.setProximity(Double.parseDouble(sb.toString()));
			} else if (localName.equals("magvar")) {
				// ProximityMonitor treats a magvar of -1 as matching any heading.
				aWaypoint.setMagvar(Double.parseDouble(sb.toString()));
			}else if (localName.equals("YoutubeURL")) {
				aWaypoint.setYouTubeURL(sb.toString());	
			}else if (localName.equals("ImageURL")) {
				aWaypoint.setImageURL(sb.toString());
			}else if (localName.equals("Address")) {
				aWaypoint.setAddress(sb.toString());
			}else if (localName.equals("Phone1")) {
				aWaypoint.setPhone1(sb.toString());	
			}else if (localName.equals("Phone2")) {
				aWaypoint.setPhone2(sb.toString());	
			}else if (localName.equals("Fax")) {
				aWaypoint.setFax(sb.toString());		
			}else if (localName.equals("Email")) {
				aWaypoint.setEmail(sb.toString());	
			}else if (localName.equals("URL")) {
				// URLUtil.guessUrl fills in a scheme when the text has none.
				aWaypoint.setURL(URLUtil.guessUrl(sb.toString()));
			}
		}
	}

	public void startDocument() throws SAXException {
		sb = new StringBuilder();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		sb.setLength(0);
		if (localName.equals("wpt")) {
			in_wpt = true;
			// A missing lat or lon attribute gives null, and Double.parseDouble(null) throws
			// NullPointerException.
			aWaypoint = new Waypoint(Double.parseDouble(atts.getValue("lat")),
					Double.parseDouble(atts.getValue("lon")));
		}
	}

}
