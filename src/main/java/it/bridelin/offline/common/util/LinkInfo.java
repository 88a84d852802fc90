package it.bridelin.offline.common.util;

import java.net.URL;

public class LinkInfo {

	public LinkInfo() {}
	public URL url = null;
	public String text1 = null;
	public String text2 = null;
	public String name;
}
