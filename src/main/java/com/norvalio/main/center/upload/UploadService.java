/*
 * Runs a background upload pipeline. At startup Spring calls run(ApplicationArguments), which
 * builds the shared queue, the result map and a five-thread pool, then starts a dispatcher thread
 * that runs run(). Callers hand an UploadFile to submitUpload; the dispatcher polls the queue
 * every 100 ms and submits an UploadThread for each file, and that worker uploads it over WebDAV.
 * A failed attempt goes back on the queue until its retry count reaches MAX_RETRY. Outcomes are
 * stored in the result map under the upload id, and getUploadResult takes each one out once.
 * submitUpload needs the startup runner to have created the queue first.
 */
package com.norvalio.main.center.upload;

import com.github.sardine.DavResource;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WebDavHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class UploadService implements ApplicationRunner, Runnable {
    private Logger logger = LoggerFactory.getLogger(UploadService.class);

    /**
     * Attempt limit. With 3, the first two failures requeue the file, and the third stores the
     * exception as the result.
     */
    public static int MAX_RETRY = 3;

    /**
     * Shared by submitUpload, the dispatcher and every worker, which re-adds failed files; it
     * stays null until startup.
     */
    private ConcurrentLinkedQueue<UploadFile> uploadQueue;
    /**
     * Keyed by upload id; an entry stays here until getUploadResult reads and removes it.
     */
    private Map<String, UploadResult> completeMap;
    private ExecutorService executorService;

    /**
     * Describes one pending upload; retry counts failed attempts and is raised by the worker after
     * each failure.
     */
    public static class UploadFile {
        private User user; //用户信息
        private String id; //上传id
        private File file; //上传的文件
        private String filename; //文件名
        private long size; //文件长度
        private String path; //保存路径
        private int retry = 0; //重试次数

        public User getUser() {
            return user;
        }

        public String getId() {
            return id;
        }

        public File getFile() {
            return file;
        }

        public String getFilename() {
            return filename;
        }

        public long getSize() {
            return size;
        }

        public String getPath() {
            return path;
        }

        public int getRetry() {
            return retry;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRetry(int retry) {
            this.retry = retry;
        }
    }
    /**
     * Outcome of one upload: the WebDAV resource on success, or the last exception with a null
     * resource once retries run out.
     */
    public static class UploadResult {
        private DavResource davResource;
        private Exception exception;
        public DavResource getDavResource() {
            return davResource;
        }
        public Exception getException() {
            return exception;
        }
        public void setDavResource(DavResource davResource) {
            this.davResource = davResource;
        }
        public void setException(Exception exception) {
            this.exception = exception;
        }
        public UploadResult(DavResource davResource, Exception exception) {
            this.davResource = davResource;
            this.exception = exception;
        }
    }

    /**
     * Makes a single upload attempt for one file and reports into the completion map and retry
     * queue it was given.
     */
    public static class UploadThread implements Runnable {
        private UploadFile uploadFile; //上传文件
        private Map<String, UploadResult> completeMap; //完成队列
        private ConcurrentLinkedQueue<UploadFile> uploadQueue; //重试队列

        @Override
        public void run() {
            DavResource davResource = null;
            try {
                //开始上传
                SystemConfig systemConfig = SpringContextHelper.getBean(SystemConfig.class);
                User user = uploadFile.getUser();
                String savePath = uploadFile.getPath();
                // A root target of "/" or "//" is replaced by "/MySpace/" before the path is
                // joined.
                if(savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
                    savePath = "/MySpace/";
                }
                // The WebDAV helper is built fresh for each attempt with the uploading user's
                // username and platpwd, and the target is savePath and filename joined by
                // FileHelper.join with "/".
                Long start=System.currentTimeMillis();
                //获取用户WebDAV操作助手
                WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), user.getUsername(), user.getPlatpwd());
                //上传文件
                davResource = webDavHelper.upload(FileHelper.join(savePath, uploadFile.getFilename(), "/"), uploadFile.getFile());
                Long end=System.currentTimeMillis();
                System.out.println(">>>>>>>>>>"+(end-start));
                // A null resource with no exception stores nothing and does not retry, so
                // getUploadResult keeps returning null for that id.
                if(davResource != null) {
                    completeMap.put(uploadFile.getId(), new UploadResult(davResource, null));
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Example: retry goes from 0 to 1 on the first failure, which is below 3, so the
                // file is added back at the tail of the queue.
                uploadFile.setRetry(uploadFile.getRetry() + 1);
                if(uploadFile.getRetry() >= MAX_RETRY) {
                    completeMap.put(uploadFile.getId(), new UploadResult(davResource, e));
                }else {
                    uploadQueue.add(uploadFile);
                }
            }
        }

        public UploadThread(UploadFile uploadFile, Map<String, UploadResult> completeMap, ConcurrentLinkedQueue<UploadFile> uploadQueue) {
            this.uploadFile = uploadFile;
            this.completeMap = completeMap;
            this.uploadQueue = uploadQueue;
        }
    }

    @Override
    public void run() {
        // One item is taken per 100 ms pass, so at most ten dispatches a second reach the pool,
        // which runs up to five at once.
        while (true) {
            UploadFile next = uploadQueue.poll();
            // A file whose retry count has already reached MAX_RETRY is not dispatched again.
            if(next != null) {
                //移出重试队列
                if(next.getRetry() >= MAX_RETRY) {
                    completeMap.put(next.getId(), null);
                }else {
                    UploadThread uploadThread = new UploadThread(next, completeMap, uploadQueue);
                    executorService.submit(uploadThread);
                }
            }
            //休眠100ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the dispatcher loop with an exception, which stops all further
                // dispatch.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        uploadQueue = new ConcurrentLinkedQueue<>();
        completeMap = new ConcurrentHashMap<>();
        executorService = Executors.newFixedThreadPool(5);
        // The dispatcher is a plain thread started here, running this object's run().
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * 查询上传结果
     * @param id 上传唯一id
     */
    public UploadResult getUploadResult(String id) {
        // Reading removes the entry, so each result is handed out once; null means the upload is
        // not finished or its result was already taken.
        if(completeMap.containsKey(id)) {
            UploadResult uploadResult = completeMap.get(id);
            completeMap.remove(id);
            return uploadResult;
        }
        return null;
    }

    /**
     * 提交上传
     * @param uploadFile 提交上传
     */
    public void submitUpload(UploadFile uploadFile) {
        uploadQueue.add(uploadFile);
    }
}
