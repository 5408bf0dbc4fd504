/*
 * Downloads an HTML page and scrapes it for links, returning each newly found absolute link once
 * as a key-value pair. getLinks calls fetchPage, which sets headers, cookies and basic auth, and
 * reads the body only for a 200 text/html response. extractLinks then runs up to four regex passes
 * over a flattened copy of the page. Every candidate goes through processLink, which also pulls
 * out URLs nested inside another URL, and then through addResolvedLink, which resolves it against
 * the page's final URL and records it in visitedLinks. visitedLinks lives as long as the instance,
 * so links seen by an earlier call are skipped later, while cancel sets a flag checked after
 * connecting and in every match loop.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.net.Uri;
import android.util.Base64;

import com.soltevo.android.config.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class LinkFetcher {

	private final String sourceUrl;
	/**
	 * Held in a field rather than a local so cancel() can disconnect the request in progress from
	 * another thread.
	 */
	private HttpURLConnection connection;
	private boolean cancelled;
	private static String LOG_TAG = "LinkGetter";
	private boolean followRedirects;
	/**
	 * Keys and values are both the resolved link; nothing here clears it, so it keeps growing
	 * across calls on the same instance.
	 */
	public Hashtable<String,String> visitedLinks;
	private Pattern anchorPattern;
	private Pattern hrefPattern;
	private Pattern anchorHrefPattern;
	private Pattern quotedPattern;

	public class PageResult {
		public String content;
		String url;
	}

	public LinkFetcher(String url, boolean followRedirects) {
		this.sourceUrl = url;
		// Matches one whole anchor element with a double-quoted href; (?i) makes the tag and
		// attribute names case-insensitive, and since '.' stops at the newlines added by
		// normalizeHtml, a match stays within one anchor.
		anchorPattern = Pattern.compile("<(?i)a\\b[^>]*(?i)href=\"[^>]*>(.*?)</a>");
		// Captures an href value between two spaces, e.g. ' href=/a.zip ' gives '/a.zip'; quoted
		// values are discarded by the caller.
		hrefPattern =  Pattern.compile(" href=(.*?) ");
		// Group 1 is the href value inside single or double quotes, group 2 the anchor text.
		anchorHrefPattern = Pattern.compile("<a\\b[^>]*?href=[\"']([^'\"]+?)[\"'][^>]*?>(.*?)</a>", Pattern.CASE_INSENSITIVE);
		quotedPattern = Pattern.compile("\"(.*?)\"");
		this.visitedLinks = new Hashtable<String,String>();

		this.followRedirects = followRedirects;
	}
	
	/**
	 * Sets the header only when both user and password are present, e.g. "user" and "pw" are sent
	 * as Base64 of "user:pw"; NO_WRAP keeps the encoded value on one line, which a header
	 * requires.
	 */
	public static void applyCredentials(HttpURLConnection conn, StringPair credentials) {
		if((credentials.first != null) && (credentials.second != null)) {
			String bHeader = credentials.first + ":" + credentials.second;
			String basicAuth = "basic "+  Base64.encodeToString(bHeader.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", basicAuth);
		}

	}
	
	/**
	 * Leaves content and url null unless the response is 200 with text/html; 401 throws
	 * OkyException, 301/302/303 only show a toast, and any other status throws a generic
	 * Exception.
	 */
	public PageResult fetchPage(Activity act, String url, String userAgent, boolean followLocation, String[] headers, StringPair credentials) throws Exception {
		final PageResult res = new PageResult();
		final URL uri = new URL(url);
		connection = null;
		InputStream in = null;
		long t0 = System.currentTimeMillis();
		try {
			connection = (HttpURLConnection) uri.openConnection();
			UiUtils.logDebug(LOG_TAG,"Executing URL = " + url);
			String cookie;

			String connectionUrl = connection.getURL().toString();
			// Cookies stored for this URL are sent only when the instance was built with
			// followRedirects set.
			if (followRedirects) {
				cookie = CookieUtils.getCookie2(connectionUrl);
				connection.setRequestProperty("Cookie", cookie);
			}

			connection.setRequestProperty("User-Agent", userAgent);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Connection", "close");

			connection.setReadTimeout(15000 /* milliseconds */);
			connection.setConnectTimeout(15000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);

			if (headers != null) {
				for (int m = 0; m < headers.length; m++) {
					if (headers[m] != null) {
						String name = headers[m].substring(0, headers[m].indexOf("="));
						String value = headers[m].substring(headers[m].indexOf("=") + 1);
						UiUtils.logDebug(LOG_TAG,"Adding header: " + name + "=" + value);
						connection.setRequestProperty(name, value);
					} else {
						m = headers.length;
					}
				}
			}

			if(credentials != null) {
				applyCredentials(connection, credentials);
			}
			
			// The connection follows redirects it accepts by itself, so the 301/302/303 branch
			// below only sees the ones it declines.
			connection.setInstanceFollowRedirects(true);

			UiUtils.logDebug(LOG_TAG,"Connecting: "+url);
			connection.connect();
			UiUtils.logDebug(LOG_TAG,"Connected: "+url);

			// cancel() may have run while connect() was blocking, so stop before reading the
			// response.
			if (cancelled) {
				throw new Exception("Connection canceled");
			}

			long t1 = System.currentTimeMillis();
			int status = connection.getResponseCode();
			UiUtils.logDebug(LOG_TAG,"Response Code = " + status);

			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) { //Need Login Info
				throw new OkyException();
			} else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
					|| connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
					|| connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
				// Nothing is requested here; after the toast the method returns the empty result
				// once the finally block has closed the connection.
				String redirectUrl = connection.getHeaderField("Location");
				UiUtils.showShortCenterToast(act,act.getResources().getString(R.string.urlRedirectionResubmit));
			}  else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentType = connection.getHeaderField("Content-Type");

				// Non-HTML responses return the empty result without reading the body.
				if(!contentType.startsWith("text/html")) {
					UiUtils.logDebug(LOG_TAG,"Not a webpage: " + url);
					UiUtils.showShortTopToast(act,act.getResources().getString(R.string.notWebPage));
					try {
						connection.disconnect();
						InputStream error = connection.getInputStream();
						if(error!=null) {
							error.close();
						}
					} catch (Exception e2) {
						UiUtils.logError(LOG_TAG,"Error while getting link closing stream: " + e2);
						e2.printStackTrace();
					}
					return res;
				}

				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
					UiUtils.logDebug(LOG_TAG,"Response Link Results Header Key : " + entry.getKey() + " ,Value : " + entry.getValue());
				}

				String msg = connection.getResponseMessage();
				StringBuilder response = new StringBuilder("");
				UiUtils.logDebug(LOG_TAG,"Reading stream: " + url);
				in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				long t2 = 0;
				// t2 is taken when the first line arrives, giving time to first byte; '\n' is
				// re-added because readLine strips line terminators.
				for (boolean firstByte = true; (line = reader.readLine()) != null; ) {
					if (firstByte) {
						t2 = System.currentTimeMillis();
						firstByte = false;
					}
					response.append(line);
					response.append("\n");
				}

				if(AppConfig.dumpFetchedPages) {
					UiUtils.logDebug(LOG_TAG, response.toString());
					FileUtils.writeTextToFile("/mnt/sdcard/dbg2.html", response.toString());
				}

				if (status != HttpURLConnection.HTTP_OK) {
					throw new Exception("Error getting url: " + status +" : " + msg);
				}

				UiUtils.logDebug(LOG_TAG,"Read stream: " + url);
				res.content = response.toString();
				// The connection's URL after any followed redirects, which becomes the base for
				// resolving relative links.
				res.url = connection.getURL().toString();

				long t3 = System.currentTimeMillis();

				// All three times are measured from t0, taken before the connection was opened.
				UiUtils.logInfo(LOG_TAG,"Time to Connect (ms): " + url + "=" + (t1 - t0));
				UiUtils.logInfo(LOG_TAG,"Time to First Byte (ms): " + url + "=" + (t2 - t0));
				UiUtils.logInfo(LOG_TAG,"Time to Download Total (ms): " + url + "=" + (t3 - t0));
			} else {
				// Error Code
				String resError = connection.getResponseCode() + ": " + connection.getResponseMessage();
				UiUtils.logError(LOG_TAG,"Could not Connect to get Content Disposition: " + resError);
				throw new Exception("Could not get Links: " + resError);
			}

		} catch (Exception e) {
			UiUtils.logError(LOG_TAG,"Error while getting link: " + e);
			e.printStackTrace();
			// Rethrown after logging so callers get the original exception, while finally still
			// closes the stream and the connection.
			throw e;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e2) {
					UiUtils.logError(LOG_TAG,"Error while getting link closing stream: " + e2);
					e2.printStackTrace();
				}
			}

			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e2) {
				UiUtils.logError(LOG_TAG,"Error while getting link closing stream: " + e2);
				e2.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Puts each anchor on its own line: newlines become spaces, a newline goes after each </a> or
	 * </A>, then all backslashes are dropped, e.g. 'x\n<a href="\/f">F</a>' becomes 'x <a
	 * href="/f">F</a>\n'.
	 */
	private String normalizeHtml(String inHtml) {
		StringBuilder html = new StringBuilder(inHtml.toString().replace("\n"," ").replaceAll("</a>","</a>\n").replaceAll("</A>","</A>\n"));
		if(AppConfig.dumpFetchedPages) {
			UiUtils.logDebug(LOG_TAG, html.toString());
			FileUtils.writeTextToFile("/mnt/sdcard/dbg2a.html", html.toString());
		}
		html = new StringBuilder(html.toString().replace("\\",""));
		if(AppConfig.dumpFetchedPages) {
			UiUtils.logDebug(LOG_TAG, html.toString());
			FileUtils.writeTextToFile("/mnt/sdcard/dbg2c.html", html.toString());
		}
		return html.toString();
	}

	/**
	 * Resolves links against page.url, the final URL, rather than the requested one; gives an
	 * empty list when no content was read.
	 */
	public ArrayList<KeyValuePair> getLinks(Activity act, String url, String userAgent, boolean followLocation, String[] headers, StringPair credentials, ArrayList<String> customUrls) throws Exception {
		ArrayList<KeyValuePair> results = new ArrayList<KeyValuePair>();
		PageResult page = fetchPage(act, url, userAgent, followLocation, headers, credentials);
		if(page != null && page.content != null) {
			results = extractLinks(page.content, followLocation, page.url, customUrls);
		}
		return results;
	}

	/**
	 * Passes A and B always run and passes C and D only with followLocation; because each pass
	 * records its links in visitedLinks, later passes skip what earlier ones found.
	 */
	public ArrayList<KeyValuePair> extractLinks(String pageContent, boolean followLocation, String url, ArrayList<String> customUrls) {
		ArrayList<KeyValuePair> results = new ArrayList<KeyValuePair>();
		StringBuilder html = new StringBuilder(normalizeHtml(pageContent));
		Pattern p = null;
		Matcher m = null;
		String attrs;
		// Search for the matching string corresponding to the pattern defined
		p = anchorPattern;
		m = p.matcher(html.toString());
		while (m.find() && !cancelled) {
			try {
				// Get matching string
				attrs = m.group();
				// Prepare regular expression for matching contents of href
				// attribute
				Matcher m2 = anchorHrefPattern.matcher(attrs);
				// Search for the href attribute
				if (m2.find()) {
					// Group 1 is the quoted href value.
					String link = m2.group(1);
					if(m2.group(2).startsWith("<")) {
					}
					if(link.indexOf("\"") > 0)
						link = link.substring(0,link.indexOf("\""));

					UiUtils.debugLog(LOG_TAG,"Found Link Pattern A: " + link);
					processLink(link, url, visitedLinks, results);
				}
			} catch (Exception e) {
				if(AppConfig.debugLogging) e.printStackTrace();
			}
		}
		p = hrefPattern;
		m = p.matcher(html.toString());
		while (m.find() && !cancelled) {
			String link = m.group(1);
			UiUtils.logDebug(LOG_TAG,"Found Pattern B HREF match: [" + link +"]");
			// Quoted values belong to pass A, so this pass keeps only bare ones.
			if(link.startsWith("\"") || link.startsWith("'"))
				continue;
			processLink(link, url, visitedLinks, results);
		}

		if(followLocation) {
			p = Pattern.compile("\\b(https?|ftp|rtsp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
			m = p.matcher(html.toString());
			while (m.find() && !cancelled) {
				try {
					String embeddedLink = m.group();
					UiUtils.debugLog(LOG_TAG,"Found Pattern C embedded Link: " + embeddedLink);
					processLink(embeddedLink, url, visitedLinks, results);
				} catch (Exception e) {
					if(AppConfig.debugLogging) e.printStackTrace();
				}
			}

			p = quotedPattern;
			m = p.matcher(html.toString());
			while (m.find() && !cancelled) {
				// Pass D takes each double-quoted string cut at its first delimiter, e.g.
				// '"files/a.zip);x"' gives 'files/a.zip'.
				String candidate = trimAtDelimiter(m.group(1));
				if (candidate.startsWith("http://") || candidate.startsWith("https://") || candidate.startsWith("ftp://") || candidate.startsWith("rtsp://")) {
					UiUtils.logDebug(LOG_TAG,"Found path Pattern D seems to be an absolute link: " + candidate);
					processLink(candidate, url, visitedLinks, results);
				} else {
					// A relative candidate needs a slash and a dot and must not start with '.', so
					// 'files/a.zip' is kept while '../a.zip' and 'a.zip' are dropped.
					if(candidate.contains("/") && candidate.contains(".") && !candidate.startsWith(".")) {
						//eg. Relative path on web domain
						processLink(candidate, url, visitedLinks, results);
					}
				}
			}
		}
	
		// Custom URLs are appended as given, with key set and value left null, unless they already
		// appear in visitedLinks; they are neither resolved nor recorded there.
		if(customUrls != null) {
			for (String customUrl : customUrls) {
				if (!visitedLinks.contains(customUrl)) {
					KeyValuePair customItem = new KeyValuePair();
					customItem.key = customUrl;
					results.add(customItem);
				}
			}
		}
	

		return results;
	}

	private void processLink(String link, String url, Hashtable<String,String> visited, ArrayList<KeyValuePair> results) {
		String nestedLink;
		int position1 = link.indexOf("http://",1); //Ignore First position 0
		int position2 = link.indexOf("https://",1);
		int position3 = link.indexOf("ftp://",1);
		// indexOf returns -1 when a scheme is absent, hence the > 0 guards before taking the
		// minimum.
		if(position2 > 0) {
			position1 = position1 > 0 ? Math.min(position1,position2) : position2;
		}
		if(position3 > 0) {
			position1 = position1 > 0 ? Math.min(position1,position3) : position3;
		}
		if(position1 > 0) {
			nestedLink = link.substring(position1);
			UiUtils.debugLog(LOG_TAG, "Found Pattern C embedded nested Link: " + nestedLink);
			addResolvedLink(nestedLink, url, results);
			if(!link.contains("?")) {
				String nestedLinkWithoutParams = ByteUtils.extractRawName(link.substring(position1));
				UiUtils.debugLog(LOG_TAG, "Found Pattern C embedded nested Link without params: " + nestedLinkWithoutParams);
				addResolvedLink(nestedLinkWithoutParams, url, results);
			}
		}
		addResolvedLink(link, url, results);
	}
	
	private void addResolvedLink(String link, String url, ArrayList<KeyValuePair> results) {
		if (link != null) {
			if (isNavigable(link)) {
				if (link.length() < 1024) {
					link = resolveUrl(url, link);
					if (link != null) {
						if (!visitedLinks.containsKey(link)) {
							addLinkItem(link, url, visitedLinks, results);
						}
					}
				}
			}
		}
	}

	/**
	 * The value is whatever ByteUtils.decodeFileName gives for the link, and the link is marked
	 * visited at once so later duplicates are skipped.
	 */
	private void addLinkItem(String link, String url, Hashtable<String,String> visited, ArrayList<KeyValuePair> results) {
		UiUtils.debugLog(LOG_TAG,"Adding Link: " + link);
		KeyValuePair usrItem = new KeyValuePair();
		usrItem.key = link;
		usrItem.value = ByteUtils.decodeFileName(link);
		visited.put(usrItem.key,usrItem.key);
		results.add(usrItem);
	}

	private String trimAtDelimiter(String inStr) {
		int len = inStr.length();
		String[] delimiters = new String[]{")","]",";",  " ", "+", ",", "\'","}"};
		for(int i = 0; i < delimiters.length; i++) {
			int pos = inStr.indexOf(delimiters[i]);
			if(len > pos && pos != -1) {
				len = inStr.indexOf(delimiters[i]);
			}
		}
		return inStr.substring(0,len);
	}

	private boolean isNavigable(String s) {
		// matches() must cover the whole string and is case-sensitive, so only lower-case
		// 'javascript:' and 'mailto:' prefixes are rejected.
		return !(s.matches("javascript:.*|mailto:.*"));
	}

	private String resolveUrl(String root, String url) {

		Uri baseUri = Uri.parse(root);
		try {
			if (url.startsWith("https://") || url.startsWith("http://")
					|| url.startsWith("ftp://")) {
			} else if (root.startsWith("http://")
					|| root.startsWith("https://")) {
				if (url.startsWith("//")) {
					url = Uri.parse(root).getScheme() + ":" + url;
				} else if (url.startsWith("/")) {
					//Absolute path: keep only scheme, host and port of the root
					Uri uri = Uri.parse(root);
					String domainPort = uri.getHost();
					// getPort() is -1 when the root names no port, so the default port is not
					// written out.
					if(uri.getPort() > 0)
						domainPort = domainPort + ":" + uri.getPort();
					String domainPortScheme = uri.getScheme() + "://" + domainPort;
					url = domainPortScheme + url;
				} else if (root.lastIndexOf("/") <= 7) {
					url = root + "/" + url;
				} else if (root.lastIndexOf("/") > 7) {
					url = root.substring(0, root.lastIndexOf("/")) + "/" + url;
				} else
					url = null;
			} else
				url = null;
		} catch (Exception e) {
			UiUtils.logError(LOG_TAG,e.toString());
			url = null;
		}
		return url;
	}

	/**
	 * The cancelled flag is never reset, so the instance stays cancelled; disconnect() runs on a
	 * new thread so cancel() returns without waiting for it.
	 */
	public void cancel() {
		cancelled = true;
		if (connection != null) {
			UiUtils.logDebug(LOG_TAG,"Disconnecting");
			Thread t1 = new Thread(new Runnable() {
				    @Override
				    public void run() {
				        try {
				            connection.disconnect();
				        } catch (Exception e) {
				            // No logging a occasional exception due to connections
				            // closed
				        }
				    }
				});
				t1.start();
				UiUtils.logDebug(LOG_TAG,"Disconnected");
		}
	}
}
