package com.velretia.sdk.net.config;

public class SdkEnvironment {
    // the reporting server; the system property "velretia.sdk.url" points runs and tests elsewhere
    private static final String URL = "http://127.0.0.1:8090/hio/event";

    /**
     * A set system property takes precedence over the built-in address.
     */
    public static String getUrl() {
        return System.getProperty("velretia.sdk.url", URL);
    }
}
