package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.network.HttpConnection;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Connection over one OkHttp call. All captured values are fixed at construction, and getStream
 * returns the same stream every time.
 */
class OkHttpDownloadService$1 implements HttpConnection {
    final OkHttpDownloadService this$0;

    final InputStream val$stream;
    final Response val$response;
    final Call val$call;
    final ResponseBody val$body;

    OkHttpDownloadService$1(OkHttpDownloadService this$0, InputStream stream, Response response, Call call, ResponseBody body) {
        this.this$0 = this$0;
        this.val$stream = stream;
        this.val$response = response;
        this.val$call = call;
        this.val$body = body;
    }

    @Override
    public InputStream getStream() throws IOException {
        return this.val$stream;
    }

    @Override
    public String getHeader(String name) {
        return this.val$response.header(name);
    }

    @Override
    public int getStatusCode() throws IOException {
        return this.val$response.code();
    }

    @Override
    public void cancelCall() {
        if (this.val$call != null && !this.val$call.isCanceled()) {
            this.val$call.cancel();
        }
    }

    @Override
    public void closeResponse() {
        // Closes the body first, then cancels the call if still live. Any Throwable is swallowed,
        // so closing never throws.
        try {
            if (this.val$body != null) {
                this.val$body.close();
            }
            if (this.val$call != null && !this.val$call.isCanceled()) {
                this.val$call.cancel();
            }
        } catch (Throwable igonred) {
        }
    }
}
