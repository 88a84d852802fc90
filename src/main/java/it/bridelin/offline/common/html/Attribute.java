/*
 * Holds a span found in page content: where it starts, its raw text and, for multi-match searches,
 * the text naming it.
 */
package it.bridelin.offline.common.html;

public class Attribute {
    public int offset;
    public String text;
    public String attributeName;
    /**
     * Both constructors leave replacement null.
     */
    public String replacement;

    public Attribute(int offset, String text) {
        this.offset = offset;
        this.text = text;
        this.replacement = null;
        this.attributeName = null;
    }

    public Attribute(int offset, String text, String attributeName) {
        this.offset = offset;
        this.text = text;
        this.attributeName = attributeName;
        this.replacement = null;
    }
}
