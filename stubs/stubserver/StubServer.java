// Small working replacement for the app's web service (webservice.booking.example and
// data.service.example), the postcode service (api.pro6pp.nl) and the crash report URL, which
// can't be had here. The app's hosts stay in its code; the JVM's http.proxyHost/http.proxyPort
// send them here, so requests arrive with absolute URIs and are told apart by path and action.
// The web service is reached over https: https.proxyPort (the port after this one) takes the
// proxy's CONNECT and leads it to a TLS server with a certificate for the app's hosts, made once
// by keytool in target/stubserver.p12, which the JVM's javax.net.ssl.trustStore names.
// It keeps customers, a small fleet around Amsterdam, rides, favourites and language files in
// memory and answers in the XML that the app's parse handlers read.
// Start: java -cp target/classes stubserver.StubServer [port] [folders of language files...]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** A taxi company; its partner code adds it to a customer's favourites. */
	static class Company {
		long id;
		String name, phone, city, partnerCode;
		int eurosigns, rating, vehicle, green;
		double lat, lon;
	}

	static class Taxi {
		long id, driverId;
		Company company;
		String plate, brand, type, color, driver, driverPhone;
		int capacity, year;
		double lat, lon;
		boolean branded;
		Long reservedBy;
		Ride ride;
	}

	static class Stand {
		long id;
		Company company;
		String name, street, number, postcode, city;
		double lat, lon;
	}

	static class Customer {
		long id;
		String name, phone, email, lang, phoneId;
		final List<Long> favourites = new ArrayList<Long>();
		final List<String> messages = new ArrayList<String>();
	}

	static class Ride {
		long id;
		Customer customer;
		String address, city, comment, status = "matching", ratingText;
		double lat, lon;
		int persons, rating;
		long moved = System.currentTimeMillis();
		Date pickup;
		boolean share, removed;
		Taxi taxi, wanted;
	}

	private static final String[] STEPS = { "matching", "accepted", "active", "arrived", "client_pickup", "completed" };
	private static final double NEAR_KM = 15;
	/** A ride moves on one status a poll, and at most once a second, however often the app polls. */
	private static final long STEP_MS = 1000;

	private static final String KEYSTORE = "target/stubserver.p12", PASSWORD = "stubserver";
	private static final String HOSTS = "dns:webservice.booking.example,dns:webservice.backend.example,"
			+ "dns:webservice.ridehail.example,dns:webservice.ridehub.example";

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;
	/** The language files that the server holds, by language code; the first is the default. */
	private final Map<String, File> languageFiles = new LinkedHashMap<String, File>();
	private final List<Company> companies = new ArrayList<Company>();
	private final List<Taxi> taxis = new ArrayList<Taxi>();
	private final List<Stand> stands = new ArrayList<Stand>();
	private final Map<Long, Customer> customers = new HashMap<Long, Customer>();
	private final Map<Long, Ride> rides = new LinkedHashMap<Long, Ride>();
	private final Map<String, String[]> places = new TreeMap<String, String[]>();
	private final List<String> crashReports = new ArrayList<String>();
	private long nextId = 1000, nextMessageId = 1;

	public StubServer(int port, File... langDirs) throws IOException {
		for (File dir : langDirs)
			for (File f : dir.listFiles())
				if (f.isFile()) {
					Matcher m = Pattern.compile("<entry key=\"language_short\">([^<]*)</entry>")
							.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					if (m.find())
						languageFiles.put(m.group(1), f);
				}
		fleet();
		tunnel = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			tunnel.close();
			throw e;
		}
		server.createContext("/", this::handle);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		tlsServer.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File[] dirs = new File[Math.max(1, args.length - 1)];
		for (int i = 0; i < dirs.length; i++)
			dirs[i] = new File(args.length > i + 1 ? args[i + 1] : "res/raw");
		StubServer s = new StubServer(port, dirs);
		s.start();
		System.out.println("Stub server on 127.0.0.1:" + port);
	}

	public void start() {
		server.start();
		tlsServer.start();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					new Thread(() -> connect(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignore) {
		}
	}

	/** The server's key and certificate for the app's hosts, made by keytool on the first start. */
	private static SSLContext tls() throws IOException {
		File store = new File(KEYSTORE);
		try {
			if (!store.exists()) {
				store.getParentFile().mkdirs();
				new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
						"-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "stub",
						"-keyalg", "RSA", "-validity", "36500", "-dname", "CN=stubserver", "-ext", "SAN=" + HOSTS)
						.inheritIO().start().waitFor();
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** A proxy CONNECT: answered, then its bytes go both ways between the client and the TLS server. */
	private void connect(Socket client) {
		try (Socket c = client; Socket tls = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, last = 0; (b = in.read()) != -1 && !(b == '\n' && last == '\n');)
				if (b != '\r')
					last = b;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> pipe(in, tls));
			up.start();
			pipe(tls.getInputStream(), c);
			up.join();
		} catch (IOException | InterruptedException ignore) {
		}
	}

	private static void pipe(InputStream in, Socket out) {
		try {
			in.transferTo(out.getOutputStream());
			out.shutdownOutput();
		} catch (IOException ignore) {
		}
	}

	public synchronized List<String> getCrashReports() {
		return new ArrayList<String>(crashReports);
	}

	private void fleet() {
		company("Amstel Taxi", "0201234567", "Amsterdam", "12345", 2, 4, 3, 2, 52.3700, 4.8950);
		company("Grachten Cars", "0207654321", "Amsterdam", "23456", 3, 5, 4, 3, 52.3650, 4.8850);
		company("Haarlem Taxi", "0231112233", "Haarlem", "34567", 1, 3, 2, 4, 52.3810, 4.6370);
		String[][] cars = { { "Mercedes", "E-klasse", "zwart" }, { "Toyota", "Prius", "wit" }, { "Volkswagen", "Touran", "grijs" } };
		String[] drivers = { "Jan de Vries", "Fatima El Amrani", "Piet Bakker", "Sanne Visser", "Ahmed Yilmaz", "Kees Smit" };
		for (int i = 0; i < 6; i++) {
			Taxi t = new Taxi();
			t.id = 100 + i;
			t.driverId = 200 + i;
			t.company = companies.get(i % companies.size());
			t.brand = cars[i % 3][0];
			t.type = cars[i % 3][1];
			t.color = cars[i % 3][2];
			t.plate = String.format("%02d-TX-%02d", 10 + i, 30 + i);
			t.driver = drivers[i];
			t.driverPhone = "06" + (12345670 + i);
			t.capacity = i % 3 == 2 ? 7 : 4;
			t.year = 2008 + i;
			t.branded = i % 2 == 1;
			t.lat = t.company.lat + 0.0006 * (i - 2.5);
			t.lon = t.company.lon + 0.0025 * ((i % 3) - 1);
			taxis.add(t);
		}
		for (Company c : companies) {
			Stand s = new Stand();
			s.id = 300 + c.id;
			s.company = c;
			s.name = "Standplaats " + c.city;
			s.street = c.city.equals("Haarlem") ? "Stationsplein" : "Leidseplein";
			s.number = "1";
			s.postcode = c.city.equals("Haarlem") ? "2011LR" : "1017PT";
			s.city = c.city;
			s.lat = c.lat - 0.002;
			s.lon = c.lon - 0.003;
			stands.add(s);
		}
		places.put("Amsterdam", new String[] { "Damrak", "Dam", "Kalverstraat", "Keizersgracht", "Leidseplein", "Prinsengracht", "Rokin" });
		places.put("Amstelveen", new String[] { "Amsterdamseweg", "Stadsplein", "Van der Hooplaan" });
		places.put("Haarlem", new String[] { "Grote Markt", "Stationsplein", "Zijlstraat" });
		places.put("Hoofddorp", new String[] { "Kruisweg", "Raadhuisplein" });
	}

	private void company(String name, String phone, String city, String code, int euro, int rating, int vehicle,
			int green, double lat, double lon) {
		Company c = new Company();
		c.id = companies.size() + 1;
		c.name = name;
		c.phone = phone;
		c.city = city;
		c.partnerCode = code;
		c.eurosigns = euro;
		c.rating = rating;
		c.vehicle = vehicle;
		c.green = green;
		c.lat = lat;
		c.lon = lon;
		companies.add(c);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Map<String, String> p = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), p);
			parse(body, p);
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/acra"))
				answer = crashReport(body);
			else if (path.endsWith("/suggest"))
				answer = suggest(p);
			else
				answer = action(p.get("action"), p);
		} catch (Exception e) {
			answer = error("lang:error_message_connection");
			e.printStackTrace();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && !p.containsKey(pair.substring(0, eq)))
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private synchronized String crashReport(String report) {
		crashReports.add(report);
		System.out.println("crash report: " + report);
		return "<response><result>true</result></response>";
	}

	private synchronized String action(String action, Map<String, String> p) throws Exception {
		if (action == null)
			return error("lang:error_message_connection");
		switch (action) {
		case "validateCostumer":
			return validateCustomer(p);
		case "updateCostumerDetails":
			return updateCustomer(p);
		case "getLanguages":
			return languages();
		case "getLanguageFileCustomerApp":
			return languageFile(p.get("lang"));
		case "getFreeAreaTaxi":
			return freeArea(p);
		}
		// A ride is known by its id; the app removes one without naming the customer.
		Ride r = rides.get(parseLong(p.get("rit_id")));
		Customer c = r != null && !p.containsKey("client_id") ? r.customer : customer(p);
		if (c == null)
			return error("lang:error_message_connection");
		switch (action) {
		case "requestNieuweRitAanvraag":
			return requestRide(c, p);
		case "preMatchTaxi":
		case "freeFromPreMatch":
			return preMatch(c, p, action.equals("preMatchTaxi"));
		case "clientAppPoll":
			return poll(c);
		case "getFriendlyCompany":
			return favourites(c);
		case "addFriendlyCompany":
			return addFavourite(c, p.get("code"));
		case "deleteFriendlyCompany":
			c.favourites.remove(Long.valueOf(p.get("company_id")));
			return ok("");
		}
		if (r == null || r.customer != c)
			return error("lang:error_message_empty_rit");
		switch (action) {
		case "getRit":
		case "getRitStatus":
			return ok(ride(r, true));
		case "resendRitAanvraag":
			r.status = "matching";
			r.removed = false;
			return ok("<rit_id>" + r.id + "</rit_id>");
		case "ritClientRemoved":
		case "blockRitClient":
			// The customer removed the ride, or confirmed its final status: it is polled no more.
			if (!r.status.equals("completed") && !r.status.equals("refused") && !r.status.equals("canceled"))
				setStatus(r, "canceled");
			r.removed = true;
			return ok(ride(r, true));
		case "insertRitRating":
			r.rating = Integer.parseInt(p.get("rating"));
			r.ratingText = p.get("rating_text");
			return ok("<rit_id>" + r.id + "</rit_id>");
		case "getTaxiSharUrl":
			return ok("<taxishareUrl>http://webservice.booking.example/share/" + r.id + "-"
					+ Long.toString(r.id * 7919 + c.id, 36) + "</taxishareUrl>");
		}
		return error("lang:error_message_connection");
	}

	private Customer customer(Map<String, String> p) {
		return customers.get(parseLong(p.get("client_id")));
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return -1;
		}
	}

	private String validateCustomer(Map<String, String> p) {
		if (empty(p.get("contactpersoon")) || empty(p.get("email")))
			return error("lang:message_velden_verplicht");
		Customer c = new Customer();
		c.id = nextId++;
		c.name = p.get("contactpersoon");
		c.phone = p.get("tel");
		c.email = p.get("email");
		c.lang = p.containsKey("lang") ? p.get("lang") : "nl";
		c.phoneId = p.get("phone_id");
		customers.put(c.id, c);
		return ok("<client_id>" + c.id + "</client_id>");
	}

	private String updateCustomer(Map<String, String> p) {
		Customer c = customer(p);
		if (c == null)
			return error("lang:error_message_connection");
		if (p.containsKey("contactpersoon"))
			c.name = p.get("contactpersoon");
		if (p.containsKey("telefoon"))
			c.phone = p.get("telefoon");
		if (p.containsKey("email"))
			c.email = p.get("email");
		if (p.containsKey("lang"))
			c.lang = p.get("lang");
		if (p.containsKey("phone_id"))
			c.phoneId = p.get("phone_id");
		return ok("");
	}

	/** The phone id (push token) and details that the server holds for a customer. */
	public synchronized String[] getCustomer(long id) {
		Customer c = customers.get(id);
		return c == null ? null : new String[] { c.name, c.phone, c.email, c.lang, c.phoneId };
	}

	/** The status, rating and rating text that the server holds for a ride. */
	public synchronized String[] getRide(long id) {
		Ride r = rides.get(id);
		return r == null ? null : new String[] { r.status, Integer.toString(r.rating), r.ratingText };
	}

	private String languages() throws IOException {
		StringBuilder sb = new StringBuilder("<languages>");
		for (String code : languageFiles.keySet())
			sb.append("<lang><lang_short>").append(esc(code)).append("</lang_short><lang_full>")
					.append(esc(texts(code).get("language_long"))).append("</lang_full></lang>");
		return ok(sb.append("</languages>").toString());
	}

	private String languageFile(String lang) throws IOException {
		File f = languageFiles.containsKey(lang) ? languageFiles.get(lang) : languageFiles.values().iterator().next();
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private Map<String, String> texts(String lang) {
		Map<String, String> texts = new HashMap<String, String>();
		try {
			Matcher m = Pattern.compile("<entry key=\"([^\"]+)\">([^<]*)</entry>").matcher(languageFile(lang));
			while (m.find())
				texts.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
						.replace("&amp;", "&"));
		} catch (IOException e) {
			// no texts
		}
		return texts;
	}

	private String freeArea(Map<String, String> p) {
		double top, left, bottom, right, lat, lon;
		Customer c = customer(p);
		if (p.containsKey("bbox")) {
			String[] b = p.get("bbox").split("[,;]");
			top = Double.parseDouble(b[0]);
			left = Double.parseDouble(b[1]);
			bottom = Double.parseDouble(b[2]);
			right = Double.parseDouble(b[3]);
			lat = (top + bottom) / 2;
			lon = (left + right) / 2;
		} else {
			String[] g = p.get("gps").split(",");
			lat = Double.parseDouble(g[0]);
			lon = Double.parseDouble(g[1]);
			top = lat + 0.05;
			bottom = lat - 0.05;
			left = lon - 0.08;
			right = lon + 0.08;
		}
		StringBuilder sb = new StringBuilder("<taxis>");
		// Taxis are available when one is free near the middle of the area, as a ride needs.
		boolean free = false;
		for (Taxi t : taxis) {
			boolean mine = t.ride != null && c != null && t.ride.customer == c;
			if (inside(t.lat, t.lon, top, left, bottom, right) && (mine || t.ride == null))
				sb.append(taxi(t, c, mine));
			free |= t.ride == null && t.reservedBy == null && km(t.lat, t.lon, lat, lon) < NEAR_KM;
		}
		sb.append("</taxis><standplaatsen>");
		for (Stand s : stands)
			if (inside(s.lat, s.lon, top, left, bottom, right))
				sb.append("<standplaats><standplaats_id>").append(s.id).append("</standplaats_id><standplaats_name>")
						.append(esc(s.name)).append("</standplaats_name><straatnaam>").append(esc(s.street))
						.append("</straatnaam><huisnummer>").append(s.number).append("</huisnummer><postcode>")
						.append(s.postcode).append("</postcode><plaats>").append(esc(s.city)).append("</plaats><company_id>")
						.append(s.company.id).append("</company_id><station>n</station><standplaats_markering>y</standplaats_markering><gepubliceerd>y</gepubliceerd>")
						.append(position(s.lat, s.lon)).append("</standplaats>");
		sb.append("</standplaatsen>");
		if ("true".equals(p.get("force_bedrijven"))) {
			sb.append("<bedrijven>");
			for (Company co : companies)
				sb.append(company(co));
			sb.append("</bedrijven>");
		}
		return ok(sb.append("<beschikbaarheid>").append(free).append("</beschikbaarheid>").toString());
	}

	private static boolean inside(double lat, double lon, double top, double left, double bottom, double right) {
		return lat <= top && lat >= bottom && lon >= left && lon <= right;
	}

	private static String position(double lat, double lon) {
		return "<latitude>" + lat + "</latitude><longitude>" + lon + "</longitude>";
	}

	private String taxi(Taxi t, Customer c, boolean mine) {
		StringBuilder sb = new StringBuilder("<taxi><car_id>").append(t.id).append("</car_id><driver_id>").append(t.driverId)
				.append("</driver_id><company_id>").append(t.company.id).append("</company_id><gps_id>").append(t.id)
				.append("</gps_id>").append(position(t.lat, t.lon)).append("<license_plate>").append(t.plate)
				.append("</license_plate><person_capacity>").append(t.capacity).append("</person_capacity><color>")
				.append(t.color).append("</color><construction_year>").append(t.year).append("</construction_year><brand>")
				.append(t.brand).append("</brand><type>").append(esc(t.type)).append("</type><company_name>")
				.append(esc(t.company.name)).append("</company_name><phone_number>").append(t.company.phone)
				.append("</phone_number><name>").append(esc(t.driver)).append("</name><drivername>").append(esc(t.driver))
				.append("</drivername><eurosigns>").append(t.company.eurosigns).append("</eurosigns><rating>")
				.append(t.company.rating).append("</rating><catalogue_value_rating>").append(t.company.vehicle)
				.append("</catalogue_value_rating><green>").append(t.company.green).append("</green><status>")
				.append(mine ? "active" : "free").append("</status>");
		if (mine)
			sb.append("<rit_id>").append(t.ride.id).append("</rit_id>");
		if (t.branded)
			sb.append("<preferred_partner>").append(esc(t.company.name)).append("</preferred_partner><preferred_color>1E5AA8</preferred_color><partner_code>")
					.append(t.company.partnerCode).append("</partner_code><is_favo>")
					.append(c != null && c.favourites.contains(t.company.id) ? "y" : "n").append("</is_favo>");
		return sb.append("</taxi>").toString();
	}

	private static String company(Company c) {
		return "<bedrijf><company_id>" + c.id + "</company_id><company_name>" + esc(c.name) + "</company_name><phone_number>"
				+ c.phone + "</phone_number><company_city>" + esc(c.city) + "</company_city><eurosigns>" + c.eurosigns
				+ "</eurosigns><rating>" + c.rating + "</rating><catalogue_value_rating>" + c.vehicle
				+ "</catalogue_value_rating><green>" + c.green + "</green><gps_id>" + c.id + "</gps_id>"
				+ position(c.lat, c.lon) + "</bedrijf>";
	}

	private String requestRide(Customer c, Map<String, String> p) throws Exception {
		if (empty(p.get("dep_adress")) || empty(p.get("dep_city")))
			return error("lang:error_message_rit_adres");
		Ride r = new Ride();
		r.id = nextId++;
		r.customer = c;
		r.address = p.get("dep_adress");
		r.city = p.get("dep_city");
		r.comment = p.get("opmerking");
		r.persons = p.containsKey("aantal_personen") ? Integer.parseInt(p.get("aantal_personen")) : 1;
		r.share = "y".equals(p.get("share_email"));
		r.pickup = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).parse(p.get("datum") + " " + p.get("tijd"));
		String[] g = p.get("gps").split(",");
		r.lat = Double.parseDouble(g[0]);
		r.lon = Double.parseDouble(g[1]);
		for (Taxi t : taxis)
			if (t.id == parseLong(p.get("car_id")))
				r.wanted = t;
		rides.put(r.id, r);
		return ok("<rit_id>" + r.id + "</rit_id>");
	}

	private String preMatch(Customer c, Map<String, String> p, boolean reserve) {
		for (Taxi t : taxis)
			if (t.id == parseLong(p.get("car_id"))) {
				if (reserve && (t.ride != null || (t.reservedBy != null && t.reservedBy != c.id)))
					return error("lang:error_message_matchingproces_canceled");
				if (reserve || Long.valueOf(c.id).equals(t.reservedBy))
					t.reservedBy = reserve ? c.id : null;
				return ok("");
			}
		return error("lang:error_message_connection");
	}

	/** Moves each open ride of the customer one status on, and answers its rides and messages. */
	private String poll(Customer c) {
		StringBuilder sb = new StringBuilder("<ritten>");
		for (Ride r : rides.values())
			if (r.customer == c && !r.removed) {
				advance(r);
				sb.append(ride(r, false));
			}
		sb.append("</ritten>");
		if (!c.messages.isEmpty()) {
			sb.append("<pushmessage>");
			for (String m : c.messages)
				sb.append(m);
			sb.append("</pushmessage>");
			c.messages.clear();
		}
		return ok(sb.toString());
	}

	private void advance(Ride r) {
		int step = java.util.Arrays.asList(STEPS).indexOf(r.status);
		if (step < 0 || step == STEPS.length - 1 || System.currentTimeMillis() - r.moved < STEP_MS)
			return;
		r.moved = System.currentTimeMillis();
		if (step == 0) {
			Taxi best = r.wanted;
			for (Taxi t : taxis)
				if (best == null && t.ride == null && (t.reservedBy == null || t.reservedBy == r.customer.id)
						&& km(t.lat, t.lon, r.lat, r.lon) < NEAR_KM && t.capacity >= Math.min(r.persons, 4))
					best = t;
			if (best == null || best.ride != null) {
				setStatus(r, "refused");
				return;
			}
			r.taxi = best;
			best.ride = r;
			best.reservedBy = null;
		} else if (STEPS[step + 1].equals("active")) {
			r.taxi.lat = (r.taxi.lat + r.lat) / 2;
			r.taxi.lon = (r.taxi.lon + r.lon) / 2;
		} else if (STEPS[step + 1].equals("arrived")) {
			r.taxi.lat = r.lat;
			r.taxi.lon = r.lon;
		} else if (STEPS[step + 1].equals("completed")) {
			r.taxi.ride = null;
		}
		setStatus(r, STEPS[step + 1]);
	}

	private void setStatus(Ride r, String status) {
		r.status = status;
		if (r.taxi != null && (status.equals("canceled") || status.equals("refused")))
			r.taxi.ride = null;
		Map<String, String> texts = texts(r.customer.lang);
		String title = texts.containsKey("ritstatus_" + status) ? texts.get("ritstatus_" + status) : status;
		String body = texts.containsKey("ritstatusinfo_" + status) ? texts.get("ritstatusinfo_" + status) : title;
		r.customer.messages.add("<message><message_id>" + nextMessageId++ + "</message_id><rit_id>" + r.id
				+ "</rit_id><loc-args>" + status + "</loc-args><title>" + esc(title) + "</title><body>" + esc(body)
				+ "</body></message>");
	}

	private String ride(Ride r, boolean details) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder sb = new StringBuilder("<rit><rit_id>").append(r.id).append("</rit_id><dep_adress>").append(esc(r.address))
				.append("</dep_adress><dep_city>").append(esc(r.city)).append("</dep_city><datum>").append(f.format(r.pickup))
				.append("</datum><aantal_personen>").append(r.persons).append("</aantal_personen><klant_id>")
				.append(r.customer.id).append("</klant_id><contactpersoon>").append(esc(r.customer.name))
				.append("</contactpersoon><ritstatus>").append(r.status).append("</ritstatus>");
		if (!empty(r.comment))
			sb.append("<opmerking>").append(esc(r.comment)).append("</opmerking>");
		if (r.share)
			sb.append("<share_email>y</share_email><share_sms>y</share_sms>");
		if (r.rating > 0)
			sb.append("<rating>").append(r.rating).append("</rating>");
		if (r.taxi == null) {
			sb.append(position(r.lat, r.lon));
		} else {
			Taxi t = r.taxi;
			sb.append("<car_id>").append(t.id).append("</car_id><gps_id>").append(t.id).append("</gps_id>")
					.append(position(t.lat, t.lon));
			if (details)
				sb.append("<license_plate>").append(t.plate).append("</license_plate><person_capacity>").append(t.capacity)
						.append("</person_capacity><color>").append(t.color).append("</color><brand>").append(t.brand)
						.append("</brand><type>").append(esc(t.type)).append("</type><company_name>")
						.append(esc(t.company.name)).append("</company_name><partner_code>").append(t.company.partnerCode)
						.append("</partner_code><driver_naam>").append(esc(t.driver)).append("</driver_naam><driver_telefoon>")
						.append(t.driverPhone).append("</driver_telefoon><current_speed>")
						.append(r.status.equals("active") ? 32 : 0).append("</current_speed>");
		}
		return sb.append("</rit>").toString();
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String favourites(Customer c) {
		StringBuilder sb = new StringBuilder("<bedrijven>");
		for (Company co : companies)
			if (c.favourites.contains(co.id))
				sb.append(company(co).replace("bedrijf>", "company>"));
		return ok(sb.append("</bedrijven>").toString());
	}

	private String addFavourite(Customer c, String code) {
		for (Company co : companies)
			if (co.partnerCode.equals(code)) {
				if (!c.favourites.contains(co.id))
					c.favourites.add(co.id);
				return ok("");
			}
		return error("lang:mijntaxis_fout");
	}

	private synchronized String suggest(Map<String, String> p) {
		String city = p.containsKey("city") ? p.get("city") : "";
		StringBuilder sb = new StringBuilder("<results>");
		for (Map.Entry<String, String[]> place : places.entrySet()) {
			if (p.containsKey("street")) {
				if (place.getKey().equalsIgnoreCase(city))
					for (String street : place.getValue())
						if (street.toLowerCase().startsWith(p.get("street").toLowerCase()))
							sb.append("<result><city>").append(place.getKey()).append("</city><street>").append(esc(street))
									.append("</street></result>");
			} else if (place.getKey().toLowerCase().startsWith(city.toLowerCase())) {
				sb.append("<result><city>").append(place.getKey()).append("</city></result>");
			}
		}
		return sb.append("</results>").toString();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String ok(String content) {
		return "<response><result>true</result>" + content + "</response>";
	}

	private static String error(String message) {
		return "<response><result>false</result><error>1</error><error_msg>" + esc(message) + "</error_msg></response>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
