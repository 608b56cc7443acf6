/*
 * Builds a multipart body by appending parts to an in-memory buffer. Each read of the entity
 * rebuilds the whole body from the buffer plus the closing boundary. This covers getContentLength,
 * getContent and writeTo. The buffer itself never holds the terminator, so more parts can still be
 * added later. Because of this the body can be produced any number of times, matching
 * isRepeatable.
 */
package com.cn.belveto.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart/form-data body with the boundary AaB03x (the one FragmentMore puts in its header):
 * each addPart adds a "token" field and one file part. The body is kept in memory.
 */
public class MultipartEntity implements HttpEntity {

    private static final String BOUNDARY = "AaB03x";
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    /**
     * Each call writes its own token field, so two calls send the token twice. A null token
     * becomes an empty field. The stream is read to its end but not closed here. On an IOException
     * the trace is printed and the bytes written so far stay in the buffer.
     */
    public void addPart(String token, String name, String fileName, InputStream in) {
        try {
            write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n"
                    + (token == null ? "" : token) + "\r\n");
            write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                parts.write(buf, 0, n);
            }
            write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void write(String text) throws IOException {
        parts.write(text.getBytes("UTF-8"));
    }

    private byte[] body() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(parts.toByteArray(), 0, parts.size());
        // The closing delimiter is the boundary followed by two hyphens, as the multipart format
        // requires.
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes();
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Measures the same rebuilt bytes that writeTo sends, so the declared length and the body
        // agree.
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }
}
