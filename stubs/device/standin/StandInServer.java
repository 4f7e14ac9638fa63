/*
 * StandInServer: a local stand-in for the three remote services the caller-ID app talks to,
 * the lookup API (/lookup), the subscription service (/subscription) and the version feed
 * (/version). Used by the start and by the tests; runnable on its own from the repo root:
 *   java stubs/device/standin/StandInServer.java [port]
 * Plain JDK only. The lookup really matches the requested number against stubs/listings.xml,
 * the version feed serves stubs/feed.xml as is; both files are re-read on every request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {
	public static final int PORT = 47086;
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String NS = "xmlns:wp=\"http://localhost/wp\"";

	private final int port;
	private final File listings;
	private final File feed;
	private HttpServer server;
	private ExecutorService executor;

	public StandInServer(int port, File listings, File feed) {
		this.port = port;
		this.listings = listings;
		this.feed = feed;
	}

	public StandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			switch (path) {
				case "/lookup" -> send(ex, 200, "text/xml", lookup(query(ex).get("phone")));
				case "/subscription" -> send(ex, 200, "text/xml", subscription());
				case "/version" -> send(ex, 200, "text/xml", Files.readString(feed.toPath(), StandardCharsets.UTF_8));
				case "/renew" -> send(ex, 200, "text/html", "<html><body><p>The subscription can be renewed on your phone.</p></body></html>\n");
				default -> send(ex, 404, "text/plain", "Not found: " + path + "\n");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", "Stand-in error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Digits only; an 11-digit number starting with 1 loses the 1. */
	static String normalise(String number) {
		String digits = number == null ? "" : number.replaceAll("\\D", "");
		return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
	}

	String lookup(String phone) throws Exception {
		String wanted = normalise(phone);
		StringBuilder found = new StringBuilder();
		if (!wanted.isEmpty()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			NodeList entries = factory.newDocumentBuilder().parse(listings).getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				if (!wanted.equals(normalise(entry.getAttribute("number")))) {
					continue;
				}
				for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element listing && listing.getTagName().equals("wp:listing")) {
						write(found, listing, "    ");
					}
				}
			}
		}
		StringBuilder out = new StringBuilder(XML_HEAD).append("<wp:response ").append(NS).append(">\n");
		if (found.length() == 0) {
			out.append("  <wp:result wp:code=\"No Data Found\"/>\n");
		} else {
			out.append("  <wp:result wp:code=\"Found Data\"/>\n");
			out.append("  <wp:listings>\n").append(found).append("  </wp:listings>\n");
		}
		return out.append("</wp:response>\n").toString();
	}

	/** Writes an element indented; parents start with a newline, leaves hold their text, empties self-close. */
	private static void write(StringBuilder out, Element el, String indent) {
		out.append(indent).append('<').append(el.getTagName());
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		boolean hasElements = false;
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			hasElements |= n instanceof Element;
		}
		String text = el.getTextContent().trim();
		if (hasElements) {
			out.append(">\n");
			for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element child) {
					write(out, child, indent + "  ");
				}
			}
			out.append(indent).append("</").append(el.getTagName()).append(">\n");
		} else if (!text.isEmpty()) {
			out.append('>').append(escape(text)).append("</").append(el.getTagName()).append(">\n");
		} else {
			out.append("/>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String subscription() {
		return XML_HEAD + "<wp:subscription " + NS + ">\n"
			+ "  <wp:status>2</wp:status>\n"
			+ "  <wp:daysleft>0</wp:daysleft>\n"
			+ "  <wp:url>http://localhost:" + port + "/renew</wp:url>\n"
			+ "</wp:subscription>\n";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new StandInServer(port, new File("stubs/listings.xml"), new File("stubs/feed.xml")).start();
		System.out.println("StandInServer listening on http://localhost:" + port + "/ (lookup, subscription, version)");
	}
}
