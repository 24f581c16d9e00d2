/*
 * HTTP client that uses request and response interceptors to build a plain-text dump of every
 * exchange and sends it, with the stored phone number, through DraveTecAPI.sendLog. Requests are
 * logged as URI, headers and body; responses as status code, headers and body. Bodies are read
 * fully into memory and decoded as ISO-8859-1, which maps each byte to one character, so decoding
 * never fails even on binary data. The response body is replaced with an in-memory copy so the
 * caller can still read it after it has been logged.
 */
package com.dravetec.android.riders.log;

import android.content.Context;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.storage.UserStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

public class TrafficLoggingHttpClient extends DefaultHttpClient {

    private Context context;
    private HttpClient logSenderHttpClient = new DefaultHttpClient();

    public TrafficLoggingHttpClient(Context context) {
        super();
        this.context = context;
        // The interceptors are registered once per instance, so every exchange sent through this
        // client is logged.
        initInterceptors();
    }

    private void initInterceptors() {

        // response
        addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext httpContext)
                    throws HttpException, IOException {
                StringBuilder raw = new StringBuilder();
                raw.append("Status " + response.getStatusLine().getStatusCode() + "\n\n");
                for (Header h : response.getAllHeaders()) {
                    raw.append(h.getName() + ": " + h.getValue() + "\n");
                }
                raw.append("\n\n");
                //take content
                HttpEntity baseEntity = response.getEntity();
                if (baseEntity != null) {
                    // Reading the content uses up the original stream, which is why the entity is
                    // swapped for a byte-array copy right after.
                    byte[] data = getBytesFromInputStream(baseEntity.getContent());
                    //reset entity
                    response.setEntity(new ByteArrayEntity(data));
                    //add content with iso encoding
                    raw.append(new String(data, "ISO-8859-1"));
                }

                // Unlike on the request side, an exception from sendLog here is not caught, so it
                // leaves the interceptor.
                DraveTecAPI.sendLog(UserStorage.getInstance(context).getPhone(), raw.toString(), DraveTecAPI.LOG_RESPONSE);
            }


        });


        // request
        addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext httpContext)
                    throws HttpException, IOException {

                StringBuilder raw = new StringBuilder();
                raw.append(request.getRequestLine().getUri());
                raw.append("\n\n");
                for (Header h : request.getAllHeaders()) {
                    raw.append(h.getName() + ": " + h.getValue() + "\n");
                }
                raw.append("\n\n");
                // The body may be on the request itself, or on the original request behind a
                // RequestWrapper that holds no entity of its own. Any request that is neither of
                // these fails the cast below.
                HttpEntityEnclosingRequest entityRequest = null;
                if (request instanceof HttpEntityEnclosingRequest) {
                    entityRequest = (HttpEntityEnclosingRequest) request;
                } else {//otherwise look at the wrapped original request
                    RequestWrapper wrapper = (RequestWrapper) request;
                    HttpRequest original = wrapper.getOriginal();
                    if (original instanceof HttpEntityEnclosingRequest) {
                        entityRequest = (HttpEntityEnclosingRequest) original;
                    }
                }
                if (entityRequest != null && entityRequest.getEntity() != null) {
                    byte[] data = getBytesFromInputStream(entityRequest.getEntity().getContent());
                    //add content with iso encoding
                    raw.append(new String(data, "ISO-8859-1"));
                }
                // Logging failures on the request side are swallowed, so they cannot stop the
                // request itself.
                try {
                    DraveTecAPI.sendLog(UserStorage.getInstance(context).getPhone(), raw.toString(), DraveTecAPI.LOG_REQUEST);
                } catch (Throwable e) {

                }
            }
        });
    }


    /**
     * Reads the stream to its end in chunks of up to 65535 bytes and returns all bytes read. An
     * empty stream gives an empty array, and the stream is left open.
     */
    public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[0xFFFF];
        for (int len; (len = in.read(buffer)) != -1; )
            bos.write(buffer, 0, len);
        bos.flush();
        return bos.toByteArray();
    }


}
