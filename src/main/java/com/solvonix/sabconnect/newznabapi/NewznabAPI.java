/*
 * Fetches a Newznab server's capabilities XML and parses it into ServerProperties. GetProperties
 * builds the request from ServerURL and APIKey, opens a plain or HTTPS connection, and parses the
 * response with DOM. It then hands the parsed document to GetMaxLimit and GetCategories, which
 * both look under the document's first child node. Parser, SAX and IO errors are logged and
 * swallowed, so callers get no signal of failure beyond what ends up in ServerProperties.
 */
package com.solvonix.sabconnect.newznabapi;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NewznabAPI {
	public NewznabServerProperties ServerProperties = new NewznabServerProperties();
	public String ServerURL = "";
	public String APIKey = "";
	public Boolean DefaultToIMDbTab = false;
	public Boolean EnhancedSpotweb = false;
	
	public NewznabAPI(String server_url, String apikey)
	{
		ServerURL = server_url;
		APIKey = apikey;
	}
	
	public void GetProperties()
	{
		// Replaced before any network work, so a fetch that fails before parsing leaves a fresh,
		// empty properties object rather than the earlier result.
		ServerProperties = new NewznabServerProperties();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		HttpURLConnection con = null;
		try {
			builder = factory.newDocumentBuilder();
		// The key is appended as is; with ServerURL "S" and key "K" the request goes to
		// "S/api?t=caps&apikey=K".
		URL url = new URL(ServerURL + "/api?t=caps&apikey=" + APIKey);

		if (url.getProtocol().toLowerCase().equals("https")) {
			 trustAllHosts();
			  HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			  https.setHostnameVerifier(DO_NOT_VERIFY);
			  con = https;
			} else {
			  con = (HttpURLConnection) url.openConnection();
			}
		con.setRequestProperty("User-Agent", "nzb360/1.0");
		con.setRequestProperty("Accept", "*/*");

		// Lets the connection answer from a cache, so a repeated call may not hit the server.
		con.setUseCaches(true);
		con.connect();
		InputSource source = new InputSource(con.getInputStream());
	    Document doc = builder.parse(source);
	    
	    GetMaxLimit(doc);
	    GetCategories(doc);
	    
		} catch (ParserConfigurationException e) {
		      Log.e("ERROR:  ", e.getLocalizedMessage());
		    } catch (SAXException e) {
		      Log.e("ERROR:  ", e.getLocalizedMessage());
		    } catch (IOException e) {
		      Log.e("ERROR:  ", e.getLocalizedMessage());
		    } finally {
		      // con is still null when the URL is malformed, because MalformedURLException is an
		      // IOException thrown before any connection is opened.
		      if (con != null) {
		        con.disconnect();
		      }
		    }
	}
	private static void trustAllHosts() {
	    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	          public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	            return new java.security.cert.X509Certificate[] {};
	          }

	          public void checkClientTrusted(X509Certificate[] chain,
	                  String authType) throws CertificateException {
	          }

	          public void checkServerTrusted(X509Certificate[] chain,
	                  String authType) throws CertificateException {
	          }
	        }
	      };

	      try {
	          SSLContext sc = SSLContext.getInstance("TLS");
	          sc.init(null, trustAllCerts, new SecureRandom());
	          HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	}
	
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	      return true;
	    }
	};
	
	/**
	 * Finds the "limits" element among the first node's children and stores its "max" attribute as
	 * a string, unparsed.
	 */
	private void GetMaxLimit(Document doc)
	{
    	Node limitNode;
		limitNode = XMLHelper.getNode("limits", doc.getChildNodes().item(0).getChildNodes());
		ServerProperties.MaxLimit = XMLHelper.getNodeAttr("max", limitNode);
	}
	
	/**
	 * Each child of "categories" becomes a top-level category, and each of its children becomes a
	 * subcategory, so only two levels are read.
	 */
	private void GetCategories(Document doc)
	{
	    	Node catNode;
			catNode = XMLHelper.getNode("categories", doc.getChildNodes().item(0).getChildNodes());
			
			 for (int j = 0; j < catNode.getChildNodes().getLength(); j++) {
				 // NewznabCategory is an inner class, so every instance must be created through
				 // the ServerProperties object it belongs to.
				 NewznabServerProperties.NewznabCategory cat = ServerProperties.new NewznabCategory();

				 try{
					 cat.Name = XMLHelper.getNodeAttr("name", catNode.getChildNodes().item(j));
					 cat.ID = XMLHelper.getNodeAttr("id", catNode.getChildNodes().item(j));
				 }
				 catch(Exception ee)
				 {
					 // A child whose name or id lookup throws is skipped entirely, along with
					 // anything nested under it.
					 continue;
				 }
				 for (int k = 0; k < catNode.getChildNodes().item(j).getChildNodes().getLength(); k++) {
					 try{
						 NewznabServerProperties.NewznabCategory subcat = ServerProperties.new NewznabCategory();
						 subcat.Name = XMLHelper.getNodeAttr("name", catNode.getChildNodes().item(j).getChildNodes().item(k));
						 subcat.ID = XMLHelper.getNodeAttr("id", catNode.getChildNodes().item(j).getChildNodes().item(k));
						 cat.Subcategories.add(subcat);
					 }
					 catch(Exception ee)
					 {
					 }
				 }
				 ServerProperties.Categories.add(cat);
			 }
	}
	
}
