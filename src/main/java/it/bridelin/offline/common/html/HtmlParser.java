/*
 * Fetches one resource into a text buffer and reports pieces of it to the abstract callbacks. load
 * picks a mode from the URL path and the returned type name. CSS and most JavaScript go to onText
 * as a single span. HTML is walked with a cursor, position, that load and parseTag advance
 * together: comments are skipped, selected start and end tags are reported, and text between tags
 * is reported only while hasPendingText is set. The buffer, cookies, encoding and base URL stay in
 * fields after load, for the getters.
 */
package it.bridelin.offline.common.html;

import it.bridelin.offline.common.DownloadRequest;
import it.bridelin.offline.common.util.LinkInfo;
import it.bridelin.offline.common.util.WebUtils;

import java.io.File;
import java.net.URL;

public abstract class HtmlParser {

    /**
     * Makes the HTML text scan look for a closing script tag instead of the next '<'; load sets it
     * for JavaScript resources and this class never clears it.
     */
    protected boolean inScript;
    protected URL baseUrl;
    protected String contentEncoding = null;
    protected String cookies = null;
    protected StringBuilder content = null;
    protected File file = null;
    protected URL sourceUrl;
    protected String baseUrlString = null;
    /**
     * Shared scan cursor; when parseTag is called it points at the tag body, just past '<' or
     * '</'.
     */
    protected int position = 0;
    private boolean finished = false;
    /**
     * This class only clears this flag after a report, so a text run reaches onText only if the
     * flag was set before the scan got there.
     */
    protected boolean hasPendingText = false;

    /**
     * Kinds handed to HtmlTag; they also decide how HtmlTag.getTagRange widens a span back to its
     * brackets.
     */
    public static final int TYPE_TAG = 0;
    public static final int TYPE_ENDTAG = 1;
    public static final int TYPE_TEXT = 2;


    public abstract void onText(HtmlTag text);

    public abstract void onStartTag(HtmlTag tag);

    public abstract void onEndTag(HtmlTag tag);

    private void parseTag(int type, StringBuilder content) {

        // With no closing '>' the rest of the buffer can't hold a complete tag, so the scan jumps
        // to the end.
        int end = content.indexOf(">", position);
        if (end < 0) {
            position = content.length();
            return;
        }
        // At most the first 100 characters are lowercased for the name check, e.g. '<IMG SRC=x>'
        // gives 'img src=x'.
        String value = content.substring(position, position + Math.min(end - position, 100)).toLowerCase();
        // Prefix match, so 'a' and 'p' also accept any name starting with those letters, such as
        // 'abbr' or 'pre'. 'background' found after the first character lets any tag carrying it
        // through. Other tags get no callback.
        if (value.startsWith("a") ||
                value.startsWith("script") ||
                value.startsWith("img") ||
                value.startsWith("link") ||
                value.startsWith("frame") ||
                value.startsWith("base") ||
                value.startsWith("style") ||
                value.startsWith("param") ||
                value.startsWith("embed") ||
                value.startsWith("iframe") ||
                value.startsWith("object") ||
                value.startsWith("meta") ||
                value.startsWith("div") ||
                value.startsWith("span") ||
                value.startsWith("head") ||
                value.startsWith("title") ||
                value.startsWith("area") ||
                value.startsWith("td") ||
                value.startsWith("video") ||
                value.startsWith("source") ||
                value.startsWith("p") ||
                value.startsWith("amp-img") ||
                value.startsWith("amp-list") ||
                value.indexOf("background") > 0
                ) {
            // The span runs from the tag body to just before '>', leaving out '<', the '/' of end
            // tags and '>' itself.
            HtmlTag tag = new HtmlTag(type, content, this.position, end);
            switch (type) {
                case TYPE_TAG:
                    onStartTag(tag);
                    break;
                default:
                    onEndTag(tag);
                    break;
            }
        }

        // Continue right after '>', whether or not the tag was reported.
        position = end + 1;
    }

    public String getContentEncoding() {
        return this.contentEncoding;
    }

    public String getCookies() {
        return this.cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public String getContent() {
        return this.content != null ? this.content.toString() : null;
    }

    public String getBaseUrlString() {
        return baseUrlString;
    }

    public boolean isEmpty() {
        return this.content == null || this.content.length() == 0;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Fetches the URL into content and dispatches it: CSS as one text span, JS as one text span in
     * script mode, HTML by tag scan. Returns null if the fetch fails or the page is not newer than
     * fileModified.
     */
    protected LinkInfo load(DownloadRequest request, long fileModified) {
        // cookies is the one field carried in from before: it is sent with the fetch and then
        // replaced by the cookies the fetch returns.
        sourceUrl = request.url;
        baseUrl = WebUtils.normalizeBaseUrl(sourceUrl);

        this.content = new StringBuilder(4096);
        LinkInfo result = WebUtils.fetchText(request.url, fileModified, this.content, this.cookies, request.options, request.userInfo, request.referer);
        if (result == null) {
            return null;
        }
        this.cookies = result.cookies;
        this.contentEncoding = result.charset;
        // A URL returned by the fetch replaces the request URL as base; baseUrlString is only set
        // here.
        if (result.url != null) {
            this.baseUrl = WebUtils.normalizeBaseUrl(result.url);
            this.baseUrlString = result.url.toString();
        }
        if (!isEmpty()) {
            boolean isText;
            String path = request.url.getPath().toLowerCase();
            // CSS is chosen by path suffix or by a type name exactly equal to text/css.
            if (path.endsWith(".css") || (result.name != null && result.name.equals("text/css"))) {
                HtmlTag text = new HtmlTag(TYPE_TEXT, this.content, 0, this.content.length());
                onText(text);
            } else if (path.endsWith(".js") || (result.name != null && result.name.contains("javascript"))) {
                // JavaScript whose URL contains 'jquery' gets no callback at all.
                if (!request.url.toString().contains("jquery")) {
                    HtmlTag text = new HtmlTag(TYPE_TEXT, this.content, 0, this.content.length());
                    inScript = true;
                    onText(text);
                }
            } else if (result.name == null || result.name.contains("html")) {
                // Start just past the first '<'; with no '<' at all, indexOf gives -1 and the scan
                // starts at 0.
                position = content.indexOf("<");
                position++;
                int max = this.content.length();
                for (; position < max; ) {

                    isText = true;

                    // The check position + 3 < max keeps the three charAt calls inside the buffer.
                    if (position + 3 < max && this.content.charAt(position) == '!' &&
                            this.content.charAt(position + 1) == '-' &&
                            this.content.charAt(position + 2) == '-') {
                        position += 3;

                        // skip HTML comment
                        int end = this.content.indexOf("-->", position);
                        if (end < 0) {
                            position = content.length();
                        } else {
                            position = end + 3;
                        }
                    } else if (this.content.charAt(position) == '/') {
                        position++;
                        parseTag(TYPE_ENDTAG, this.content);
                    } else {
                        parseTag(TYPE_TAG, this.content);
                    }
                    // After a tag, a character other than '<' starts a text run; a '<' right after
                    // the tag is just stepped over.
                    if (position < max && this.content.charAt(position) != '<') {
                        int end = content.indexOf("<", position);

                        // inside a script only the closing script tag ends the text
                        if (end>0 && inScript) {
                            end = content.indexOf("</script>", position);
                            if (end < 0) end = content.indexOf("</SCRIPT>", position);
                        }

                        // No further '<': the tail is not reported and the loop stops.
                        if (end < 0) {
                            position = content.length();
                            isText = false;
                        } else {
                            if (hasPendingText) {
                                HtmlTag text = new HtmlTag(TYPE_TEXT, this.content, position, end);
                                onText(text);
                                hasPendingText = false;
                            }
                            // Step past '<' so the next pass starts at the tag body.
                            position = end + 1;
                        }
                    } else {
                        position++;
                    }
                    if (!isText) {
                        break;
                    }
                }
            }
        }
        return result;
    }
}
