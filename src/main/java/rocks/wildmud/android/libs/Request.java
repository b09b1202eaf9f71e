package rocks.wildmud.android.libs;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * One HTTP exchange over HttpURLConnection. Params, form fields, headers and files arrive
 * flattened as "key=value&key=value" and are split at the first '=' of each pair. The network
 * work runs on its own thread; the callback runs on the main thread, first with Finished (any
 * answer, whatever its HTTP code) or Fail (no answer), then with End.
 */
public class Request {

    public interface CallBack {
        void done(Request request, String response, Status status);
    }

    public enum Status {
        Finished, Fail, End
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ByteArrayOutputStream mReceivedBytes = null;

    /**
     * The body of the last answer, as received.
     */
    public ByteArrayOutputStream getReceivedBytes() {
        return mReceivedBytes;
    }

    public void get(String url, String params, String headers, CallBack callback) {
        send("GET", withQuery(url, params), split(headers), null, null, callback);
    }

    public void getBinary(String url, String params, CallBack callback) {
        get(url, params, null, callback);
    }

    /**
     * params go in the body: a JSON object when a Content-Type header says JSON, else
     * application/x-www-form-urlencoded.
     */
    public void post(String url, String params, String headers, CallBack callback) {
        post(url, params, headers, null, callback);
    }

    /**
     * A non-null content is sent as the raw body; otherwise form is sent as in
     * post(url, params, headers, callback).
     */
    public void post(String url, String form, String headers, String content, CallBack callback) {
        Map<String, String> header_map = split(headers);
        byte[] body = (content != null) ? utf8(content) : formBody(split(form), header_map);
        send("POST", url, header_map, body, null, callback);
    }

    /**
     * params go in the query string. With files ("name=path" pairs) the form fields and the files
     * are sent as multipart/form-data; without files the form fields go as in
     * post(url, params, headers, callback).
     */
    public void post(String url, String form, String params, String files, String headers, CallBack callback) {
        Map<String, String> header_map = split(headers);
        Map<String, String> file_map = split(files);
        String target = withQuery(url, params);

        if (file_map.isEmpty()) {
            send("POST", target, header_map, formBody(split(form), header_map), null, callback);
            return;
        }

        String boundary = "----Request" + UUID.randomUUID().toString().replace("-", "");
        header_map.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        send("POST", target, header_map, null, new Multipart(boundary, split(form), file_map), callback);
    }

    /**
     * Sends on a background thread and reports on the main thread. Exactly one of body and
     * multipart is used; both null sends no body.
     */
    private void send(final String method, final String url, final Map<String, String> headers,
                      final byte[] body, final Multipart multipart, final CallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(rebase(url)).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }

                    if (body != null || multipart != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        if (body != null) {
                            out.write(body);
                        } else {
                            multipart.writeTo(out);
                        }
                        out.close();
                    }

                    // Any HTTP code is an answer: an error code's body is read from the error
                    // stream.
                    int code = conn.getResponseCode();
                    InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    if (in != null) {
                        copy(in, received);
                        in.close();
                    }
                    conn.disconnect();

                    mReceivedBytes = received;
                    response = received.toString("UTF-8");
                } catch (IOException e) {
                    WLog.write("Request " + method + " " + url + " failed: " + e);
                    report(callback, null, Status.Fail);
                    return;
                }
                report(callback, response, Status.Finished);
            }
        }).start();
    }

    private void report(final CallBack callback, final String response, final Status status) {
        if (callback == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.done(Request.this, response, status);
                callback.done(Request.this, response, Status.End);
            }
        });
    }

    /**
     * With the system property request.base_url set, the URL's scheme, host and port are replaced
     * by it; path and query are kept.
     */
    private static String rebase(String url) {
        String base = System.getProperty("request.base_url");
        if (base == null || base.length() == 0) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base));
    }

    /**
     * Splits "k=v&k=v" at each '&', then each pair at its first '='. A pair without '=' gets an
     * empty value; null or "" gives an empty map.
     */
    private static Map<String, String> split(String flattened) {
        Map<String, String> map = new LinkedHashMap<>();
        if (flattened == null || flattened.length() == 0) {
            return map;
        }
        for (String pair : flattened.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static String encode(Map<String, String> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> pair : pairs.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String withQuery(String url, String params) {
        String query = encode(split(params));
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * The body for form fields: a JSON object of strings when the Content-Type header says JSON,
     * else urlencoded pairs (Content-Type set to that when none is given). No fields, no body.
     */
    private static byte[] formBody(Map<String, String> fields, Map<String, String> headers) {
        if (fields.isEmpty()) {
            return null;
        }
        String content_type = null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Type")) {
                content_type = header.getValue();
            }
        }
        if (content_type != null && content_type.toLowerCase().contains("json")) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    json.put(field.getKey(), field.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return utf8(json.toString());
        }
        if (content_type == null) {
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        return utf8(encode(fields));
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * A multipart/form-data body: text fields first, then each file read from its path.
     */
    private static class Multipart {
        private final String mBoundary;
        private final Map<String, String> mFields;
        private final Map<String, String> mFiles;

        Multipart(String boundary, Map<String, String> fields, Map<String, String> files) {
            mBoundary = boundary;
            mFields = fields;
            mFiles = files;
        }

        void writeTo(OutputStream out) throws IOException {
            for (Map.Entry<String, String> field : mFields.entrySet()) {
                out.write(utf8("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                        + field.getValue() + "\r\n"));
            }
            for (Map.Entry<String, String> file : mFiles.entrySet()) {
                File f = new File(file.getValue());
                String type = URLConnection.guessContentTypeFromName(f.getName());
                out.write(utf8("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n"
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n"));
                InputStream in = new FileInputStream(f);
                copy(in, out);
                in.close();
                out.write(utf8("\r\n"));
            }
            out.write(utf8("--" + mBoundary + "--\r\n"));
        }
    }
}
