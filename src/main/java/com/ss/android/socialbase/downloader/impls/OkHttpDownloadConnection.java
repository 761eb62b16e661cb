/*
 * Wraps one OkHttp call's response as the downloader's connection. Stream, header and status
 * queries are answered from the held response and stream, and the transfer is ended either by
 * cancelling the call alone or by closing the body and then cancelling the call.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.network.HttpConnection;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

class OkHttpDownloadConnection implements HttpConnection {
    final OkHttpDownloadService service;

    final InputStream stream;
    final Response response;
    final Call call;
    final ResponseBody body;

    OkHttpDownloadConnection(OkHttpDownloadService service, InputStream stream, Response response, Call call, ResponseBody body) {
        this.service = service;
        this.stream = stream;
        this.response = response;
        this.call = call;
        this.body = body;
    }

    @Override
    public InputStream getStream() throws IOException {
        return this.stream;
    }

    @Override
    public String getHeader(String name) {
        // Returns null when the response has no header with this name, as OkHttp's header lookup
        // does.
        return this.response.header(name);
    }

    @Override
    public int getStatusCode() throws IOException {
        return this.response.code();
    }

    @Override
    public void cancelCall() {
        // A null call is allowed, and a call that is already cancelled is not cancelled again.
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }

    @Override
    public void closeResponse() {
        // Any failure while closing or cancelling is swallowed, so closeResponse never throws to
        // its caller.
        try {
            if (this.body != null) {
                this.body.close();
            }
            if (this.call != null && !this.call.isCanceled()) {
                this.call.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
