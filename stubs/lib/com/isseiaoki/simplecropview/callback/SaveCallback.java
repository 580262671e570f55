// Stand-in for the image crop view library (com.isseiaoki:simplecropview, not served by Maven Central):
// the callback its callers implement.
package com.isseiaoki.simplecropview.callback;

public interface SaveCallback {
    void onSuccess(android.net.Uri uri);

    void onError(Throwable e);
}
