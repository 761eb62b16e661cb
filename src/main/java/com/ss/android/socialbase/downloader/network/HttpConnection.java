/*
 * Adds a body stream and a close step to the status and header calls.
 */
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection extends HttpHeadConnection {

    InputStream getStream() throws IOException;

    void closeResponse();
}
