/*
 * A view over a range of the parser's text buffer: the span's kind, its start and end indexes, and
 * raw and lowercased copies made on first use. Attribute lookups find the name in the lowercased
 * copy but read the value from the raw copy. They turn positions back into buffer offsets by
 * adding start. getTagRange widens the span to take in its brackets. Every offset returned
 * therefore points into the same buffer the parser filled.
 */
package it.bridelin.offline.common.html;

import it.bridelin.offline.common.StringUtils;

import java.util.ArrayList;

public class HtmlTag {

    private int type;
    private int start;
    private int end;
    private StringBuilder source;
    private String value;
    private String lowerValue;

    /**
     * start and end are clamped to the buffer length, so a span past the end gets shorter.
     */
    public HtmlTag(int type, StringBuilder source, int start, int end) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.source = source;
        if (start > source.length()) this.start = source.length();
        if (this.end > source.length()) this.end = source.length();
        this.value = null;
        this.lowerValue = null;
    }

    /**
     * Returns the first case-insensitive match with its value and buffer offset, or null on no
     * match or on any exception. Example: with value 'a href="/p"' at start s, '=' is at 6 and the
     * quote at 7. The value begins at 8 and ends at 10, giving text '/p' at offset s+8.
     */
    public Attribute findAttribute(String attrib) {
        try {
            if (this.end == this.start || StringUtils.isEmpty(attrib)) {
                return null;
            }
            String lowerAttrib = attrib.toLowerCase();
            String lowerSource = getLowerValue();
            // The name can match anywhere, also inside another name or a value, e.g. 'src' inside
            // 'data-src'.
            int offset = lowerSource.indexOf(lowerAttrib);
            if (offset < 0) {
                return null;
            }
            String source = getValue();
            // skip "hreflang" when looking for "href"
            while (attrib.equals("href") && lowerSource.charAt(offset + 4) == 'l') {
                offset = lowerSource.indexOf(lowerAttrib, offset + 4);
                if (offset < 0) {
                    return null;
                }
            }
            // The value follows the first '=' after the name, even if other text lies between
            // them.
            offset = source.indexOf("=", offset + attrib.length());
            if (offset < 0) {
                return null;
            }
            do {
                offset++;
            } while (StringUtils.isWhitespace(source.charAt(offset)));
            int end;
            if (source.charAt(offset) == '"') {
                offset++;
                end = source.indexOf('"', offset);
            } else if (source.charAt(offset) == '\'') {
                offset++;
                end = source.indexOf('\'', offset);
            } else {
                // An unquoted value ends at the first space if there is one after it. Only when
                // none exists is a tab tried, then newline, return, '/>' and '>'. The test is
                // which kind exists, not which comes first. For 'img src=x' none exists, so the
                // value runs to the end.
                end = source.indexOf(' ', offset);
                if (end < 0) {
                    end = source.indexOf('\t', offset);
                }
                if (end < 0) {
                    end = source.indexOf('\n', offset);
                }
                if (end < 0) {
                    end = source.indexOf('\r', offset);
                }
                if (end < 0) {
                    end = source.indexOf("/>", offset);
                }
                if (end < 0) {
                    end = source.indexOf('>', offset);
                }
            }
            if (end < 0) {
                end = source.length();
            }
            return new Attribute(this.start + offset, source.substring(offset, end));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects every occurrence. Each match is stored with the raw value as text and the trimmed
     * text before '=' as attributeName.
     */
    public ArrayList findAttributes(String attrib) {
        try {
            if (this.end == this.start || StringUtils.isEmpty(attrib)) {
                return null;
            }
            String lowerAttrib = attrib.toLowerCase();
            String lowerSource = getLowerValue();
            int offset = lowerSource.indexOf(lowerAttrib);
            if (offset < 0) {
                return null;
            }
            ArrayList res = new ArrayList();
            String source = getValue();
            while (true) {
                int nameStart = offset;
                offset = source.indexOf("=", offset + attrib.length());
                if (offset < 0) {
                    break;
                }
                String name = source.substring(nameStart, offset).trim();
                // If '=' is the last character, charAt goes past the end and throws, and the whole
                // call returns null.
                while (offset < source.length()) {
                    offset++;
                    if (!StringUtils.isWhitespace(source.charAt(offset))) {
                        break;
                    }
                }
                int end;
                if (source.charAt(offset) == '"') {
                    offset++;
                    end = source.indexOf('"', offset);
                } else if (source.charAt(offset) == '\'') {
                    offset++;
                    end = source.indexOf('\'', offset);
                } else {
                    end = source.indexOf(' ', offset);
                    if (end < 0) {
                        end = source.indexOf('\t', offset);
                    }
                    if (end < 0) {
                        end = source.indexOf('\n', offset);
                    }
                    if (end < 0) {
                        end = source.indexOf('\r', offset);
                    }
                    if (end < 0) {
                        end = source.indexOf("/>", offset);
                    }
                    if (end < 0) {
                        end = source.indexOf('>', offset);
                    }
                }
                if (end < 0) {
                    end = source.length();
                }
                res.add(new Attribute(this.start + offset, source.substring(offset, end), name));
                // The lowercased name is searched in the lowercased value, like the first search.
                offset = lowerSource.indexOf(lowerAttrib, end);
                // The loop ends once no match remains after the last value's end.
                if (offset < 0) {
                    break;
                }
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copied from the buffer once, so later changes to the buffer are not seen.
     */
    public String getValue() {
        if (this.value == null) {
            this.value = this.source.substring(this.start, this.end);
        }
        return this.value;
    }

    public String getLowerValue() {
        if (this.lowerValue != null) {
            return this.lowerValue;
        }
        String value = getValue();
        if (value == null) {
            return null;
        }
        this.lowerValue = value.toLowerCase();
        return this.lowerValue;
    }

    public int getStart() {
        return this.start;
    }

    /**
     * Reads the attribute value, finds quote in it as a marker, then returns the text between the
     * next two single quotes. Example: in "open('x','y')" with quote 'open(' the result is 'x',
     * with its buffer offset. The closing character is always a single quote, whatever quote
     * holds.
     */
    public Attribute findQuotedAttribute(String attrib, String quote) {
        try {
            Attribute res = findAttribute(attrib);
            if (res != null) {
                int end;
                int start = res.text.indexOf(quote);
                if (start < 0 || (end = res.text.indexOf('\'', start + quote.length())) < 0) {
                    return null;
                }
                start = end + 1;
                end = res.text.indexOf('\'', start);
                if (end > start) {
                    return new Attribute(res.offset + start, res.text.substring(start, end));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Start tags widen one character back to take in '<' and forward through '>'. End tags go two
     * back for '</'. Text spans stay as they are.
     */
    public Attribute getTagRange() {
        Attribute res = null;
        switch (this.type) {
            case HtmlParser.TYPE_TAG:
                if (this.end + 1 < this.source.length() && this.source.charAt(this.end + 1) == '/') {
                    res = new Attribute(this.start - 1, this.source.substring(this.start - 1, this.end + 2));
                    break;
                }
                res = new Attribute(this.start - 1, this.source.substring(this.start - 1, this.end + 1));
                break;
            case HtmlParser.TYPE_ENDTAG:
                res = new Attribute(this.start - 2, this.source.substring(this.start - 2, this.end + 1));
                break;
            case HtmlParser.TYPE_TEXT:
                res = new Attribute(this.start, this.source.substring(this.start, this.end));
                break;
        }
        return res;
    }

    /**
     * Returns the first word of a tag span, its name: 'img src=x' gives 'img'. The do-while always
     * takes at least one character. Text spans and empty spans give null.
     */
    public String readWord(boolean lowerCase) {
        String res = null;
        int p;
        if (this.type != HtmlParser.TYPE_TEXT && this.start != this.end && this.source != null) {
            p = this.start;
            do {
                p++;
            } while (p < this.end && !StringUtils.isWhitespace(this.source.charAt(p)));
            if (lowerCase) {
                res = this.source.substring(this.start, p).toLowerCase();
            } else {
                res = this.source.substring(this.start, p);
            }
        }
        return res;
    }

    public boolean isEmpty() {
        return this.end <= this.start;
    }

    @Override
    public String toString() {
        // Puts back the brackets the span leaves out; an unknown type gives an empty string.
        switch (this.type) {
            case HtmlParser.TYPE_TAG:
                return "<" + getValue() + ">";
            case HtmlParser.TYPE_ENDTAG:
                return "</" + getValue() + ">";
            case HtmlParser.TYPE_TEXT:
                return getValue();
        }
        return "";
    }
}
