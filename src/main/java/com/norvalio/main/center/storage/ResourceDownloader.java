/*
 * Copies one file that another node serves under api/storage to the same relative path in the
 * local storage folder, reading the folder and this node's own address from SystemConfig through
 * the Spring context. It skips URLs of this node, URLs without api/storage, paths outside the
 * folder and files already present; transfer failures are logged, not thrown.
 */
package com.norvalio.main.center.storage;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.SpringContextHelper;

/**
 * Camel bean of the storage sync route: fetches a storage file published by another node
 * ({downloadAddress}/api/storage/{path}) into this node's storage folder.
 */
public class ResourceDownloader {

    private static final Logger logger = LoggerFactory.getLogger(ResourceDownloader.class);
    private static final String STORAGE_PATH = "api/storage";

    public ResourceDownloader() {
    }

    public void download(String url) {
        SystemConfig systemConfig = SpringContextHelper.getBean(SystemConfig.class);
        String own = systemConfig.getDownloadAddress();
        // A null or empty own address turns this check off, so every URL goes on to download.
        if (own != null && !own.isEmpty() && url.startsWith(own)) {
            // published by this node, the file is already here
            return;
        }
        int index = url.indexOf(STORAGE_PATH);
        if (index < 0) {
            logger.warn("not a storage url: {}", url);
            return;
        }
        try {
            URI uri = UriComponentsBuilder.fromHttpUrl(url).build().encode().toUri();
            String path = uri.getPath();
            String subPath = path.substring(path.indexOf(STORAGE_PATH) + STORAGE_PATH.length());
            File target = new File(FileHelper.join(systemConfig.getStorage(), subPath.replace("/", File.separator)));
            File root = new File(systemConfig.getStorage()).getCanonicalFile();
            // Canonical paths resolve .. segments and links, so a path that climbs out of the
            // storage folder is refused.
            if (!target.getCanonicalFile().toPath().startsWith(root.toPath())) {
                logger.warn("storage url outside storage folder: {}", url);
                return;
            }
            // An existing file is never replaced, even if the remote copy has changed.
            if (target.exists()) {
                return;
            }
            target.getParentFile().mkdirs();
            // The temp file sits in the target folder so the final move stays on one file system
            // and the target never appears half-written.
            Path temp = Files.createTempFile(target.getParentFile().toPath(), target.getName(), ".part");
            try {
                try (InputStream in = uri.toURL().openStream()) {
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the partial download.
                Files.deleteIfExists(temp);
            }
            logger.info("storage file {} downloaded to {}", url, target.getAbsolutePath());
        } catch (Exception e) {
            logger.error("storage file {} download failed: {}", url, e.getMessage());
        }
    }
}
