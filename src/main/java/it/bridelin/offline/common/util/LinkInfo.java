/*
 * Holds a link's URL, cookies, charset and name in public fields that callers can change.
 */
package it.bridelin.offline.common.util;

import java.net.URL;

public class LinkInfo {

	public LinkInfo() {}
	public URL url = null;
	public String cookies = null;
	public String charset = null;
	public String name;
}
