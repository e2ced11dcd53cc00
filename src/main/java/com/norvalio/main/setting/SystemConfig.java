/*
 * Holds the application's runtime settings. Most public fields are bound to config-server keys,
 * next to fixed internal service addresses. Construction reads the home path from the startup
 * arguments and creates the portal directory tree. After the Nacos values are injected,
 * loadSystemConfig creates the data, storage and editor directories. At startup run applies the
 * configured log level to the application's loggers, and onMessage applies it again whenever
 * norvalio.yml changes. getProfileResources scans a download folder per profile and fills a
 * Resource with the first file found in each known subfolder.
 */
package com.norvalio.main.setting;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.config.annotation.NacosConfigListener;
import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.norvalio.main.Application;
import com.norvalio.main.api.model.account.UserLoginBean;
import com.norvalio.main.api.webapp.Resource;
import com.norvalio.main.utils.FileHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration bean. It holds the Nacos-bound settings, builds the directory tree under
 * homePath, and applies the configured log level at startup and whenever norvalio.yml changes.
 */
@Configuration
public class SystemConfig implements ApplicationRunner {

    /**
     * Instance field initializers run before the constructor body, so this logger can already be
     * used for the home path messages the constructor logs.
     */
    private Logger logger = LoggerFactory.getLogger(SystemConfig.class);

    /**
     * Relative folder name, so getProfileResources resolves it against the process working
     * directory rather than homePath. It is never joined or reassigned.
     */
    private String downloadDocbase = "download";

    /**
     * These static names of the portal directory and its four subdirectories are mutable, and the
     * constructor reads them, so any change must happen before this bean is built.
     */
    public static String WAR_DIR = "portal";

    public static String AUTH_DIR = "auth";

    public static String DESKTOP_DIR = "desktop";

    public static String MANAGE_DIR = "manage";

    public static String ORDER_DIR = "order";

    /**
     * Set only from the --homepath argument in the constructor. When no such argument is given it
     * stays null, and that null is what every FileHelper.join call here receives.
     */
    private String homePath;

    private String warPath;

    /**
     * tmpPath, licensePath and keystorePath stay null until loadSystemConfig fills them in as
     * subfolders of the resolved data directory.
     */
    private String tmpPath;

    private String licensePath;

    private String keystorePath;

    /**
     * data, storage and activitiData start as bare folder names and are overwritten in place with
     * full paths by loadSystemConfig, so they hold names before it runs and paths after.
     */
    private String data = "data";

    private String storage = "storage";

    private String activitiData = "activiti";

    @NacosValue(value = "${norvalio.admin.username:admin}", autoRefreshed = true)
    public String adminUsername;

    @NacosValue(value = "${norvalio.admin.password:CHANGE_ME}", autoRefreshed = true)
    public String adminPassword;

    @NacosValue(value = "${norvalio.admin.email:admin@mail.example}", autoRefreshed = true)
    public String adminEmail;

    @NacosValue(value = "${norvalio.loginWebsite:https://www.platform.example}", autoRefreshed = true)
    public String loginWebsite;

    @NacosValue(value = "${norvalio.website:https://www.platform.example}", autoRefreshed = true)
    public String website;

    @NacosValue(value = "${norvalio.cloudName:设计仿真云平台}", autoRefreshed = true)
    public String cloudName;

    @NacosValue(value = "${norvalio.showGraphQL:true}", autoRefreshed = true)
    public boolean showGraphQL;

    @NacosValue(value = "${norvalio.offlineTimeout:90}", autoRefreshed = true)
    public int offlineTimeout;

    @NacosValue(value = "${norvalio.exportThreshold:10000}", autoRefreshed = true)
    public int exportThreshold;

    @NacosValue(value = "${norvalio.passwordOverdue:-1}", autoRefreshed = true)
    public int passwordOverdue;

    @NacosValue(value = "${norvalio.zookeeper:127.0.0.1:2181}", autoRefreshed = true)
    public String zookeeper;

    /**
     * Keys written without a default, such as this one, get no fallback value from the annotation.
     */
    @NacosValue(value = "${norvalio.downPath}", autoRefreshed = true)
    public String downPath;

    @NacosValue(value = "${norvalio.showThreeRole:false}", autoRefreshed = true)
    public boolean showThreeRole;

    @NacosValue(value = "${norvalio.webDAV:http://127.0.0.1:9090}", autoRefreshed = true)
    public String webDAV;

    @NacosValue(value = "${norvalio.concurrentLogin:false}", autoRefreshed = true)
    public boolean concurrentLogin;

    @NacosValue(value = "${norvalio.editor.url:http://127.0.0.1:9000}", autoRefreshed = true)
    public String editorUrl;

    @NacosValue(value = "${norvalio.editor.editorUploads}", autoRefreshed = true)
    public String editorUploads;

    @NacosValue(value = "${norvalio.editor.pages}", autoRefreshed = true)
    public String editorPages;

    @NacosValue(value = "${norvalio.editor.template:template.html}", autoRefreshed = true)
    public String editorTemplate;

    @NacosValue(value = "${norvalio.editor.publish}", autoRefreshed = true)
    public String editorPublish;

    @NacosValue(value = "${norvalio.editor.publicUploads}", autoRefreshed = true)
    public String editorPublicUploads;

    @NacosValue(value = "${norvalio.sugonStorage.url}", autoRefreshed = true)
    public String sugonStorageUrl;

    @NacosValue(value = "${norvalio.sugonStorage.username}", autoRefreshed = true)
    public String sugonStorageUserName;

    @NacosValue(value = "${norvalio.sugonStorage.password}", autoRefreshed = true)
    public String sugonStoragePassword;

    @NacosValue(value = "${norvalio.https.enabled:false}", autoRefreshed = true)
    public boolean httpsEnabled;

    @NacosValue(value = "${norvalio.https.port:8443}", autoRefreshed = true)
    public int httpsPort;

    @NacosValue(value = "${norvalio.https.keyStore:classpath:norvalio.jks}", autoRefreshed = true)
    public String httpsKeyStore;

    @NacosValue(value = "${norvalio.https.keyStorePassword:secret}", autoRefreshed = true)
    public String httpsKeyStorePassword;

    @NacosValue(value = "${norvalio.https.keyPassword:password}", autoRefreshed = true)
    public String httpsKeyPassword;

    @NacosValue(value = "${norvalio.portal.natscript:/root/wisenat.sh}", autoRefreshed = true)
    public String natScript;

    @NacosValue(value = "${norvalio.market.username:admin}", autoRefreshed = true)
    public String marketUsername;

    @NacosValue(value = "${norvalio.market.password:admin}", autoRefreshed = true)
    public String marketPassword;

    @NacosValue(value = "${norvalio.storage.downloadAddress}", autoRefreshed = true)
    public String downloadAddress;

    /**
     * The default value holds a {0} placeholder, which is left for the code that uses this
     * template to fill in.
     */
    @NacosValue(value = "${norvalio.transfer.privateAddress:http://{0}:39090/}", autoRefreshed = true)
    public String innerTransferAddress;

    @NacosValue(value = "${norvalio.encrypt.graphqlRequest:false}", autoRefreshed = true)
    public Boolean encryptGraphqlRequest;

    @NacosValue(value = "${norvalio.encrypt.graphqlResponse:false}", autoRefreshed = true)
    public Boolean encryptGraphqlResponse;

    @NacosValue(value = "${norvalio.3rdSystem.cabinetLayout}", autoRefreshed = true)
    public String cabinetLayout;

    @NacosValue(value = "${norvalio.3rdSystem.serverMonitor}", autoRefreshed = true)
    public String serverMonitor;

    @NacosValue(value = "${norvalio.3rdSystem.knowledgeBase}", autoRefreshed = true)
    public String knowledgeBase;

    @NacosValue(value = "${norvalio.apiGateway.url:ws://192.168.1.111:3000}", autoRefreshed = true)
    public String apiGateway;

    @NacosValue(value = "${norvalio.3rdSystem.mainDataBase.url}", autoRefreshed = true)
    public String mainDataBase;

    @NacosValue(value = "${norvalio.3rdSystem.mainDataBase.rootId:2485617312780544}", autoRefreshed = true)
    public String mainDataBaseRootId;

    @NacosValue(value = "${norvalio.3rdSystem.mainDataBase.key}", autoRefreshed = true)
    public String mainDataBaseKey;

    @NacosValue(value = "${norvalio.3rdSystem.mainDataBase.groupId}", autoRefreshed = true)
    public String mainDataBaseGroupId;

    @NacosValue(value = "${norvalio.wiseos.tokenExpire:600}", autoRefreshed = true)
    public int wiseosTokenExpire;

    @NacosValue(value = "${norvalio.wiseRouter.url:http://192.168.211.197}", autoRefreshed = true)
    public String wiseRouterUrl;

    @NacosValue(value = "${norvalio.3rdSystem.prometheusUrl:http://metrics.example:8111}", autoRefreshed = true)
    public String prometheusUrl;

    @NacosValue(value = "${norvalio.3rdSystem.caServerAddress}", autoRefreshed = true)
    public String caServerAddress;

    @NacosValue(value = "${norvalio.3rdSystem.caTestModel:true}", autoRefreshed = true)
    public boolean caTestModel;

    @NacosValue(value = "${app.jwt.expire:3600}", autoRefreshed = true)
    public int jwtExpire;


    /**
     * Read by run at startup. At runtime onMessage takes the level from the changed YAML map
     * rather than from this field.
     */
    @NacosValue(value = "${norvalio.logLevel:INFO}", autoRefreshed = true)
    public String logLevel;

    @NacosValue(value = "${norvalio.monitor.desktop_perf_report}", autoRefreshed = true)
    public String desktop_perf_report;

    @NacosValue(value = "${norvalio.monitor.appserver_perf_report}", autoRefreshed = true)
    public String appserver_perf_report;

    @NacosValue(value = "${norvalio.monitor.physical_perf_report}", autoRefreshed = true)
    public String physical_perf_report;

    @NacosValue(value = "${norvalio.monitor.hyperv_perf_report}", autoRefreshed = true)
    public String hyperv_perf_report;

    @NacosValue(value = "${norvalio.monitor.user_desktop_perf_report}", autoRefreshed = true)
    public String user_desktop_perf_report;

    @NacosValue(value = "${norvalio.monitor.user_physical_perf_report}", autoRefreshed = true)
    public String user_physical_perf_report;

    @NacosValue(value = "${norvalio.monitor.user_appserver_perf_report}", autoRefreshed = true)
    public String user_appserver_perf_report;

    @NacosValue(value = "${norvalio.wiseboard}", autoRefreshed = true)
    public String wiseboard_address;

    @NacosValue(value = "${norvalio.schedule.check_pre_expiretime:true}", autoRefreshed = true)
    public Boolean schedule_check_pre_expiretime;

    @NacosValue(value = "${norvalio.schedule.check_pre_locktime:true}", autoRefreshed = true)
    public Boolean schedule_check_pre_locktime;

    @NacosValue(value = "${norvalio.schedule.check_post_expiretime:true}", autoRefreshed = true)
    public Boolean schedule_check_post_expiretime;

    /**
     * Unlike the three schedule flags above it, this key has no default.
     */
    @NacosValue(value = "${norvalio.schedule.check_trial_pre_expiretime}", autoRefreshed = true)
    public Boolean schedule_check_trial_pre_expiretime;

    @NacosValue(value = "${dataClassified.db.name}", autoRefreshed = true)
    public String dataClassified_db_name;

    @NacosValue(value = "${dataClassified.db.url}", autoRefreshed = true)
    public String dataClassified_db_url;

    @NacosValue(value = "${dataClassified.db.username}", autoRefreshed = true)
    public String dataClassified_db_username;

    @NacosValue(value = "${dataClassified.db.password}", autoRefreshed = true)
    public String dataClassified_db_password;

    @NacosValue(value = "${norvalio.privateCloud:false}", autoRefreshed = true)
    public Boolean privateCloud;

    /**
     * The five inner addresses are plain initialized fields and are not bound to Nacos, so they
     * keep these values unless some code assigns the public fields directly.
     */
    public String backendInner = "http://localhost:8080";

    public String authInner = "http://localhost:8002";

    public String desktopInner = "http://localhost:8003";

    public String manageInner = "http://localhost:8004";

    public String orderInner = "http://localhost:8005";

    /**
     * Builds a new GateWayAddress on every call from the current values of the five inner fields,
     * so each caller gets its own object reflecting any assignment made to them.
     */
    public UserLoginBean.GateWayAddress gateway() {
        UserLoginBean.GateWayAddress gateWayAddress = new UserLoginBean.GateWayAddress();
        gateWayAddress.setAuth(authInner);
        gateWayAddress.setDesktop(desktopInner);
        gateWayAddress.setManage(manageInner);
        gateWayAddress.setOrder(orderInner);
        gateWayAddress.setBackend(backendInner);
        return gateWayAddress;
    }

    public SystemConfig() {
        // Every argument is checked, so if --homepath appears more than once the last one wins.
        for (String arg : Application.APP_ARGS) {
            // This is a prefix match, so any argument that begins with --homepath is taken,
            // whatever follows it before the '='.
            if (arg.startsWith("--homepath")) {
                // Everything after the first '=' is kept, so "--homepath=/opt/wc" gives "/opt/wc".
                this.homePath = arg.split("=", 2)[1];
                logger.info("Use {} as system homepath", this.homePath);
            }
        }

        this.warPath = FileHelper.join(homePath, WAR_DIR);
        File warDirectory = new File(this.warPath);

        // The four subdirectories are created only when the portal directory itself is missing. If
        // portal already exists, a missing subdirectory is not recreated here.
        if (!warDirectory.exists()) {
            // mkdirs also creates any missing parent directories, such as the home directory on a
            // first start.
            warDirectory.mkdirs();

            File authDirectory = new File(warDirectory, AUTH_DIR);
            if (!authDirectory.exists()) {
                authDirectory.mkdirs();
            }

            File desktopDirectory = new File(warDirectory, DESKTOP_DIR);
            if (!desktopDirectory.exists()) {
                desktopDirectory.mkdirs();
            }

            File manageDirectory = new File(warDirectory, MANAGE_DIR);
            if (!manageDirectory.exists()) {
                manageDirectory.mkdirs();
            }

            File orderDirectory = new File(warDirectory, ORDER_DIR);
            if (!orderDirectory.exists()) {
                orderDirectory.mkdirs();
            }

            logger.info("Create war directory {}", this.warPath);
        }
    }

    /**
     * Runs after construction and field injection, which is why the editor paths can be read here
     * although the constructor could not read them.
     */
    @PostConstruct
    public void loadSystemConfig() {

        // data must be resolved first, because activitiData, tmp, license and keystore are all
        // joined onto the resolved this.data. For example, with homePath /opt/wc, data becomes the
        // join of /opt/wc and data, and activitiData is then joined onto that result. Since the
        // fields are overwritten in place, this method expects to run once.
        this.data = FileHelper.join(homePath, data);
        File dataDirectory = new File(this.data);
        if (!dataDirectory.exists()) {
            dataDirectory.mkdirs();
            logger.info("Create data directory {}", this.data);
        }

        this.storage = FileHelper.join(homePath, storage);
        File storageDirectory = new File(this.storage);
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
            logger.info("Create storage directory {}", this.storage);
        }

        this.activitiData = FileHelper.join(this.data, activitiData);
        File activitiDataDirectory = new File(this.activitiData);
        if (!activitiDataDirectory.exists()) {
            activitiDataDirectory.mkdirs();
            logger.info("Create activitiData directory {}", this.activitiData);
        }

        this.tmpPath = FileHelper.join(this.data, "tmp");
        File tmpDirectory = new File(this.tmpPath);
        if (!tmpDirectory.exists()) {
            tmpDirectory.mkdirs();
            logger.info("Create tmp directory {}", this.tmpPath);
        }

        this.licensePath = FileHelper.join(this.data, "license");
        File licenseDirectory = new File(this.licensePath);
        if (!licenseDirectory.exists()) {
            licenseDirectory.mkdirs();
            logger.info("Create license directory {}", this.licensePath);
        }

        this.keystorePath = FileHelper.join(this.data, "keystore");
        File keystoreDirectory = new File(this.keystorePath);
        if (!keystoreDirectory.exists()) {
            keystoreDirectory.mkdirs();
            logger.info("Create keystore directory {}", this.keystorePath);
        }

        // The editor pages and publish paths come straight from config and are used as given, not
        // joined onto homePath. new File throws NullPointerException on a null value, so both keys
        // must resolve before this runs.
        File pagesDirectory = new File(editorPages);
        if (!pagesDirectory.exists()) {
            pagesDirectory.mkdirs();
            logger.info("Create pagesDirectory directory {}", editorPages);
        }

        File publishDirectory = new File(editorPublish);
        if (!publishDirectory.exists()) {
            publishDirectory.mkdirs();
            logger.info("Create publishDirectory directory {}", editorPublish);
        }
    }

    /**
     * Fills a Resource with download links for one profile. As a side effect it creates the
     * profile folder and any missing known subfolder, so the first call for a new profile returns
     * an empty Resource.
     */
    public Resource getProfileResources(String profileName) {

        // root is the URL path prefix for the links, while profileDir is the disk folder under the
        // relative download base. Only the folder and file names tie the two together.
        String root = "/storage/download/" + profileName + "/";
        File profileDir = new File(this.downloadDocbase, profileName);
        Resource resource = new Resource();

        try {
            if (profileDir.exists()) {
                // Each name here must match a String setter named set plus that name, because the
                // setter is looked up by reflection.
                String[] folders = {"WiseClientWin7", "WiseClientWin10", "NorvaLioClient", "WiseDisk", "UserGuide"};
                for (String folder : folders) {

                    // Create folder if not exists
                    File folderFile = new File(profileDir, folder);
                    if (folderFile.exists()) {
                        // Names starting with a dot are skipped, so hidden files never become a
                        // link.
                        String[] files = folderFile.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return !name.startsWith(".");
                            }
                        });

                        // Only files[0] is used, and File.list guarantees no order, so when one
                        // folder holds several files, which one is linked is not fixed. For
                        // example, profile std with UserGuide holding guide.pdf gives
                        // /storage/download/std/UserGuide/guide.pdf.
                        if (files.length >= 1) {
                            // getDeclaredMethod finds only methods declared on Resource itself,
                            // not inherited ones.
                            Method setMethod = resource.getClass().getDeclaredMethod("set" + folder, String.class);
                            setMethod.invoke(resource, root + folder + "/" + files[0]);
                        }
                    } else {
                        // A missing subfolder is created empty, so its setter is not called and
                        // that Resource field keeps its default.
                        folderFile.mkdirs();
                    }
                }
            } else {
                profileDir.mkdirs();
            }
        } catch (Exception e) {
            // Any exception, including a missing setter, is printed and ends the loop. The caller
            // then gets the Resource with only the folders handled before the exception.
            e.printStackTrace();
        }
        return resource;
    }

    /**
     * 程序启动时
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Level.toLevel returns DEBUG for a null or unrecognized name, so a mistyped logLevel
        // makes logging more verbose instead of failing startup.
        updateLogbackLevel(Level.toLevel(this.logLevel));
    }

    /**
     * nacos 回调 当nacos修改时会回调本地
     * 应用重启不需要回调，上面run已经更新
     */
    @NacosConfigListener(dataId = "norvalio.yml", type = ConfigType.YAML)
    public void onMessage(Map value) {
        // The listener receives the whole norvalio.yml as a map and reads the flat key
        // norvalio.logLevel. A missing key falls back to INFO, the default of the logLevel
        // field. As above, an unknown level name becomes DEBUG.
        Object logLevelValue = value.get("norvalio.logLevel");
        updateLogbackLevel(Level.toLevel(logLevelValue != null ? logLevelValue.toString() : "INFO"));

    }

    /**
     * 更新logback level
     */
    private void updateLogbackLevel(Level level) {

        // Only the loggers whose names start with com.norvalio.main get the new level, set
        // explicitly on each one. Library and root loggers keep theirs.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        //更新所有系统logger的level
        List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList().stream()
                .filter(logger -> logger.getName().startsWith("com.norvalio.main"))
                .collect(Collectors.toList());
        // The cast above requires logback to be the SLF4J backend. Only loggers that already exist
        // when this runs are in the list, so a logger created afterwards gets no explicit level
        // from this call.
        loggers.forEach(logger -> logger.setLevel(level));
    }

    /**
     * Returns this bean's own instance logger, not one of the loggers whose level
     * updateLogbackLevel changes.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the relative folder name, not a path under homePath.
     */
    public String getDownloadDocbase() {
        return downloadDocbase;
    }

    /**
     * Null when no --homepath argument was given at startup.
     */
    public String getHomePath() {
        return homePath;
    }

    /**
     * Available right after construction, unlike the data-based paths below.
     */
    public String getWarPath() {
        return warPath;
    }

    /**
     * Null until loadSystemConfig has run; the same holds for the license and keystore paths.
     */
    public String getTmpPath() {
        return tmpPath;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    /**
     * Returns the bare name data before loadSystemConfig runs and the full path after it.
     * getStorage and getActivitiData behave the same way.
     */
    public String getData() {
        return data;
    }

    public String getStorage() {
        return storage;
    }

    public String getActivitiData() {
        return activitiData;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public String getLoginWebsite() {
        return loginWebsite;
    }

    public String getWebsite() {
        return website;
    }

    public String getCloudName() {
        return cloudName;
    }

    public boolean isShowGraphQL() {
        return showGraphQL;
    }

    public int getOfflineTimeout() {
        return offlineTimeout;
    }

    public int getExportThreshold() {
        return exportThreshold;
    }

    public int getPasswordOverdue() {
        return passwordOverdue;
    }

    public String getZookeeper() {
        return zookeeper;
    }

    public String getDownPath() {
        return downPath;
    }

    public boolean isShowThreeRole() {
        return showThreeRole;
    }

    public String getWebDAV() {
        return webDAV;
    }

    public boolean isConcurrentLogin() {
        return concurrentLogin;
    }

    public String getEditorUrl() {
        return editorUrl;
    }

    public String getEditorUploads() {
        return editorUploads;
    }

    public String getEditorPages() {
        return editorPages;
    }

    public String getEditorTemplate() {
        return editorTemplate;
    }

    public String getEditorPublish() {
        return editorPublish;
    }

    public String getEditorPublicUploads() {
        return editorPublicUploads;
    }

    public String getSugonStorageUrl() {
        return sugonStorageUrl;
    }

    public String getSugonStorageUserName() {
        return sugonStorageUserName;
    }

    public String getSugonStoragePassword() {
        return sugonStoragePassword;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getHttpsKeyStore() {
        return httpsKeyStore;
    }

    public String getHttpsKeyStorePassword() {
        return httpsKeyStorePassword;
    }

    public String getHttpsKeyPassword() {
        return httpsKeyPassword;
    }

    public String getNatScript() {
        return natScript;
    }

    public String getMarketUsername() {
        return marketUsername;
    }

    public String getMarketPassword() {
        return marketPassword;
    }

    public String getDownloadAddress() {
        return downloadAddress;
    }

    public String getInnerTransferAddress() {
        return innerTransferAddress;
    }

    public Boolean getEncryptGraphqlRequest() {
        return encryptGraphqlRequest;
    }

    public Boolean getEncryptGraphqlResponse() {
        return encryptGraphqlResponse;
    }

    public String getCabinetLayout() {
        return cabinetLayout;
    }

    public String getServerMonitor() {
        return serverMonitor;
    }

    public String getKnowledgeBase() {
        return knowledgeBase;
    }

    public String getApiGateway() {
        return apiGateway;
    }

    public String getMainDataBase() {
        return mainDataBase;
    }

    public String getMainDataBaseRootId() {
        return mainDataBaseRootId;
    }

    public String getMainDataBaseKey() {
        return mainDataBaseKey;
    }

    public String getMainDataBaseGroupId() {
        return mainDataBaseGroupId;
    }

    public int getWiseosTokenExpire() {
        return wiseosTokenExpire;
    }

    public String getWiseRouterUrl() {
        return wiseRouterUrl;
    }

    public String getPrometheusUrl() {
        return prometheusUrl;
    }

    public String getCaServerAddress() {
        return caServerAddress;
    }

    public boolean isCaTestModel() {
        return caTestModel;
    }

    public int getJwtExpire() {
        return jwtExpire;
    }

    /**
     * Returns the field's current string, which can differ from the level actually applied.
     * onMessage reads the YAML map rather than this field, and toLevel maps unknown names to
     * DEBUG.
     */
    public String getLogLevel() {
        return logLevel;
    }

    public String getDesktop_perf_report() {
        return desktop_perf_report;
    }

    public String getAppserver_perf_report() {
        return appserver_perf_report;
    }

    public String getPhysical_perf_report() {
        return physical_perf_report;
    }

    public String getHyperv_perf_report() {
        return hyperv_perf_report;
    }

    public String getUser_desktop_perf_report() {
        return user_desktop_perf_report;
    }

    public String getUser_physical_perf_report() {
        return user_physical_perf_report;
    }

    public String getUser_appserver_perf_report() {
        return user_appserver_perf_report;
    }

    public String getWiseboard_address() {
        return wiseboard_address;
    }

    public Boolean getSchedule_check_pre_expiretime() {
        return schedule_check_pre_expiretime;
    }

    public Boolean getSchedule_check_pre_locktime() {
        return schedule_check_pre_locktime;
    }

    public Boolean getSchedule_check_post_expiretime() {
        return schedule_check_post_expiretime;
    }

    public Boolean getSchedule_check_trial_pre_expiretime() {
        return schedule_check_trial_pre_expiretime;
    }

    public String getDataClassified_db_name() {
        return dataClassified_db_name;
    }

    public String getDataClassified_db_url() {
        return dataClassified_db_url;
    }

    public String getDataClassified_db_username() {
        return dataClassified_db_username;
    }

    public String getDataClassified_db_password() {
        return dataClassified_db_password;
    }

    public Boolean getPrivateCloud() {
        return privateCloud;
    }

    /**
     * The inner address getters return the initialized defaults unless some code has assigned the
     * public fields.
     */
    public String getBackendInner() {
        return backendInner;
    }

    public String getAuthInner() {
        return authInner;
    }

    public String getDesktopInner() {
        return desktopInner;
    }

    public String getManageInner() {
        return manageInner;
    }

    public String getOrderInner() {
        return orderInner;
    }
}
