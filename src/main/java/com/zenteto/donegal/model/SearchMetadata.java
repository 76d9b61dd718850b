package com.zenteto.donegal.model;

/**
 * Paging figures of one search answer. A new one starts at page 0, so the first request asks for
 * page 1.
 */
public class SearchMetadata {
	private int numResults;
	private int page;
	private int totalPages;
	private int start;
	private int end;

	public int getNumResults() {
		return numResults;
	}
	public void setNumResults(int numResults) {
		this.numResults = numResults;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getTotalPages() {
		return totalPages;
	}
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
}
