/*
 * Downloads one URL on an AsyncTask worker thread and reports the result to native code through
 * the pointer given at construction. start hands the stored URL to execute, and doInBackground
 * reads a 200 response body fully into memory, passes the bytes to nativeSucceeded from the worker
 * thread, then returns the status. onPostExecute runs on the main thread and calls nativeFailed
 * for any returned status other than 200.
 */
package jp.brivibex.net;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class URLConnectionAsync extends AsyncTask<String,Integer,Integer> {
    private static final String TAG = "tag";

    /**
     * Opaque value handed back unchanged to both native callbacks.
     */
    private int m_nativePtr = 0;
    private String m_url;

    public URLConnectionAsync(int nativePtr, String url){
        m_nativePtr = nativePtr;
        m_url = url;
    }

    /**
     * AsyncTask lets an instance execute only once, so each request needs a new object.
     */
    public void start(){
        this.execute(m_url);
    }

    @Override
    protected Integer doInBackground(String... contents) {
        // 0.HTTPを利用した通信準備
        HttpURLConnection    urlConnection = null;
        InputStream  in = null;
        ByteArrayOutputStream out = null;

        // Stays 400 if the URL is malformed or the connection fails before a response code
        // arrives, and goes back to 400 if a 200 body cannot be read, so onPostExecute reports
        // failure.
        int status = HttpURLConnection.HTTP_BAD_REQUEST;
        try
        {
            URL    url = new URL(contents[0]);
            urlConnection = (HttpURLConnection)url.openConnection();

            // 1.HTTPリクエストの送信
            status = urlConnection.getResponseCode();

            // 2.HTTPレスポンスの受信
            if(HttpURLConnection.HTTP_OK == status )
            {
                in = new BufferedInputStream(urlConnection.getInputStream());

                // The body is copied in 1024-byte chunks until read returns -1; a 2500-byte body,
                // for example, arrives as 1024, 1024 and 452 bytes before the end is seen.
                byte[] buff = new byte[1024];
                out = new ByteArrayOutputStream();

                int readSize = 0;
                do
                {
                    readSize = in.read(buff, 0, 1024);
                    if (0 <= readSize)
                    {
                        out.write(buff, 0, readSize);
                    }
                }
                while(0 <= readSize);

                byte[] bytes = out.toByteArray();
                // Runs on the worker thread, unlike nativeFailed, which onPostExecute calls on the
                // main thread.
                this.nativeSucceeded(m_nativePtr, bytes);
            }
        }
        catch(MalformedURLException e){
        }
        catch(IOException e){
            status = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        finally
        {
            // 3.終了処理
            if( null != urlConnection )
            {
                urlConnection.disconnect();
            }
            if( null != in )
            {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if( null != out )
            {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return status;
    }

    @Override
    protected void onPostExecute(Integer status){
        // A server status such as 404 is passed on as it came; 400 also stands for the local
        // failures described above.
        if(HttpURLConnection.HTTP_OK != status){
            nativeFailed(m_nativePtr, status);
        }
    }

    static private native boolean nativeClassInit();
    private native void nativeSucceeded(int nativePtr, byte[] contents);
    private native void nativeFailed(int nativePtr, int status);
}
