/*
 * Sends an HTTP HEAD request through the shared OkHttp client from DownloadComponentManager,
 * copying the given headers with normalized values. The response is wrapped in an
 * HttpHeadConnection whose methods read headers and the status code and can cancel the call.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpHeadConnection;
import com.ss.android.socialbase.downloader.network.HttpHeadService;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp HEAD 请求获取器
 */
public class OkHttpHeadFetcher implements HttpHeadService {

    @Override
    public HttpHeadConnection openHeadConnection(String url, List<HttpHeader> headers) throws IOException {
        OkHttpClient client = DownloadComponentManager.getHttpClient();
        if (client == null) {
            // Without a configured client, no request is attempted.
            throw new IOException("can't get httpClient");
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .head();

        if (headers != null && headers.size() > 0) {
            for (HttpHeader header : headers) {
                // addHeader appends, so a name repeated in the list is sent more than once.
                requestBuilder.addHeader(header.getName(), DownloadUtils.normalizeHeaderValue(header.getValue()));
            }
        }

        final Call call = client.newCall(requestBuilder.build());
        // execute() blocks the calling thread until the response arrives and throws IOException on
        // network failure.
        final Response response = call.execute();

        if (response == null) {
            throw new IOException("can't get response");
        }

        // The returned object keeps the response and the call; getHeader returns null for a header
        // the response lacks.
        return new HttpHeadConnection() {
            @Override
            public String getHeader(String key) {
                return response.header(key);
            }

            @Override
            public int getStatusCode() throws IOException {
                return response.code();
            }

            @Override
            public void cancelCall() {
                // Checks isCanceled first, so a repeated cancelCall does nothing.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }
        };
    }
}
