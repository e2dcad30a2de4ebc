/*
 * Builds and runs one blocking HttpURLConnection request. Params are form-encoded once by encode,
 * then appended to the URL for GET or written as a UTF-8 body for POST. Execute stores the status
 * code, status message and body text in fields, so the getters mean something only after it
 * returns, and a second Execute overwrites them.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: form params (the body of a POST, the query of a GET) and headers. After
 * Execute it keeps the response code, the body and the error message.
 */
public class MRGSRestClient
{
	public enum RequestMethod
	{
		GET,
		POST
	}

	private final String url;
	/**
	 * LinkedHashMap keeps params in insertion order in the encoded form; a repeated name replaces
	 * the earlier value.
	 */
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();

	private int responseCode;
	private String response;
	private String errorMessage;

	public MRGSRestClient(String url)
	{
		this.url = url;
	}

	public void AddParam(String name, String value)
	{
		params.put(name, value);
	}

	public void AddHeader(String name, String value)
	{
		headers.put(name, value);
	}

	/**
	 * Throws when no answer comes; an answer with an error code is kept like any other.
	 */
	public void Execute(RequestMethod method) throws IOException
	{
		String form = encode(params);
		String target = url;
		// For GET, params "a=1" on ".../api/?x=2" give ".../api/?x=2&a=1"; a URL with no "?" gets
		// the form joined with "?".
		if (method == RequestMethod.GET && !form.isEmpty())
			target += (url.contains("?") ? "&" : "?") + form;

		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try
		{
			connection.setRequestMethod(method.name());
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());

			if (method == RequestMethod.POST)
			{
				connection.setDoOutput(true);
				// Set after the caller's headers, so this Content-Type replaces any the caller
				// added.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Opening the output stream connects and sends the request headers, so all of them
				// must be set before this point.
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}

			// Blocks until the status line arrives, and throws IOException when no answer comes;
			// Execute passes that on.
			responseCode = connection.getResponseCode();
			errorMessage = connection.getResponseMessage();
			// For codes 400 and up, getInputStream would throw, so the error stream is read
			// instead; it can be null when the server sent no body, which leaves response null.
			InputStream body = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = body != null ? read(body) : null;
		}
		finally
		{
			// Runs after success or after an exception, releasing the connection either way.
			connection.disconnect();
		}
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getResponse()
	{
		return response;
	}

	static String encode(Map<String, String> params)
	{
		StringBuilder form = new StringBuilder();
		try
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
				// A null value encodes as the bare name and "="; for example {a: null, b: "x y"}
				// gives "a=&b=x+y".
				if (param.getValue() != null)
					form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		catch (IOException e)
		{
			// A conforming JVM always supports "UTF-8", so this only turns the checked exception
			// into an unchecked one for callers.
			throw new IllegalStateException(e);
		}
		return form.toString();
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String read(InputStream in) throws IOException
	{
		try (InputStream stream = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read with a non-empty buffer returns at least one byte or -1, so the test ends the
			// loop only at end of stream.
			for (int n; (n = stream.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
