package ru.brivatec.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.brivatec.TApplication;

/**
 * Blocking requests to the server; call them off the UI thread. Parameters are "key=value" strings
 * (split at the first "="), the first one "action=group/op". app_ver and app_token are added to
 * every request.
 */
public class NetClient {

    static final int TIMEOUT = 15000;
    static final int FILE_TIMEOUT = 360000;

    /**
     * Posts the parameters to connector.php. Returns the body, "" when the server answers with an
     * error status, or "ERR" when it cannot be reached.
     */
    public String netRequest(String... params) {
        String res = netPost(TApplication.gv_url_path + "/connector.php", params);
        return res == null ? "ERR" : res;
    }

    /**
     * Multipart post to connector.php. An item "[f]name=/local/path" becomes a file part named
     * "name" (skipped when the file does not exist); the rest are text parts. Returns the body or
     * null on failure.
     */
    public String netFileRequest(ArrayList<String> params) {
        String boundary = "----brivatec" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(TApplication.gv_url_path + "/connector.php").openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(FILE_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (String p : withAppParams(params.toArray(new String[0]))) {
                String key = key(p), val = value(p);
                if (key.startsWith("[f]")) {
                    File f = new File(val);
                    if (!f.exists()) continue;
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key.substring(3)
                            + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(f);
                    copy(in, out);
                    in.close();
                    out.write("\r\n".getBytes("UTF-8"));
                } else {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                            + "\"\r\n\r\n" + val + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return read(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Plain GET of an absolute URL. Returns the body or null on failure. */
    public String netGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() / 100 != 2) return null;
            return read(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Posts the parameters form-urlencoded (UTF-8) to url. Returns the body, "" when the server
     * answers with an error status, or null when it cannot be reached. NetFunc2/NetFunc3 use it too.
     */
    public static String netPost(String url, String... params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (String p : withAppParams(params)) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(key(p), "UTF-8")).append('=').append(URLEncoder.encode(value(p), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            if (conn.getResponseCode() / 100 != 2) return "";
            return read(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static ArrayList<String> withAppParams(String[] params) {
        ArrayList<String> all = new ArrayList<String>();
        for (String p : params) if (p != null) all.add(p);
        all.add("app_ver=" + TApplication.app_ver);
        all.add("app_token=" + TApplication.app_token);
        return all;
    }

    static String key(String p) {
        int i = p.indexOf('=');
        return i < 0 ? p : p.substring(0, i);
    }

    static String value(String p) {
        int i = p.indexOf('=');
        return i < 0 ? "" : p.substring(i + 1);
    }

    static String read(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copy(in, buf);
        in.close();
        return buf.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
}
