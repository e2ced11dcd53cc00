/*
 * Builds and caches two RestTemplates per instance, one for URLs that start with "https" and one
 * for all others, both with a 20 s connect and 120 s read timeout; callers ask
 * getRestTemplateInstance for a URL and reuse the template it returns.
 */
package com.norvalio.main.utils;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * HttpUtils for slow calls: the same per-scheme cached RestTemplate, with a read timeout of 120 s
 * instead of 20 s.
 */
public class LongHttpUtils extends HttpUtils {
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 120000;

    private RestTemplate httpsRestTemplate = null;
    private RestTemplate httpRestTemplate = null;

    @Override
    public synchronized RestTemplate getRestTemplateInstance(String url) {
        if (url.startsWith("https")) {
            if (httpsRestTemplate == null) {
                httpsRestTemplate = new RestTemplate(timeouts(new HttpsClientRequestFactory()));
            }
            return httpsRestTemplate;
        }
        if (httpRestTemplate == null) {
            httpRestTemplate = new RestTemplate(timeouts(new SimpleClientHttpRequestFactory()));
        }
        return httpRestTemplate;
    }

    private static SimpleClientHttpRequestFactory timeouts(SimpleClientHttpRequestFactory factory) {
        factory.setConnectTimeout(CONNECT_TIMEOUT);
        factory.setReadTimeout(READ_TIMEOUT);
        return factory;
    }
}
