/*
 * Builds a multipart/form-data request body entirely in a byte buffer, and that buffer is also the
 * entity content. Callers add text parts, then a file part header with addFilePart, then its bytes
 * with setFileContent, and close the body with finish. Each call only appends, so the call order
 * is the order of the body. The whole body is in memory, so its length is known before sending, it
 * can be read or written any number of times, and it never streams.
 */
package com.tortavia.clingsdk.network;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body built in memory: text parts, then one file part whose content follows
 * its header, closed by finish().
 */
public class MultipartEntity extends AbstractHttpEntity {
    private final String boundary;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartEntity(String boundary) {
        this.boundary = boundary;
        // The same boundary string opens every part below, so it must not occur inside any part's
        // content.
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addTextPart(String name, String value) {
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value != null ? value : "") + "\r\n");
    }

    /**
     * Starts the file part. Without a content type one is taken from the file extension.
     */
    public void addFilePart(String name, String contentType, String filename, String fileExt) {
        if (contentType == null) {
            // The extension match ignores case, so "JPG" gives image/jpeg; any other extension, or
            // a null one, gives application/octet-stream.
            contentType = "png".equalsIgnoreCase(fileExt) ? "image/png"
                    : ("jpg".equalsIgnoreCase(fileExt) || "jpeg".equalsIgnoreCase(fileExt)) ? "image/jpeg"
                    : "application/octet-stream";
        }
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n");
    }

    public void setFileContent(byte[] content) {
        // The bytes are copied raw, not re-encoded, and a null array throws here. The CRLF ends
        // the part before the next boundary or finish().
        body.write(content, 0, content.length);
        write("\r\n");
    }

    public void finish() {
        // The closing delimiter has two trailing dashes, and the body is not a complete multipart
        // message without it.
        write("--" + boundary + "--\r\n");
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // This is the size at the moment of the call, so parts appended later are not counted in a
        // length already read.
        return body.size();
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        body.writeTo(out);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
