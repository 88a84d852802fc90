package it.bridelin.offline.common.html;

/**
 * Holds a value found in a tag and its absolute offset in the source buffer.
 */
public class Attribute {
    public int offset;
    public String text;
    public String attributeValue;
    public String name;

    public Attribute(int offset, String text) {
        this.offset = offset;
        this.text = text;
        this.name = null;
        this.attributeValue = null;
    }

    /**
     * The second argument is stored in text, the third in attributeValue.
     */
    public Attribute(int offset, String name, String value) {
        this.offset = offset;
        this.text = name;
        this.attributeValue = value;
        this.name = null;
    }
}
