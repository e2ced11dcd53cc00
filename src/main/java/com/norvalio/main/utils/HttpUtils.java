package com.norvalio.main.utils;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class HttpUtils {
    private RestTemplate httpsRestTemplate = null;
    private RestTemplate httpRestTemplate = null;

    public synchronized RestTemplate getRestTemplateInstance(String url) {

        Boolean https = url.startsWith("https");

        if (https) {
            if (httpsRestTemplate == null) {
                this.httpsRestTemplate = new RestTemplate(createHttpsClientRequestFactory());
            }
            return this.httpsRestTemplate;
        } else {
            if (httpRestTemplate == null) {
                this.httpRestTemplate = new RestTemplate(createSimpleClientHttpRequestFactory());
            }
            return httpRestTemplate;
        }
    }

    private HttpsClientRequestFactory createHttpsClientRequestFactory() {
        HttpsClientRequestFactory factory = new HttpsClientRequestFactory();
        // Timeouts are in milliseconds: 20000 is 20 seconds.
        factory.setConnectTimeout(20000);
        factory.setReadTimeout(20000);
        return factory;
    }

    private SimpleClientHttpRequestFactory createSimpleClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(20000);
        factory.setReadTimeout(20000);
        return factory;
    }

    public String schemaWrapper(String url) {
        if(!url.startsWith("http")) {
            return "http://" + url;
        } else {
            return url;
        }
    }
}
