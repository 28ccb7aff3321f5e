/*
 * Streams a multipart/form-data POST over HttpURLConnection. The constructor connects and opens
 * the output stream at once. addFormField and addFilePart then write parts in call order, through
 * the PrintWriter and the raw stream beneath it. finish writes the closing boundary, closes the
 * body and reads the reply. It must come last and only once, since it closes the writer.
 */
package com.garreno.readability.infra.apiservices.multipartutils;

import com.garreno.readability.infra.api.SelfSigningClientBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection: form fields and file parts, then
 * {@link #finish()} sends it and returns the reply's lines. The URL follows the host setting of
 * {@link SelfSigningClientBuilder#HOST_PROPERTY}.
 */
public class MultipartUtility {
    /**
     * CRLF is written explicitly because multipart framing requires it, whatever the platform's
     * line separator.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final HttpURLConnection httpConn;
    private final String charset;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is the current time in milliseconds between === marks. The same string
        // opens each part and, with a trailing --, ends the body.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(SelfSigningClientBuilder.redirect(requestURL));
        httpConn = (HttpURLConnection) url.openConnection();
        // Only a rewritten host adds X-Forwarded-Host, as hostInterceptor does for the OkHttp
        // clients.
        if (!url.getHost().equals(new URL(requestURL).getHost())) {
            httpConn.setRequestProperty("X-Forwarded-Host", new URL(requestURL).getHost());
        }
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so every request property must be set before this line;
        // setting one later throws.
        outputStream = httpConn.getOutputStream();
        // Auto-flush acts only on println, printf and format, not on append, hence the explicit
        // flush calls.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // Flushing keeps form text ahead of any file bytes that are later written straight to
        // outputStream.
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // The type is guessed from the file extension; an unknown one falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The part headers must leave the writer before the raw file bytes, or they would follow
        // the data.
        writer.flush();

        try (FileInputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        outputStream.flush();
        // CRLF after the data closes the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply's lines; a reply other than 200 throws.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        int status = httpConn.getResponseCode();
        // Only exactly 200 counts as success. Any other code, even another 2xx, disconnects and
        // throws without reading the body.
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        // Reply lines are decoded with the request's charset and stored without their line
        // endings.
        try (InputStream in = httpConn.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        httpConn.disconnect();
        return response;
    }
}
