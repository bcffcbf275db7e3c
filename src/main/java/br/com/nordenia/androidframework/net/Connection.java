package br.com.nordenia.androidframework.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP client over HttpURLConnection; bodies are read and written as UTF-8.
 *
 * After cancel() every request, running or new, throws EOFException; any other failure,
 * including an HTTP status of 400 or more, is a plain IOException.
 */
public class Connection {

    /**
     * Milliseconds (15 s), used for both the connect and the read timeout when the caller passes
     * null.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Guarded by this, because cancel() may run on another thread than the request; holds the
     * connection in progress, or null.
     */
    private HttpURLConnection mConnection;
    private boolean mCancelled = false;

    /**
     * GET with the default timeouts.
     */
    public String request(String url) throws IOException {
        return this.execute(url, null, null, null, null);
    }

    /**
     * POST of a JSON body; a null timeout uses the default.
     */
    public String request(String url, Integer connectTimeout, Integer readTimeout, String body) throws IOException {
        return this.execute(url, connectTimeout, readTimeout, "application/json; charset=UTF-8", body);
    }

    /**
     * Sends the URL-encoded parameters in the query string (GET) or as a form body (POST);
     * entries with a null value are left out.
     */
    public String request(String url, Integer connectTimeout, Integer readTimeout, Map<String, String> parameters, boolean isPost) throws IOException {
        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Pairs are joined by '&' with key and value URL-encoded, so {a=1, b=x y}
                    // gives "a=1&b=x+y"; the pair order follows the map's iteration order.
                    query.append(query.length() > 0 ? "&" : "")
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }

        if (isPost) {
            return this.execute(url, connectTimeout, readTimeout, "application/x-www-form-urlencoded; charset=UTF-8", query.toString());
        }
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return this.execute(url, connectTimeout, readTimeout, null, null);
    }

    /**
     * Aborts the request in progress and makes every later request fail with EOFException.
     */
    public void cancel() {
        HttpURLConnection connection;
        // The flag and the connection are taken under the lock, but disconnect() runs outside it,
        // so a slow disconnect does not hold up the request thread's finally block.
        synchronized (this) {
            this.mCancelled = true;
            connection = this.mConnection;
            this.mConnection = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * A null contentType means GET; otherwise the body (possibly null) is POSTed with that type.
     */
    private String execute(String url, Integer connectTimeout, Integer readTimeout, String contentType, String body) throws IOException {
        // This early check skips opening a connection after cancel(); the check under the lock
        // below covers a cancel() that lands between the two.
        this.checkCancelled();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this) {
            if (this.mCancelled) {
                throw new EOFException("Connection cancelled");
            }
            // Published so that cancel() can disconnect it in the middle of the transfer.
            this.mConnection = connection;
        }

        InputStream input = null;
        try {
            connection.setConnectTimeout(connectTimeout != null ? connectTimeout : DEFAULT_TIMEOUT);
            connection.setReadTimeout(readTimeout != null ? readTimeout : DEFAULT_TIMEOUT);
            connection.setUseCaches(false);

            if (contentType != null) {
                byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The length is counted in UTF-8 bytes, not chars: "Olá" is 3 chars but 4 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP error " + status + " from " + url);
            }

            input = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }

            // Checked again so a response that completed while cancel() ran is not returned.
            this.checkCancelled();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failure caused by cancel() is reported as EOFException; a real EOFException is
            // wrapped so callers do not take it for a cancellation.
            this.checkCancelled();
            if (e instanceof EOFException) {
                throw new IOException(e.getMessage(), e);
            }
            throw e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // Nothing to do, the connection is released below
                }
            }
            synchronized (this) {
                // Cleared only while it still refers to this request's connection; cancel() may
                // already have taken it.
                if (this.mConnection == connection) {
                    this.mConnection = null;
                }
            }
            // Always disconnected, even when cancel() already did so.
            connection.disconnect();
        }
    }

    private synchronized void checkCancelled() throws EOFException {
        if (this.mCancelled) {
            throw new EOFException("Connection cancelled");
        }
    }
}
