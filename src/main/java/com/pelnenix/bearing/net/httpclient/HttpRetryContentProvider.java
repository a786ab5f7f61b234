/*
 * Names the table and row-identity column for an event-based provider of HTTP retry data. It
 * builds its URI by passing a fixed authority, the given API version and "httpRetry" to the shared
 * builder.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    public static Uri.Builder getUri(String apiVersion){
        return EventBasedContentProvider.getUri("com.pelnenix.apptEKZnXh1VP.httpretry.provider", apiVersion, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
