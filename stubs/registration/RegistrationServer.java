/*
 * STAND-IN: the real registration server cannot be had. This small HTTP server
 * takes its place on the loopback address for development and tests. It accepts
 * the form-encoded POST that RegistrationTask sends (full_name, email, phone,
 * password), answers 400 when a field is missing or the e-mail is empty, and
 * otherwise keeps what it received and answers 200.
 *
 * Start it with: java -cp target/classes registration.RegistrationServer [port]
 * (port defaults to 8089, the port of the app's registration_url).
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer implements HttpHandler {
	private static final String[] FIELDS = { "full_name", "email", "phone", "password" };

	private final HttpServer server;
	private final List<Map<String, String>> registrations =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server on 127.0.0.1 at port (0 for any free port). */
	public RegistrationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The registrations accepted so far, in order. */
	public List<Map<String, String>> getRegistrations() {
		synchronized (registrations) {
			return new ArrayList<Map<String, String>>(registrations);
		}
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		}
		else {
			Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
			status = 200;
			for (String field : FIELDS) {
				if (!form.containsKey(field)) {
					status = 400;
				}
			}
			String email = form.get("email");
			if (email == null || email.isEmpty()) {
				status = 400;
			}
			if (status == 200) {
				registrations.add(form);
			}
		}
		byte[] answer = (status == 200 ? "OK" : "Error " + status).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream output = exchange.getResponseBody();
		output.write(answer);
		output.close();
	}

	private static String readBody(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		RegistrationServer server = new RegistrationServer(port);
		System.out.println("Stand-in registration server on http://127.0.0.1:"
				+ server.getPort() + "/register");
	}
}
