/*
 * Accumulates form fields in insertion order and posts them as an
 * application/x-www-form-urlencoded body on a new thread for each send call. The worker thread
 * reads the parameter map while it builds the body. The HTTP status and any exception only reach
 * the log.
 */
package xyz.quaverex.picturejam.IOControl;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects form parameters and posts them once, URL-encoded in UTF-8, on a worker thread.
 * Failures are only logged.
 */
public class HTTPPost {

    /**
     * Insertion-ordered, so fields go out in the order they were added; adding a name again keeps
     * its first position but takes the new value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void addParameter(String name, int value) {
        parameters.put(name, Integer.toString(value));
    }

    /**
     * A null value makes URLEncoder.encode throw, so the whole post fails into the catch below.
     */
    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Returns at once; calling it twice posts twice.
     */
    public void send(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                        // '&' goes only between pairs: a=1 and b="x y" give "a=1&b=x+y".
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                    }
                    byte[] body = form.toString().getBytes("UTF-8");

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // The exact byte count is sent as Content-Length, and the body is streamed
                    // without buffering; writing any other number of bytes fails the request.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream output = connection.getOutputStream();
                    output.write(body);
                    output.close();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any status other than 200, even another 2xx, is logged as an error.
                    if (code != HttpURLConnection.HTTP_OK)
                        Log.e("HTTP post", url + " answered " + code);
                }
                catch (Exception e) {
                    Log.e("HTTP post", "Unable to post to " + url, e);
                }
            }
        }).start();
    }
}
