/*
 * Sends a multipart/form-data POST over HttpURLConnection, writing each part as soon as it is
 * added. The constructor already opens the output stream, so the caller adds fields and files in
 * the order they should appear and then calls finish once to end the body and read the reply. Text
 * goes through the PrintWriter in the given charset, while file bytes go straight to the
 * underlying stream, so the writer is flushed around each file to keep the two in order.
 */
package com.syrevan.PointFit.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection: form fields and file parts, then the
 * server's answer, line by line.
 */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * Fixed for the whole request; it only has to stay unique per instance, so the current time is
     * enough.
     */
    private final String boundary = "----PointFit" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private final OutputStream output;
    private final PrintWriter writer;

    public MultipartUtility(String url, String charset) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so the Content-Type header must already be set
        // above.
        output = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE);
        // A blank line separates the part's headers from its value; String.valueOf writes a null
        // value as "null".
        writer.append(LINE).append(String.valueOf(value)).append(LINE);
        writer.flush();
    }

    public void addFilePart(String field, File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            writer.append("--").append(boundary).append(LINE);
            writer.append("Content-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(file.getName()).append("\"").append(LINE);
            writer.append("Content-Type: application/octet-stream").append(LINE).append(LINE);
            // The part headers must reach the stream before the raw file bytes are written under
            // the writer.
            writer.flush();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, writing only the n bytes read each
            // time.
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) output.write(buffer, 0, n);
        } finally {
            input.close();
        }
        output.flush();
        // The CRLF ends the file part, so the next "--" boundary starts on its own line.
        writer.append(LINE);
        writer.flush();
    }

    public List<String> finish() throws IOException {
        // The closing boundary has a trailing "--"; closing the writer also closes the output
        // stream, so no part can be added after this.
        writer.append("--").append(boundary).append("--").append(LINE);
        writer.close();
        List<String> response = new ArrayList<>();
        try {
            // For an error status HttpURLConnection throws here; the outer finally still
            // disconnects.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) response.add(line);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
        return response;
    }
}
