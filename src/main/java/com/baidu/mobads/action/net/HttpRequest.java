/*
 * Describes one HTTP call, assembled through the nested Builder and read by HttpClient.execute.
 * The Builder starts with POST, caching off and a 3000 ms connect timeout, checks each header as
 * it is added, and setBody adds JSON content headers alongside the bytes. build copies the
 * builder's header map, so headers added to the builder afterwards do not reach a request already
 * built.
 */
package com.baidu.mobads.action.net;

import com.baidu.mobads.action.util.StringFormatter;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private String url;
    private String method;
    private boolean useCaches;
    private int timeout;
    private Map<String, String> headers = new HashMap<>();
    private byte[] body;

    /**
     * Package-private, so code outside this package must go through Builder.build.
     */
    HttpRequest(Builder request) {
        this.url = request.url;
        this.method = request.method;
        this.useCaches = request.useCaches;
        this.timeout = request.timeout;
        this.headers.putAll(request.headers);
        this.body = request.body;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private String method = "POST";
        private boolean useCaches = false;
        /**
         * Connect timeout in milliseconds, passed to setConnectTimeout; the builder has no setter
         * for it, for method or for useCaches, so every request uses these defaults.
         */
        private int timeout = 3000;
        private Map<String, String> headers = new HashMap<>();
        private byte[] body;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            if (name == null) {
                throw new IllegalArgumentException("name == null");
            }
            if (name.isEmpty()) {
                throw new IllegalArgumentException("name is empty");
            }
            // Only printable ASCII is accepted: any char up to 0x1f or from 0x7f upward, which
            // covers control chars, DEL and all non-ASCII text, throws.
            for (int i = 0, length = name.length(); i < length; i++) {
                char c = name.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    throw new IllegalArgumentException(StringFormatter.format(
                            "Unexpected char %#04x at %d in header name: %s", new Object[]{c, i, name}));
                }
            }
            if (value == null) {
                throw new IllegalArgumentException("value == null");

            }
            for (int i = 0, length = value.length(); i < length; i++) {
                char c = value.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    throw new IllegalArgumentException(StringFormatter.format(
                            "Unexpected char %#04x at %d in %s value: %s", new Object[]{c, i, name, value}));
                }
            }
            // Adding a name that is already present replaces its earlier value, since headers is a
            // map keyed by the exact name.
            headers.put(name, value);
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            if (body != null) {
                // Every body is labelled as JSON; a 42-byte body also gets Content-Length "42".
                addHeader("Content-Type", "application/json");
                addHeader("Content-Length", String.valueOf(body.length));
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
