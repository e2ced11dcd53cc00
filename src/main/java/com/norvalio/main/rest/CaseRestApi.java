/*
 * Lists cases and publishes a case's editor pages under /api/case. publish copies the contents of
 * the case's directory from the editor pages root to the publish root. It then replaces the
 * published uploads directory with a copy of the editor uploads, and only after that marks the
 * case published. Both case paths must lie strictly inside their roots before any file is touched.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.module.protal.CaseManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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

@RequestMapping("/api/case")
@RestController
public class CaseRestApi {

    private Logger logger = LoggerFactory.getLogger(CaseRestApi.class);

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private CaseManager caseManager;

    @Autowired
    RestTemplate restTemplate;

    @RequestMapping(value = "/getAllCases", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public ResponseBean getAllAnnouncements() {
        List<Case> result = caseManager.findAll();
        return new ResponseBean(200, "complete", result);
    }

    @RequestMapping(value = "/saveImg", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseBean saveImg() {
        return new ResponseBean(200, true, "complete", true);
    }

    @RequestMapping(value = "/publish/{id}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean publish(@PathVariable("id") String id) throws Exception {
        String oldPath = FileHelper.join(systemConfig.getEditorPages(), id);
        String newPath = FileHelper.join(systemConfig.getEditorPublish(), id);
        // Rejects ids that resolve outside a root or to the root itself; for example, ../other
        // canonicalizes to a sibling of the pages root and fails startsWith, which gives a 400.
        if (!isInside(systemConfig.getEditorPages(), oldPath) || !isInside(systemConfig.getEditorPublish(), newPath)) {
            return new ResponseBean(400, "无效的案例", null);
        }
        File file = new File(oldPath);
        // A missing case directory also yields 400, before anything is copied.
        if (!file.isDirectory()) {
            return new ResponseBean(400, "无效的案例", null);
        }
        // Each top-level file is copied into the publish directory with its date kept, and each
        // subdirectory is copied in as a child. Published files with the same names are
        // overwritten, and other published files stay.
        for (String s : file.list()) {
            String oPath = FileHelper.join(oldPath, s);
            File resFile = new File(oPath);
            File distFile = new File(newPath);
            if (resFile.isFile()) {
                FileUtils.copyFileToDirectory(resFile, distFile, true);
            } else if (resFile.isDirectory()) {
                FileUtils.copyDirectoryToDirectory(resFile, distFile);
            }
        }
        // Failures while replacing uploads are logged and rethrown, so the case is not marked
        // published.
        try {
            // 清空已发布的上传目录
            File uploadsDir = new File(systemConfig.getEditorPublicUploads());
            if(uploadsDir.exists()) {
                FileUtils.forceDelete(uploadsDir);
            }
            // 复制编辑器上传目录到发布位置
            File sourceUploads = new File(systemConfig.getEditorUploads());
            // The publish root is the part of the public uploads path before its first occurrence
            // of uploads; for /srv/site/uploads that is /srv/site/. The editor uploads directory
            // is copied in under its own name.
            File publishRoot = new File(systemConfig.getEditorPublicUploads().split("uploads")[0]);
            if(sourceUploads.exists()) {
                FileUtils.copyDirectoryToDirectory(sourceUploads, publishRoot);
            }
        } catch (IOException e) {
            logger.error("Replacing published uploads failed for case " + id, e);
            throw e;
        }
        // The status changes only after every copy has succeeded, because any IOException above
        // leaves the method first.
        Case cases = caseManager.getById(id);
        cases.setStatus("published");
        caseManager.saveOrUpdate(cases);
        return new ResponseBean(200, "发布成功！", null);
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison.
     * Path.startsWith compares whole name elements, so /a/pages2 does not count as inside
     * /a/pages.
     */
    private static boolean isInside(String base, String path) throws IOException {
        Path basePath = new File(base).getCanonicalFile().toPath();
        Path target = new File(path).getCanonicalFile().toPath();
        return !target.equals(basePath) && target.startsWith(basePath);
    }
}
