/*
 * Serves HTTP endpoints under /api/file that store uploaded images, export bills as PDF or
 * spreadsheet downloads, and report downloadable client packages. Uploads are written under the
 * configured storage root, handed to the storage service, and addressed back under /api/storage.
 * Both bill exports take the caller from the JWT helper and select bills by month strings in
 * yyyy-MM form. getClientInfo is static and fetches SystemConfig from the Spring context itself,
 * and both getDownloadFiles and webdavLog return its map.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.center.storage.StorageService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.ExeclHelper;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.PdfHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/api/file")
@RestController
public class FileApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileApi.class);

    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    AccountBillsManager accountBillsManager;
    /**
     * Marked lazy, so Spring injects a proxy and the real UserManager bean is resolved on first
     * use, not when this controller is built.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;

    @Autowired
    private StorageService storageService;

    @RequestMapping("/uploadImg")
    @ResponseBody
    public ResponseBean uploadImage(@RequestParam("file") MultipartFile file) {
        // MultipartFile.isEmpty is true when no file was chosen or it has zero bytes; the failure
        // is reported inside the body with code 200, not as an HTTP error.
        if (file.isEmpty()) {
            return new ResponseBean(200,false,"文件为空，上传失败",null);
        }
        // Images go into a partner folder under the storage root, created first because transferTo
        // needs the directory to exist.
        String filePath = systemConfig.getStorage();
        filePath = FileHelper.join(filePath,"partner");
        FileHelper.ensureDir(filePath);

        String filename = file.getOriginalFilename();
        // 文件名没有扩展名时使用空后缀
        String suffix = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
        // The stored name is a random UUID plus the original extension, taken from the last dot,
        // so "a.b.png" keeps ".png" and two uploads with the same name do not overwrite each
        // other.
        String localName = UUID.randomUUID().toString() + suffix;
        File dest = new File(FileHelper.join(filePath,localName));
        try {
            file.transferTo(dest);
            // The public path is returned only if neither the local transfer nor the storage sync
            // throws an IOException.
            storageService.syncStorageFile(dest);
            return new ResponseBean(200,true,"文件上传成功","/api/storage/partner/" + localName);
        } catch (IOException e) {
            // An IOException is logged and control falls through to the failure response.
            LOGGER.error(e.toString(), e);
        }
        return new ResponseBean(200,false,"文件上传失败",null);
    }

    /**
     * 导出账单pdf
     * @param response
     */
    @GetMapping("/createPdf")
    @ResponseBody
    public void createPdf(@RequestParam(value = "starttime") String starttime, @RequestParam(value = "endtime") String endtime, HttpServletResponse response) throws IOException, ParseException {
        // Holds the yyyy-MM month strings used in the bill query's IN filter.
        List<String> periods = new ArrayList<>();
        // If either bound is empty, both are replaced by last month and this month, so two periods
        // are queried; in January, minusMonths(1) rolls back to December of the previous year.
        if(starttime.isEmpty() || endtime.isEmpty()){
            DateTime now = DateTime.now();
            now = now.minusMonths(1);
            periods.add(DateUtil.formatDate(now.toDate(), "yyyy-MM"));//上个月
            periods.add(DateUtil.formatDate(new Date(), "yyyy-MM"));//当月
            starttime = DateUtil.formatDate(now.toDate(), "yyyy-MM");//上个月
            endtime = DateUtil.formatDate(new Date(), "yyyy-MM");//当月
        }else{
            // Equal bounds give a single period and skip parsing.
            if(starttime.compareToIgnoreCase(endtime) == 0){//同一个月
                periods.add(starttime);//当月
            }else{
                // Otherwise every month from start up to but not including end is added, then end
                // itself: November to the following January gives three periods. If start is after
                // end the loop adds nothing and only end is queried.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM");
                DateTime start = DateTime.parse(starttime, formatter);
                DateTime end = DateTime.parse(endtime, formatter);
                while (start.isBefore(end)){
                    periods.add(DateUtil.formatDate(start.toDate(), "yyyy-MM"));//一个月
                    start=start.plusMonths(1);
                }
                periods.add(DateUtil.formatDate(end.toDate(), "yyyy-MM"));//最后一个月
            }
        }

        // The PDF is built in a temp file named by current milliseconds under the temp path, read
        // back into memory, and deleted once the response is sent.
        String filename = System.currentTimeMillis() + ".pdf";
        String tmpPdf = FileHelper.join(systemConfig.getTmpPath(), filename);
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        Group group = groupManager.getById(user.getGroupId());
        String accountId = user.getId();
        List<User> accounts = new ArrayList<>();
        // Enterprise managers query bills stored under the group id and pass every unlocked member
        // of the group to the export; other users query their own id and pass only themselves.
        // Filters use field#OP#value terms joined by _&_.
        if(CloudUtils.isEnterpriseManager(user)){
            accountId = user.getGroupId();
            accounts.addAll(userManager.getByFilter("groupId#EQUAL#"+user.getGroupId()+"_&_locked#NOT_EQUAL#true"));
        }else{
            accounts.add(user);
        }
        File file = new File(tmpPdf);
        List<AccountBills> accountBills = accountBillsManager.getByFilter("accountId#EQUAL#"+accountId+"_&_period#IN#"+ StringUtil.join(periods));
        PdfHelper.export(file, user,group,accounts,accountBills,starttime,endtime);
        // 读到流中
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        // 字节数组
        byte[] buffer = new byte[is.available()];
        // The buffer is sized from the stream's available() count and filled by one read call.
        is.read(buffer);
        is.close();
        // 清空response
        response.reset();
        // 设置response的Header
        response.addHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("UTF-8"), "ISO-8859-1"));
        // Content-Length is taken from the file's size on disk.
        response.addHeader("Content-Length", "" + file.length());
        OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
        // Content-Type因文件类型的不同而不同，可设置为application/octet-stream或response.setContentType("application/pdf")或response.setContentType("image/jpeg")
        response.setContentType("application/octet-stream");
        // 将文件流输出到浏览器
        toClient.write(buffer);
        // The stream is flushed and closed before the temp file is deleted; the result of delete()
        // is not checked.
        toClient.flush();
        toClient.close();
        file.delete();
    }

    /**
     * Returns the spreadsheet bytes as the response body rather than writing to the response
     * stream.
     */
    @GetMapping("/createXlsx")
    @ResponseBody
    public byte[] createXlsx(@RequestParam(value = "starttime") String starttime, @RequestParam(value = "endtime") String endtime, HttpServletResponse response) throws IOException, ParseException {

        String filename = System.currentTimeMillis() + ".xls";
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        // Loads all bills for the caller's own user id, with no enterprise-manager branch, and
        // filters them by month in memory below.
        List<AccountBills> allAccountBills = accountBillsManager.getByFilter("accountId#EQUAL#" + user.getId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        // Header labels and model keys are paired by position, so both arrays must keep the same
        // length and order.
        String[] str = {"账期", "账号", "产品", "产品明细", "消费类型", "服务时间", "剩余时间", "账单类型"};
        String[] head_table_product_key = {"period", "accountId", "productName", "productDetail", "ctype", "serviceTime", "remainTime", "chargeType"};
        // With an empty bound, the export is given an empty row list.
        if (starttime.isEmpty() || endtime.isEmpty()) {
            byte[] buffer = ExeclHelper.export(filename, str, new ArrayList<>(), head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        } else {
            List<AccountBills> result = new ArrayList<>();
            Date start = sdf.parse(starttime);
            Date end = sdf.parse(endtime);
            for (AccountBills accountBill : allAccountBills) {
                // Keeps a bill when start <= period <= end at month granularity, so a range from
                // January to March keeps January, February and March. A period that cannot be
                // parsed throws ParseException out of the method.
                if (!start.after(sdf.parse(accountBill.getPeriod())) && !end.before(sdf.parse(accountBill.getPeriod()))) {
                    result.add(accountBill);
                }
            }
            byte[] buffer = ExeclHelper.export(filename, str, result, head_table_product_key, user);
            response.setHeader("Content-Disposition", "attachment;Filename=");
            return buffer;
        }

    }

    /**
     * 获取wedav文件信息
     * windows和npac
     * @return
     */
    @RequestMapping(value = "/getDownloadFiles", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getDownloadFiles(){
        // Wraps the client file map from getClientInfo in a success response.
        return new ResponseBean(200,true,"complete",getClientInfo());
    }

    @RequestMapping(value = "/webdav/log", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean webdavLog(@RequestBody String logData){
        // Logs the raw request body and replies with the same client map as getDownloadFiles.
        LOGGER.info("wedav接收到的日志:{}",logData);
        return new ResponseBean(200,true,"complete",getClientInfo());
    }

    /**
     * 获取windows和npg客户端的更新消息
     */
    public static Map<String,String> getClientInfo(){
        // Looked up from the Spring context because a static method cannot use the injected field.
        SystemConfig systemConfig =SpringContextHelper.getBean(SystemConfig.class);
        String client="client";
        Map<String,String> filesMap = new HashMap<>();
        String clientDir = FileHelper.join(systemConfig.getStorage(), client);//client文件夹
        LOGGER.info("++client:{}",clientDir);
        File dir = new File(clientDir);
        // If the client folder is missing, an empty map is returned.
        if (!dir.exists()) return filesMap;
        File [] dirs = dir.listFiles();
        // Walks exactly three levels, client/a/b/file: the key is the second-level folder name and
        // the value its storage path, so client/a/b/c.bin gives "b" mapped to
        // "/api/storage/client/a/b/c.bin". Dot-prefixed files are skipped. Where one b folder
        // holds several files or b repeats under different a folders, the last one visited wins.
        for(File fileClient : dirs){//client文件夹的子文件夹
            LOGGER.info("++client1:{}",fileClient.getName());
            if(fileClient.isDirectory()){
                for(File fileClientype : fileClient.listFiles()){//客户端类型子文件夹
                    LOGGER.info("++client2:{}",fileClient.getName());
                    if(fileClientype.isDirectory()){
                        for(File file : fileClientype.listFiles()){//文件夹中的文件
                            LOGGER.info("++client3:{}",fileClient.getName());
                            if(file.isFile()&&!file.getName().startsWith(".")){
                                filesMap.put(fileClientype.getName(),"/api/storage/"+client+"/"+fileClient.getName()+"/"+fileClientype.getName()+"/"+file.getName());//地址
                                LOGGER.info("++client4:{}",filesMap.get(fileClientype.getName()));
                            }
                        }
                    }
                }
            }
        }
        // Each entry is also printed to standard output.
        for (Map.Entry<String, String> entry : filesMap.entrySet()) {
            System.out.println("Key: " + entry.getKey() + ", Value: " + entry.getValue());
        }

        return filesMap;
    }
}
