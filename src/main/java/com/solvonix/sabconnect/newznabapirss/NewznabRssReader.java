/*
 * Fetches a Newznab search address over HTTP or HTTPS and streams the body through a SAX parser
 * whose FeedHandler fills a new NewznabRssFeed. The handler keeps one current NewznabRssItem
 * between an item's start and end tags. Child text is gathered into one shared buffer and assigned
 * at each end tag, while newznab:attr and newznab:response values are read from attributes at
 * start tags. Finished items are appended to the feed in document order.
 */
package com.solvonix.sabconnect.newznabapirss;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Reads a Newznab search answer (RSS 2.0 with newznab:attr extensions) into a NewznabRssFeed
public class NewznabRssReader {

	// A 301 (an http address of an https-only indexer; HttpURLConnection does not follow a change of
	// scheme) is thrown as an Exception with the message "301"; a Newznab <error> answer as a SAXException.
	public static NewznabRssFeed read(URL url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) con;
			https.setSSLSocketFactory(trustAllContext().getSocketFactory());
			https.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		con.setRequestProperty("User-Agent", "sabconnect/1.0");
		con.setRequestProperty("Accept", "*/*");
		// Connecting may take up to 20 s and each read up to 30 s; a timeout comes out of read as
		// an exception, not as an empty feed.
		con.setConnectTimeout(20000);
		con.setReadTimeout(30000);
		try {
			// Checked before getInputStream so the 301 is reported as itself; statuses of 400 and
			// up make getInputStream throw an IOException instead.
			if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
				throw new Exception("301");
			InputStream in = con.getInputStream();
			try {
				NewznabRssFeed feed = new NewznabRssFeed();
				// Parsing runs on the caller's thread, and an <error> answer aborts it through the
				// handler's SAXException, so no partial feed is returned.
				SAXParserFactory.newInstance().newSAXParser().parse(in, new FeedHandler(feed));
				return feed;
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}

	static SSLContext trustAllContext() throws Exception {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		} };
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAll, new SecureRandom());
		return sc;
	}

	private static class FeedHandler extends DefaultHandler {
		private final NewznabRssFeed feed;
		/**
		 * SimpleDateFormat is not thread-safe, so each handler owns one; Locale.US keeps English
		 * day and month names parseable on devices set to other languages.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		/**
		 * Cleared at every start tag and read at every end tag, so it holds the text of leaf
		 * elements such as title and link.
		 */
		private final StringBuilder text = new StringBuilder();
		/**
		 * Non-null only between <item> and </item>, so channel-level title and link are ignored by
		 * endElement.
		 */
		private NewznabRssItem item;

		FeedHandler(NewznabRssFeed feed) {
			this.feed = feed;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			text.setLength(0);
			// Drops any prefix, so newznab:attr matches as attr whatever prefix the feed declares;
			// with no colon, indexOf gives -1 and the whole name is kept.
			String name = qName.substring(qName.indexOf(':') + 1);
			if (qName.equals("error"))
				throw new SAXException("Newznab error " + attrs.getValue("code") + ": " + attrs.getValue("description"));
			else if (qName.equals("item"))
				item = new NewznabRssItem();
			else if (name.equals("response") && attrs.getValue("total") != null)
				feed.TotalItems = Integer.parseInt(attrs.getValue("total").trim());
			else if (name.equals("attr") && item != null)
				setAttr(attrs.getValue("name"), attrs.getValue("value"));
		}

		private void setAttr(String name, String value) {
			// An attr without a name is skipped; names missing from the switch are dropped, and a
			// repeated name keeps its last value.
			if (name == null)
				return;
			switch (name) {
				case "category": item.category = value; break; // the last (most specific) one wins
				case "size": item.size = value; break;
				case "grabs": item.grabs = value; break;
				case "comments": item.comments = value; break;
				case "rating": item.rating = value; break;
				case "coverurl": item.coverurl = value; break;
				case "imdbtitle": item.imdbtitle = value; break;
				case "imdb": item.imdb = value; break;
				case "backdropcoverurl": item.backdropurl = value; break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (item == null)
				return;
			String value = text.toString().trim();
			if (qName.equals("item")) {
				feed.getRssItems().add(item);
				// Reset so elements after this item and before the next one are not written into
				// it.
				item = null;
			} else if (qName.equals("title"))
				item.title = value;
			else if (qName.equals("link"))
				item.link = value;
			else if (qName.equals("guid"))
				item.guid = value;
			else if (qName.equals("pubDate")) {
				try {
					// An unparseable date is printed and leaves pubDate null, and the item is
					// still added.
					item.pubDate = dateFormat.parse(value);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
