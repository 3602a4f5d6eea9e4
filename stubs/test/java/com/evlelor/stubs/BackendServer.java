package com.evlelor.stubs;

import android.content.Context;

import com.evlelor.main.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the app's web back end, for the tests and the app's launcher: a small HTTP server on
 * 127.0.0.1 that keeps its users in memory. It reads the {"data":{...}} that WebServiceRequest
 * builds and answers as WebResponseParser reads: {"message":"Success"} (login adds the user's
 * profile as "response"), or {"message":...} holding the failure the app shows.
 */
public class BackendServer {
	/** What registration (request type 2) sends and login (request type 1) answers. */
	private static final String[] PROFILE_FIELDS = { "password", "fname", "lname", "email",
			"gender", "height", "weight", "birthdate", "profilepic" };

	private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	private final HttpServer server;

	private interface Action {
		JSONObject answer(JSONObject data) throws JSONException;
	}

	/**
	 * Takes the app's strings webservice_baseURL, webservice_login, webservice_userRegistration and
	 * webservice_forgotpassword, and serves base + path as the app joins them, on the base's port.
	 */
	public BackendServer(String baseUrl, String loginPath, String registrationPath,
			String forgotPasswordPath) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				URI.create(baseUrl).getPort()), 0);
		serve(baseUrl + loginPath, this::login);
		serve(baseUrl + registrationPath, this::register);
		serve(baseUrl + forgotPasswordPath, this::forgotPassword);
	}

	/** The server at the address the app's settings give. */
	public static BackendServer forApp(Context context) throws IOException {
		return new BackendServer(context.getString(R.string.webservice_baseURL),
				context.getString(R.string.webservice_login),
				context.getString(R.string.webservice_userRegistration),
				context.getString(R.string.webservice_forgotpassword));
	}

	/** Requests are then handled on the server's own thread. */
	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(String url, Action action) {
		server.createContext(URI.create(url).getPath(), exchange -> answer(exchange, action));
	}

	private void answer(HttpExchange exchange, Action action) throws IOException {
		int status = 200;
		byte[] body;
		try {
			String request = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8);
			body = action.answer(new JSONObject(request).getJSONObject("data")).toString()
					.getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			status = 400;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject login(JSONObject data) throws JSONException {
		JSONObject user = users.get(data.optString("username"));
		if (user == null) {
			return message("No account is registered with this email address");
		}
		if (!user.getString("password").equals(data.optString("password"))) {
			return message("Incorrect password");
		}
		return message("Success").put("response", user);
	}

	private JSONObject register(JSONObject data) throws JSONException {
		JSONObject user = new JSONObject();
		for (String field : PROFILE_FIELDS) {
			// a field the app left null is not sent; it is kept as "" so login can answer it
			user.put(field, data.optString(field));
		}
		if (users.putIfAbsent(user.getString("email"), user) != null) {
			return message("This email address is already registered");
		}
		return message("Success");
	}

	private JSONObject forgotPassword(JSONObject data) throws JSONException {
		if (!users.containsKey(data.optString("email"))) {
			return message("No account is registered with this email address");
		}
		return message("Success");
	}

	private static JSONObject message(String message) throws JSONException {
		return new JSONObject().put("message", message);
	}
}
