/*
 * Fetches web pages and files for offline reading and maps them to cache files on the device.
 * Pages go through fetchText, and files go through downloadFile, which calls openValidConnection.
 * Both paths pass the URL through toValidUrl, open it with openConnectionWithRetry, merge
 * Set-Cookie values with storeCookies, and follow 3xx responses by hand. Along redirects, cookies
 * and basic auth are forwarded only where isCookieScope and isSameOrigin allow. Bodies are
 * decompressed by Content-Encoding and then decoded into a StringBuilder or copied to a file, and
 * a Last-Modified check skips unchanged content. Shared state is the public maxRetries count, the
 * lazily built headerCache and the process-wide redirect switch that is turned off on every
 * connection.
 */
package it.bridelin.offline.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.DownloadRequest;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offlinepro.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class WebUtils
{
	/**
	 * Counts the extra attempts after the first. openConnectionWithRetry uses it for transient
	 * server statuses and downloadFile uses it for interrupted I/O. It is public and mutable, so a
	 * change affects every later call; with 3 there are at most 4 connection attempts.
	 */
	public static int maxRetries=3;
	
	/**
	 * Created on the first getDefaultHeaders call, after which the same instance is handed to
	 * every caller. Any caller that modifies it changes what later callers see.
	 */
	private static Map headerCache;

	/**
	 * The query is stripped before matching, so "report.docx?dl=1" gives true. Matching is
	 * case-sensitive, so ".DOCX" gives false. A null link stays null through stripQuery and gives
	 * false.
	 */
	public static boolean isDocument(String sLink)
	{
		sLink = WebUtils.stripQuery(sLink);
		if(sLink != null && (sLink.endsWith(".doc") || sLink.endsWith(".docx")
				|| sLink.endsWith(".ppt") || sLink.endsWith(".pptx")
				|| sLink.endsWith(".xls") || sLink.endsWith(".xlsx")
				|| sLink.endsWith(".zip") || sLink.endsWith(".rar")
				|| sLink.endsWith(".rtf") || sLink.endsWith(".apk")))
		{
			return true;
		}
		else
			return false;
	}

    /**
     * Rejects empty, fragment-only, quote-prefixed, mailto: and about: links; every other string
     * passes. The prefix checks are case-sensitive, so "MAILTO:x" counts as followable.
     */
    public static boolean isFollowableLink(String link)
    {
        if (!StringUtils.isEmpty(link) && !link.startsWith("#") && !link.startsWith("'")
                && !link.startsWith("mailto:") && !link.startsWith("about:"))
            return true;
        else
            return false;
    }

	/**
	 * Same rule as isDocument: query stripped, case-sensitive suffix match, and null gives false.
	 */
	public static boolean isVideo(String sLink)
	{
		sLink = WebUtils.stripQuery(sLink);
		if( sLink != null && (sLink.endsWith(".mp4") || sLink.endsWith(".3gp")
				|| sLink.endsWith(".wmv") || sLink.endsWith(".m4a")
				|| sLink.endsWith(".mkv") || sLink.endsWith(".acc")
				|| sLink.endsWith(".mpg") || sLink.endsWith(".mpeg")
				|| sLink.endsWith(".mpe") || sLink.endsWith(".avi") ))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Rewrites the URL for a few hosts, then loops: open, set headers, connect and read the
	 * status, repeating only for the listed transient statuses. It returns the last connection
	 * whatever its status, so callers must check the code themselves. IOExceptions from opening or
	 * connecting escape at once without a retry.
	 */
	private static URLConnection openConnectionWithRetry(URL urlLink, String cookies, SiteOptions siteOptions, String basicAuth, String referer) throws IOException
	{
		URLConnection theConn=null;
		boolean bRetry=true;
		int iRetry=WebUtils.maxRetries;
		
		// This is a static setting for all HttpURLConnection instances in the process. It makes
		// 3xx responses reach the manual redirect loops in openValidConnection and fetchText,
		// which decide on each hop whether cookies and credentials go along.
		HttpURLConnection.setFollowRedirects(false);

        try
        {
		    String sUrl=urlLink.toString();
		    if( (urlLink.getHost().contains("wap.bild.de") || urlLink.getHost().contains("mobile.time.com") || urlLink.getHost().contains("m.welt.de"))
		    		&& !sUrl.contains("emvAD") )
		    {
		    	// Add special dimensions parameters
				String sNewParms="emvAD="+OffLine.globals.width + "x" + OffLine.globals.height+"&emvcc=0&nbcol=0";
				if(sUrl.contains("?"))
				{
					urlLink = new URL(sUrl+"&"+sNewParms);
				}
				else
				{
					urlLink = new URL(sUrl+"?"+sNewParms);
				}
		    }
            else if(sUrl.contains("{width}") && sUrl.contains(".jp"))
            {
                urlLink = new URL(urlLink.toString().replace("{width}", "300"));
            }
        }
        catch(Exception e)
        {
            Log.e("OffLine", e.toString());
        }

		while(bRetry)
		{
			// The flag is cleared on each pass; only a troubled status with retries left sets it
			// again.
			bRetry=false;
			
			theConn = urlLink.openConnection();
			// Headers are set on a fresh connection each attempt, because a URLConnection cannot
			// be reused once it has connected.
			theConn.setRequestProperty("Content-type",              "application/x-www-form-urlencoded;charset=utf-8");
			// Advertising gzip and deflate obliges readers to decode by Content-Encoding, which
			// fetchText and downloadFile do.
			theConn.setRequestProperty("Accept-Encoding",			"gzip, deflate");
			theConn.setRequestProperty("Accept",    				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			theConn.setRequestProperty("Accept-Charset",            "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			if( referer != null )
				theConn.setRequestProperty("Referer",			    referer);

			if(siteOptions != null && siteOptions.userAgentString() != null)
			{
	            theConn.setRequestProperty("User-Agent", siteOptions.userAgentString());
			}
			else
			{
	            theConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.1; en-us; sdk Build/ERD79) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			}

			// Any non-null value adds the header, even an empty one. The bytes come from the
			// platform default charset.
			if( basicAuth != null )
            {
            	theConn.setRequestProperty("Authorization", "Basic " + (new String( Base64Encoder.encode( basicAuth.getBytes() ) ) ) );
            }

            // A timeout throws out of this method and is not retried; only status codes drive the
            // loop.
            theConn.setConnectTimeout(10000);
            theConn.setReadTimeout(30000);

            if( cookies != null )
    			theConn.setRequestProperty("Cookie", cookies);

			theConn.connect();
			
			// Non-HTTP connections report 200 here, so schemes such as file: pass straight
			// through.
			int nCode = WebUtils.getResponseCode(theConn);
            boolean bTrouble=false;
			try
			{
                // 200 counts as success. A 500 from a URL containing the listed marker is also
                // accepted, not retried. Every other status, including 3xx and most 4xx, leaves
                // bTrouble false and is returned as it is.
                if ((nCode == 200))
                {
                    bTrouble = false;
                } else if ((nCode == 500) && urlLink.toString().contains("translationnations"))
                {
                    bTrouble = false;
                } else
                {
                    // 500, 503, 504, 506, 507, 509, 510, 598, 599, 408 and 429 are retried.
                    if (nCode == 500 || nCode == 503 || nCode == 504 || nCode == 506 || nCode == 507 || nCode == 509 || nCode == 510 || nCode == 598
                            || nCode == 599 || nCode == 408 ||nCode==429 )
                {
                    bTrouble = true;;
                }
                }
			}
			catch(Exception e)
			{
				//
			}
			// The post-decrement lets iRetry values 3, 2 and 1 pass and stops at 0, giving 3
			// retries. After the final failure the failing connection is returned still connected.
			if( bTrouble )
			{
				// Server error
				bRetry = (iRetry-- > 0);
				if( bRetry )
				{
					disconnectQuietly(theConn);
					// The wait grows by 500 ms per retry: after the first failure iRetry is 2, so
					// 2500 + (3 - 2) * 500 = 3000 ms, then 3500 and 4000. An interrupt during the
					// sleep is swallowed.
					int nWaitInterval=(2500 + (WebUtils.maxRetries - iRetry) * 500);
					try { Thread.sleep(nWaitInterval); } catch(Exception e) {}
                }

            }
		}
		return theConn;
	}

	/**
	 * Cuts at the first '?' only when it is past position 0. "a.jpg?x=1" becomes "a.jpg" and
	 * "?x=1" is kept whole. A '#' fragment is not removed.
	 */
	public static String stripQuery(String sLink)
	{
		if(sLink == null)
			return sLink;

		int nIndex = sLink.indexOf('?');
		if(nIndex > 0)
			sLink = sLink.substring(0, nIndex);

		return sLink;
	}

	public static String stripTrailingSlash(String sLink)
	{
		if(sLink == null)
			return sLink;

		if(sLink.charAt(sLink.length() - 1) == '/')
			sLink = sLink.substring(0, (sLink.length() - 1));

		return sLink;
	}

	/**
	 * Reports failure by throwing LocalizedException, not by a return value. No active network, or
	 * one that is unavailable, gives error_no_network. WiFi, WiMAX and Ethernet count as WiFi; any
	 * other type throws error_no_wifi unless defaultToMobile is true.
	 */
	public static void checkConnectivity(Context context, boolean defaultToMobile)
	{
		Log.d("OffLine", "CheckConnectivity, onlyWiFi:"+(!defaultToMobile));
		// Check for a network connection.
		ConnectivityManager theCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo theConn = theCM.getActiveNetworkInfo();
		if(theConn == null || theConn.isAvailable() == false)
		{
			throw new LocalizedException(R.string.error_no_network);
		}

		boolean bOnWiFi = (ConnectivityManager.TYPE_WIFI == theConn.getType() || ConnectivityManager.TYPE_WIMAX == theConn.getType()
						|| ConnectivityManager.TYPE_ETHERNET == theConn.getType());

		if(!bOnWiFi && defaultToMobile == false)
		{
        	throw new LocalizedException(R.string.error_no_wifi);
		}
	}

    /**
     * Plain substring tests on the whole URL, so a listed fragment inside a query string also
     * matches. Null gives false. The first test returns true for one site before any ad pattern is
     * checked, so its URLs are never filtered.
     */
    public static boolean isNotAdUrl(String sUrl)
    {
        if(sUrl == null)
            return false;

        if(sUrl.contains("thenational."))
            return true;

        if(sUrl.contains("googlesyndication"))
            return false;

        if(sUrl.contains("beacon/impression"))
            return false;

        if(sUrl.contains("Special:BannerLoader"))
            return false;

        if(sUrl.contains("bidvertiser"))
            return false;


        if (sUrl.contains("googleads")
                || sUrl.contains("doubleclick") || sUrl.contains("googleadservices"))
            return false;

        if (sUrl.contains("syndication.twitter"))
            return false;

        if (sUrl.contains("facebook.com/plugins"))
            return false;

        if (sUrl.contains("twitter.com/widgets"))
            return false;

        if (sUrl.contains("wap.shabox.mobi"))
            return false;
        return true;
    }
	
	public static boolean checkUrlExists(String sUrl)
	{
        boolean bExists=false;
        if( !StringUtils.isEmpty(sUrl) )
        {
            if( !sUrl.toLowerCase().startsWith("http") )
            {
                sUrl = "http://"+sUrl;
            }

            try
            {
                URL url = new URL(sUrl);
                // Empty strings, not nulls, are passed for cookies, auth and referer, so those
                // headers are still set with empty values.
                URLConnection theConn = openConnectionWithRetry(toValidUrl(url), "", new SiteOptions(), "", "");
                int rc = getResponseCode(theConn);

                disconnectQuietly(theConn);

                if (rc/100 <= 3 || rc==401 || rc==403 || rc==503)
                    bExists = true;
            }
            catch (Exception ex)
            {
                Log.d ("OffLine", "checkUrlExists:"+ex);
            }
        }
		return bExists;
	}

	/**
	 * Reads the Set-Cookie list, trying the lower-case key and then the canonical one, and keeps
	 * each value only up to its first ';'. The new pair is merged into info.cookies: the first
	 * cookie, when info.cookies is null, is stored as it is. If the trimmed pair already appears
	 * as a substring of info.cookies, nothing changes.
	 */
	private static void storeCookies(LinkInfo info, URLConnection theConn)
	{
		Map hdrs=theConn.getHeaderFields();
		if( hdrs == null || hdrs.size() == 0)
		{
			return;
		}

		List cookies = (List) hdrs.get("set-cookie");
		if( cookies == null )
		{
			cookies=(List) hdrs.get("Set-Cookie");
			if( cookies == null )
				return;
		}

		java.util.Enumeration en = java.util.Collections.enumeration(cookies);
		while(en.hasMoreElements())
		{
			String sCookie=(String)en.nextElement();
			if( sCookie != null )
			{
				// Save the cookie string minus everything after ';'
				if(sCookie.indexOf(';') > 0)
					sCookie = sCookie.substring(0, sCookie.indexOf(';'));

				// Merge with existing string
				if( info.cookies != null )
				{
					if( sCookie != null && !info.cookies.contains(sCookie) )
					{
						// Both strings are split into name=value pairs inside a TreeMap, so a new
						// value replaces an old one of the same name. Example: "a=1;b=2" with
						// "b=3; Path=/" gives "a=1;b=3". Each token must contain '='; the split
						// uses the first one, so a value may hold further '='.
						StringTokenizer st=new StringTokenizer(info.cookies, ";");
						TreeMap<String,String> map=new TreeMap<String,String>();
						while( st.hasMoreTokens() )
						{
							String sKV=st.nextToken();
							int nIdx=sKV.indexOf("=");
							map.put(sKV.substring(0, nIdx), sKV.substring(nIdx + 1));
						}
						st = new StringTokenizer(sCookie, ";");
						while(st.hasMoreTokens())
						{
							String sKV=st.nextToken();
							int nIdx=sKV.indexOf("=");
							map.put(sKV.substring(0, nIdx), sKV.substring(nIdx + 1));
						}

						// Build a new String
						StringBuffer theBuffer=new StringBuffer();
						// TreeMap iteration puts the rebuilt string in name order, not in arrival
						// order.
						for(Map.Entry<String, String> pair : map.entrySet())
						{
							if( theBuffer.length() > 0 )
								theBuffer.append(";");
							theBuffer.append(pair.getKey()+"="+pair.getValue());
						}

						sCookie = theBuffer.toString();
					}
					else
					{
						// leave unchanged
						sCookie = info.cookies;
					}
				}

				info.cookies = sCookie;
			}
		}
	}

	private static boolean isSameOrigin(URL a, URL b)
	{
		int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
		int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& String.valueOf(a.getHost()).equalsIgnoreCase(String.valueOf(b.getHost()))
				&& portA == portB;
	}

	private static boolean isCookieScope(URL origin, URL target)
	{
		if("https".equalsIgnoreCase(origin.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol()))
			return false;
		return getRootDomain(origin).equalsIgnoreCase(getRootDomain(target));
	}

	/**
	 * Only HTTP connections have a disconnect; other connection types are left alone.
	 */
	private static void disconnectQuietly(URLConnection urlConn)
	{
		if(urlConn != null && urlConn instanceof HttpURLConnection)
		{
			((HttpURLConnection)urlConn).disconnect();
		}
	}

	/**
	 * Returns true only once the whole body has been copied to request.file. It returns false
	 * without connecting for an ad URL, and false whenever openValidConnection returns null. A
	 * null there covers an up-to-date file as well as an error status. InterruptedIOException,
	 * which includes socket timeouts, is retried up to maxRetries times after 1 s; other errors
	 * are not retried.
	 */
	public static boolean downloadFile(DownloadRequest request, Context context)
	{
		boolean bTryAgain=true;
		boolean bResult=false;
		OutputStream output = null;
		InputStream input = null;
		URLConnection urlConn = null;

            if( isNotAdUrl(request.url.toString()) )
            {
		    int nRetry=WebUtils.maxRetries;
			while(bTryAgain)
			{
				bTryAgain = false;

				try
				{
					// The connection is already connected, with a status below 300 and content
					// newer than the file.
					urlConn = openValidConnection(request);
					if(urlConn == null)
					{
						return false;
					}

					// We need the content encoding of the file
					String sContentEncoding = urlConn.getContentEncoding();

					// Set the request method if we are not simply fetching (HEAD, POST, etc)
					if(!"GET".equals(request.method) && urlConn instanceof HttpURLConnection)
					{
						((HttpURLConnection)urlConn).setRequestMethod(request.method);
					}
					
					// A target name with no dot gets its MIME type, from Content-Type refined by
					// Content-Disposition, recorded in LinkDatabase under the site id and file
					// name. This records the type where the name gives none.
					if( request.file.getName().indexOf(".") < 0 )
					{
						// Add files to DB without extension
		                String type = getContentMime(urlConn);
		                LinkDatabase linkDb = new LinkDatabase(context);
		    	        linkDb.open();
		    	        linkDb.saveUrl(request.siteId, request.file.getName(), type, null);
		    	        linkDb.close();
					}
					
					input = urlConn.getInputStream();
					
                        // Encoding names must match exactly and in this case; any other encoding
                        // is written raw. Unlike fetchText, "zip" is not treated as gzip here.
                        if (sContentEncoding != null && "gzip".equals(sContentEncoding))
                        {
                            // Try to find if we need to decompress
                            input = new GZIPInputStream(input);
                        }
                        else if (sContentEncoding != null && "deflate".equals(sContentEncoding))
                        {
                            input = new InflaterInputStream(input);
                        }

                        output = new FileOutputStream(request.file);
                        // nRead starts at 1 only to enter the loop, which copies 2048-byte chunks
                        // until read returns -1.
                        byte[] buffer = new byte[2048];

                        int nRead = 1;
                        while (nRead > 0)
                        {
                            nRead = input.read(buffer, 0, buffer.length);
                            if (nRead > 0)
                            {
                                output.write(buffer, 0, nRead);
                            }
                        }

					bResult =true;
					
				}
				catch(EOFException eof)
				{
					// EOF means the transfer was cut short; it is not retried and the result stays
					// false.
					if (input != null)
						Log.w("OffLine", "- DCI: "+request.url.toString()+" : "+eof.toString());
					else
						Log.w("OffLine", "- DCI: "+request.url.toString()+" : "+eof.toString());
					// Transfer interrupted
					bResult=false;
				}
				catch(java.io.InterruptedIOException iioe)
				{
					// Before the next attempt, the finally block closes this attempt's streams and
					// deletes its file, because bResult is still false.
					Log.e("OffLine", "InterruptedIOException downloading "+request.url+"; "+iioe.toString());
					// Server error
					bTryAgain = (nRetry-- > 0);
					if( bTryAgain )
					{
						try { Thread.sleep(1000); } catch(Exception e) {}
					}
				}
				catch(Exception ex)
				{
					// Any other failure is logged and ends the download with false.
					Log.e("OffLine", "Error downloading "+request.url+"; " + ex.toString());
				}
				finally
				{
					// Both branches close output, then input, then the connection, ignoring close
					// errors. The failure branch also deletes the file whenever output was opened.
					if(bResult)
					{
						// Always close output stream
						if( output != null )
						{
							try
							{
								output.flush();
								output.close();
							}
							catch(Exception ex)
							{
							}
						}
						
						if( input != null )
						{
							try 
							{
								input.close();
							}
							catch(Exception ex)
							{
							}
						}
						disconnectQuietly(urlConn);
					}
					else
					{
						if( output != null )
						{
							try
							{
								output.flush();
								output.close();
							}
							catch(Exception ex)
							{
							}
							// a part-written file would pass later for a downloaded one
							request.file.delete();
						}
						
						if( input != null )
						{
							try
							{
								input.close();
							}
							catch(Exception ex)
							{
							}
						}

						disconnectQuietly(urlConn);
					}
				}
			}
        }
		return bResult;
	}
	
	/**
	 * getCacheFile goes through getPageDir, so this check creates the page directory if it is
	 * missing.
	 */
	public static boolean hasCachedFile(Context context, long nPageId, String sUrl)
	{
		File theFile=getCacheFile(context, nPageId, sUrl);
		return theFile.exists();
	}

	/**
	 * Builds a new map on each call, with a wildcard CORS header and a content type guessed from
	 * the URL's extension.
	 */
	public static Map buildHeaders(String sUrl)
	{
		TreeMap<String, String> headers = new TreeMap<String, String>();
		headers.put("Access-Control-Allow-Origin", "*");
		headers.put("Content-Type", getMimeType(sUrl));

		return headers;
	}

	/**
	 * Guarantees a properly formatted url with a path, and trailing slash if needed.
	 * @param baseUrl base url
	 * @return new url
	 */
	public static URL normalizeBaseUrl(URL baseUrl)
	{
		try
		{
			// Build the base URL and clip file
			URL newUrl = new URL(baseUrl.getProtocol() + "://" + baseUrl.getAuthority() + baseUrl.getPath());

			// Append a trailing slash if needed
			String sFile = newUrl.getFile();
			if(sFile != null && sFile.indexOf(".") < 0 && !sFile.endsWith("/"))
			{
				newUrl = new URL(newUrl.toString() + "/");
			}

			return newUrl;
		}
		catch(MalformedURLException murle)
		{
			Log.e("OffLine", "MalformedURLException: "+murle.toString(), murle);
			// LocalizedException is unchecked, since this method declares no throws clause, so
			// callers are not forced to handle it.
			throw new LocalizedException(R.string.error_generic, "Unable to parse: " + baseUrl);
		}
	}

	/**
	 * Returns a connected connection whose status is below 300 and whose content is newer than
	 * request.file; otherwise it returns null. An existing non-empty file with link checking off
	 * returns null before any network use. Merged cookies live only in a local LinkInfo for the
	 * length of the redirect chain.
	 */
	public static URLConnection openValidConnection(DownloadRequest request) throws IOException
	{
		// Zero means no local copy, so any positive server Last-Modified counts as newer.
		long ifModifiedSince = 0;
		
		// Check for if-modified-since status
		if(request.file != null && request.file.exists() && request.file.length() > 0)
		{
			if(request.options.isCheckLinks() == false)
			{
				// No need to re-download the file
				return null;
			}

			ifModifiedSince = request.file.lastModified();
		}

		// Connect the first time
		URL fixedUrl=toValidUrl(request.url);
		URLConnection theConn;
		LinkInfo theLinkInfo=new LinkInfo();
		theLinkInfo.cookies = request.cookies;
		theConn = openConnectionWithRetry(fixedUrl, theLinkInfo.cookies, request.options, request.userInfo, request.referer);
		int nCode = WebUtils.getResponseCode(theConn);
		storeCookies(theLinkInfo, theConn);

		// Location is resolved against the current URL. With 5 hops allowed, a chain still
		// returning 3xx on the sixth response leaves nCode at 3xx, and the later check turns that
		// into null.
		if( nCode/100 == 3 )
		{
			URL originUrl = fixedUrl;
			int redirects = 5;
			while (nCode/100 == 3 && redirects-- > 0)
			{
				// redirect
				String loc = theConn.getHeaderField("Location");
				theLinkInfo.url = new URL(fixedUrl, loc);

				fixedUrl=theLinkInfo.url;
				disconnectQuietly(theConn);
				// Cookies go only within the cookie scope of the first URL. Basic auth goes only
				// to the same origin as the first URL. The referer is sent unchanged on every hop.
				theConn = openConnectionWithRetry(fixedUrl,
						isCookieScope(originUrl, fixedUrl) ? theLinkInfo.cookies : null,
						request.options,
						isSameOrigin(originUrl, fixedUrl) ? request.userInfo : null,
						request.referer);
				nCode = WebUtils.getResponseCode(theConn);
				
				storeCookies(theLinkInfo, theConn);
			}
		}

		// getLastModified gives 0 when the header is missing, and then the download always
		// proceeds. Example: a file time of 1000 with a server time of 900 gives null; a server
		// time of 1100 proceeds.
		if (nCode < 300)
		{
			long lSourceTime=theConn.getLastModified();		
			if( lSourceTime <= 0 || lSourceTime > ifModifiedSince )
			{
				// Proceed with the download
			}
			else
			{
				disconnectQuietly(theConn);
				theConn = null;
			}
		}
		else
		{
			disconnectQuietly(theConn);
			theConn = null;
		}
		
		return theConn;
	}

	/**
	 * Takes the charset parameter from Content-Type, defaulting to ISO-8859-1. Example:
	 * 'text/html; charset="UTF-8"' splits to ' charset="UTF-8"', is trimmed, loses its spaces and
	 * its first 8 characters, then loses its quotes, giving UTF-8. Names beginning with "MS"
	 * become big5.
	 */
	public static String getCharset(URLConnection urlConn)
	{
		String sCharset="ISO-8859-1";
		String line=urlConn.getContentType();
		if(line != null)
		{
			String[] parts = line.split(";");
			for(String sVal : parts)
			{
				sVal = sVal.trim();
				sVal = sVal.replace(" ", "");
				// Only the prefix is compared case-insensitively; the charset value keeps its
				// case.
				if(sVal.toLowerCase().startsWith("charset="))
				{
					sCharset = sVal.substring(8);
					sCharset = sCharset.replace("'", "");
					sCharset = sCharset.replace("\"", "");
					if( sCharset.startsWith("MS") )
						sCharset="big5";
					break;
				}
			}
		}
		
		// test encoding to see if it's really supported
		try
		{
			// Encoding a probe string checks that the platform supports the name; an unsupported
			// name falls back to UTF-8.
			@SuppressWarnings("unused")
			byte[] testBuffer =  "pippo".getBytes(sCharset);
		}
		catch(UnsupportedEncodingException e)
		{
			sCharset = "UTF-8";
		}

		// An empty charset falls back to ISO-8859-1.
		if(!StringUtils.isEmpty(sCharset))
		{
			sCharset = sCharset.trim();
		}
		else
			sCharset="ISO-8859-1";

		return sCharset;
	}

	public static String getRootDomain(URL theUrl)
	{
		String theHost=theUrl.getHost();
		if(StringUtils.isEmpty(theHost))
			return "";
		// Is there another dot before?
		int nIndex=theHost.lastIndexOf(".");
		// A result of 0 or below covers both no dot and a single leading dot such as ".com".
		if( nIndex <= 0 )
		{
			// Nothing found
			return theHost;
		}

		nIndex=theHost.lastIndexOf(".", nIndex-1);
		if( nIndex < 0 )
			return theHost;

		// nIndex points to the previous dot
		return theHost.substring(nIndex);
	}

	/**
	 * The directory for a page is the cache directory plus the page id, created on demand.
	 */
	public static File getPageDir(Context context, long nPageId)
	{
		File sdCard = CacheFiles.getCacheDir(context);
		File dir = new File(sdCard, nPageId+"");
		if(!dir.exists())
			dir.mkdirs();

		return dir;
	}

	public static File getCacheFile(Context context, long nPageId, String sUrl)
	{
		File theFile = null;
		File theDir=CacheFiles.getCacheDir(context);
		File thePageDir=getPageDir(context,nPageId);
		
		File theHtml=new File(thePageDir, "_h_.html");
		
		if( isMediaFile(sUrl))
		{
			String sExt = "";
			if(!StringUtils.isEmpty(sUrl))
			{
				sUrl = stripQuery(sUrl);
				int nLastDot = sUrl.lastIndexOf('.');
				if(nLastDot >= 0)
					sExt = sUrl.substring(nLastDot);
			}
			theFile = new File(thePageDir, "_h_.html"+sExt);
		}
		else
			theFile=theHtml;
		
		return theFile;
	}

	public static Uri getCacheUri(Context context, long nPageId, String sUrl)
	{
		Uri uResult=null;
		File theFile = getCacheFile(context, nPageId, sUrl);
		
		if( Build.VERSION.SDK_INT < 24 )
        {
            uResult = Uri.fromFile(theFile);
        }
        else
        {
            uResult=FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName()+".fileprovider", theFile);
		}
		return uResult;
	}

	/**
	 * Always a plain file: URL string, with no API-level switch, unlike getCacheUri.
	 */
	public static String getCacheFileUrl(Context context, long nPageId, String sUrl)
	{
		File theFile = getCacheFile(context, nPageId, sUrl);
		return "file://" + theFile.getAbsolutePath();
	}

	public static String getMimeType(String sURL)
	{
		String sExtension=null;
		
		// Get the file extension
		int nLastDot= sURL.lastIndexOf(".");
		if(nLastDot >= 0 && nLastDot < sURL.length() - 1)
		{
			sExtension = sURL.substring(nLastDot + 1).toLowerCase();
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
			if(type == null || type.length()==0)
				type="text/html";
			return type;
		}
		else if( sURL.length() > 0 && sURL.indexOf('?') >= 0 )
		{
			// force to html
			return "text/html";
		}
		else
		{
			// unknown
			return "text/html";
		}
	}
	
	/**
	 * Keeps the type before ';', or null when there is no Content-Type. For
	 * application/octet-stream, or any type containing "download", Content-Disposition is searched
	 * for known extensions. A PDF name gives application/pdf, while audio and video names give the
	 * bare words "audio" and "video", not full MIME types.
	 */
	public static String getContentMime(URLConnection urlConn)
	{
		String mime=urlConn.getContentType();
		if( mime != null )
		{
			String[] parts = mime.split(";");
			if(parts.length >= 1)
				mime = parts[0].trim();
			else
				mime = null;
		}

		if(mime != null && (mime.equals("application/octet-stream")
					|| mime.contains("download")))
		{
			try
			{
			    // Get the content Disposition
			    String sBase=urlConn.getHeaderField("Content-Disposition"); 
			    if(sBase!=null)
			    {
			    	Log.d("OffLine", "Mime: "+mime+"cDisp: "+sBase);
			    	if( sBase.contains(".pdf") )
			    	{
			    		mime = "application/pdf";
			    	}
			    	else if( sBase.contains(".mp3") || sBase.contains(".ogg") || sBase.contains(".wav") )
			    	{
			    		mime = "audio";
			    	}
			    	else if( sBase.contains(".mp4") || sBase.contains(".avi") || sBase.contains(".mpg") )
			    	{
			    		mime = "video";
			    	}
			    }
			}
			catch(Exception ex)
			{
				// ignore
			}
		}
		return mime;
	}

	/**
	 * Query stripped, case-sensitive suffix match, and null gives false.
	 */
	public static boolean isAudio(String sLink)
	{
		sLink = WebUtils.stripQuery(sLink);
		if( sLink != null && (sLink.endsWith(".mp3") || sLink.endsWith(".wav")
				|| sLink.endsWith(".mid") || sLink.endsWith(".midi")
				|| sLink.endsWith(".ogg") ))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Images and the five listed extensions are matched case-insensitively, but audio and video
	 * keep case-sensitive matching. So "pic.JPG" is media and "song.MP3" is not. PDFs count as
	 * media and therefore get their own cache file.
	 */
	public static boolean isMediaFile(String sLink)
	{
		if(StringUtils.isEmpty(sLink))
			return false;

		boolean bIsMedia = false;
		sLink = WebUtils.stripQuery(sLink);
        String sLowerCase = sLink.toLowerCase();

		if( isImage(sLink) || sLowerCase.endsWith(".avi") || sLowerCase.endsWith(".wmf") || sLowerCase.endsWith(".flv") || sLowerCase.endsWith(".swf")  || sLowerCase.endsWith(".pdf")
			|| isAudio(sLink) || isVideo(sLink) )
		{ 
			bIsMedia = true;
		}

		return bIsMedia;
	}

    /**
     * Shares one map across calls, holding only the CORS header and no Content-Type, unlike
     * buildHeaders.
     */
    public static Map getDefaultHeaders()
    {
    	if( headerCache == null )
    	{
    		headerCache = new TreeMap();
    		headerCache.put("Access-Control-Allow-Origin", "*");
    	}

    	return headerCache;
    }

	/**
	 * Non-HTTP connections are treated as 200. For HTTP, reading the code connects if needed and
	 * throws IOException on failure.
	 */
	static int getResponseCode(URLConnection urlConn) throws IOException
    {
        int nCode = 200;
        if(urlConn instanceof HttpURLConnection)
        {
            nCode = ((HttpURLConnection) urlConn).getResponseCode();
        }

		return nCode;

	}

	/**
	 * Appends a decoded page to the caller's builder without clearing it. It returns a LinkInfo
	 * with the merged cookies, the content type in name, the charset, and url set only after a
	 * redirect. Null means the page is not newer than nModifiedtime. An error status or I/O
	 * failure throws LocalizedException; EOF keeps the partial text and still returns rc.
	 */
	@SuppressLint("NewApi")
	public static LinkInfo fetchText(URL theUrl, long nModifiedtime, StringBuilder html, String cookies, SiteOptions siteOptions, String basicAuth, String referer)
	{
		URLConnection theConn=null;
		LinkInfo rc = new LinkInfo();
		rc.cookies = cookies;
		InputStream input = null;
		URL url=null;
		
		try
		{
			url = toValidUrl(theUrl);
			theConn=openConnectionWithRetry(url, rc.cookies, siteOptions, basicAuth, referer);
            int nCode = getResponseCode(theConn);
			storeCookies(rc,theConn);

			if( nCode/100 == 3 )
			{
				URL originUrl = url;
				// Up to 7 follow-up requests; a chain still in 3xx afterwards reaches the error
				// branch.
				int redirects = 7;
				while (nCode/100 == 3 && redirects-- > 0)
				{
					// redirect
					String loc = theConn.getHeaderField("Location");
					rc.url = new URL(url, loc);
					URL nextUrl = toValidUrl(rc.url);
					disconnectQuietly(theConn);
					theConn=openConnectionWithRetry(nextUrl,
							isCookieScope(originUrl, nextUrl) ? rc.cookies : null,
							siteOptions,
							isSameOrigin(originUrl, nextUrl) ? basicAuth : null,
							referer);
                    nCode = getResponseCode(theConn);
					storeCookies(rc,theConn);
                    url = rc.url;
				}
			}

            // The content type is read from the final hop before the status check.
            rc.name=getContentMime(theConn);

            // URLs with the listed marker skip the status check, matching
            // openConnectionWithRetry's acceptance of their 500 status, so such an error body is
            // read as the page.
            if( nCode < 300 || url.toString().contains("translationnations") )
			{
				// Proceed with the download
				long lSourceTime=theConn.getLastModified();		
				// With nModifiedtime 0, any positive server time downloads; a server time of 0 or
				// none always downloads.
				if( lSourceTime <= 0 || lSourceTime > nModifiedtime )
				{
					// Proceed with the download
				}
				else
				{
					disconnectQuietly(theConn);
					return null;
				}
				input = theConn.getInputStream();

                String content_encoding = theConn.getContentEncoding();
                if (content_encoding != null &&
                        ("gzip".equals(content_encoding) || "zip".equals(content_encoding)))
                {
                    // "zip" is accepted here as a gzip alias.
                    input = new GZIPInputStream(input);
                } else if (content_encoding != null &&
                        "deflate".equals(content_encoding))
                {
                    // zlib-wrapped deflate stream, as HTTP's "deflate" encoding is defined
                    input = new InflaterInputStream(input, new Inflater());
                }

                // Decoding uses the charset from Content-Type, or ISO-8859-1 when none is usable.
                rc.charset = WebUtils.getCharset(theConn);
                InputStreamReader reader = new InputStreamReader(input, rc.charset);

                char[] buffer = new char[2048];

                int nRead = 1;
                while (nRead > 0)
                {
                    nRead = reader.read(buffer, 0, buffer.length);
                    if (nRead > 0)
                    {
                        html.append(buffer, 0, nRead);
                    }
                }
				
			}
			else
			{
                // HTTP error
                Log.e("OffLine", "- "+url.toString()+" HTTP response: "+nCode);
				throw new LocalizedException(R.string.error_no_url, url.toString());
			}
		}
		catch(EOFException eof1)
		{
			// A cut-short body is not an error here: the text read so far stays in html and rc is
			// returned.
			if (input != null)
				Log.w("OffLine", "- GTWC - Eof: "+url.toString()+" : "+eof1.toString());
			else
				Log.w("OffLine", "- GTWC - Eof: "+url.toString()+" : "+eof1.toString());
		}
		catch(IOException ioex)
		{
			// An exception thrown inside a catch block is not caught by the later catches of the
			// same try, so this LocalizedException reaches the caller directly.
			Log.e("OffLine", "- GTWC - io : "+url.toString()+" : "+ioex.toString());
			throw new LocalizedException(R.string.error_no_url, url.toString());
		}
		catch(Exception e)
		{
			if(e instanceof LocalizedException) throw (LocalizedException) e; // the HTTP error above
			throw new LocalizedException(R.string.error_generic, url.toString());
		}
		finally
		{
			// Runs on every path, including the not-modified early return and all thrown errors,
			// so the caller never has to close the connection.
			if( input != null )
			{
				try
				{
					input.close();
				}
				catch(IOException ioe)
				{
				}
			}
			
			disconnectQuietly(theConn);
		}
		
		return rc;
	}

	/**
	 * Spaces become %20 before the UrlCodec pass. If any step throws, the error is logged and the
	 * original URL object is returned.
	 */
	public static URL toValidUrl(URL theOldUrl)
	{
		URL uResult=theOldUrl;
		try
		{
			String sUrl = theOldUrl.toString();
			if( sUrl.contains(" ") )
			{
				sUrl = sUrl.replace(" ", "%20");
			}
			sUrl = UrlCodec.encode(sUrl, "ISO-8859-1");
			uResult = new URL(sUrl);
		}
		catch(Exception e)
		{
			Log.e("OffLine", "Error getValidUrl:"+e);
		}
		return uResult;
	}

	/**
	 * The link is lower-cased, so ".PNG" matches. Any data:image URI counts whatever its ending.
	 */
	public static boolean isImage(String sLink)
	{
		boolean bIsImage = false;
		if(StringUtils.isEmpty(sLink))
		{
			return false;
		}
		sLink = WebUtils.stripQuery(sLink);
		sLink = sLink.toLowerCase();

		if( sLink.startsWith("data:image") || sLink.endsWith(".gif") || sLink.endsWith(".jpg")	|| sLink.endsWith(".jpeg") || sLink.endsWith(".png"))
		{
			bIsImage = true;
		}

		return bIsImage;
	}
	
	public static boolean isSameSite(URL oldUrl, URL newUrl, SiteOptions siteOptions)
	{
		String homeDomain = WebUtils.getRootDomain(oldUrl);
		String newDomain = WebUtils.getRootDomain(newUrl);

		if(siteOptions.isExternalLinks() || homeDomain.equalsIgnoreCase(newDomain))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
