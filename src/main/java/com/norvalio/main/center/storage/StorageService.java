/*
 * At start-up, adds the upload and download routes to the Camel context. syncStorageFile turns a
 * path under the storage root into a download url and sends it to seda:syncfile. The upload route
 * forwards that url to the Hazelcast topic, and the download route consumes it from there.
 */
package com.norvalio.main.center.storage;

import com.norvalio.main.setting.SystemConfig;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * Registers the storage sync routes and publishes download urls of storage files to them.
 */
@Service
public class StorageService implements ApplicationRunner {

    private Logger logger = LoggerFactory.getLogger(StorageService.class);

    @Autowired
    private CamelContext camelContext;

    @Autowired
    private SystemConfig systemConfig;

    public StorageService() {
    }

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        DirectoryUploadRouter uploader=new DirectoryUploadRouter();
        DirectoryDownloadRouter downloader=new DirectoryDownloadRouter();
        camelContext.addRoutes(uploader);
        camelContext.addRoutes(downloader);
    }

    /**
     * publish the download url of a file or directory under the storage
     * @param target file or directory
     */
    public void syncStorageFile(File target){
        String downloadPath=systemConfig.getDownloadAddress();
        // Takes the text after the first occurrence of the storage root, matched literally. With
        // root "/data/store" and target "/data/store/a/b.txt" this yields "/a/b.txt". A target
        // outside the root gives a one-element array, and index 1 throws.
        String subPath=target.getAbsolutePath().split(Pattern.quote(systemConfig.getStorage()))[1];
        // The separator is quoted because on Windows "\" would otherwise be read as a regex
        // escape.
        String[] subFiles=subPath.split(Pattern.quote(File.separator));
        if(!downloadPath.endsWith("/")){
            downloadPath += "/";
        }
        downloadPath += "api/storage";
        for(String f:subFiles){
            // Drops the empty piece left by the leading separator, and any doubled separators.
            if(!f.trim().isEmpty()){
                downloadPath += "/";
                downloadPath += f;
            }
        }
        // A template is made per call and stopped in finally; a failure to stop is only logged.
        ProducerTemplate producerTemplate=camelContext.createProducerTemplate();
        try {
            producerTemplate.sendBody("seda:syncfile",downloadPath);
        } finally {
            try {
                producerTemplate.stop();
            } catch (Exception e) {
                logger.warn("failed to stop producer template", e);
            }
        }
    }
}
