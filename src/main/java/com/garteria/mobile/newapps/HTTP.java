/*
 * Static helpers that turn HashMap arguments into flat key=value strings joined with & and hand
 * them, with the callback, to a new Request on each call. Query params, form fields and headers
 * all use this one format, as the fixed Content-Type=application/json header string shows. A null
 * map is passed on as null, while an empty map becomes an empty string.
 */
package com.garteria.mobile.newapps;

import java.util.HashMap;
import java.util.Iterator;

import rocks.wildmud.android.libs.Request;

public class HTTP {
    /**
     * Each pair is written as key=value& and the last & is cut off, so {a=1, b=2} becomes a=1&b=2.
     * HashMap iteration order is unspecified, so the pairs may come out in either order.
     */
    public static void get(String url, HashMap<String, String> params, Request.CallBack callback) {
        String strparams = null;
        if (params != null) {
            strparams = "";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Keys and values go in as-is through %s, and a null value becomes the text null.
                strparams += String.format("%s=%s&", key, params.get(key));
            }
            // Without this check an empty map would make substring(0, -1) throw; with it, the
            // result is an empty string.
            if (strparams.length() > 0) {
                strparams = strparams.substring(0, strparams.length() - 1);
            }
        }
        new Request().get(url, strparams, null, callback);
    }

    /**
     * Uses the same flattening as the three-argument get, applied separately to params and
     * headers, and passes the header string as Request.get's third argument.
     */
    public static void get(String url, HashMap<String, String> params, HashMap<String, String> headers, Request.CallBack callback) {
        String strparams = null;
        String strheaders = null;

        if (params != null) {
            strparams = "";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strparams += String.format("%s=%s&", key, params.get(key));
            }
            if (strparams.length() > 0) {
                strparams = strparams.substring(0, strparams.length() - 1);
            }
        }

        if (headers != null) {
            strheaders = "";
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strheaders += String.format("%s=%s&", key, headers.get(key));
            }
            if (strheaders.length() > 0) {
                strheaders = strheaders.substring(0, strheaders.length() - 1);
            }
        }

        new Request().get(url, strparams, strheaders, callback);
    }

    /**
     * Any of the three maps may be null; each is then passed to Request as null rather than as an
     * empty string.
     */
    public static void post(String url, HashMap<String, String> form_params, HashMap<String, String> params, HashMap<String, String> headers, Request.CallBack callback) {
        String strform_params = null;
        String strparams = null;
        String strheaders = null;

        if (form_params != null) {
            strform_params = "";
            Iterator it = form_params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strform_params += String.format("%s=%s&", key, form_params.get(key));
            }
            if (strform_params.length() > 0) {
                strform_params = strform_params.substring(0, strform_params.length() - 1);
            }
        }

        if (params != null) {
            strparams = "";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strparams += String.format("%s=%s&", key, params.get(key));
            }
            if (strparams.length() > 0) {
                strparams = strparams.substring(0, strparams.length() - 1);
            }
        }

        if (headers != null) {
            strheaders = "";
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strheaders += String.format("%s=%s&", key, headers.get(key));
            }
            if (strheaders.length() > 0) {
                strheaders = strheaders.substring(0, strheaders.length() - 1);
            }
        }

        // Callers pass (form, headers, files): form fields first, no query params, the third map
        // as multipart files, the second as headers.
        new Request().post(url, strform_params, null, strheaders, strparams, callback);
    }

    /**
     * The flattened params go out with a fixed Content-Type=application/json header string, so
     * callers cannot add other headers through this overload.
     */
    public static void post(String url, HashMap<String, String> params, Request.CallBack callback) {
        String strparams = null;

        if (params != null) {
            strparams = "";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strparams += String.format("%s=%s&", key, params.get(key));
            }
            if (strparams.length() > 0) {
                strparams = strparams.substring(0, strparams.length() - 1);
            }
        }

        new Request().post(url, strparams, "Content-Type=application/json", callback);
    }

    /**
     * Takes the header string already flattened, such as Content-Type=application/json, and passes
     * the params after a null second argument.
     */
    public static void post(String url, HashMap<String, String> params, String strheaders, Request.CallBack callback) {
        String strparams = null;

        if (params != null) {
            strparams = "";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strparams += String.format("%s=%s&", key, params.get(key));
            }
            if (strparams.length() > 0) {
                strparams = strparams.substring(0, strparams.length() - 1);
            }
        }

        new Request().post(url, null, strparams, strheaders, callback);
    }

    /**
     * Passes content unchanged; only the headers map is flattened.
     */
    public static void post(String url, String content, HashMap<String, String> headers, Request.CallBack callback) {
        String strheaders = null;

        if (headers != null) {
            strheaders = "";
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strheaders += String.format("%s=%s&", key, headers.get(key));
            }
            if (strheaders.length() > 0) {
                strheaders = strheaders.substring(0, strheaders.length() - 1);
            }
        }

        new Request().post(url, null, strheaders, content, callback);
    }

    /**
     * Gives the same Request call as the overload above when that one gets a one-entry map of
     * Content-Type to application/json.
     */
    public static void post(String url, String content, Request.CallBack callback) {
        new Request().post(url, null, "Content-Type=application/json", content, callback);
    }

    /**
     * A bare null second argument fits both this overload and the one taking String content, so
     * such a call will not compile without a cast.
     */
    public static void post(String url, HashMap<String, String> form_params, HashMap<String, String> headers, Request.CallBack callback) {
        String strform_params = null;
        String strheaders = null;

        if (form_params != null) {
            strform_params = "";
            Iterator it = form_params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strform_params += String.format("%s=%s&", key, form_params.get(key));
            }
            if (strform_params.length() > 0) {
                strform_params = strform_params.substring(0, strform_params.length() - 1);
            }
        }

        if (headers != null) {
            strheaders = "";
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                strheaders += String.format("%s=%s&", key, headers.get(key));
            }
            if (strheaders.length() > 0) {
                strheaders = strheaders.substring(0, strheaders.length() - 1);
            }
        }

        // Only form fields and headers are sent; the third and fourth slots of the six-argument
        // Request.post are left null.
        new Request().post(url, strform_params, null, null, strheaders, callback);
    }
}
