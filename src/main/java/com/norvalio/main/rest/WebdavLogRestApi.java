/*
 * Serves WebDAV operation logs under /api/webdav/log and exports disk action logs as a spreadsheet
 * download. The search and size lookups resolve a user id through UserManager and filter
 * WebdavOpLogManager by that user's username. The export fetches the user's actions from the
 * preferred disk server through WiseDiskHelper, writes them to a temporary file under the
 * configured tmp path, streams the file to the client and deletes it.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.diskexplore.WebdavOpLog;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.diskexplore.WebdavOpLogManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.ExeclHelper;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.WiseDiskHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/webdav/log")
@RestController
public class WebdavLogRestApi {
    private static final Logger logger = LoggerFactory.getLogger(WebdavLogRestApi.class);
    @Autowired
    private WiseDiskHelper wiseDiskHelper;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private WebdavOpLogManager webdavOpLogManager;

    @RequestMapping(value = "/search/{filter}/{no}/{size}", method = RequestMethod.GET)
    public @ResponseBody
    PageBean<WebdavOpLog> checkAppActive(@PathVariable("filter") String filter, @PathVariable("no") Integer no, @PathVariable("size") Integer size) {
        logger.info("run wisedisk log serach ....");
        PageInput pageInput = new PageInput();
        // A missing page number defaults to 0 and a missing size to 10; results are sorted newest
        // first by createTime.
        pageInput.setPage(no == null ? 0 : no);
        pageInput.setRows(size == null ? 10 : size.intValue());
        pageInput.setOrder(Sort.Direction.DESC);
        pageInput.setSort("createTime");

        String query = null;

        // The filter segment is either all, meaning a null query, or a user id whose username
        // becomes an EQUAL filter. An unknown id returns an empty page rather than all logs.
        if (!"all".equals(filter)) {
            User byId = userManager.getById(filter);
            if (byId == null) {
                PageBean<WebdavOpLog> empty = new PageBean<>();
                empty.setData(new ArrayList<>());
                return empty;
            }
            query = "username#EQUAL#" + byId.getUsername();
        }

        return webdavOpLogManager.getByPageFilter(pageInput, new ArrayList<>(), query);
    }

    /**
     * 导出网盘日志
     */
    @GetMapping("/export/{userId}")
    public @ResponseBody
    void createXlsx(@PathVariable("userId") String userId, HttpServletResponse response) throws Exception {

        User user = userManager.getById(userId);
        // The millisecond timestamp in the name keeps exports of the same user made at different
        // moments in separate temporary files.
        String filename = user.getUsername() + "_" + System.currentTimeMillis() + ".xls";
        String tmpFile = FileHelper.join(systemConfig.getTmpPath(), filename);
        File file = new File(tmpFile);

        // The logs are read from the disk server chosen for this user and written to the temporary
        // file before anything is sent.
        WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);

        WiseDiskHelper.UserActionsResult userActionsResult = wiseDiskHelper.exportWiseDiskLog(wiseServer, user);

        ExeclHelper.exportLog("用户操作日志", userActionsResult.getAction_list(), file);

        InputStream is = new BufferedInputStream(new FileInputStream(file));
        // The whole file is read into memory with a single read call and sent as one block.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        // reset clears any buffered output and headers before the attachment headers are set.
        response.reset();
        // The UTF-8 bytes of the name are re-read as ISO-8859-1, so each byte passes through the
        // header unchanged and non-ASCII usernames reach clients that decode UTF-8.
        response.addHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("UTF-8"), "ISO-8859-1"));
        response.addHeader("Content-Length", "" + file.length());
        OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
        response.setContentType("application/octet-stream");

        toClient.write(buffer);
        toClient.flush();
        toClient.close();
        // The temporary file is removed only after the response stream has been written and
        // closed.
        file.delete();
    }

    @RequestMapping(value = "/sizeinfo/{userId}", method = RequestMethod.GET)
    public @ResponseBody
    Object getUserSizeInfo(@PathVariable("userId") String userId) {
        logger.info("run wisedisk sizeInfo serach ....");
        User user = userManager.getById(userId);
        // An unknown id returns every log record, unlike the search endpoint, which returns an
        // empty page.
        if (user == null) {
            return webdavOpLogManager.findAll();
        }
        return webdavOpLogManager.getByFilter("username#EQUAL#" + user.getUsername());
    }

}
