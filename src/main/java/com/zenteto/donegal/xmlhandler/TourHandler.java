/*
 * SAX handler that builds Tour objects from a tour feed and fills a SearchMetadata with paging
 * numbers. startElement empties the shared text buffer and opens a new Tour at each tour element,
 * and characters adds text to that buffer. endElement matches the closing element's local name and
 * hands the buffered text to the current Tour or to the metadata. It adds the Tour to the list
 * when tour closes.
 */
package com.zenteto.donegal.xmlhandler;

import com.zenteto.donegal.model.SearchMetadata;
import com.zenteto.donegal.model.Tour;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TourHandler extends DefaultHandler {
	/**
	 * Tours are added to this list when each tour element closes. startDocument does not clear it,
	 * so parsing twice with the same handler appends to the same list.
	 */
	private ArrayList<Tour> ListTour = new ArrayList<Tour>();
	private StringBuilder sb;
	private Tour aTour;
	private SearchMetadata searchMetadata;

	/**
	 * @return the searchMetadata
	 */
	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}

	/**
	 * @param searchMetadata the searchMetadata to set
	 */
	public void setSearchMetadata(SearchMetadata searchMetadata) {
		// Must be set before parsing any feed that contains numResults, page, totalPages, start or
		// end, because endElement calls setters on this object for those elements.
		this.searchMetadata = searchMetadata;
	}

	public ArrayList<Tour> getTours() {
		return ListTour;
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		// Text can arrive in several chunks, so it is appended rather than assigned; the buffer
		// exists only after startDocument has run.
		sb.append(ch, start, length);
	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Field elements are not checked against an enclosing tour, so a name element anywhere
		// writes into the most recently opened Tour.
		if (localName.equals("tour")) {
			ListTour.add(aTour);
		} else if (localName.equals("name")) {
			aTour.setName(sb.toString());
		} else if (localName.equals("numResults")) {
			// Text is trimmed before parsing, so " 12 " yields 12; text that is not an integer
			// throws NumberFormatException and stops the parse.
			searchMetadata.setNumResults(Integer.parseInt(sb.toString().trim()));
		}else if (localName.equals("page")) {
			searchMetadata.setPage(Integer.parseInt(sb.toString().trim()));
		}else if (localName.equals("totalPages")) {
			searchMetadata.setTotalPages(Integer.parseInt(sb.toString().trim()));
		}else if (localName.equals("start")) {
			searchMetadata.setStart(Integer.parseInt(sb.toString().trim()));
		}else if (localName.equals("end")) {
			searchMetadata.setEnd(Integer.parseInt(sb.toString().trim()));
		}else if (localName.equals("id")) {
			aTour.setTourId(Integer.parseInt(sb.toString().trim()));	
		} else if (localName.equals("createdBy")) {
			aTour.setAuthor(sb.toString());
		} else if (localName.equals("type")) {
			aTour.setType(sb.toString());
		} else if (localName.equals("numViews")) {
			aTour.setNumViews(Integer.parseInt(sb.toString().trim()));
		} else if (localName.equals("price")) {
			aTour.setPrice(sb.toString());
		} else if (localName.equals("description")) {
			aTour.setDesc(sb.toString());
		} else if (localName.equals("introImage")) {
			aTour.setIntroImage(sb.toString());
		} else if (localName.equals("introAudio")) {
			aTour.setIntroAudio(sb.toString());
		} else if (localName.equals("numLocations")) {
			aTour.setNumLocations(Integer.parseInt(sb.toString().trim()));
		} else if (localName.equals("dateUpdated")) {
			aTour.setTime(sb.toString());
		} else if (localName.equals("mediaURL")) {
			aTour.setMediaURL(sb.toString());
		} else if (localName.equals("category")) {
			aTour.setCategory(sb.toString());
		}  else if (localName.equals("location")) {
			aTour.setLocation(sb.toString());
		} else if (localName.equals("purchaseURL")) {
			aTour.setPurchaseURL(sb.toString());
		}else if (localName.equals("mediaType")) {
			aTour.setMediaType(sb.toString());	
		} else if(localName.equals("downloadURL")){
			aTour.setLink(sb.toString());
		}
	}

	public void startDocument() throws SAXException {
		sb = new StringBuilder(1024);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Clearing the buffer at every opening tag means each closing element sees only the text
		// since the last tag opened, which is exactly its own text for leaf elements.
		sb.setLength(0);
		if (localName.equals("tour")) {
			aTour = new Tour();
		}
	}

}
