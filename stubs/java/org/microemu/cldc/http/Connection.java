package org.microemu.cldc.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.HttpConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's HTTP connection, put before MicroEmulator on the class path in place of
 * its own "http://" connection. It behaves as MIDP's HttpConnection does on a phone, where
 * MicroEmulator's does not: redirects are not followed, the body of an error answer is read like
 * any other, and header index 0 is the first header rather than the status line.
 * (MicroEmulator's https connection builds on the class this replaces, so https is not served.)
 */
public class Connection implements ClosedConnection, HttpConnection {
    private URL url;
    private HttpURLConnection cn;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.url = new URL(name);
        connection.cn = (HttpURLConnection) connection.url.openConnection();
        connection.cn.setInstanceFollowRedirects(false);
        return connection;
    }

    public void close() {
        cn.disconnect();
    }

    public String getURL() {
        return url.toString();
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public String getHost() {
        return url.getHost();
    }

    public String getFile() {
        return url.getPath();
    }

    public String getRef() {
        return url.getRef();
    }

    public String getQuery() {
        return url.getQuery();
    }

    public int getPort() {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    public String getRequestMethod() {
        return cn.getRequestMethod();
    }

    public void setRequestMethod(String method) throws IOException {
        cn.setRequestMethod(method);
    }

    public String getRequestProperty(String key) {
        return cn.getRequestProperty(key);
    }

    public void setRequestProperty(String key, String value) {
        cn.setRequestProperty(key, value);
    }

    public int getResponseCode() throws IOException {
        return cn.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return cn.getResponseMessage();
    }

    public long getExpiration() {
        return cn.getExpiration();
    }

    public long getDate() {
        return cn.getDate();
    }

    public long getLastModified() {
        return cn.getLastModified();
    }

    public String getHeaderField(String name) {
        return cn.getHeaderField(name);
    }

    public int getHeaderFieldInt(String name, int def) {
        return cn.getHeaderFieldInt(name, def);
    }

    public long getHeaderFieldDate(String name, long def) {
        return cn.getHeaderFieldDate(name, def);
    }

    /** Java lists the status line first, under no key; MIDP starts with the first header. */
    private int skipStatusLine(int n) {
        return cn.getHeaderFieldKey(0) == null ? n + 1 : n;
    }

    public String getHeaderField(int n) throws IOException {
        cn.getResponseCode();
        return cn.getHeaderField(skipStatusLine(n));
    }

    public String getHeaderFieldKey(int n) throws IOException {
        cn.getResponseCode();
        return cn.getHeaderFieldKey(skipStatusLine(n));
    }

    public String getType() {
        return cn.getContentType();
    }

    public String getEncoding() {
        return cn.getContentEncoding();
    }

    public long getLength() {
        return cn.getContentLengthLong();
    }

    public InputStream openInputStream() throws IOException {
        // Java's getInputStream throws on a 4xx or 5xx answer, so the error body is read instead,
        // and an answer without one gives an empty stream.
        if (cn.getResponseCode() < 400) {
            return cn.getInputStream();
        }
        InputStream error = cn.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        cn.setDoOutput(true);
        return cn.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }
}
