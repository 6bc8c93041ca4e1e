package com.zenvetec.musicedcosta;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status. The status page is "/7.html" on the stream's own server
 * (the stream's URL with its path replaced), the SHOUTcast-style answer whose body is one line
 * of seven comma-separated fields:
 * <pre>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</pre>
 * e.g. {@code <html><body>12,1,40,500,9,128,Artist - Song</body></html>}. The six numbers are
 * integers (status 1 = online, 0 = offline); the song title is the rest of the line and may hold
 * commas. The request says it is a browser ("Mozilla"), as such servers send the page only
 * then.
 * <p>
 * Failures: a ResultListener gets {@code onError(text, code)} and then
 * {@code onResult(LoadResult.empty())}; a MetadataTask.Listener gets only the empty result.
 * Codes: -1 the server answered with a page that is not a status answer (text = the page);
 * -2 no answer (text = the error message); -3 the server answered with an HTTP error
 * (text = its error page).
 */
public class LiveMetadataTask extends MetadataTask<String> {

    /** onResult is called exactly once, on the main thread; onError, when called, comes first. */
    public interface ResultListener {
        void onResult(LoadResult result);

        void onError(String html, int code);
    }

    private final ResultListener resultListener;
    private String errorText;
    private int errorCode;

    public LiveMetadataTask(MetadataTask.Listener listener) {
        super(listener, null);
        resultListener = null;
    }

    public LiveMetadataTask(ResultListener listener) {
        super(null, null);
        resultListener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code >= 400) {
                InputStream error = connection.getErrorStream();
                return fail(error != null ? read(error) : connection.getResponseMessage(), -3);
            }
            String page = read(connection.getInputStream());
            LoadResult result = parse(Html.fromHtml(page).toString().trim());
            return result != null ? result : fail(page, -1);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return fail(String.valueOf(e.getMessage()), -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status in the page's text, or null when the text is not the seven fields. */
    static LoadResult parse(String text) {
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            LoadResult result = new LoadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private LoadResult fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return LoadResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (resultListener == null) {
            super.onPostExecute(result);
            return;
        }
        if (errorText != null) {
            resultListener.onError(errorText, errorCode);
        }
        resultListener.onResult(result);
    }
}
