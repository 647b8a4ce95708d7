/*
 * Builds and sends a multipart HTTP request body by hand over HttpURLConnection. The caller opens
 * a connection with openPost (or openGet), writes any number of fields and files, closes the body
 * with writeEnd, then calls readResponse to get the reply text. Every write goes to the output
 * stream kept from the last open call, and each part starts with this instance's boundary, which
 * openPost also puts in the Content-Type header. The connection is static, so it is shared by
 * every instance and the most recent open call replaces it.
 */
package com.nortetra.app.android.GIPS.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("WeakerAccess")
public class MultipartUploader
{
    private String boundaryDashes = "--";
    /**
     * The boundary is fixed at construction from the current time in milliseconds, so parts
     * written later match the header value; a time of 1700 gives SwA1700SwA.
     */
    private String boundary = "SwA"+Long.toString(System.currentTimeMillis())+"SwA";
    public static HttpURLConnection connection;
    private OutputStream output;
    private String url;

    public MultipartUploader(String _url)
    {
        url = _url;
    }

    public void openGet() throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1");
        connection.connect();
        output = connection.getOutputStream();
    }

    /**
     * Writes one text part: boundary line, headers, a blank line, then the value followed by CRLF.
     * No closing boundary is written, so further parts or writeEnd must follow. The name and value
     * are encoded as ISO-8859-1, so characters outside that set are replaced.
     */
    public void writeField( String field, String data) throws IOException
    {
        output.write((boundaryDashes+boundary+"\r\n").getBytes());
        output.write("Content-Type: text/plain; charset=\"iso-8859-1\"\r\n".getBytes());
        output.write(("Content-Disposition: form-data; name=\""+field+"\"\r\n").getBytes("ISO-8859-1"));
        String content = "\r\n" + data + "\r\n";
        output.write(content.getBytes("ISO-8859-1"));
    }

    /**
     * Writes one binary part whose content type is image/png whatever fileName is. The name and
     * file name use the platform default charset, and the bytes are written unchanged and ended by
     * CRLF.
     */
    public void writeFile (String field, String fileName, byte[] bytes) throws IOException
    {
        String lineEnd = "\r\n";

        // write start
        output.write((boundaryDashes+boundary+lineEnd).getBytes());
        output.write(("Content-Disposition: form-data; name=\""+field+"\"; filename=\""+fileName+"\""+lineEnd).getBytes());

        output.write(("Content-Type: image/png"+lineEnd).getBytes());
        output.write(("Content-Transfer-Encoding: binary"+lineEnd).getBytes());
        output.write(lineEnd.getBytes());

        // send contents in output stream
        output.write(bytes);
        // write end
        output.write(lineEnd.getBytes());
    }

    /**
     * Must be called before any write method, since those use the output stream it stores.
     */
    public void openPost() throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data" + "; charset=ISO-8859-1; " + "boundary=" + boundary);
        connection.connect();
        output = connection.getOutputStream();
    }

    /**
     * The closing delimiter is the boundary with dashes on both sides, and it must be the last
     * write before readResponse.
     */
    public void writeEnd() throws IOException
    {
        output.write((boundaryDashes+boundary+boundaryDashes+"\r\n").getBytes());
    }

    /**
     * Reads the whole reply as ISO-8859-1 and rejoins lines with \n, so CRLF endings become \n and
     * a final newline is always added. A failure from getInputStream propagates, while one during
     * reading is swallowed and gives an empty string; only in those two read outcomes is the
     * connection disconnected.
     */
    public String readResponse() throws IOException
    {
        InputStream result = connection.getInputStream();
        String response = "";
        try
        {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(result,"iso-8859-1"),8);

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }

            result.close();
            response = sb.toString();
        }
        catch (Exception e) {}

        connection.disconnect();
        return response;
    }
}
