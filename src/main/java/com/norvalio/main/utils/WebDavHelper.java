/*
 * Works with files and directories on a WebDAV server through Sardine: upload, download, move,
 * copy, list, create directories and set a property. Each public operation first joins a relative
 * path to server and escapes spaces as %20; only spaces are escaped, so other characters pass into
 * the URL as they are. Most operations then open their own Sardine client with the stored
 * credentials and shut it down in finally. Missing parent directories are created on demand
 * through exist and the two-argument mkdir, which both use the caller's open client.
 */
package com.norvalio.main.utils;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.util.SardineUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

public class WebDavHelper {
    public static String SPAR = "/";
    private static Logger logger = LoggerFactory.getLogger(WebDavHelper.class);
    private String server;
    private String username;
    private String password;

    public WebDavHelper(String server, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
    }


    /**
     * Creates the parent directory chain when missing, then PUTs the stream with the
     * expect-continue flag set and the given length. It then returns the server's entry for the
     * new file.
     */
    public DavResource upload(String filePath, InputStream inputStream, long size) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            // Preemptive auth sends credentials with the first request instead of waiting for a
            // 401 challenge; a stream body cannot be replayed after such a challenge.
            sardine.enablePreemptiveAuthentication(new URL(filePath));
            // Everything before the last "/" is the parent directory; for example, ".../a/b/f.txt"
            // gives ".../a/b".
            String dirPath = filePath.substring(0, filePath.lastIndexOf(SPAR));
            if (!exist(dirPath, sardine)) {
                mkdir(dirPath, sardine);
            }
            sardine.put(filePath, inputStream, "application/octet-stream", true, size);
            // Get ETag info
            List<DavResource> resources = sardine.list(filePath, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * Same steps as the sized upload, but skips the follow-up listing, saving one PROPFIND.
     */
    public void uploadNoReturn(String filePath, InputStream inputStream, long size) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            sardine.enablePreemptiveAuthentication(new URL(filePath));
            String dirPath = filePath.substring(0, filePath.lastIndexOf(SPAR));
            if (!exist(dirPath, sardine)) {
                mkdir(dirPath, sardine);
            }
            sardine.put(filePath, inputStream, "application/octet-stream", true, size);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * Same as the sized upload, but passes no length and no expect-continue flag.
     */
    public DavResource upload(String filePath, InputStream inputStream) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            sardine.enablePreemptiveAuthentication(new URL(filePath));
            String dirPath = filePath.substring(0, filePath.lastIndexOf(SPAR));
            if (!exist(dirPath, sardine)) {
                mkdir(dirPath, sardine);
            }
            sardine.put(filePath, inputStream, "application/octet-stream");
            // Get ETag info
            List<DavResource> resources = sardine.list(filePath, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * Unlike the stream uploads, it does not create missing parent directories, and it sends the
     * file with expect-continue off.
     */
    public DavResource upload(String filePath, File file) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            sardine.enablePreemptiveAuthentication(new URL(filePath));
            sardine.put(filePath, file, "application/octet-stream", false);
            // Get ETag info
            List<DavResource> resources = sardine.list(filePath, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }
    /**
     * Returns an open client with preemptive auth for the server root; the caller owns it and must
     * call shutdown.
     */
    public Sardine getUploadSardine() throws IOException{
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        sardine.enablePreemptiveAuthentication(new URL(server));
        return sardine;
    }
    /**
     * Builds the same escaped URL the other operations use, for pairing with getUploadSardine.
     */
    public String getUploadPath(String filePath) throws IOException{
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        return  filePath;
    }

    /**
     * Sends the bytes without enabling preemptive auth or creating parent directories.
     */
    public DavResource upload(String filePath, byte[] data) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            sardine.put(filePath, data);
            // Get ETag info
            List<DavResource> resources = sardine.list(filePath, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * A missing file is only logged and leaves outputStream untouched. Only the remote input
     * stream is closed here, never outputStream.
     */
    public void download2Stream(String filePath, OutputStream outputStream) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            if (exist(filePath, sardine)) {
                try (InputStream inputStream = sardine.get(filePath)) {
                    StreamUtils.copy(inputStream, outputStream);
                }
            } else {
                logger.info("地址：{}，文件不存在!", filePath);
            }
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * Any failure from Sardine propagates as IOException.
     */
    public void delete(String filePath) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            sardine.delete(filePath);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * When the source is missing, only a log entry is written, yet dest is still listed. The
     * result is then whatever already exists at dest, or an IOException if nothing does.
     */
    public DavResource move(String source, String dest) throws IOException {
        source = FileHelper.join(server, source, SPAR).replace(" ", "%20");
        dest = FileHelper.join(server, dest, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            if (exist(source, sardine)) {
                // The parent of dest is created level by level when missing, so the MOVE does not
                // target an absent collection.
                String destDir = dest.substring(0, dest.lastIndexOf("/"));
                if (!exist(destDir, sardine)) {
                    mkdir(destDir, sardine);
                }
                sardine.move(source, dest);
            } else {
                logger.info("源文件：{} 不存在", source);
            }
            List<DavResource> resources = sardine.list(dest, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * Same flow as move, except COPY leaves the source in place.
     */
    public DavResource copy(String source, String dest) throws IOException {
        source = FileHelper.join(server, source, SPAR).replace(" ", "%20");
        dest = FileHelper.join(server, dest, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            if (exist(source, sardine)) {
                String destDir = dest.substring(0, dest.lastIndexOf("/"));
                if (!exist(destDir, sardine)) {
                    mkdir(destDir, sardine);
                }
                sardine.copy(source, dest);
            } else {
                logger.info("源文件：{} 不存在", source);
            }
            List<DavResource> resources = sardine.list(dest, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    public List<DavResource> ls(String target) throws IOException {
        target = FileHelper.join(server, target, SPAR).replace(" ", "%20");
        // The trailing slash addresses target as a collection. Depth 1 returns the directory's own
        // entry first, followed by its direct children.
        if(!target.endsWith("/")) {
            target = target + "/";
        }
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            return sardine.list(target, 1);
        } finally {
            sardine.shutdown();
        }
    }

    public DavResource detail(String target) throws IOException {
        target = FileHelper.join(server, target, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            // Depth 0 lists only the target itself, so index 0 is its entry.
            List<DavResource> resources = sardine.list(target, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    public List<DavResource> tree(String target) throws IOException {
        target = FileHelper.join(server, target, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            // Depth -1 requests an infinite-depth listing of the whole subtree.
            return sardine.list(target, -1);
        } finally {
            sardine.shutdown();
        }
    }

    public void mkdir(String filePath, Sardine sardine) throws IOException {
        String dirPath = filePath.replace(this.server, "").replace(" ", "%20");
        if (StringUtils.isNotBlank(dirPath)) {
            String[] dirs = dirPath.split("/");
            String path = this.server + "/";
            for (String dir : dirs) {
                if (!StringUtils.isBlank(dir)) {
                    path += dir + "/";
                    if (!exist(path, sardine)) {
                        sardine.createDirectory(path);
                    }
                }
            }
        }
    }

    /**
     * Creates only the last level, not missing parents. If the plain URL is rejected, it retries
     * once with a trailing slash, and a second failure propagates.
     */
    public DavResource mkdir(String filePath) throws IOException {
        filePath = FileHelper.join(server, filePath, SPAR).replace(" ", "%20");
        Sardine sardine = SardineFactory.begin(this.username, this.password);
        try {
            if (!exist(filePath, sardine)) {
                try {
                    sardine.createDirectory(filePath);
                } catch (Exception e) {
                    sardine.createDirectory(filePath + "/");
                }
            }
            List<DavResource> resources = sardine.list(filePath, 0);
            return resources.get(0);
        } finally {
            sardine.shutdown();
        }
    }

    /**
     * A quota request serves as the existence probe; any IOException, including auth or network
     * errors, counts as absent.
     */
    public Boolean exist(String filePath, Sardine sardine) {
        try {
            sardine.getQuota(filePath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the "classification" property in the default namespace on target via PROPPATCH. Returns
     * true on success and also when an IndexOutOfBoundsException is thrown, and false on any other
     * exception, so callers never see an exception.
     */
    public Boolean updateClassified(String target, String classified) {
        Sardine sardine = null;
        try {
            logger.info("作业更新密级:{},路径:{}", classified, target);
            sardine = SardineFactory.begin(this.username, this.password);
            Map<QName, String> properties = new HashMap<>();
            properties.put(SardineUtil.createQNameWithDefaultNamespace("classification"), classified);
            target = FileHelper.join(server, target, SPAR).replace(" ", "%20");
            // Adds a trailing slash as ls does, addressing target as a collection.
            if(!target.endsWith("/")) {
                target = target + "/";
            }
            Map<String, String> updateProps = new HashMap<String, String>(1);
            updateProps.put("classification",classified);
            logger.info("target:{}",target);
            sardine.patch(target, properties);
            return true;
        } catch (IndexOutOfBoundsException ex) {
            return true;
        } catch (Exception exception) {
            return false;
        } finally {
            if (sardine != null) {
                try {
                    sardine.shutdown();
                } catch (IOException e) {
                    logger.warn("shutdown failed", e);
                }
            }
        }
    }
}
