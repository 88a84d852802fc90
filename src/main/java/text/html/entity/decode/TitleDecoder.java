package text.html.entity.decode;

import android.text.Html;

/**
 * Decodes the HTML character references (&amp;amp;, &amp;#39;, ...) in a page title.
 */
public final class TitleDecoder {

    private TitleDecoder() {
    }

    /**
     * Html.fromHtml also drops any tags, so only the text of the title is returned.
     */
    public static String decode(String title) {
        return Html.fromHtml(title).toString();
    }
}
