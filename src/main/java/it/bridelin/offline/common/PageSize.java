/*
 * Holds a page's scale and pixel size, defaulting to 600 by 800 with scale 0.
 */
package it.bridelin.offline.common;

public class PageSize {
	public float scale;
	public int width;
	public int height;

	public PageSize() {
		width = 600;
		height = 800;
	}
}
