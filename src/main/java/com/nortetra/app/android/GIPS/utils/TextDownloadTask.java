/*
 * Downloads a URL's body as UTF-8 text on a background thread and passes it to onTextLoaded on the
 * UI thread, which subclasses override. execute is called with the URL string as its first
 * parameter, and a failure to connect or read yields an empty string instead of an error. The
 * connection is opened with default settings, so the request is a plain GET.
 */
package com.nortetra.app.android.GIPS.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextDownloadTask extends AsyncTask
{
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected void onPostExecute(Object result)
    {
        onTextLoaded((String)result);
    }

    protected void onTextLoaded(String _result)
    {
        //Code that runs after text is loaded override implementing
    }

    /**
     * Only urls[0] is used. Text is read in 1024-char chunks until read returns -1, so a body of
     * 2500 chars takes three reads that return data.
     */
    public String download(String... urls)
    {
        String address = urls[0];
        String result = "";
        BufferedInputStream bis;
        try
        {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
            bis = new BufferedInputStream(urlConnection.getInputStream());
        }
        catch(Exception e){
            System.out.println(e.getMessage());
            // On connection failure the empty result is returned, not the exception message, as
            // it may be null.
            return result;
        }
        try
        {
            final int bufferSize = 1024;
            final char[] buffer = new char[bufferSize];
            final StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(bis, "UTF-8");
            for (; ; )
            {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
            return out.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Runs on the background thread; params[0] must be a String URL or the cast throws.
     */
    public Object doInBackground(Object[] params)
    {
        //noinspection unchecked
        return download((String) params[0]);
    }
}
