package com.baidu.mobads.action.net;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * 在后台线程执行 HttpClient.execute，结果回到主线程交给 ResponseCallback
 */
public class HttpTask {

    private HttpRequest request;

    /**
     * The same request is sent on every execute call.
     */
    public HttpTask(HttpRequest request) {
        this.request = request;
    }

    /**
     * A response with httpCode -1 (the request never got an HTTP status) or no response at all
     * goes to onError; every HTTP status, 2xx or not, goes to onResponse.
     */
    public void execute(final ResponseCallback callback) {
        // THREAD_POOL_EXECUTOR lets several tasks run at once instead of queuing behind one
        // another.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    ServerResponse response = HttpClient.execute(request);
                    if (response == null) {
                        // HttpClient gave no response object at all.
                        return new IOException("empty request or url");
                    }
                    if (response.getHttpCode() == -1) {
                        return new IOException(response.getMessage());
                    }
                    return response;
                } catch (Throwable t) {
                    // Any Throwable, errors included, becomes the result, so it reaches onError on
                    // the main thread.
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // doInBackground returns only a ServerResponse or a Throwable, so the cast below
                // holds.
                if (result instanceof ServerResponse) {
                    callback.onResponse((ServerResponse) result);
                } else {
                    callback.onError((Throwable) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
