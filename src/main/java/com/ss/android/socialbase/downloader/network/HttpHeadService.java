/*
 * Opens a request to a URL with extra headers and gives back only status and headers.
 */
package com.ss.android.socialbase.downloader.network;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.util.List;

public interface HttpHeadService {

    HttpHeadConnection openHeadConnection(String url, List<HttpHeader> headers) throws IOException;
}
