/*
 * Opens a download as one blocking GET through the shared OkHttp client and wraps the result in an
 * OkHttpDownloadConnection. Each caller header is copied onto the request after
 * normalizeHeaderValue rewrites values OkHttp would refuse. The returned connection holds the
 * call, response and body, so the caller releases them through closeResponse.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpConnection;
import com.ss.android.socialbase.downloader.network.HttpService;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp GET 下载服务
 */
public class OkHttpDownloadService implements HttpService {

    @Override
    public HttpConnection openConnection(String url, List<HttpHeader> headers) throws IOException {
        OkHttpClient client = DownloadComponentManager.getHttpClient();
        if (client == null) {
            // A missing client surfaces as an IOException, the same failure type callers already
            // handle for network errors.
            throw new IOException("can't get httpClient");
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get();

        if (headers != null && headers.size() > 0) {
            for (HttpHeader header : headers) {
                requestBuilder.addHeader(header.getName(), DownloadUtils.normalizeHeaderValue(header.getValue()));
            }
        }

        Call call = client.newCall(requestBuilder.build());
        // execute blocks the calling thread until the response headers arrive.
        Response response = call.execute();

        if (response == null) {
            throw new IOException("can't get response");
        }

        ResponseBody body = response.body();
        // Any status code, 404 included, still yields a connection; callers read it through
        // getStatusCode. The body is passed along with its stream so closeResponse can close what
        // backs that stream.
        return new OkHttpDownloadConnection(this, body.byteStream(), response, call, body);
    }
}
