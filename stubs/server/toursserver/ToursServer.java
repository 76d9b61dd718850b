// Stand-in for the tours web server (www.tours.example and tours.example), which can't be had
// here. A small HTTP server on the JDK's com.sun.net.httpserver, on a free port of 127.0.0.1;
// start() points the JVM's proxy settings (http.proxyHost, http.proxyPort) at it, so the app's
// URLs stay as they are. It answers from catalogue.xml, news.rss and the tours/ folder beside it:
// the tour search, the view log, each tour's files, its media zip and the news feed.
package toursserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ToursServer {
	public static final int PAGE_SIZE = 2;
	private static final File DIR = new File("stubs/server/toursserver");

	private final HttpServer server;
	private final List<Element> tours = new ArrayList<Element>();

	private ToursServer() throws Exception {
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(DIR, "catalogue.xml")).getElementsByTagName("tour");
		for (int i = 0; i < list.getLength(); i++) {
			tours.add((Element) list.item(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ToursServer start() throws Exception {
		ToursServer s = new ToursServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** The current view count of a tour, as the search answers carry it. */
	public int numViews(int tourId) {
		return Integer.parseInt(text(tour(tourId), "numViews"));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/octet-stream";
		if (path.equals("/GeoTours/api/search.asp")) {
			body = search(query).getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else if (path.equals("/GeoTours/ajaxLogTourAction.asp") && "view".equals(query.get("action"))) {
			Element tour = tour(Integer.parseInt(query.get("tourId")));
			synchronized (this) {
				setText(tour, "numViews", String.valueOf(Integer.parseInt(text(tour, "numViews")) + 1));
			}
			body = "OK".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/GeoTours/news.rss")) {
			body = Files.readAllBytes(new File(DIR, "news.rss").toPath());
			type = "application/rss+xml";
		} else if (path.startsWith("/GeoTours/tours/") && path.endsWith("/media.zip")) {
			body = mediaZip(new File(DIR, path.substring("/GeoTours/".length(), path.length() - "/media.zip".length())));
		} else if (path.startsWith("/GeoTours/tours/") && new File(DIR, path.substring("/GeoTours/".length())).isFile()) {
			body = Files.readAllBytes(new File(DIR, path.substring("/GeoTours/".length())).toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The keyword matches name, description, location or category, ignoring case. With lat and
	 * lon the matches are sorted by distance from that point. One page of PAGE_SIZE tours.
	 */
	private String search(Map<String, String> query) {
		String keyword = query.getOrDefault("keywords", "").toLowerCase();
		List<Element> found = new ArrayList<Element>();
		for (Element tour : tours) {
			for (String field : new String[] { "name", "description", "location", "category" }) {
				if (text(tour, field).toLowerCase().contains(keyword)) {
					found.add(tour);
					break;
				}
			}
		}
		if (query.containsKey("lat") && query.containsKey("lon")) {
			double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
			found.sort(Comparator.comparingDouble(t -> Math.hypot(
					Double.parseDouble(t.getAttribute("lat")) - lat,
					(Double.parseDouble(t.getAttribute("lon")) - lon) * Math.cos(Math.toRadians(lat)))));
		}
		int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
		int totalPages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		int start = (page - 1) * PAGE_SIZE;
		int end = Math.min(found.size(), start + PAGE_SIZE);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		xml.append("<numResults>").append(found.size()).append("</numResults>");
		xml.append("<page>").append(page).append("</page>");
		xml.append("<totalPages>").append(totalPages).append("</totalPages>");
		xml.append("<start>").append(Math.min(start + 1, end)).append("</start>");
		xml.append("<end>").append(end).append("</end>");
		synchronized (this) {
			for (Element tour : found.subList(Math.min(start, end), end)) {
				xml.append("<tour>");
				for (Node n = tour.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						xml.append('<').append(n.getNodeName()).append('>')
								.append(n.getTextContent().replace("&", "&amp;").replace("<", "&lt;"))
								.append("</").append(n.getNodeName()).append('>');
					}
				}
				xml.append("</tour>");
			}
		}
		return xml.append("</results>\n").toString();
	}

	/** Zips the files of each waypoint folder of a tour as entries "waypointId/file". */
	private static byte[] mediaZip(File tourDir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] waypoints = tourDir.listFiles(File::isDirectory);
			for (File waypoint : waypoints == null ? new File[0] : waypoints) {
				for (File file : waypoint.listFiles(File::isFile)) {
					zip.putNextEntry(new ZipEntry(waypoint.getName() + "/" + file.getName()));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	private Element tour(int tourId) {
		for (Element tour : tours) {
			if (Integer.parseInt(text(tour, "id")) == tourId) {
				return tour;
			}
		}
		throw new IllegalArgumentException("no tour " + tourId);
	}

	private static String text(Element tour, String field) {
		return tour.getElementsByTagName(field).item(0).getTextContent();
	}

	private static void setText(Element tour, String field, String value) {
		tour.getElementsByTagName(field).item(0).setTextContent(value);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
}
