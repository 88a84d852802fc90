/*
 * Checks how HtmlTag clamps and widens its spans, and feeds HtmlResourceParser tags directly, with
 * no page URL, encoding or download behind it.
 */
package it.bridelin.offline.common.html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.bridelin.offline.common.SiteOptions;

import static org.junit.Assert.assertEquals;

/** The parser's tag spans and the tags it meets on a page, outside a download. */
@RunWith(RobolectricTestRunner.class)
public class HtmlResourceParserTest {

    private static HtmlTag tag(int type, String s) {
        // The whole string, from 0 to its length, is the tag's content.
        return new HtmlTag(type, new StringBuilder(s), 0, s.length());
    }

    @Test
    public void tagSpansStayInsideTheBuffer() {
        StringBuilder head = new StringBuilder("<head>");
        // The span 1 to 5 covers only "head", and the tag range widens to take in both brackets.
        assertEquals("<head>", new HtmlTag(HtmlParser.TYPE_TAG, head, 1, 5).getTagRange().text);
        // An end of 10 past the 6-character buffer still gives the whole buffer, so the span is
        // clamped to it.
        assertEquals("<head>", new HtmlTag(HtmlParser.TYPE_TEXT, head, 0, 10).getValue());
    }

    @Test
    public void parserWithoutPageUrlOrEncodingReadsTagsTitleAndQueryLinks() {
        HtmlResourceParser p = new HtmlResourceParser(null, new SiteOptions("V6;MAX10;"), null);
        p.onStartTag(tag(HtmlParser.TYPE_TAG, "base href=\"http://127.0.0.1/p.html?a=1\""));
        p.onStartTag(tag(HtmlParser.TYPE_TAG, "div class=\"x\""));
        p.onStartTag(tag(HtmlParser.TYPE_TAG, "video poster=\"v.png\""));
        p.onStartTag(tag(HtmlParser.TYPE_TAG, "a href=\"?b=2\""));
        // The base href sets the base URL, so "?b=2" replaces only the query of p.html.
        assertEquals("http://127.0.0.1/p.html?b=2", p.getPageUrls().get("?b=2").toString());
        p.onStartTag(tag(HtmlParser.TYPE_TAG, "title"));
        p.onText(tag(HtmlParser.TYPE_TEXT, "Home"));
        // The title text arrives through onText after the title start tag.
        assertEquals("Home", p.getDecodedTitle());
    }
}
