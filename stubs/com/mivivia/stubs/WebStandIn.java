/*
 * Stand-in for the web services that the app calls over HTTP and that this machine cannot reach:
 * the MusicBrainz web service (musicbrainz.org/ws/2: recording search and release lookup), the
 * cover image host (images.amazon.com/images/P/<ASIN>.01._SCLZZZZZZZ_.jpg) and the error-report
 * server (www.reports.example/AMz46/error.php). One HTTP server on loopback, on port 80 that the
 * app's URLs use, tells them apart by the Host header; the tests' JVM maps those host names to
 * loopback through the hosts file stubs/web/hosts (-Djdk.net.hosts.file in surefire's argLine), so
 * the app's URLs stay as they are. Searches and lookups are computed from the small catalogue
 * stubs/web/catalogue.xml and answered in the web service's XML; the covers are the image files
 * beside it. Posted error reports are kept until the next start: reports() gives their messages.
 * Tests call start() before and stop() after.
 */
package com.mivivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WebStandIn {
	private static final File DIR = new File("stubs/web");
	/** A field term of a search query: field:"value". */
	private static final Pattern TERM = Pattern.compile("([\\w-]+):\"([^\"]*)\"");
	private static final List<String> reports = new ArrayList<>();
	private static HttpServer server;
	private static Element catalogue;

	private WebStandIn() {
	}

	/** Starts the server; while another test run on this machine holds port 80, it waits. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		catalogue = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(new File(DIR, "catalogue.xml")).getDocumentElement();
		synchronized (reports) {
			reports.clear();
		}
		long until = System.currentTimeMillis() + 180000;
		while (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			} catch (BindException busy) {
				if (System.currentTimeMillis() > until)
					throw busy;
				Thread.sleep(500);
			}
		}
		server.createContext("/", WebStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** The messages of the error reports posted since start(), oldest first. */
	public static List<String> reports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = x.getRequestURI().getRawPath();
			if (host.equals("musicbrainz.org") && path.equals("/ws/2/recording/"))
				reply(x, 200, "application/xml; charset=UTF-8", search(form(x.getRequestURI().getRawQuery(), "UTF-8")));
			else if (host.equals("musicbrainz.org") && path.startsWith("/ws/2/release/"))
				lookup(x, path.substring("/ws/2/release/".length()));
			else if (host.equals("images.amazon.com") && path.startsWith("/images/P/"))
				cover(x, path.substring("/images/P/".length()).split("\\.")[0]);
			else if (host.equals("www.reports.example") && path.equals("/AMz46/error.php") && x.getRequestMethod().equals("POST"))
				report(x);
			else
				reply(x, 404, "text/plain", "Not found");
		} catch (Exception e) {
			reply(x, 500, "text/plain", String.valueOf(e));
		} finally {
			x.close();
		}
	}

	/** Recordings whose artist, title and release match the query's terms, best first. */
	private static String search(Map<String, String> params) {
		Map<String, String> terms = new HashMap<>();
		Matcher m = TERM.matcher(params.getOrDefault("query", ""));
		while (m.find())
			terms.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
		List<Element> hits = new ArrayList<>();
		Map<Element, Integer> scores = new HashMap<>();
		for (Element artist : children(catalogue, "artist")) {
			for (Element recording : children(artist, "recording")) {
				int score = Math.min(match(terms.get("artist"), artist.getAttribute("name")),
						match(terms.get("recording"), recording.getAttribute("title")));
				int release = terms.containsKey("release") ? 0 : 100;
				for (Element r : children(recording, "release"))
					release = Math.max(release, match(terms.get("release"), r.getAttribute("title")));
				score = Math.min(score, release);
				if (score > 0) {
					hits.add(recording);
					scores.put(recording, score);
				}
			}
		}
		hits.sort((a, b) -> scores.get(b) - scores.get(a));
		int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
		StringBuilder xml = new StringBuilder(head()).append("<recording-list count=\"").append(hits.size()).append("\" offset=\"0\">");
		for (Element recording : hits.subList(0, Math.min(limit, hits.size()))) {
			Element artist = (Element) recording.getParentNode();
			xml.append("<recording id=\"").append(esc(recording.getAttribute("id"))).append("\" ext:score=\"")
					.append(scores.get(recording)).append("\"><title>").append(esc(recording.getAttribute("title")))
					.append("</title><artist-credit><name-credit><artist id=\"").append(esc(artist.getAttribute("id")))
					.append("\"><name>").append(esc(artist.getAttribute("name"))).append("</name></artist></name-credit></artist-credit>");
			List<Element> releases = children(recording, "release");
			xml.append("<release-list count=\"").append(releases.size()).append("\">");
			for (Element r : releases)
				xml.append("<release id=\"").append(esc(r.getAttribute("id"))).append("\">").append(releaseFields(r))
						.append("<release-group type=\"").append(esc(r.getAttribute("type"))).append("\"/>")
						.append("<medium-list count=\"1\"><medium><format>").append(esc(r.getAttribute("format")))
						.append("</format></medium></medium-list></release>");
			xml.append("</release-list></recording>");
		}
		return xml.append("</recording-list></metadata>").toString();
	}

	/** 100 for the same name, 60 for a name that holds the value, 0 for none; no term matches all. */
	private static int match(String value, String name) {
		if (value == null)
			return 100;
		String v = value.trim().toLowerCase(Locale.ROOT), n = name.toLowerCase(Locale.ROOT);
		return n.equals(v) ? 100 : n.contains(v) ? 60 : 0;
	}

	private static void lookup(HttpExchange x, String id) throws IOException {
		Element r = release("id", id);
		if (r == null) {
			reply(x, 404, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>Not Found</text></error>");
			return;
		}
		String asin = r.hasAttribute("asin") ? "<asin>" + esc(r.getAttribute("asin")) + "</asin>" : "";
		reply(x, 200, "application/xml; charset=UTF-8", head() + "<release id=\"" + esc(id) + "\">" + releaseFields(r)
				+ asin + "</release></metadata>");
	}

	private static void cover(HttpExchange x, String asin) throws IOException {
		Element r = release("asin", asin);
		if (r == null || !r.hasAttribute("cover")) {
			reply(x, 404, "text/plain", "Not found");
			return;
		}
		byte[] image = Files.readAllBytes(new File(DIR, r.getAttribute("cover")).toPath());
		x.getResponseHeaders().set("Content-Type", "image/jpeg");
		x.sendResponseHeaders(200, image.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(image);
		}
	}

	/** Keeps the message of a posted form; the form's charset is ISO-8859-1 unless it says another. */
	private static void report(HttpExchange x) throws IOException {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type);
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = form(body, m.find() ? m.group(1) : "ISO-8859-1");
		synchronized (reports) {
			reports.add(fields.get("message"));
			reply(x, 200, "text/plain", "Report " + reports.size() + " received.");
		}
	}

	private static Element release(String attribute, String value) {
		NodeList list = catalogue.getElementsByTagName("release");
		for (int i = 0; i < list.getLength(); i++)
			if (((Element) list.item(i)).getAttribute(attribute).equals(value))
				return (Element) list.item(i);
		return null;
	}

	private static String releaseFields(Element r) {
		return "<title>" + esc(r.getAttribute("title")) + "</title><status>" + esc(r.getAttribute("status")) + "</status><date>"
				+ esc(r.getAttribute("date")) + "</date><country>" + esc(r.getAttribute("country")) + "</country>";
	}

	private static String head() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\""
				+ " xmlns:ext=\"http://musicbrainz.org/ns/ext#-2.0\">";
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name))
				list.add((Element) nodes.item(i));
		return list;
	}

	private static Map<String, String> form(String encoded, String charset) {
		Map<String, String> map = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.Charset.forName(charset)));
			}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type.startsWith("text/plain") ? "text/plain; charset=UTF-8" : type);
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}
}
