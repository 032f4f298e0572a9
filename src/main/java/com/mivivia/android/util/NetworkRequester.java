/*
 * Builds request URLs after a connectivity check and runs HTTP GETs, returning either raw text, a
 * saved file path or an XML handler's result. fetchParsed goes through buildUrl, fetch takes a
 * finished URL, and both end in execute, which shares one lazily created HttpClient per instance.
 */
package com.mivivia.android.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivivia.mytunes.MyTunesApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NetworkRequester {
	
	/**
	 * Static and shared by all instances: 1 after a failed check, 2 for Wi-Fi, 3 for any other
	 * connected or connecting network.
	 */
	private static int networkState = 0;
	protected String baseUrl = "";
	private HttpClient httpClient = null;
	
	protected boolean useDesktopAgent = false;
	protected String charset = "UTF-8";
	protected int timeout = 10000;
	
	
	public NetworkRequester() {
		
	}
	
	
	public NetworkRequester(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	
	public final void setBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
	}


	public final String buildUrl(final String spec, final List extraParams) throws Exception {
		// ensure that we have a network connection
		networkState = 1;
		ConnectivityManager manager = (ConnectivityManager)MyTunesApp.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				NetworkInfo.State value = info.getState();
				int type = info.getType();
				if (value == NetworkInfo.State.CONNECTED || value == NetworkInfo.State.CONNECTING) {
					networkState = (type == ConnectivityManager.TYPE_WIFI) ? 2 : 3;
				}
			}
		}
		// 2 = wifi, 3 = other connection
		if (networkState != 2 && networkState != 3) {
			throw new Exception("The network is unavailable.");
		}
		
		// build url
		StringBuilder buffer = new StringBuilder(this.baseUrl).append(spec);
		// Names are appended as given and only values are URL-encoded. Example: pairs (q, "a b")
		// and (n, "2") add "?q=a+b&n=2".
		if (extraParams != null && extraParams.size() > 0) {
			buffer.append('?');
			int i = 0;
			for (Iterator it = extraParams.iterator(); it.hasNext();) {
				if (i > 0) {
					buffer.append('&');
				}
				NameValuePair pair = (NameValuePair)it.next();
				buffer.append(pair.getName()).append('=');
				buffer.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				i++;
			}
		}
		return buffer.toString();
	}
	
	
	public String fetchParsed(final String spec, final List extraParams, XmlHandler handler) throws Exception {
		return execute(new HttpGet(buildUrl(spec, extraParams)), null, handler);
	}
	
	
	public String fetch(final String url, final DownloadHandler handler) throws Exception {
		return execute(new HttpGet(url), handler, null);
	}
	
	
	public final String execute(final HttpUriRequest request, final DownloadHandler downloadHandler, XmlHandler xmlHandler) throws Exception {
		
		// fetch url
		String result = null;
		Exception error = null;
		InputStream responseStream = null;
		InputStream uncompressedStream = null;
		try {
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
				// The timeout is read only here, so changing it after the first request has no
				// effect on this client.
				httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(timeout));
			}

			if (useDesktopAgent) {
				request.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.17) Gecko/20110420 Firefox/3.6.17");
			} else {
				request.setHeader("User-Agent", "MyTunes/1.x");
			}
			request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			request.setHeader("Accept-Language", "en-us,en;q=0.5");
			request.setHeader("Accept-Encoding", "gzip,deflate");
			request.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			request.setHeader("Keep-Alive", "115");
			request.setHeader("Connection", "keep-alive");
			request.setHeader("Cache-Control", "max-age=0");

			// execute request			
			HttpResponse response = null;
			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// A non-200 status is recorded and thrown after the streams are closed, not
				// straight away.
				error = new Exception("Service Error: Received status '" + response.getStatusLine() + "'.");
			} else {
				// check if response needs to be uncompressed
				Header encoding = response.getFirstHeader("Content-Encoding");
				if (encoding != null) {
					// Compressed bodies are wrapped in the matching decoder; any other encoding is
					// read as is.
					if (encoding.getValue().equals("gzip") || encoding.getValue().equals("x-gzip")) {
						uncompressedStream = new GZIPInputStream(response.getEntity().getContent());
					} else if (encoding.getValue().equals("deflate")) {
						uncompressedStream = new InflaterInputStream(response.getEntity().getContent());
					}
				}
				if (uncompressedStream == null) {
					uncompressedStream = response.getEntity().getContent();
				}  
				
				// check result handler
				if (downloadHandler != null) {
					if (!downloadHandler.accept(response)) {
						// Thrown inside the try, so the catch below rewraps it as "Service Error:
						// Invalid response.".
						throw new Exception("Invalid response.");
					}

					// create destination file
					File destinationFile = downloadHandler.getOutputFile();

					// download file
					int n;
					byte b[] = new byte[8192];    // store the data in the buffer
					OutputStream destinationStream = new FileOutputStream(destinationFile);
					try {
						n = uncompressedStream.read(b);
						// read returns -1 at end of stream, which ends the loop.
						while (n > 0) {
							destinationStream.write(b, 0, n);
							n = uncompressedStream.read(b);
						}
					} finally {
						destinationStream.close();
					}
					
					result = destinationFile.getPath();
					
				} else {
					// get charset of response
					Charset responseCharset = getCharset(response);
								
					if (xmlHandler != null) {
						// parse event-driven xml content
						InputStreamReader ir = new InputStreamReader(uncompressedStream, responseCharset);
						XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
						xpp.setInput(ir);
						XmlReader.parseXml(xpp, xmlHandler);
						result = xmlHandler.getResult();
					} else {
						// read as buffered text
						responseStream = new BufferedInputStream(uncompressedStream);
						// The \A delimiter makes next() return the whole body as one token; an
						// empty body makes it throw, which surfaces as a service error.
						Scanner s = new Scanner(responseStream, responseCharset.name()).useDelimiter("\\A");
						result = s.next();
					}
				}
			}
		} catch (ConnectTimeoutException e) {
			error = new Exception("Service Error: The remote service is unavailable.");
		} catch (Exception e) {
			// Every failure other than a connect timeout is rethrown with a "Service Error: "
			// prefix and the cause kept.
			error = new Exception("Service Error: " + e.getMessage(), e);
		} finally {
			try {
				// Closing the buffered wrapper also closes the stream it wraps, so only one close
				// is needed.
				if (responseStream != null) {
					responseStream.close();
				} else if (uncompressedStream != null) {
					uncompressedStream.close();
				}
			} catch (Exception e) { }
		}
		
		if (error != null) {
			throw error;
		}
		
		return result;
	}

	
	/**
	 * Uses the last charset= parameter of Content-Type, e.g. "text/xml; charset=utf-8" gives
	 * UTF-8. The configured charset applies only when the header exists without one; no header, or
	 * an unknown name that throws, falls back to the platform default.
	 */
	private Charset getCharset(HttpResponse response) {
		Charset result = null;
		try {
			Header contentType = response.getFirstHeader("Content-Type");
			if (contentType != null) {
				String parts[] = contentType.getValue().split(";");
				for (String part : parts) {
					part = part.trim();
					if (part.toLowerCase().startsWith("charset=")) {
						result = Charset.forName(part.substring(8).trim().toUpperCase());
					}
				}
				if (result == null) {
					result = Charset.forName(charset);
				}
			}
		} catch (Exception e) {
		}
		
		if (result == null) {
			result = Charset.defaultCharset();
		}
		
		return result;		
	}
	
}
