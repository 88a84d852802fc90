/*
 * Holds per-site crawl and display settings and converts them to and from a ';'-separated string,
 * where each token is a three-letter tag followed by its value, such as IMG1 or DEP3. The
 * constructors start from reset() defaults, and parseOptions then overlays whichever tags are
 * present. toOptionString writes them back with a leading V6 token that the parser skips.
 * matchesFilters and allowsContentType use the media flags and the space-separated include and
 * exclude words to accept or refuse a URL. userAgentString maps a chosen browser name to a header
 * value.
 */
package it.bridelin.offline.common;

import it.bridelin.offline.common.util.WebUtils;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * Opzioni del sito, serializzate come token separati da ';':
 * IMG, CHK, MAX, UTD, DEP, MAS, MAI, INC, EXC, FLH, EXT, JAV, CCB, UAG, ALO, REC.
 */
public class SiteOptions {
    private boolean images; /* IMG */
    private boolean checkLinks; /* CHK */
    /**
     * Written and read as the UTD token.
     */
    private boolean updateDefault;
    private boolean flashEnabled; /* FLH */
    /**
     * Written and read as the MAX token; reset() sets it to 0.
     */
    private int maxPages;
    private int maxAssets; /* MAS */
    private int depth; /* DEP */
    private int maxImages; /* MAI */
    private String includeFilter; /* INC */
    private String excludeFilter; /* EXC */
    /**
     * Written and read as the EXT token.
     */
    private boolean externalLinks;
    private boolean javascriptEnabled; /* JAV */
    private boolean cacheCookies; /* CCB */
    /**
     * Written and read as the UAG token; null or "Default" gives no user-agent override in
     * userAgentString.
     */
    private String userAgentName;
    /**
     * Written and read as the ALO token; parseOptions sets it false when ";ALO" does not occur in
     * the string.
     */
    private boolean allowOnline;
    private boolean recording; /* REC */

    /**
     * Starts from the reset() defaults. The filters and the cookie flag stay null and false,
     * because reset() leaves them alone.
     */
    public SiteOptions() {
        reset();
    }

    /**
     * The same as the no-argument constructor followed by parseOptions; a null string leaves the
     * defaults.
     */
    public SiteOptions(final String options) {
        reset();
        parseOptions(options);
    }

    /**
     * Returns 0 for null, blank or non-numeric input instead of throwing. Nothing is trimmed
     * before parsing, so " 7" also gives 0, while "7" gives 7.
     */
    public static int parseIntSafe(final String value) {
        try {
            if (value != null && value.trim().length() != 0) {
                return Integer.parseInt(value);
            } else {
                return 0;
            }
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the text after the three-letter tag: "IMG1" gives true, while "IMG0", "IMG" or "IMGx"
     * give false. Callers pass only tokens that already start with a tag, so substring(3) stays in
     * range.
     */
    private boolean parseFlag(final String valueString) {
        return valueString.substring(3).startsWith("1");
    }

    /**
     * Parses the digits after the tag, so "DEP3" gives 3. A bare "DEP" or "DEPx" throws
     * NumberFormatException inside and yields 0.
     */
    private int parseIntValue(final String valueString) {
        int result = 0;
        try {
            result = Integer.parseInt(valueString.substring(3));
        } catch (final NumberFormatException e) {
            // se no, ritorna 0;
        }
        return result;
    }

    /**
     * Returns the raw text after the tag, which is an empty string for a bare tag such as "UAG".
     */
    private String valueAfterTag(final String valueString) {
        return valueString.substring(3);
    }

    public void setCacheCookies(final boolean cacheCookies) {
        this.cacheCookies = cacheCookies;
    }

    /**
     * Restores defaults for every field except includeFilter, excludeFilter and cacheCookies,
     * which keep whatever they held. Images, default updates, JavaScript and online access are on.
     * Link checking, Flash, external links and recording are off. Depth is 1, the page, asset and
     * image limits are 0, and there is no user agent name.
     */
    public void reset() {
        this.images = true;
        this.checkLinks = false;
        this.updateDefault = true;
        this.flashEnabled = false;
        this.maxPages = 0;
        this.depth = 1;
        this.maxAssets = 0;
        this.maxImages = 0;
        this.externalLinks = false;
        this.javascriptEnabled = true;
        this.userAgentName = null;
        this.allowOnline = true;
        this.recording = false;
    }

    public void setDepth(final int depth) {
        this.depth = depth;
    }

    public void setFlashEnabled(final boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public void setImages(final boolean images) {
        this.images = images;
    }

    public void setJavascriptEnabled(final boolean javascriptEnabled) {
        this.javascriptEnabled = javascriptEnabled;
    }

    /**
     * Stores the filter with ';' turned into ',', so the value cannot split a token of the option
     * string; null stays null.
     */
    public void setExcludeFilter(final String excludeFilter) {
        this.excludeFilter = (excludeFilter == null) ? null : excludeFilter.replace(
                ';', ',');
    }

    /**
     * Same ';' to ',' conversion as setExcludeFilter.
     */
    public void setIncludeFilter(final String includeFilter) {
        this.includeFilter = (includeFilter == null) ? null : includeFilter.replace(
                ';', ',');
    }

    public void setUpdateDefault(final boolean updateDefault) {
        this.updateDefault = updateDefault;
    }

    public void setMaxImages(final int maxImages) {
        this.maxImages = maxImages;
    }

    public void setMaxPages(final int maxPages) {
        this.maxPages = maxPages;
    }

    public void setMaxAssets(final int maxAssets) {
        this.maxAssets = maxAssets;
    }

    /**
     * For non-null input this does not call reset(), so tags missing from the string keep the
     * object's current values, except allowOnline, which is forced false when ";ALO" is absent.
     * Tokens are split on ';' and matched by their three-letter prefix. Unknown tokens such as V6
     * are skipped, and a tag that appears twice ends with the later value.
     */
    public void parseOptions(final String options) {
        if (options == null) {
            reset();
            return;
        }
        // For "V6;IMG0;ALO1;" the check finds ";ALO" and leaves allowOnline alone until the ALO1
        // token sets it true; for "V6;IMG0;" it becomes false. A string that begins with "ALO1"
        // has no leading ';', so the flag is first cleared and then set again by the token.
        if (options.indexOf(";ALO") < 0) {
            // no ALO flag: online not allowed
            this.allowOnline = false;
        }
        final StringTokenizer st = new StringTokenizer(options, ";");
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            if (token.startsWith("IMG")) {
                this.images = parseFlag(token);
            } else if (token.startsWith("CHK")) {
                this.checkLinks = parseFlag(token);
            } else if (token.startsWith("FLH")) {
                this.flashEnabled = parseFlag(token);
            } else if (token.startsWith("MAX")) {
                this.maxPages = parseIntValue(token);
            } else if (token.startsWith("UTD")) {
                this.updateDefault = parseFlag(token);
            } else if (token.startsWith("DEP")) {
                this.depth = parseIntValue(token);
            } else if (token.startsWith("MAS")) {
                this.maxAssets = parseIntValue(token);
            } else if (token.startsWith("MAI")) {
                this.maxImages = parseIntValue(token);
            } else if (token.startsWith("INC")) {
                final String value = valueAfterTag(token);
                this.includeFilter = (value == null) ? null : value.replace(
                        ';', ',');
            } else if (token.startsWith("EXC")) {
                this.excludeFilter = valueAfterTag(token);
            } else if (token.startsWith("JAV")) {
                this.javascriptEnabled = parseFlag(token);
            } else if (token.startsWith("CCB")) {
                this.cacheCookies = parseFlag(token);
            } else if (token.startsWith("EXT")) {
                this.externalLinks = parseFlag(token);
            } else if (token.startsWith("UAG")) {
                this.userAgentName = valueAfterTag(token);
            } else if (token.startsWith("ALO")) {
                this.allowOnline = parseFlag(token);
            } else if (token.startsWith("REC")) {
                this.recording = parseFlag(token);
            }
        }
    }

    public void setRecording(final boolean recording) {
        this.recording = recording;
    }

    public void setUserAgentName(final String userAgentName) {
        this.userAgentName = userAgentName;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Converts ';' to ',' on read, so values stored by parseOptions come back in the same form as
     * those stored through the setter.
     */
    public String getExcludeFilter() {
        return (excludeFilter == null) ? null : excludeFilter.replace(';', ',');
    }

    public String getIncludeFilter() {
        return includeFilter;
    }

    public int getMaxImages() {
        return maxImages;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public int getMaxAssets() {
        return maxAssets;
    }

    /**
     * Writes every flag and number in a fixed order, adds INC, EXC and UAG only when
     * StringUtils.isEmpty reports them non-empty, and ends each token with ';'. With reset()
     * defaults and no cookie caching the result is
     * "V6;IMG1;CHK0;MAX0;UTD1;DEP1;MAS0;MAI0;FLH0;EXT0;JAV1;CCB0;ALO1;REC0;". ALO is always
     * written, so parsing this string back keeps allowOnline as saved.
     */
    public String toOptionString() {
        String flag;
        final StringBuilder optionSB = new StringBuilder("V6;");
        flag = this.images ? "IMG1" : "IMG0";
        optionSB.append(flag);
        optionSB.append(";");
        flag = this.checkLinks ? "CHK1" : "CHK0";
        optionSB.append(flag);
        optionSB.append(";");
        optionSB.append("MAX" + this.maxPages);
        optionSB.append(";");
        flag = this.updateDefault ? "UTD1" : "UTD0";
        optionSB.append(flag);
        optionSB.append(";");
        optionSB.append("DEP" + this.depth);
        optionSB.append(";");
        optionSB.append("MAS" + this.maxAssets);
        optionSB.append(";");
        optionSB.append("MAI" + this.maxImages);
        optionSB.append(";");
        if (!StringUtils.isEmpty(this.includeFilter)) {
            optionSB.append((new StringBuilder("INC")).append(this.includeFilter).toString());
            optionSB.append(";");
        }
        // The setter has turned any ';' into ',', so the value cannot split the token.
        if (!StringUtils.isEmpty(this.excludeFilter)) {
            optionSB.append((new StringBuilder("EXC")).append(this.excludeFilter).toString());
            optionSB.append(";");
        }
        flag = this.flashEnabled ? "FLH1" : "FLH0";
        optionSB.append(flag);
        optionSB.append(";");
        flag = this.externalLinks ? "EXT1" : "EXT0";
        optionSB.append(flag);
        optionSB.append(";");
        flag = this.javascriptEnabled ? "JAV1" : "JAV0";
        optionSB.append(flag);
        optionSB.append(";");
        flag = this.cacheCookies ? "CCB1" : "CCB0";
        optionSB.append(flag);
        optionSB.append(";");
        if (!StringUtils.isEmpty(this.userAgentName)) {
            optionSB.append((new StringBuilder("UAG")).append(this.userAgentName).toString());
            optionSB.append(";");
        }
        flag = this.allowOnline ? "ALO1" : "ALO0";
        optionSB.append(flag);
        optionSB.append(";");
        flag = this.recording ? "REC1" : "REC0";
        optionSB.append(flag);
        optionSB.append(";");
        return optionSB.toString();
    }

    public String getUserAgentName() {
        return this.userAgentName;
    }

    /**
     * Returns null for no name, for "Default" and for any name not in the list, which leaves no
     * override. Each listed name maps to one fixed header string, and names must match exactly,
     * letter case included.
     */
    public String userAgentString() {
        if (this.userAgentName == null || this.userAgentName.equals("Default")) {
            return null;
        } else if (this.userAgentName.equals("Internet Explorer")) {
            return "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 7.1; Trident/5.0)";
        } else if (this.userAgentName.equals("Firefox")) {
            return "Mozilla/5.0 (X11; U; Linux i586; en-US; rv:5.0) Gecko/20100101 Firefox/5.0";
        } else if (this.userAgentName.equals("Chrome")) {
            return "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36";
        } else if (this.userAgentName.equals("Safari")) {
            return "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.20.25 (KHTML, like Gecko) Version/5.0.3 Safari/533.19.4";
        } else if (this.userAgentName.equals("iPhone")) {
            return "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
        } else if (this.userAgentName.equals("iPad")) {
            return "Mozilla/5.0 (iPad; U; CPU OS 3_2_1 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Mobile/7B405";
        } else if (this.userAgentName.equals("BlackBerry")) {
            return "Mozilla/5.0 (BlackBerry; U; BlackBerry 9850; en-US) AppleWebKit/534.11+ (KHTML, like Gecko) Version/7.0.0.115 Mobile Safari/534.11+";
        } else if (this.userAgentName.equals("IE Mobile")) {
            return "Mozilla/5.0 (compatible; MSIE 9.0; Windows Phone OS 7.5; Trident/5.0; IEMobile/9.0)";
        } else if (this.userAgentName.equals("Opera Mini")) {
            return "Opera/9.80 (J2ME/MIDP; Opera Mini/9.80 (J2ME/22.478; U; en) Presto/2.5.25 Version/10.54";
        } else if (this.userAgentName.equals("GoogleBot")) {
            return "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
        }
        return null;
    }

    public boolean isAllowOnline() {
        return allowOnline;
    }

    public boolean isExternalLinks() {
        return externalLinks;
    }

    public boolean isCheckLinks() {
        return checkLinks;
    }

    public boolean isCacheCookies() {
        return cacheCookies;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isImages() {
        return images;
    }

    public boolean isJavascriptEnabled() {
        return javascriptEnabled;
    }

    public boolean isUpdateDefault() {
        return updateDefault;
    }

    /**
     * Checks run in this order: null is refused; audio or video is refused while Flash is off;
     * images are refused while images are off; with both filters empty the URL passes. Otherwise
     * the lowercased URL must contain at least one space-separated include word, when an include
     * filter is set, and none of the exclude words.
     */
    public boolean matchesFilters(final String urlp) {
        if (urlp == null) {
            return false;
        }
        if (!flashEnabled && (WebUtils.isAudio(urlp) || WebUtils.isVideo(urlp))) {
            return false;
        }
        if (!images) {
            if (WebUtils.isImage(urlp)) {
                return false;
            }
        }
        if (StringUtils.isEmpty(this.includeFilter) && StringUtils.isEmpty(this.excludeFilter)) {
            return true;
        }
        // Example: with include "news sport" and exclude "video", ".../News/video1" contains
        // "news" and so is included, but it also contains "video", so the result is false;
        // ".../sport/live" passes.
        final String urllow = urlp.toLowerCase();
        boolean okIncluded = true;
        if (!StringUtils.isEmpty(this.includeFilter)) {
            okIncluded = false;
            final StringTokenizer st = new StringTokenizer(this.includeFilter.toLowerCase(), " ");
            while (st.hasMoreTokens() && !okIncluded) {
                if (urllow.contains(st.nextToken())) {
                    okIncluded = true;
                }
            }
        }
        if (okIncluded && !StringUtils.isEmpty(this.excludeFilter)) {
            final StringTokenizer st2 = new StringTokenizer(this.excludeFilter.toLowerCase(), " ");
            while (st2.hasMoreTokens() && okIncluded) {
                if (urllow.contains(st2.nextToken())) {
                    okIncluded = false;
                }
            }
        }
        return okIncluded;
    }

    /**
     * Delegates to matchesFilters with the URL's full string form.
     */
    public boolean matchesFilterUrl(final URL urlp) {
        return matchesFilters(urlp.toString());
    }

    /**
     * Checks only the media rule: audio and video are refused while Flash is off. Images and the
     * include and exclude filters are not consulted here.
     */
    public boolean allowsContentType(final URL urlp) {
        if (!flashEnabled) {
            final String urls = urlp.toString();
            if (WebUtils.isAudio(urls) || WebUtils.isVideo(urls)) {
                return false;
            }
        }
        return true;
    }

    public void setAllowOnline(boolean allowOnline) {
        this.allowOnline = allowOnline;
    }

    public void setExternalLinks(boolean externalLinks) {
        this.externalLinks = externalLinks;
    }

    public void setCheckLinks(boolean checkLinks) {
        this.checkLinks = checkLinks;
    }
}
