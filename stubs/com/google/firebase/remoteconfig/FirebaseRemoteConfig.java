// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: fetchAndActivate reads the parameter
// values on a background thread with a GET of <request.base_url>/remote-config (the system
// property the stub server is named by), a JSON object of string values. Its Task fails when the
// property is unset or the fetch fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Completes with true once the fetched values are stored. */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<Boolean>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject fetched = new JSONObject(fetch());
                    Iterator<String> keys = fetched.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        values.put(key, fetched.getString(key));
                    }
                    source.setResult(true);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    /** The value fetched last for the key, or "" when there is none. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static String fetch() throws IOException {
        String base = System.getProperty("request.base_url");
        if (base == null) throw new IOException("request.base_url is not set");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/remote-config").openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("remote-config answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
