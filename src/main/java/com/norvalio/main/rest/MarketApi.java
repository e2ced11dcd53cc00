/*
 * Handles the model market under /api/market: storing uploaded images on local disk, copying user
 * files into "/MySpace/<username>" folders on a WebDAV server using the market account, rating
 * shared models, and selling shared models for coins. Download and saveToWiseDisk follow the same
 * sequence: load the model, buyer and creator, choose the group or global price, move that price
 * from the buyer's account to the creator's, write one DownloadWaterBills and two WaterBills
 * records, increment the model's download count, and only then copy the model file from the market
 * WebDAV location. Download streams the file into the HTTP response; saveToWiseDisk uploads it
 * into the buyer's own WebDAV space. The controller keeps no per-request state; everything shared
 * lives in the injected managers and SystemConfig. The balance updates are saved one by one before
 * any file bytes move, and nothing in this class reverses them if the transfer afterwards fails.
 */
package com.norvalio.main.rest;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.market.DownloadWaterBills;
import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.center.storage.StorageService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.market.DownloadWaterBillsManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.Base64Utils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.WebDavHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 财务管理数据模型管理
 */
@RequestMapping("/api/market")
@RestController
public class MarketApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(MarketApi.class);

    /**
     * Supplies the local storage root, the temp directory, the WebDAV base URL and the market
     * account's WebDAV username and password used throughout.
     */
    @Autowired
    private SystemConfig systemConfig;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private AccountManager accountManager;

    /**
     * Source of ShareModel records, which carry the group and global prices, the two tree ids, the
     * WebDAV location, the star totals and the download counter.
     */
    @Autowired
    private ShareModelManager shareModelManager;

    /**
     * Stores the per-download purchase records written by both purchase endpoints.
     */
    @Autowired
    private DownloadWaterBillsManager downloadWaterBillsManager;

    /**
     * Stores the spend and income ledger entries; each purchase writes one entry for the buyer and
     * one for the creator.
     */
    @Autowired
    private WaterBillsManager waterBillsManager;

    @Autowired
    private StorageService storageService;

    /**
     * 上传图片
     *
     * @param file 上传的文件
     * @return 返回是否上传成功
     */
    @RequestMapping("/uploadPicture")
    @ResponseBody
    public ResponseBean uploadImage(@RequestParam("file") MultipartFile file) {
        // Failure is signalled by the boolean argument while the first argument stays 200, the
        // same pattern every non-auth failure in this class uses.
        if (file.isEmpty()) {
            return new ResponseBean(200, false, "文件为空，上传失败", null);
        }

        // Files go into <storage>/market, and the directory is created when missing so that
        // transferTo has an existing parent directory to write into.
        String filePath = systemConfig.getStorage();
        filePath = FileHelper.join(filePath, "market");
        FileHelper.ensureDir(filePath);

        String filename = file.getOriginalFilename();
        // Only the original extension is kept, taken from the last dot: "photo.v2.png" becomes
        // "<uuid>.png", while a name with no dot gets no extension. The random name keeps two
        // uploads with the same client name from overwriting each other.
        String localName = UUID.randomUUID().toString() + (filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "");

        File dest = new File(FileHelper.join(filePath, localName));
        try {
            // The file is written to disk first and then passed to syncStorageFile, so the sync
            // always sees a complete file.
            file.transferTo(dest);
            storageService.syncStorageFile(dest);
            // The client gets a relative URL made from /api/storage/market/ and the generated
            // name, not the absolute disk path.
            return new ResponseBean(200, true, "文件上传成功", "/api/storage/market/" + localName);
        } catch (IOException e) {
            // An IOException from either the transfer or the sync falls through to the failure
            // response below; other exception types propagate out of the method.
            LOGGER.error(e.toString(), e);
        }
        return new ResponseBean(200, false, "文件上传失败", null);
    }

    /**
     * 评论的分数
     *
     * @param modelId 文件保存ID
     * @param star    评分
     * @return 返回是否上传成功
     */
    @RequestMapping(value = "/star/{modelId}/{star}", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean starModel(@PathVariable("modelId") String modelId,
                                  @PathVariable("star") double star) {
        // The rating is stored as a running sum plus a count, so the mean is starSum / starCount.
        // Example: sum 8.0 over 2 ratings, plus a star of 4, gives 12.0 over 3, a mean of 4.0. No
        // range is applied to star here; whatever double the path carries is added.
        ShareModel shareModel = shareModelManager.getById(modelId);
        shareModel.setStarSum(shareModel.getStarSum() + star);
        shareModel.setStarCount(shareModel.getStarCount() + 1);

        // The response data is whatever saveOrUpdate returns for the updated model.
        return new ResponseBean(200, true, "文件上传成功", shareModelManager.saveOrUpdate(shareModel));
    }

    /**
     * 上传文件
     *
     * @param file 上传的文件
     * @return 返回是否上传成功
     */
    @RequestMapping(value = "/Upload/{userId}", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean Upload(@PathVariable("userId") String userId,
                               @RequestParam("file") MultipartFile file) throws Exception {

        // 1. 确认目标路径 (根据用户名和文件夹名)
        User user = userManager.getById(userId);
        // The target folder is named after the user resolved from the path id, not after the
        // uploaded file.
        String savePath = "/MySpace/" + user.getUsername();


        // 2. 获取文件参数, 并建立流
        if (file.isEmpty()) {
            return new ResponseBean(200, false, "文件为空，上传失败", null);
        }

        String filename = file.getOriginalFilename();
        String filePath = systemConfig.getTmpPath();
        // The upload stream is opened before the folder is created, so a failing mkdir returns
        // while this stream is still open.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(file.getInputStream());

        // 3. 上传到网盘
        Long begin = System.currentTimeMillis();
        // This helper logs in with the market account, not the user's, so the file ends up under
        // the market account's /MySpace/<username> folder.
        WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), systemConfig.getMarketUsername(), systemConfig.getMarketPassword());
        try {
            // The folder must exist before the upload; any IOException while creating it ends the
            // request with the folder-creation failure message.
            webDavHelper.mkdir(savePath);
        } catch (IOException e) {
            LOGGER.error(e.toString(), e);
            return new ResponseBean(200, false, "文件夹创建失败", null);
        }

        // Unlike WisediskUpload, the client's original file name is kept as the remote name, so a
        // second upload with the same name targets the same path. The declared size is passed
        // along with the stream.
        DavResource davResource = webDavHelper.upload(FileHelper.join(savePath, filename, "/"), bufferedInputStream, file.getSize());
        Long end = System.currentTimeMillis();
        return new ResponseBean(200, true, "文件上传成功", davResource);
    }

    // 从网盘写入网盘 (上传)
    @RequestMapping(value = "/WisediskUpload", produces = "application/json", method = RequestMethod.POST)
    public ResponseBean WisediskUpload(@RequestParam("userId") String userId,
                                       @RequestParam("fileName") String fileName,
                                       @RequestParam("filePath") String orgFilePath) throws Exception {
        // The token check is tied to the userId request parameter; callers who are not logged in
        // as that user get a 401 body and nothing is read or written.
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }



        // 1. 看看传进来的文件参数是否为空
        if (orgFilePath.isEmpty()) {
            return new ResponseBean(200, false, "文件为空，上传失败", null);
        }
        // Both paths are made canonical so that ".." segments and symlinks are resolved before
        // comparing. Path.startsWith compares whole name elements, so /data/tmp2/x is not treated
        // as inside /data/tmp.
        File tmpDir = new File(systemConfig.getTmpPath()).getCanonicalFile();
        File targetFile = new File(FileHelper.join(systemConfig.getTmpPath(), fileName)).getCanonicalFile();
        // Example: with a temp dir of /data/tmp, fileName "../etc/a" resolves to /data/etc/a and
        // is rejected. A name that resolves to the temp directory itself is rejected too, because
        // the copy below would then open the directory as a file.
        if (!targetFile.toPath().startsWith(tmpDir.toPath()) || targetFile.equals(tmpDir)) {
            return new ResponseBean(200, false, "文件名不合法，上传失败", null);
        }
        
        // 2. 获取用户参数, 建立一个远端文件的输入流
        User user = userManager.getById(userId);
        String filePath;
        Sardine sardine = null;
        // The source URL is the WebDAV base plus the caller's path plus WebDavHelper.SPAR; only
        // spaces are percent-encoded, and other characters are passed on unchanged.
        filePath = FileHelper.join(systemConfig.getWebDAV() , orgFilePath, WebDavHelper.SPAR).replace(" ", "%20");
        // The source file is read with the user's own username and platpwd, while the copy below
        // is written with the market account.
        sardine = SardineFactory.begin(user.getUsername() , user.getPlatpwd());

        // 3. 将这个输入流写入到本地文件 (再转换成File对象)
        String tmpFile = FileHelper.join(systemConfig.getTmpPath() , fileName);
        File file = new File(tmpFile);
        // Try-with-resources closes the four streams in reverse order, which flushes the buffered
        // output to disk before the finally block shuts the Sardine client down. The loop copies
        // in 1024-byte chunks until read returns -1.
        try (InputStream inputStream = sardine.get(filePath);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             FileOutputStream fileOutputStream = new FileOutputStream(file);
             BufferedOutputStream bufferedOutStream = new BufferedOutputStream(fileOutputStream)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutStream.write(buffer, 0, len);
            }
        } finally {
            sardine.shutdown();
        }

        // A second File object for the same temp path, used for the upload and the cleanup below.
        File tempFile = new File(tmpFile);

        // 4. 上传到网盘
        WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), systemConfig.getMarketUsername(),
                systemConfig.getMarketPassword());

        // As in Upload, the file is stored under the market account in the user's /MySpace folder.
        String savePath = "/MySpace/" + user.getUsername();
        // The stored name is a random UUID plus the extension after the last dot of fileName, so
        // repeated copies of one file never collide.
        String localName = UUID.randomUUID().toString() + (fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "");
        DavResource davResource;
        try {
            // The temp file is deleted in finally, so it is removed whether the upload returns or
            // throws; the boolean result of delete is ignored.
            davResource = webDavHelper.upload(FileHelper.join(savePath, localName, "/"), tempFile);
        } finally {
            tempFile.delete();
        }

        return new ResponseBean(200, true, "文件上传成功", davResource);
    }

    // 从网盘到本地下载
    @RequestMapping(value = "/Download/{modelId}/{userId}")
    @ResponseBody
    public void Download(@PathVariable("modelId") String modelId,
                             @PathVariable("userId") String userId,
                             HttpServletResponse response) throws Exception {
        // This endpoint writes the file straight into the response and returns nothing, so its
        // failures, including an insufficient balance, surface as thrown exceptions rather than
        // ResponseBean bodies.
        ShareModel shareModel = shareModelManager.getById(modelId);
        User currentUser = userManager.getById(userId);
        User createModelUser = userManager.getById(shareModel.getUserId());
        Group group = groupManager.getById(currentUser.getGroupId());

        // The filter string has the form "targetId#EQUAL#<id>"; only the first matching account of
        // each user is used below.
        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + userId);
        List<Account> shareAccounts = accountManager.getByFilter("targetId#EQUAL#" + createModelUser.getId());

        // A buyer with no account gets one created with balance 0.0 and the download is then
        // refused, so a later call finds that account and checks it like any other.
        if (accounts.size() == 0) {
            Account account = new Account();
            account.setTargetId(userId);
            account.setBalance(0.0);
            accountManager.saveOrUpdate(account);
           throw new Exception("账户余额不足，文件下载失败！");
        }

        Account account = accounts.get(0);

        // 判断在市场下载是全局邑币还是局域邑币
        // 1、"-1"表示模型未共享到对应的树
        // 2、两者都为"-1"，则为局域邑币
        // 3、两者都不为"-1"时，同组用户用局域邑币，否则用全局邑币
        Boolean useGlobal = false;
        // Each tree id is compared with "-1" ignoring case. When both are "-1", none of the three
        // branches matches and the default false stays, which selects the group price. Example:
        // global "-1" and group set gives the group price; both set with the buyer and creator in
        // the same group gives the group price; both set with different groups gives the global
        // price.
        if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") == 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") != 0) {
            useGlobal = false;
        } else if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") != 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") == 0) {
            useGlobal = true;
        } else if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") != 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") != 0) {
            if (currentUser.getGroupId().equals(createModelUser.getGroupId())) {
                useGlobal = false;
            } else {
                useGlobal = true;
            }
        }

        // 检查邑币
        if (!useGlobal) {
            // The check is inclusive: a balance of 10.0 against a price of 10.0 passes and leaves
            // 0.0, while 9.99 is refused before anything is saved.
            if (account.getBalance() >= shareModel.getShareGroupMoney()) {
                account.setBalance(account.getBalance() - shareModel.getShareGroupMoney());
                // The buyer's debit is saved before the creator is credited; each save is a
                // separate call.
                accountManager.saveOrUpdate(account);

                Account shareAccount = null;
                // A creator without an account gets a new one whose opening balance is the price
                // itself; otherwise the price is added to the first existing account.
                if (shareAccounts.isEmpty()) {
                    shareAccount = new Account();
                    shareAccount.setTargetId(createModelUser.getId());
                    shareAccount.setBalance(shareModel.getShareGroupMoney());
                    accountManager.saveOrUpdate(shareAccount);
                } else {
                    shareAccount = shareAccounts.get(0);
                    shareAccount.setBalance(shareAccount.getBalance() + shareModel.getShareGroupMoney());
                    accountManager.saveOrUpdate(shareAccount);
                }

                // 下载账单
                DownloadWaterBills downloadWaterBills = new DownloadWaterBills();
                // The purchase record stores the buyer's group id and group name, not the
                // creator's.
                downloadWaterBills.setUserId(userId);
                downloadWaterBills.setShargeUserId(shareModel.getUserId());
                downloadWaterBills.setUsername(currentUser.getUsername());
                downloadWaterBills.setGroupId(currentUser.getGroupId());
                downloadWaterBills.setGroupname(group.getName());
                downloadWaterBills.setModelId(shareModel.getId());
                downloadWaterBills.setModelTitle(shareModel.getTitle());
                downloadWaterBills.setMoney(shareModel.getShareGroupMoney());
                downloadWaterBills.setCreateTime(new Date());
                downloadWaterBillsManager.saveOrUpdate(downloadWaterBills);

                // 下载账单(总账单)
                WaterBills downLoadWaterBills = new WaterBills();
                downLoadWaterBills.setUserId(userId);
                downLoadWaterBills.setCtype("spend");
                downLoadWaterBills.setUserName(currentUser.getUsername());
                downLoadWaterBills.setMoney(shareModel.getShareGroupMoney());
                downLoadWaterBills.setBalance(account.getBalance());
                downLoadWaterBills.setDescri("下载模型：" + shareModel.getTitle());
                downLoadWaterBills.setRemark("下载模型：" + shareModel.getTitle());
                // The period is the current year and month formatted as "yyyy-MM", which groups
                // ledger entries by month.
                downLoadWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                downLoadWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(downLoadWaterBills);

                // 下载账单(共享者的账单)
                WaterBills shareUserWaterBills = new WaterBills();
                shareUserWaterBills.setUserId(createModelUser.getId());
                shareUserWaterBills.setCtype("income");
                shareUserWaterBills.setUserName(createModelUser.getUsername());
                shareUserWaterBills.setMoney(shareModel.getShareGroupMoney());
                shareUserWaterBills.setBalance(shareAccount.getBalance());
                shareUserWaterBills.setDescri("下载模型：" + shareModel.getTitle());
                shareUserWaterBills.setRemark("下载模型：" + shareModel.getTitle());
                shareUserWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                shareUserWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(shareUserWaterBills);
            } else {
                throw new Exception("账户余额不足，文件下载失败！");
            }
        } else {
            // This branch mirrors the group-price branch but uses the global price, and its ledger
            // descriptions leave out the colon that the group branch puts after the prefix.
            if (account.getBalance() >= shareModel.getShareGlobalMoney()) {
                account.setBalance(account.getBalance() - shareModel.getShareGlobalMoney());
                accountManager.saveOrUpdate(account);

                Account shareAccount = null;
                if (shareAccounts.isEmpty()) {
                    shareAccount = new Account();
                    shareAccount.setTargetId(createModelUser.getId());
                    shareAccount.setBalance(shareModel.getShareGlobalMoney());
                    accountManager.saveOrUpdate(shareAccount);
                } else {
                    shareAccount = shareAccounts.get(0);
                    shareAccount.setBalance(shareAccount.getBalance() + shareModel.getShareGlobalMoney());
                    accountManager.saveOrUpdate(shareAccount);
                }

                // 下载账单
                DownloadWaterBills downloadWaterBills = new DownloadWaterBills();
                downloadWaterBills.setUserId(userId);
                downloadWaterBills.setShargeUserId(shareModel.getUserId());
                downloadWaterBills.setUsername(currentUser.getUsername());
                downloadWaterBills.setGroupId(currentUser.getGroupId());
                downloadWaterBills.setGroupname(group.getName());
                downloadWaterBills.setMoney(shareModel.getShareGlobalMoney());
                downloadWaterBills.setModelId(shareModel.getId());
                downloadWaterBills.setModelTitle(shareModel.getTitle());
                downloadWaterBills.setCreateTime(new Date());
                downloadWaterBillsManager.saveOrUpdate(downloadWaterBills);

                // 下载账单(总账单)
                WaterBills downLoadWaterBills = new WaterBills();
                downLoadWaterBills.setUserId(userId);
                downLoadWaterBills.setCtype("spend");
                downLoadWaterBills.setUserName(currentUser.getUsername());
                downLoadWaterBills.setMoney(shareModel.getShareGlobalMoney());
                downLoadWaterBills.setBalance(account.getBalance());
                downLoadWaterBills.setDescri("下载模型" + shareModel.getTitle());
                downLoadWaterBills.setRemark("下载模型" + shareModel.getTitle());
                downLoadWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                downLoadWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(downLoadWaterBills);

                // 下载账单(共享者的账单)
                WaterBills shareUserWaterBills = new WaterBills();
                shareUserWaterBills.setUserId(createModelUser.getId());
                shareUserWaterBills.setCtype("income");
                shareUserWaterBills.setUserName(createModelUser.getUsername());
                shareUserWaterBills.setMoney(shareModel.getShareGlobalMoney());
                shareUserWaterBills.setBalance(shareAccount.getBalance());
                shareUserWaterBills.setDescri("下载模型" + shareModel.getTitle());
                shareUserWaterBills.setRemark("下载模型" + shareModel.getTitle());
                shareUserWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                shareUserWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(shareUserWaterBills);
            } else {
                throw new Exception("账户余额不足，文件下载失败！");
            }
        }

        // The counter only grows after a successful charge; it is saved before the file is
        // fetched, so a transfer error does not undo it.
        shareModel.setDownload(shareModel.getDownload() + 1);
        shareModelManager.saveOrUpdate(shareModel);
        String shareLocation = shareModel.getLocation();
        // The model's location is resolved against the WebDAV base, with only spaces encoded, the
        // same way the source path is built in WisediskUpload.
        String filePath = FileHelper.join(systemConfig.getWebDAV(), shareLocation, WebDavHelper.SPAR).replace(" ", "%20");
        Sardine sardine = null;
        try {
            // The file is read with the market account, since shared models are stored in its
            // space.
            sardine = SardineFactory.begin(systemConfig.getMarketUsername(), systemConfig.getMarketPassword());
            // A PROPFIND of depth 0 lists only the resource itself, so element 0 holds the file's
            // display name and length for the headers below.
            DavResource davResource = sardine.list(filePath, 0).get(0);

            // 1、将网盘文件转换为文件流
            OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
            response.reset();
            // The UTF-8 bytes of the display name are re-read as ISO-8859-1, so the header carries
            // the raw UTF-8 bytes of non-ASCII names.
            response.addHeader("Content-Disposition", "attachment;filename=" + new String(davResource.getDisplayName().getBytes("UTF-8"), "ISO-8859-1"));
            response.addHeader("Content-Length", "" + davResource.getContentLength());
            response.setContentType("application/octet-stream");

            InputStream inputStream = sardine.get(filePath);
           // The remote body is copied into the buffered client stream, which is flushed and
           // closed so that every byte is sent before the method returns.
           StreamUtils.copy(inputStream, toClient);
            toClient.flush();
            toClient.close();

        } catch (Exception e) {
            // The exception is printed and then rethrown, so the caller still sees the failure,
            // and the finally block still shuts the client down.
            e.printStackTrace();
            throw e;
        } finally {
            if (sardine != null) {
                try {
                    sardine.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // 从网盘到网盘另存 (下载)
    @RequestMapping(value = "/DiskSave/{modelId}/{path}/{userId}", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean saveToWiseDisk(@PathVariable("modelId") String modelId,
                                       @PathVariable("path") String path,
                                       @PathVariable("userId") String userId,
                                       HttpServletResponse response) throws Exception {
        // Same token check as WisediskUpload; an unauthenticated call returns 401 before any model
        // is loaded.
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        // 1、找到文件并判断位置是局域邑还是全局邑币
        ShareModel shareModel = shareModelManager.getById(modelId);

        // 2. 解析保存路径并进行账户的扣钱
        path = path.replaceAll("\\^", "/");
        byte[] pathBytes = Base64Utils.decode(path);
        String savePath = new String(pathBytes);

        User currentUser = userManager.getById(userId);
        User createModelUser = userManager.getById(shareModel.getUserId());
        Group group = groupManager.getById(currentUser.getGroupId());

        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + userId);
        List<Account> shareAccounts = accountManager.getByFilter("targetId#EQUAL#" + createModelUser.getId());

        // Same zero-balance account creation as Download, but the refusal comes back as a failure
        // body instead of an exception.
        if (accounts.isEmpty()) {
            Account account = new Account();
            account.setTargetId(userId);
            account.setBalance(0.0);
            accountManager.saveOrUpdate(account);
            return new ResponseBean(200, false, "账户余额不足，文件下载失败！", null);
        }

        Account account = accounts.get(0);

        // 判断在市场下载是全局邑币还是局域邑币
        // 1、"-1"表示模型未共享到对应的树
        // 2、两者都为"-1"，则为局域邑币
        // 3、两者都不为"-1"时，同组用户用局域邑币，否则用全局邑币
        Boolean useGlobal = false;
        // Price selection follows the same rules and the same default as Download.
        if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") == 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") != 0) {
            useGlobal = false;
        } else if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") != 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") == 0) {
            useGlobal = true;
        } else if (shareModel.getGlobalTreeId().compareToIgnoreCase("-1") != 0 &&
                shareModel.getGroupTreeId().compareToIgnoreCase("-1") != 0) {
            if (currentUser.getGroupId().equals(createModelUser.getGroupId())) {
                useGlobal = false;
            } else {
                useGlobal = true;
            }
        }

        // 检查邑币
        if (!useGlobal) {
            // Same inclusive balance check; a refusal here returns before any balance is changed.
            if (account.getBalance() >= shareModel.getShareGroupMoney()) {
                account.setBalance(account.getBalance() - shareModel.getShareGroupMoney());
                accountManager.saveOrUpdate(account);

                Account shareAccount = null;
                if (shareAccounts.isEmpty()) {
                    shareAccount = new Account();
                    shareAccount.setTargetId(createModelUser.getId());
                    shareAccount.setBalance(shareModel.getShareGroupMoney());
                    accountManager.saveOrUpdate(shareAccount);
                } else {
                    shareAccount = shareAccounts.get(0);
                    shareAccount.setBalance(shareAccount.getBalance() + shareModel.getShareGroupMoney());
                    accountManager.saveOrUpdate(shareAccount);
                }

                // 下载账单
                DownloadWaterBills downloadWaterBills = new DownloadWaterBills();
                downloadWaterBills.setUserId(userId);
                downloadWaterBills.setShargeUserId(shareModel.getUserId());
                downloadWaterBills.setUsername(currentUser.getUsername());
                downloadWaterBills.setGroupId(currentUser.getGroupId());
                downloadWaterBills.setGroupname(group.getName());
                downloadWaterBills.setModelId(shareModel.getId());
                downloadWaterBills.setModelTitle(shareModel.getTitle());
                downloadWaterBills.setMoney(shareModel.getShareGroupMoney());
                downloadWaterBills.setCreateTime(new Date());
                downloadWaterBillsManager.saveOrUpdate(downloadWaterBills);

                // 下载账单(总账单)
                WaterBills downLoadWaterBills = new WaterBills();
                downLoadWaterBills.setUserId(userId);
                downLoadWaterBills.setCtype("spend");
                downLoadWaterBills.setUserName(currentUser.getUsername());
                downLoadWaterBills.setMoney(shareModel.getShareGroupMoney());
                downLoadWaterBills.setBalance(account.getBalance());
                downLoadWaterBills.setDescri("下载模型：" + shareModel.getTitle());
                downLoadWaterBills.setRemark("下载模型：" + shareModel.getTitle());
                downLoadWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                downLoadWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(downLoadWaterBills);

                // 下载账单(共享者的账单)
                WaterBills shareUserWaterBills = new WaterBills();
                shareUserWaterBills.setUserId(createModelUser.getId());
                shareUserWaterBills.setCtype("income");
                shareUserWaterBills.setUserName(createModelUser.getUsername());
                shareUserWaterBills.setMoney(shareModel.getShareGroupMoney());
                shareUserWaterBills.setBalance(shareAccount.getBalance());
                shareUserWaterBills.setDescri("下载模型：" + shareModel.getTitle());
                shareUserWaterBills.setRemark("下载模型：" + shareModel.getTitle());
                shareUserWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                shareUserWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(shareUserWaterBills);
            } else {
                // The refusal is a failure body with code 200, unlike Download, which throws.
                return new ResponseBean(200, false, "账户余额不足，文件下载失败！", null);
            }
        } else {
            if (account.getBalance() >= shareModel.getShareGlobalMoney()) {
                account.setBalance(account.getBalance() - shareModel.getShareGlobalMoney());
                accountManager.saveOrUpdate(account);

                Account shareAccount = null;
                if (shareAccounts.isEmpty()) {
                    shareAccount = new Account();
                    shareAccount.setTargetId(createModelUser.getId());
                    shareAccount.setBalance(shareModel.getShareGlobalMoney());
                    accountManager.saveOrUpdate(shareAccount);
                } else {
                    shareAccount = shareAccounts.get(0);
                    shareAccount.setBalance(shareAccount.getBalance() + shareModel.getShareGlobalMoney());
                    accountManager.saveOrUpdate(shareAccount);
                }

                // 下载账单
                DownloadWaterBills downloadWaterBills = new DownloadWaterBills();
                downloadWaterBills.setUserId(userId);
                downloadWaterBills.setShargeUserId(shareModel.getUserId());
                downloadWaterBills.setUsername(currentUser.getUsername());
                downloadWaterBills.setGroupId(currentUser.getGroupId());
                downloadWaterBills.setGroupname(group.getName());
                downloadWaterBills.setMoney(shareModel.getShareGlobalMoney());
                downloadWaterBills.setModelId(shareModel.getId());
                downloadWaterBills.setModelTitle(shareModel.getTitle());
                downloadWaterBills.setCreateTime(new Date());
                downloadWaterBillsManager.saveOrUpdate(downloadWaterBills);

                // 下载账单(总账单)
                WaterBills downLoadWaterBills = new WaterBills();
                downLoadWaterBills.setUserId(userId);
                downLoadWaterBills.setCtype("spend");
                downLoadWaterBills.setUserName(currentUser.getUsername());
                downLoadWaterBills.setMoney(shareModel.getShareGlobalMoney());
                downLoadWaterBills.setBalance(account.getBalance());
                downLoadWaterBills.setDescri("下载模型" + shareModel.getTitle());
                downLoadWaterBills.setRemark("下载模型" + shareModel.getTitle());
                downLoadWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                downLoadWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(downLoadWaterBills);

                // 下载账单(共享者的账单)
                WaterBills shareUserWaterBills = new WaterBills();
                shareUserWaterBills.setUserId(createModelUser.getId());
                shareUserWaterBills.setCtype("income");
                shareUserWaterBills.setUserName(createModelUser.getUsername());
                shareUserWaterBills.setMoney(shareModel.getShareGlobalMoney());
                shareUserWaterBills.setBalance(shareAccount.getBalance());
                shareUserWaterBills.setDescri("下载模型" + shareModel.getTitle());
                shareUserWaterBills.setRemark("下载模型" + shareModel.getTitle());
                shareUserWaterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                shareUserWaterBills.setCreateTime(new Date());
                waterBillsManager.saveOrUpdate(shareUserWaterBills);
            } else {
                return new ResponseBean(200, false, "账户余额不足，文件下载失败！", null);
            }
        }

        // As in Download, the counter is saved before the copy, so it stays incremented even when
        // the copy fails.
        shareModel.setDownload(shareModel.getDownload() + 1);
        shareModelManager.saveOrUpdate(shareModel);

        // 3. 将网盘文件转换为文件流
        String filePath = FileHelper.join(systemConfig.getWebDAV(), shareModel.getLocation(), WebDavHelper.SPAR).replace(" ", "%20");
        Sardine sardine = null;
        try {
            sardine = SardineFactory.begin(systemConfig.getMarketUsername(), systemConfig.getMarketPassword());

            // The source is read with the market account, while the write below uses the buyer's
            // own username and platpwd.
            InputStream inputStream = sardine.get(filePath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            // 4. 将文件保存到网盘
            WebDavHelper saveWebDavHelper = new WebDavHelper(systemConfig.getWebDAV(), currentUser.getUsername(),
                    currentUser.getPlatpwd());
            // The copy keeps the last segment of the location, including its leading slash: a
            // location of "/share/model.zip" yields "/model.zip" joined to the decoded folder. A
            // location with no "/" makes substring(-1) throw, which ends in the failure response
            // below.
            DavResource davResource = saveWebDavHelper.upload(FileHelper.join(savePath, shareModel.getLocation().substring(shareModel.getLocation().lastIndexOf("/")), "/"), bufferedInputStream);

            return new ResponseBean(200, true, "文件转存成功！", davResource);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The Sardine client is shut down on both success and failure paths; an IOException
            // during shutdown is only printed.
            if (sardine != null) {
                try {
                    sardine.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new ResponseBean(200, false, "文件转存失败！", null);

    }
}
