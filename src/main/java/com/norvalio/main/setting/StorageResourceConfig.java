package com.norvalio.main.setting;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Serves the storage folder at /api/storage/**: the addresses that the image uploads and the client
 * installer list answer, and that other nodes fetch synced files from.
 */
@Configuration
public class StorageResourceConfig implements WebMvcConfigurer {

    @Autowired
    private SystemConfig systemConfig;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/api/storage/**").addResourceLocations(new File(systemConfig.getStorage()).toURI().toString());
    }
}
