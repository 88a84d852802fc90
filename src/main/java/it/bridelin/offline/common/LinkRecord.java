/*
 * Plain holder that pairs a link's id and url with its SiteOptions; cached and offline both start
 * false.
 */
package it.bridelin.offline.common;

public class LinkRecord { 

	public long id; 
	public String url; 
	SiteOptions options; 
	public boolean cached,offline; 
	
	public LinkRecord(long id, String url, SiteOptions options) { 
		super(); 
		this.id = id; 
		this.url = url; 
		this.options = options; 
		cached=offline=false; 
	}
 
}
