/*
 * Status, header lookup and cancellation of one request, without its body.
 */
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;

public interface HttpHeadConnection {

    String getHeader(String name);

    int getStatusCode() throws IOException;

    void cancelCall();
}
