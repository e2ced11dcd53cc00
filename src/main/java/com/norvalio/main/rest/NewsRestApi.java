/*
 * Serves endpoints under /api/news to list news, acknowledge image saves, and publish a news page.
 * Publishing copies the page's editor folder into the publish area, replaces the public uploads
 * folder with the editor uploads, and only then marks the record published.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.module.protal.NewsManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping("/api/news")
@RestController
public class NewsRestApi {
    private Logger logger = LoggerFactory.getLogger(NewsRestApi.class);
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private NewsManager newsManager;
    @Autowired
    RestTemplate restTemplate;

    @RequestMapping(value = "/getAllNews", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
    public ResponseBean getAllAnnouncements(){
        List<News> result = newsManager.findAll();
        return new ResponseBean(200, "complete",result);
    }
    /**
     * Returns success with data true without reading the request or touching any files.
     */
    @RequestMapping(value = "/saveImg", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
    public ResponseBean saveImg(){
        return new ResponseBean(200, true, "complete",true);
    }

        /**
         * 发布指定id的新闻页面
         * @param id
         * @return
         * @throws Exception
         */
    @RequestMapping(value = "/publish/{id}", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean publish(@PathVariable("id") String id) throws Exception {
        // Source and target folders are the id joined under the editor pages and editor publish
        // roots.
        String oldPath = FileHelper.join(systemConfig.getEditorPages(), id);
        String newPath = FileHelper.join(systemConfig.getEditorPublish(), id);
        // Both paths must resolve strictly inside their roots: an id of ".." resolves to the
        // parent and an empty id resolves to the root itself, and both are rejected.
        if (!isInsideDir(systemConfig.getEditorPages(), oldPath) || !isInsideDir(systemConfig.getEditorPublish(), newPath)) {
            return new ResponseBean(200, false, "发布失败", null);
        }

        File file = new File(oldPath);
        //文件夹下的所有文件（包括文件夹）
        String [] fileList = file.list();
        // File.list returns null when the path is not a directory or cannot be read.
        if (fileList == null) {
            return new ResponseBean(200, false, "发布失败", null);
        }
        // Each top-level entry is copied: files with their timestamps kept, folders whole. Entries
        // that are neither are skipped. An IOException here leaves the method as an exception, not
        // as the failure response.
        for(String ss : fileList){
            String oPath = FileHelper.join(oldPath, ss);
            File resFile = new File(oPath);
            File distFile = new File(newPath);
            if(resFile.isFile()){
                FileUtils.copyFileToDirectory(resFile,distFile,true);
            }
            if(resFile.isDirectory()){
                FileUtils.copyDirectoryToDirectory(resFile,distFile);
            }
        }
        try {
            //更新图片
            File uploadsDir = new File(systemConfig.getEditorPublicUploads());
            if(uploadsDir.exists()){
                FileUtils.forceDelete(uploadsDir);
            }
            File sourceUploads = new File(systemConfig.getEditorUploads());
            File publishRoot = new File(systemConfig.getEditorPublicUploads().split("uploads")[0]);
            if(sourceUploads.exists()){
                FileUtils.copyDirectoryToDirectory(sourceUploads,publishRoot);
            }

        } catch (IOException e) {
            // A failure is logged with the news id and reported; page files already copied stay in
            // the publish area.
            e.printStackTrace();
            logger.error("publish uploads failed for news {}", id, e);
            return new ResponseBean(200, false, "发布失败", null);
        }
        // The status is saved only after both copy steps finished.
        News news = newsManager.getById(id);
        news.setStatus("published");
        newsManager.saveOrUpdate(news);
        return new ResponseBean(200, "发布成功！", null);
    }

    /**
     * Canonical paths resolve ".." and symlinks, and a null base becomes the working directory.
     * Path.startsWith compares whole name parts, so "/a/bc" is not inside "/a/b", and a target
     * equal to the base is rejected.
     */
    private static boolean isInsideDir(String base, String path) throws IOException {
        File baseDir = new File(base == null ? "" : base).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
    }

}
