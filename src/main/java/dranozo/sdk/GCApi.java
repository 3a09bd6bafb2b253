/*
 * Sends JSON POST requests to the DranoZo API host and hands parsed results or errors to
 * callbacks. Each public call passes a method name, a timeout, a parser lambda and alternating
 * key/value arguments to request. request checks the URL and session, builds the JSON body and
 * starts a RequestTask. The task performs the HTTP exchange on a background thread and keeps
 * either the response text or an Error; onPostExecute then reports the outcome on the main thread.
 * Response classes read fixed JSON fields and rethrow any parse failure unchecked, so the task can
 * turn it into an Error.
 */
package dranozo.sdk;

import android.os.AsyncTask;

import dranozo.sdk.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCApi {
	private static final Log log = new Log(GCApi.class.getSimpleName(), true, true, true);

	public interface SuccessCallback<T> {
		void success(T result);
	}

	public interface ErrorCallback {
		void error(Error error);
	}

	private interface ResponseParser {
		Object parse(JSONObject json);
	}

	/**
	 * Carries a short code such as "offline" or "garbled-response" and a readable message; the
	 * JSON constructor reads an error sent by the server.
	 */
	public static class Error {
		public String code;
		public String message;

		public Error(String code, String message) {
			this.code = code;
			this.message = message;
		}
		public String toString() {
			return "code:" + code + " message: " + message;
		}

		/**
		 * Throws JSONException unchecked when error_code or error_message is missing, which
		 * onPostExecute relies on to fall back to garbled-response.
		 */
		public Error(JSONObject json) {
			try {
				this.code = json.getString("error_code");
				this.message = json.getString("error_message");
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Parsed reply to emaillogin; need_code, code_length and tokens are all required, and a
	 * missing one makes the constructor throw.
	 */
	public static class emailLoginResponse {
		public Boolean needCode;
		public int codeLength;
		public String tokens;

		public emailLoginResponse(JSONObject json) {
			try {
				needCode = json.getBoolean("need_code");
				codeLength = json.getInt("code_length");
				tokens = json.getString("tokens");
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	public static class emailLoginPincodeResponse {
		public String tokens;

		public emailLoginPincodeResponse(JSONObject json) {
			try {
				tokens = json.getString("tokens");
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * One POST exchange: request sets the public fields before execute, doInBackground fills
	 * either response or error, and onPostExecute reads them on the main thread.
	 */
	private static class RequestTask extends AsyncTask<Void, Void, Void> {
		public URL url;
		public int timeoutSeconds;
		public SuccessCallback successCallback;
		public ErrorCallback errorCallback;
		public String body;
		public ResponseParser parser;

		private String response;
		private Error error;

		@Override
		protected Void doInBackground(Void... voids) {
			log.info("calling api:" + url.toString());
			HttpURLConnection connection;
			try {
				connection = (HttpURLConnection)url.openConnection();
			} catch (IOException e) {
				error = new Error("error", "Unexpected error: " + e.toString());
				return null;
			}

			try {
				connection.setRequestMethod("POST");
			} catch (ProtocolException e) {
				error = new Error("error", "Unexpected error: " + e.toString());
				return null;
			}
			connection.setRequestProperty("Content-Type","application/json");
			connection.setRequestProperty("Accept","application/json");
			// The session token is sent on every call; request has already checked that a session
			// exists.
			connection.setRequestProperty("X-Access-Token", GCState.getAccessToken());
			// Half the timeout goes to connecting and half to reading; with the 30 seconds every
			// caller passes, each limit is 15 / 1 * 1000 = 15000 ms.
			connection.setConnectTimeout(timeoutSeconds / 2 * 1000);
			connection.setReadTimeout(timeoutSeconds / 2 * 1000);
			connection.setDoOutput(true);

			try {
				OutputStream os;
				try {
					os = connection.getOutputStream();

					os.write(this.body.getBytes(StandardCharsets.UTF_8));
					os.close();
				} catch (UnknownHostException e) {
					error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
					return null;
				} catch (SSLHandshakeException e) {
					error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
					return null;
				}

				// A non-2xx status makes getInputStream throw, so the error stream is read
				// instead, letting the server's error JSON reach onPostExecute.
				InputStream is;
				try {
					is = connection.getInputStream();
				} catch (IOException ignored) {
					is = connection.getErrorStream();
				}
				try {
					StringBuilder sb = new StringBuilder();

					BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
					String responseLine = null;
					while ((responseLine = br.readLine()) != null) {
						// Lines are trimmed and joined without separators into one JSON string.
						sb.append(responseLine.trim());
					}
					response = sb.toString();
				} catch (UnknownHostException e) {
					error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
					return null;
				} catch (SSLHandshakeException e) {
					error = new Error("offline", "Could not connect to DranoZo servers. Are you online?");
					return null;
				}
			} catch (Exception e) {
				// Any other failure, including an IOException not caught above, is reported by
				// exception class name only.
				error = new Error("http-error", "Unexpected request error: " + e.getClass().getCanonicalName());
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (error != null) {
				errorCallback.error(error);
			}
			else {
				// A parser whose fields are missing throws JSONException, so a well-formed error
				// reply lands in the catch and is parsed as an Error; if that also lacks
				// error_code or error_message, the caller gets garbled-response.
				try {
					JSONObject json = new JSONObject(response);
					Object out = parser.parse(json);
					successCallback.success(out);
				} catch (JSONException e) {
					try {
						JSONObject json = new JSONObject(response);
						errorCallback.error(new Error(json));
					} catch (JSONException e1) {
						errorCallback.error(new Error("garbled-response", "Could not parse response from server."));
					}
				}
			}
		}
	}

	private static emailLoginResponse toEmailLoginResponse(JSONObject json) {
		return new emailLoginResponse(json);
	}

	private static emailLoginPincodeResponse toEmailLoginPincodeResponse(JSONObject json) {
		return new emailLoginPincodeResponse(json);
	}

	/**
	 * Sends the email with a fixed email_source of "Onboarding"; on success the reply's need_code,
	 * code_length and tokens reach the callback.
	 */
	public static void emailLogin(String email, boolean existingUsersOnly, final SuccessCallback<emailLoginResponse> successCallback, final ErrorCallback errorCallback) {
		request("emaillogin", 30, successCallback, errorCallback, json -> toEmailLoginResponse(json),
				"email", email,
				"email_source", "Onboarding",
				"existing_users_only", existingUsersOnly
				);
	}

	/**
	 * Ignores the reply, so the wishlistSet success callback receives 0 whatever the server
	 * returns.
	 */
	private static Integer toWishlistCount(JSONObject json) {
		return 0;
	}

	public static void emailLoginPincode(String email, String pincode, final SuccessCallback<emailLoginPincodeResponse> successCallback, final ErrorCallback errorCallback) {
		request("emailloginpincode", 30, successCallback, errorCallback, json -> toEmailLoginPincodeResponse(json),
				"email", email,
				"pincode", pincode
		);
	}

	/**
	 * args must alternate a String key and its value; an odd count makes args[i + 1] go out of
	 * range. A bad URL or a missing session reports the error, tracks an "Error Viewed" event and
	 * returns without sending anything.
	 */
	private static void request(String method, int timeoutSeconds, final SuccessCallback successCallback, final ErrorCallback errorCallback, ResponseParser parser, Object... args) {
		URL url;
		try {
			url = new URL("https://" + DranoZo.getApiSiteHost() + "/dranozo/" + method);
		} catch (MalformedURLException e) {
			errorCallback.error(new Error("bad-url", "could not parse the url for method: " + method));
			DranoZo.events().track("Error Viewed", "Error", "bad url for method: " + method);
			return;
		}

		if (!GCState.hasSession()) {
			errorCallback.error(new Error("no-access-token", "There seems to be an error talking with the DranoZo servers. Are you offline?"));
			DranoZo.events().track("Error Viewed", "Error", "No Access Token (GCApi)");
			return;
		}

		JSONObject json = new JSONObject();
		try {
			if (args != null) {
				for (int i = 0; i < args.length; i += 2) {
					String key = (String)args[i];
					Object val = args[i + 1];

					// A long[] becomes a JSON array, e.g. {3, 7} is sent as [3,7]; boxed
					// primitives are unboxed so the typed put overloads are used.
					if (val instanceof long[]) {
						json.put(key, new JSONArray(val));
					}
					else if (val instanceof Boolean) {
						json.put(key, (boolean)(Boolean)val);
					}
					else if (val instanceof Integer) {
						json.put(key, (int)(Integer)val);
					}
					else if (val instanceof Long) {
						json.put(key, (long)(Long)val);
					}
					else if (val instanceof String) {
						json.put(key, val);
					}
					else {
						json.put(key, val);
					}
				}
			}
		} catch (JSONException e) {
			errorCallback.error(new Error("bad-input", "Could not serialize arguments"));
		}

		RequestTask request = new RequestTask();
		request.url=url;
		request.timeoutSeconds=timeoutSeconds;
		request.successCallback=successCallback;
		request.errorCallback=errorCallback;
		request.body=json.toString();
		request.parser=parser;
		// execute runs doInBackground off the main thread and onPostExecute back on it, so
		// AsyncTask requires this call on the main thread and the callbacks run there.
		request.execute();
	}

	/**
	 * gameIds is sent as the game_ids array.
	 */
	public static void wishlistSet(long gameIds[], SuccessCallback<Integer> successCallback, final ErrorCallback errorCallback) {
		request("wishlistset", 30, successCallback, errorCallback, json -> toWishlistCount(json),
				"game_ids", gameIds
		);
	}
}
