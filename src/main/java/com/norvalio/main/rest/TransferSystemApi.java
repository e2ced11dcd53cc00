/*
 * Exposes a web file manager, multi-file uploads and downloads over a WebDAV server that each
 * request selects by server id, and records per-file classification levels in a separate MySQL
 * database. Every endpoint resolves the server's base URL through getWebDavAddress, opens a
 * WebDavHelper or Sardine client with the user's username and platform password, runs the
 * operation, and maps returned DavResource objects into FileItem or ItemDetail objects for the
 * JSON reply. FileOperations dispatches on the action string to the private handlers, and upload
 * progress goes to the uploading user as upload_update messages. Classification rows live in a
 * per-user table whose name is derived from the group and user names.
 */
package com.norvalio.main.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.norvalio.main.api.model.account.FileClassifiedLevel;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.Base64Utils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.FirstCharUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.JdbcTemplateUtils;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WebDavHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * Every route is relative to /api/TransferManager. Handlers build their WebDAV clients per
 * request, so the only fields that outlive a request are the injected managers and the two
 * unannotated fields below, which every request on this instance shares.
 */
@RequestMapping(value = "/api/TransferManager")
@RestController
public class TransferSystemApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferSystemApi.class);
    /**
     * Injected lazily, so the bean is resolved on first use; MultiUpload, Download and
     * fileClassified use it to load the user named by the userId in the request.
     */
    @Lazy
    @Autowired
    private UserManager userManager;//账户

    /**
     * Gives the user's group, whose name decides between the global and single table-naming
     * schemes and sets the userType in FileOperations, MoveFile and fileClassified.
     */
    @Autowired
    private GroupManager groupManager;

    /**
     * Source of each server's WebDAV URL, read in getWebDavAddress from the wiseServerId of the
     * request.
     */
    @Autowired
    private WiseServerManager wiseServerManager;

    /**
     * Supplies the JDBC URL, username and password of the classification database; each method
     * that touches the database builds its own data source from these values.
     */
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Filled by getAllDavResources with every listing it walks; entries are only appended, so the
     * list grows across calls and requests for as long as this instance lives.
     */
    List<DavResource> davResourcesAll = new ArrayList<>();
    WebDavHelper currentWebDavHelper;

    /**
     * Request body of FileOperations, and the JSON carried in Download's downloadInput parameter.
     * Handlers take the working path from the first element of data when data is non-empty and
     * fall back to path otherwise; name and newName give the source and target names for rename,
     * move, copy and create. Unknown JSON keys are dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileManagerOption {
        /**
         * Selects the FileOperations branch; an unmatched value yields an empty reply.
         */
        private String action;
        private String path;
        private boolean showHiddenItems;
        private String name;
        private String newName;
        private String classified;
        private FileItem targetData;
        private List<String> names;
        /**
         * Selected items; every handler that reads it calls size() first, so a request must send
         * this key, since a missing list stays null.
         */
        private List<FileItem> data;

        public FileManagerOption(String action, String path, boolean showHiddenItems, String name, String newName, String classified, FileItem targetData, List<String> names, List<FileItem> data) {
            this.action = action;
            this.path = path;
            this.showHiddenItems = showHiddenItems;
            this.name = name;
            this.newName = newName;
            this.classified = classified;
            this.targetData = targetData;
            this.names = names;
            this.data = data;
        }

        public FileManagerOption() {
        }

        public String getAction() {
            return action;
        }

        public String getPath() {
            return path;
        }

        public boolean isShowHiddenItems() {
            return showHiddenItems;
        }

        public String getName() {
            return name;
        }

        public String getNewName() {
            return newName;
        }

        public String getClassified() {
            return classified;
        }

        public FileItem getTargetData() {
            return targetData;
        }

        public List<String> getNames() {
            return names;
        }

        public List<FileItem> getData() {
            return data;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setShowHiddenItems(boolean showHiddenItems) {
            this.showHiddenItems = showHiddenItems;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public void setClassified(String classified) {
            this.classified = classified;
        }

        public void setTargetData(FileItem targetData) {
            this.targetData = targetData;
        }

        public void setNames(List<String> names) {
            this.names = names;
        }

        public void setData(List<FileItem> data) {
            this.data = data;
        }
    }

    /**
     * JSON shape with a user name, a file name and a limits flag; ignoreUnknown lets extra keys
     * pass without error when it is bound.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareGroupManagerOption {
        private String username;
        private String filename;
        private Boolean limits;

        public ShareGroupManagerOption(String username, String filename, Boolean limits) {
            this.username = username;
            this.filename = filename;
            this.limits = limits;
        }

        public ShareGroupManagerOption() {
        }

        public String getUsername() {
            return username;
        }

        public String getFilename() {
            return filename;
        }

        public Boolean getLimits() {
            return limits;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setLimits(Boolean limits) {
            this.limits = limits;
        }
    }

    /**
     * One file or folder as exchanged with the file manager client. The server builds it from a
     * DavResource in the read, copy, move and rename handlers, filling unused strings with empty
     * text and numbers with zero; the client sends it back inside FileManagerOption.data and
     * DragUpload's data field, where only path, name and size are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileItem {
        private String path;
        private String action;
        private String newName;
        private List<String> names;
        private String name;
        /**
         * Set only by the read handler, to the same display name as name.
         */
        private String truename;
        /**
         * Raw byte count from the WebDAV content length, while length below holds its formatted
         * text and is empty for folders; Download sends the client's copy of this value as
         * Content-Length.
         */
        private Long size;
        private String length;
        private String previousName;
        private String dateModified;
        private String dateCreated;
        private Boolean hasChild;
        private Boolean isFile;
        private String type;
        private String id;
        private String filesource;
        private String filetype;
        private String parentId;
        private String targetPath;
        private String filterPath;
        private String filterId;
        private List<String> renameFiles;
        private List<String> uploadFiles;
        private Boolean caseSensitive;
        private String searchString;
        private Boolean showHiddenItems;
        private String data;
        private String targetData;
        private String permission;
        /**
         * For listed children, identify and source both hold the child's index in the WebDAV
         * listing, starting at 1; other handlers set 0.
         */
        private Integer identify;
        private String param;
        private Integer source;
        /**
         * Keys with the _fm_ prefix are accepted from the client and serialized back, but no
         * handler here reads or sets them.
         */
        private String _fm_created;
        private String _fm_modified;
        private String _fm_iconClass;
        private String _fm_id;
        private String _fm_icon;
        private Object _fm_htmlAttr;
        /**
         * Display label produced by getClassifiedName, set only on children of the read listing.
         */
        private String classified;

        /**
         * Assigns every field in declaration order; the handlers here use the no-argument
         * constructor and setters instead.
         */
        public FileItem(String path, String action, String newName, List<String> names, String name, String truename, Long size, String length, String previousName, String dateModified, String dateCreated, Boolean hasChild, Boolean isFile, String type, String id, String filesource, String filetype, String parentId, String targetPath, String filterPath, String filterId, List<String> renameFiles, List<String> uploadFiles, Boolean caseSensitive, String searchString, Boolean showHiddenItems, String data, String targetData, String permission, Integer identify, String param, Integer source, String _fm_created, String _fm_modified, String _fm_iconClass, String _fm_id, String _fm_icon, Object _fm_htmlAttr, String classified) {
            this.path = path;
            this.action = action;
            this.newName = newName;
            this.names = names;
            this.name = name;
            this.truename = truename;
            this.size = size;
            this.length = length;
            this.previousName = previousName;
            this.dateModified = dateModified;
            this.dateCreated = dateCreated;
            this.hasChild = hasChild;
            this.isFile = isFile;
            this.type = type;
            this.id = id;
            this.filesource = filesource;
            this.filetype = filetype;
            this.parentId = parentId;
            this.targetPath = targetPath;
            this.filterPath = filterPath;
            this.filterId = filterId;
            this.renameFiles = renameFiles;
            this.uploadFiles = uploadFiles;
            this.caseSensitive = caseSensitive;
            this.searchString = searchString;
            this.showHiddenItems = showHiddenItems;
            this.data = data;
            this.targetData = targetData;
            this.permission = permission;
            this.identify = identify;
            this.param = param;
            this.source = source;
            this._fm_created = _fm_created;
            this._fm_modified = _fm_modified;
            this._fm_iconClass = _fm_iconClass;
            this._fm_id = _fm_id;
            this._fm_icon = _fm_icon;
            this._fm_htmlAttr = _fm_htmlAttr;
            this.classified = classified;
        }

        /**
         * Needed by Jackson to create instances before applying setters.
         */
        public FileItem() {

        }

        public String getPath() {
            return path;
        }

        public String getAction() {
            return action;
        }

        public String getNewName() {
            return newName;
        }

        public List<String> getNames() {
            return names;
        }

        public String getName() {
            return name;
        }

        public String getTruename() {
            return truename;
        }

        public Long getSize() {
            return size;
        }

        public String getLength() {
            return length;
        }

        public String getPreviousName() {
            return previousName;
        }

        public String getDateModified() {
            return dateModified;
        }

        public String getDateCreated() {
            return dateCreated;
        }

        public Boolean getHasChild() {
            return hasChild;
        }

        public Boolean getIsFile() {
            return isFile;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getFilesource() {
            return filesource;
        }

        public String getFiletype() {
            return filetype;
        }

        public String getParentId() {
            return parentId;
        }

        public String getTargetPath() {
            return targetPath;
        }

        public String getFilterPath() {
            return filterPath;
        }

        public String getFilterId() {
            return filterId;
        }

        public List<String> getRenameFiles() {
            return renameFiles;
        }

        public List<String> getUploadFiles() {
            return uploadFiles;
        }

        public Boolean getCaseSensitive() {
            return caseSensitive;
        }

        public String getSearchString() {
            return searchString;
        }

        public Boolean getShowHiddenItems() {
            return showHiddenItems;
        }

        public String getData() {
            return data;
        }

        public String getTargetData() {
            return targetData;
        }

        public String getPermission() {
            return permission;
        }

        public Integer getIdentify() {
            return identify;
        }

        public String getParam() {
            return param;
        }

        public Integer getSource() {
            return source;
        }

        public String get_fm_created() {
            return _fm_created;
        }

        public String get_fm_modified() {
            return _fm_modified;
        }

        public String get_fm_iconClass() {
            return _fm_iconClass;
        }

        public String get_fm_id() {
            return _fm_id;
        }

        public String get_fm_icon() {
            return _fm_icon;
        }

        public Object get_fm_htmlAttr() {
            return _fm_htmlAttr;
        }

        public String getClassified() {
            return classified;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public void setNames(List<String> names) {
            this.names = names;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTruename(String truename) {
            this.truename = truename;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public void setLength(String length) {
            this.length = length;
        }

        public void setPreviousName(String previousName) {
            this.previousName = previousName;
        }

        public void setDateModified(String dateModified) {
            this.dateModified = dateModified;
        }

        public void setDateCreated(String dateCreated) {
            this.dateCreated = dateCreated;
        }

        public void setHasChild(Boolean hasChild) {
            this.hasChild = hasChild;
        }

        public void setIsFile(Boolean isFile) {
            this.isFile = isFile;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setFilesource(String filesource) {
            this.filesource = filesource;
        }

        public void setFiletype(String filetype) {
            this.filetype = filetype;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
        }

        public void setFilterPath(String filterPath) {
            this.filterPath = filterPath;
        }

        public void setFilterId(String filterId) {
            this.filterId = filterId;
        }

        public void setRenameFiles(List<String> renameFiles) {
            this.renameFiles = renameFiles;
        }

        public void setUploadFiles(List<String> uploadFiles) {
            this.uploadFiles = uploadFiles;
        }

        public void setCaseSensitive(Boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        public void setShowHiddenItems(Boolean showHiddenItems) {
            this.showHiddenItems = showHiddenItems;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setTargetData(String targetData) {
            this.targetData = targetData;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public void setIdentify(Integer identify) {
            this.identify = identify;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setSource(Integer source) {
            this.source = source;
        }

        public void set_fm_created(String _fm_created) {
            this._fm_created = _fm_created;
        }

        public void set_fm_modified(String _fm_modified) {
            this._fm_modified = _fm_modified;
        }

        public void set_fm_iconClass(String _fm_iconClass) {
            this._fm_iconClass = _fm_iconClass;
        }

        public void set_fm_id(String _fm_id) {
            this._fm_id = _fm_id;
        }

        public void set_fm_icon(String _fm_icon) {
            this._fm_icon = _fm_icon;
        }

        public void set_fm_htmlAttr(Object _fm_htmlAttr) {
            this._fm_htmlAttr = _fm_htmlAttr;
        }


        public void setClassified(String classified) {
            this.classified = classified;
        }
    }

    /**
     * Reply of FileOperations. cwd describes the listed folder for read, files carries listed or
     * affected items, details is filled only by the details action, and error carries an exception
     * message; read starts error at null while the other handlers start it at an empty string. Any
     * exception in the dispatcher yields an instance with every field null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileManagerRespond {
        private FileItem cwd;
        private List<FileItem> files;
        private String error;
        private ItemDetail details;

        public FileManagerRespond(FileItem cwd, List<FileItem> files, String error, ItemDetail details) {
            this.cwd = cwd;
            this.files = files;
            this.error = error;
            this.details = details;
        }

        public FileManagerRespond() {
        }

        public FileItem getCwd() {
            return cwd;
        }

        public List<FileItem> getFiles() {
            return files;
        }

        public String getError() {
            return error;
        }

        public ItemDetail getDetails() {
            return details;
        }

        public void setCwd(FileItem cwd) {
            this.cwd = cwd;
        }

        public void setFiles(List<FileItem> files) {
            this.files = files;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setDetails(ItemDetail details) {
            this.details = details;
        }
    }

    /**
     * Detail view filled only by GetFileDetail; size is already formatted text, empty for folders,
     * and multipleFiles is always false because only one item is described.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ItemDetail {
        private String name;
        private String location;
        private Boolean isFile;
        private String size;
        private String created;
        private String modified;
        private boolean multipleFiles;
        private String permission;

        public ItemDetail(String name, String location, Boolean isFile, String size, String created, String modified, boolean multipleFiles, String permission) {
            this.name = name;
            this.location = location;
            this.isFile = isFile;
            this.size = size;
            this.created = created;
            this.modified = modified;
            this.multipleFiles = multipleFiles;
            this.permission = permission;
        }

        public ItemDetail() {
        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        public Boolean getIsFile() {
            return isFile;
        }

        public String getSize() {
            return size;
        }

        public String getCreated() {
            return created;
        }

        public String getModified() {
            return modified;
        }

        public boolean isMultipleFiles() {
            return multipleFiles;
        }

        public String getPermission() {
            return permission;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setIsFile(Boolean isFile) {
            this.isFile = isFile;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public void setMultipleFiles(boolean multipleFiles) {
            this.multipleFiles = multipleFiles;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }
    }

    /**
     * Bound by Spring from multipart form fields in DragUpload rather than from a JSON body. data
     * holds a JSON-encoded FileItem whose path names the target folder, and only the first entry
     * of uploadFiles is stored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileManagerUploadOption {
        private String action;
        private String path;
        private List<MultipartFile> uploadFiles;
        private String data;
        private Integer target;

        public FileManagerUploadOption(String action, String path, List<MultipartFile> uploadFiles, String data, Integer target) {
            this.action = action;
            this.path = path;
            this.uploadFiles = uploadFiles;
            this.data = data;
            this.target = target;
        }

        public FileManagerUploadOption() {
        }

        public String getAction() {
            return action;
        }

        public String getPath() {
            return path;
        }

        public List<MultipartFile> getUploadFiles() {
            return uploadFiles;
        }

        public String getData() {
            return data;
        }

        public Integer getTarget() {
            return target;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setUploadFiles(List<MultipartFile> uploadFiles) {
            this.uploadFiles = uploadFiles;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setTarget(Integer target) {
            this.target = target;
        }
    }

    /**
     * JSON wrapper whose file_list key holds shared files; the snake_case property names fix the
     * JSON keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareFileListResult {
        private List<ShareFile> file_list;

        public List<ShareFile> getFile_list() {
            return this.file_list;
        }

        public void setFile_list(List<ShareFile> file_list) {
            this.file_list = file_list;
        }

        public ShareFileListResult() {
        }

        public ShareFileListResult(List<ShareFile> file_list) {
            this.file_list = file_list;
        }
    }

    /**
     * A shared file with its child value, its name and the users it is shared with.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareFile {
        private String child;
        private String name;
        private List<ShareUser> user_list;

        public String getChild() {
            return child;
        }

        public String getName() {
            return name;
        }

        public List<ShareUser> getUser_list() {
            return user_list;
        }

        public void setChild(String child) {
            this.child = child;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUser_list(List<ShareUser> user_list) {
            this.user_list = user_list;
        }

        public ShareFile() {
        }

        public ShareFile(String child, String name, List<ShareUser> user_list) {
            this.child = child;
            this.name = name;
            this.user_list = user_list;
        }
    }

    /**
     * One share entry per user, with limits and space_type kept as text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareUser {
        private String child;
        private String username;
        private String limits;
        private String space_type;

        public String getChild() {
            return child;
        }

        public String getUsername() {
            return username;
        }

        public String getLimits() {
            return limits;
        }

        public String getSpace_type() {
            return space_type;
        }

        public void setChild(String child) {
            this.child = child;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setLimits(String limits) {
            this.limits = limits;
        }

        public void setSpace_type(String space_type) {
            this.space_type = space_type;
        }

        public ShareUser() {
        }

        public ShareUser(String child, String username, String limits, String space_type) {
            this.child = child;
            this.username = username;
            this.limits = limits;
            this.space_type = space_type;
        }
    }

    //将文件大小转换为合适的单位
    private String convertLength(Long length) {
        // Picks the unit from the number of decimal digits rather than from powers of 1024, then
        // truncates by integer division. 9,999,999 has 7 digits, so it takes the KB branch and
        // gives 9765 KB; 12,345,678 has 8 digits and gives 11 MB. Values below 1024 stay in bytes
        // even with four digits, zero or negative values give 0 Bytes, and a null argument fails
        // when unboxed for the comparison.
        if (length <= 0) {
            return "0 Bytes";
        } else {
            String lengthStr = String.valueOf(length);
            int size = lengthStr.length();
            if (length < 1024) {
                return length + " Bytes";
            } else if (size >= 4 && size < 8) {
                return length / 1024 + " KB";
            } else if (size >= 8 && size < 12) {
                return length / 1024 / 1024 + " MB";
            } else if (size >= 12 && size < 16) {
                return length / 1024 / 1024 / 1024 + " GB";
            } else {
                return length / 1024 / 1024 / 1024 / 1024 + " TB";
            }
        }
    }

    //将文件大小转换为合适的单位
    public String formatFileSize(long size) {
        // Non-positive sizes return here, since log10 of zero or a negative number is not finite.
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole number of 1024 powers in size, and the quotient is printed with
        // grouping and at most one decimal. For 5,000,000 bytes the ratio of logs is about 2.22,
        // so digitGroups is 2 and 5,000,000 / 1,048,576 ≈ 4.77 prints as 4.8 MB; 1536 gives 1.5
        // KB. units covers digitGroups 0 to 4.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Payload of upload_update messages: uuid is the upload id the client sent with the request
     * and percent the progress value the uploader computed.
     */
    public static class UploadChange {

        private String uuid;
        private int percent;

        public UploadChange(String uuid, int percent) {
            this.uuid = uuid;
            this.percent = percent;
        }

        public String getUuid() {
            return uuid;
        }

        public int getPercent() {
            return percent;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }
    }

    /**
     * Logs the raw request body and returns null, so no ResponseBean is written back.
     */
    @RequestMapping(value = "/log/write", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean writeLog(@RequestBody String logs) {
        LOGGER.info("----logstash日志获取---");
        LOGGER.info(logs);
        return null;
    }

    /**
     * Receives one or more files of a multipart request and stores them under a folder on the
     * chosen WebDAV server. The folder arrives as a Base64 path segment, the caller must be the
     * user named by userId, and the form fields uuid, sum and file1 to fileN describe the batch. A
     * single file is streamed on the request thread; several files go to a three-thread pool
     * sharing one Sardine client, and the request waits for all of them before replying.
     */
    @RequestMapping(value = "/MultiUpload/{wiseServerId}/{ipaddress}/{userId}/{path}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean MultiUpload(@PathVariable("wiseServerId") String wiseServerId,
                                    @PathVariable("ipaddress") String ipaddress,
                                    @PathVariable("userId") String userId,
                                    @PathVariable("path") String path,
                                    HttpServletRequest httpServletRequest) throws Exception {
        try {
            // Base64 text may contain '/', which cannot travel inside one path segment, so the
            // client sends '^' in its place and it is restored before decoding.
            path = path.replaceAll("\\^", "/");
            byte[] pathBytes = Base64Utils.decode(path);
            // The decoded bytes are read with the platform default charset.
            String savePath = new String(pathBytes);
            // Both / and // mean the user's root and collapse to a single slash.
            if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
                savePath = "/";
            }
            // Answers 403 before any user data is loaded when the id in the URL differs from the
            // logged-in user's.
            if (!isLoginUser(userId)) {
                return new ResponseBean(403, false, "无权操作该用户数据", null);
            }
            // Loaded after the check, so the WebDAV credentials are those of the caller.
            User user = userManager.getById(userId);
            // A request that is not multipart fails this cast; the exception is rethrown by the
            // catch below.
            StandardMultipartHttpServletRequest standardMultipartHttpServletRequest = (StandardMultipartHttpServletRequest) httpServletRequest;
            String uuid = httpServletRequest.getParameter("uuid");
            // sum picks the branch and sizes the latch; a missing or non-numeric value throws
            // NumberFormatException. With sum 0 the loop submits nothing, the latch is already at
            // zero and the request reports success.
            int sum = Integer.valueOf(httpServletRequest.getParameter("sum"));
            // Credentials come from the stored user record, not from the request.
            WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(wiseServerId, ipaddress),
                    user.getUsername(),
                    user.getPlatpwd());
            // One file is uploaded on the request thread through the helper, with no pool, latch
            // or shared client.
            if (sum == 1) {
                MultipartFile file = standardMultipartHttpServletRequest.getFile("file1");
                // Splits the client's original filename on the platform separator and rejoins it
                // with '/', so a name that carries folders is saved in matching subfolders under
                // savePath.
                String[] filenameItems = file.getOriginalFilename().indexOf(File.separator) > -1 ? file.getOriginalFilename().split(File.separator) : new String[]{file.getOriginalFilename()};
                String filename = StringUtil.join(Arrays.asList(filenameItems), "/");
                // Wraps the upload stream with progress callbacks measured against the file size;
                // each callback sends the value only to this user, tagged with the batch uuid.
                ProcessInputStream bufferedInputStream = new ProcessInputStream(file.getInputStream(), new ProcessInputStream.ProcessListener() {
                    @Override
                    public void processChange(int process) {//根据process上报进度
                        //进度条推送
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(user);
                        MessageBuilder.MESSAGE("upload_update", new UploadChange(uuid, process)).report(reportUsers);
                    }
                }, file.getSize());
                // The target is savePath and the filename joined with '/'.
                webDavHelper.uploadNoReturn(FileHelper.join(savePath, filename, "/"), bufferedInputStream, file.getSize());
            }else {
                // Shared by all tasks of the batch: original filename mapped to its last progress
                // percentage, used to compute overall progress.
                ConcurrentHashMap<String, Integer> result = new ConcurrentHashMap<>();
                // One count per file; every task counts down in its finally block, whether it
                // succeeded or failed.
                CountDownLatch latch = new CountDownLatch(sum);
                // At most three files upload at once; later files wait in the pool's queue.
                ExecutorService executorService = Executors.newFixedThreadPool(3);
                // One client shared by all tasks, shut down only after the latch releases so no
                // task is still using it.
                Sardine sardine = webDavHelper.getUploadSardine();
                List<UploadRunnable> runnables = new ArrayList<>();
                // Form fields are numbered from 1, so file1 to fileN must all be present; a
                // missing one gives a null file and that task is marked failed.
                for (int i = 1; i <= sum; i++) {
                    MultipartFile file = standardMultipartHttpServletRequest.getFile("file" + i);
                    UploadRunnable runnable = new UploadRunnable(latch, result, file,
                            user, savePath, uuid, sum, sardine, webDavHelper);
                    runnables.add(runnable);
                    executorService.submit(runnable);
                }
                // Blocks the request thread until every task has counted down.
                latch.await();

                sardine.shutdown();
                executorService.shutdown();
                // Any failed file turns the whole reply into a 500, even if other files were
                // stored; the uuid is returned either way.
                if (runnables.stream().anyMatch(r -> r.failed)) {
                    return new ResponseBean(500, false, "文件上传失败", uuid);
                }
            }
            return new ResponseBean(200, true, "文件上传成功", uuid);
        } catch (Exception e) {
            // Prints and rethrows so the framework's error handling builds the response.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uploads one file of a MultiUpload batch. Tasks of a batch share the latch, the progress map
     * keyed by original filename and the Sardine client; overall progress is the sum of the map's
     * percentages divided by the batch size, so files with the same original name share one entry.
     */
    public static class UploadRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, Integer> result;
        private MultipartFile file;
        private User user;
        private String savePath;
        private String uuid;
        private int sum;
        private Sardine sardine;
        private WebDavHelper webDavHelper;
        /**
         * Written by the pool thread and read by the request thread after the latch opens.
         */
        private volatile boolean failed;

        public UploadRunnable(CountDownLatch latch, ConcurrentHashMap<String, Integer> result, MultipartFile file,
                              User user, String savePath, String uuid, int sum, Sardine sardine, WebDavHelper webDavHelper) {
            this.latch = latch;
            this.result = result;
            this.file = file;
            this.user = user;
            this.savePath = savePath;
            this.uuid = uuid;
            this.sum = sum;
            this.webDavHelper = webDavHelper;
            this.sardine = sardine;
        }

        @Override
        public void run() {
            try {
                String[] filenameItems = file.getOriginalFilename().indexOf(File.separator) > -1 ? file.getOriginalFilename().split(File.separator) : new String[]{file.getOriginalFilename()};
                String filename = StringUtil.join(Arrays.asList(filenameItems), "/");
                ProcessInputStream bufferedInputStream = new ProcessInputStream(file.getInputStream(), new ProcessInputStream.ProcessListener() {
                    @Override
                    public void processChange(int process) {//根据process上报进度
                        //进度条推送
                        result.put(file.getOriginalFilename(), process);
                        int total = 0;
                        for (int item :
                                result.values()) {
                            total += item;
                        }
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(user);
                        MessageBuilder.MESSAGE("upload_update", new UploadChange(uuid, (total / sum))).report(reportUsers);
                    }
                }, file.getSize());
                // Resolves the full upload URL, then cuts at the last separator to get its folder,
                // which is created first when absent because a WebDAV PUT into a missing
                // collection is refused.
                String filePath = webDavHelper.getUploadPath(FileHelper.join(savePath, filename, "/"));
                String dirPath = filePath.substring(0, filePath.lastIndexOf(WebDavHelper.SPAR));
                if (!webDavHelper.exist(dirPath, sardine))
                    webDavHelper.mkdir(dirPath, sardine);
                // Streams the body as application/octet-stream through the shared client.
                sardine.put(filePath, bufferedInputStream, "application/octet-stream");
                // After a file finishes, progress is reported as the count of map entries times
                // 100 divided by sum, so each file already in the map counts as complete: with 2
                // entries and sum 4 this sends 50.
                result.put(file.getOriginalFilename(), 100);
                List<User> reportUsers = new ArrayList<>();
                reportUsers.add(user);
                MessageBuilder.MESSAGE("upload_update", new UploadChange(uuid, (result.size() * 100 / sum))).report(reportUsers);
            } catch (Exception e) {
                // A failed file is still recorded at 100 so the batch's computed progress can
                // reach its end, while failed makes MultiUpload answer 500.
                e.printStackTrace();
                failed = true;
                result.put(file.getOriginalFilename(), 100);
            } finally {
                // Counting down in finally keeps the request thread from waiting forever on a file
                // that threw.
                latch.countDown();
            }
        }
    }

    /**
     * Stores the first file of a drag-and-drop upload into the folder named by the JSON in the
     * data field, as the logged-in user, and returns the resource the helper reports after the
     * upload.
     */
    @RequestMapping(value = "/DragUpload/{wiseServerId}/{ipaddress}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean DragUpload(@PathVariable("wiseServerId") String wiseServerId, @PathVariable("ipaddress") String ipaddress, FileManagerUploadOption option, HttpServletRequest request) throws Exception {
        User user = JWTHelper.getLoginUser().getUser();
        // A missing or malformed data value makes Jackson throw, and the exception reaches the
        // caller.
        FileItem data = new ObjectMapper().readValue(option.getData(), FileItem.class);
        String savePath = data.getPath();

        // Here the root maps to /MySpace/, unlike MultiUpload, which keeps /.
        if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
            savePath = "/MySpace/";
        }
        // A leading double slash is reduced to one, e.g. //docs/ becomes /docs/.
        savePath = savePath.startsWith("//") ? savePath.substring(1) : savePath;

        // An empty file list is answered with status 200 but success false.
        if (option.getUploadFiles().size() == 0) {
            return new ResponseBean(200, false, "文件为空，上传失败", null);
        }
        MultipartFile file = option.getUploadFiles().get(0);
        String filename = file.getOriginalFilename();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(file.getInputStream());

        WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(wiseServerId, ipaddress),
                user.getUsername(),
                user.getPlatpwd());
        // Joins folder and original filename with '/'; the filename is not split on the platform
        // separator here, unlike MultiUpload.
        DavResource davResource = webDavHelper.upload(FileHelper.join(savePath, filename, "/"), bufferedInputStream, file.getSize());
        return new ResponseBean(200, true, "文件上传成功", davResource);
    }

    /**
     * Streams one file from the WebDAV server to the browser as an attachment. downloadInput is a
     * JSON FileManagerOption; the path comes from its first data item when present, and that
     * item's name and size set the headers. Credentials belong to the user whose id is in the URL.
     */
    @RequestMapping(value = "/Download/{wiseServerId}/{ipaddress}/{userId}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public void Download(@PathVariable("wiseServerId") String wiseServerId, @PathVariable("ipaddress") String ipaddress, @PathVariable("userId") String userId, @RequestParam("downloadInput") String input, HttpServletResponse response) throws JsonProcessingException {
        User user = userManager.getById(userId);
        ObjectMapper objectMapper = new ObjectMapper();
        FileManagerOption option = objectMapper.readValue(input, FileManagerOption.class);
        String path = option.path;
        // data must be present: a null list fails here, before the try, while an empty list fails
        // at get(0) inside the try and becomes a 500.
        if (option.getData().size() > 0) {
            path = option.getData().get(0).path;
        }
        // A leading // is reduced to / before the path is appended to the base URL.
        path = path.startsWith("//") ? path.substring(1) : path;
        Sardine sardine = null;
        try {
            String fileName = option.getData().get(0).name;
            Long filesize = option.getData().get(0).size;
            // Builds the absolute URL and replaces spaces with %20 because sardine.get takes a URL
            // string; other characters pass through as they are.
            String filePath = FileHelper.join(getWebDavAddress(wiseServerId, ipaddress),
                    path,
                    WebDavHelper.SPAR)
                    .replace(" ", "%20");
            // A dedicated client for this request, shut down in finally.
            sardine = SardineFactory.begin(user.getUsername(), user.getPlatpwd());
            OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
            // Clears any status, headers and buffered content set earlier; the stream taken above
            // stays usable after the reset.
            response.reset();
            //设置headers
            response.addHeader("Content-Disposition", "attachment;filename=" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));//一定要在此处做编码转换不然文件名乱码
            // The length comes from the size the client sent, not from the WebDAV server.
            response.addHeader("Content-Length", "" + filesize);
            response.setContentType("application/octet-stream");

            InputStream inputStream = sardine.get(filePath);
            // StreamUtils.copy leaves both streams open; the output is flushed and closed
            // explicitly.
            StreamUtils.copy(inputStream, toClient);
            toClient.flush();
            toClient.close();
        } catch (Exception e) {
            LOGGER.error("download failed", e);
            // Once bytes have been committed the status can no longer change, so the reset and 500
            // apply only to failures before that point.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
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

    /**
     * Always returns null without contacting any server.
     */
    @RequestMapping(value = "/GetImage/{wiseServerId}/{ipaddress}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean GetImage(@PathVariable("wiseServerId") String wiseServerId, @PathVariable("ipaddress") String ipaddress) {
        return null;
    }

    /**
     * Single entry point of the file manager client: resolves the logged-in user and group, builds
     * a WebDavHelper on the server's base URL and dispatches on option.action. The ipaddress path
     * variable is not appended to the base URL here; the handlers use it only to trim resource
     * hrefs in subPath. Any exception, including a null action reaching the switch, yields an
     * empty reply.
     */
    @RequestMapping(value = "/FileOperations/{wiseServerId}/{ipaddress}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public FileManagerRespond FileOperations(@PathVariable("wiseServerId") String wiseServerId, @RequestBody FileManagerOption option, @PathVariable("ipaddress") String ipaddress) {

        try {
            // The login user's stored credentials open the WebDAV session for every action.
            User user = JWTHelper.getLoginUser().getUser();
            Group group = groupManager.getById(user.getGroupId());
            // Passing an empty ipaddress keeps the base URL at the server's WebDAV root.
            String webDavAddress = getWebDavAddress(wiseServerId, "");
            LOGGER.info("webdav url:{}", webDavAddress);
            WebDavHelper webDavHelper = new WebDavHelper(webDavAddress,
                    user.getUsername(),
                    user.getPlatpwd());
            List<DavResource> davResources = new ArrayList<>();
            String userType = "global";
            // Only the group named 公有云域 counts as global; every other group is single.
            if (group.getName().compareToIgnoreCase("公有云域") != 0) {
                userType = "single";
            } else {
                userType = "global";
            }
            switch (option.action) {
                case "read":
                    return GetFileSystemPath(option, webDavHelper, ipaddress, userType, user, group);
                case "create":
                    return CreateFolder(option, webDavHelper, ipaddress);
                case "delete":
                    return DeleteDirectories(option, webDavHelper, ipaddress);
                case "details":
                    return GetFileDetail(option, webDavHelper, ipaddress);
                case "rename":
                    return RenameFile(option, webDavHelper, ipaddress);
                case "move":
                    return MoveFile(option, webDavHelper, ipaddress);
                case "copy":
                    return CopyFile(option, webDavHelper, ipaddress);
                // The helper's reply is discarded and an empty one returned.
                case "ingest":
                    IngestFiles(option, webDavHelper, ipaddress);
                    return new FileManagerRespond();
                default:
                    return new FileManagerRespond();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new FileManagerRespond();
        }
    }

    /**
     * Lists a folder and recurses into its entries, appending each listing to davResourcesAll. A
     * listing failure is printed and leaves an empty list, which ends the walk at that folder.
     */
    private void getAllDavResources(String path, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError(null);
        fileManagerRespond.setFiles(new ArrayList<>());
        List<DavResource> davResources = new ArrayList<>();
        try {
            // Reduces a leading double slash and, for anything but the root, drops everything
            // before the first '/' at or after index 8: /webdav/srv1/a/b becomes /a/b, because
            // index 8 falls inside the address segment.
            path = path.startsWith("//") ? path.substring(1) : path;
            if (path.compareToIgnoreCase("/") != 0) {
                path = path.substring(path.indexOf("/", 8));
            }
            davResources = webDavHelper.ls(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String finalPath = path;
            if (davResources.size() > 0) {
                davResourcesAll.addAll(davResources);
                // Entry 0 of a listing is the folder itself, so recursion starts at index 1 and
                // uses each entry's href path.
                for (int i = 1; i < davResources.size(); i++) {
                    List<DavResource> davResourcesDir = davResources.stream().filter(s -> s.isDirectory() == true).collect(Collectors.toList());
                    for (int j = 1; j < davResourcesDir.size(); j++) {
                        List<DavResource> finalDavResources = davResources;
                        int finalI = j;
                        getAllDavResources(davResources.get(j).getHref().getPath(), webDavHelper, ipaddress);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private String getWebDavAddress(String wiseServerId, String ipaddress) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        String address = wiseServer.getWebdavUrl();
        if (address != null) {
            if (Strings.isEmpty(address)) {

            }
        }
        if (!address.startsWith("http")) {
            address = "http://" + address;
        }
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        return address + ipaddress;
    }

    /**
     * Returns an empty error and file list without calling the server.
     */
    private FileManagerRespond IngestFiles(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        return fileManagerRespond;
    }

    /**
     * Cuts off as many leading characters as /webdav/ plus ipaddress has, without checking that
     * the prefix is really there. With ipaddress srv1, /webdav/srv1/docs gives /docs; with an
     * empty ipaddress, /webdav/docs gives docs. A path shorter than the prefix throws
     * StringIndexOutOfBoundsException.
     */
    private String subPath(String path, String ipaddress) {
        String subStr = "/webdav/" + ipaddress;
        LOGGER.info("ipaddress:{}", ipaddress);
        LOGGER.info("path:{}", path);
        LOGGER.info("subStr:{}", subStr);
        return path.substring(subStr.length());
    }

    /**
     * Copies name to newName within the same folder option.path and, on success, returns one
     * FileItem for the copy; a failure leaves the files list empty and puts the exception message
     * in error.
     */
    private FileManagerRespond CopyFile(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        try {
            davResource = webDavHelper.copy(FileHelper.join(option.getPath(), option.getName()), FileHelper.join(option.getPath(), option.getNewName()));
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        // A null resource, whether from a failed copy or from the helper, leaves the files list
        // empty.
        if (davResource != null) {
            FileItem rootFileItem = new FileItem();
            rootFileItem.setPath(subPath(davResource.getHref().getPath(), ipaddress));
            rootFileItem.setAction("");
            rootFileItem.setNewName("");
            rootFileItem.setNames(new ArrayList<String>());
            rootFileItem.setName(davResource.getDisplayName());
            rootFileItem.setSize(davResource.getContentLength());
            rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
            rootFileItem.setPreviousName("");
            rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setHasChild(davResource.isDirectory());
            rootFileItem.setIsFile(!davResource.isDirectory());
            // The type is the text after the last dot: report.v2.pdf gives pdf, and a name without
            // a dot gives an empty type.
            String[] splits = davResource.getDisplayName().split("\\.");
            String type = "";
            if (splits.length > 1) {
                type = splits[splits.length - 1];
            }
            rootFileItem.setType(type);
            rootFileItem.setId(davResource.getDisplayName());
            rootFileItem.setParentId("");
            rootFileItem.setTargetPath("");
            // Forward slashes of the href path become backslashes, e.g. /webdav/a/b becomes
            // \webdav\a\b.
            rootFileItem.setFilterPath(davResource.getHref().getPath().replace("/", "\\"));
            rootFileItem.setFilterId("");
            rootFileItem.setRenameFiles(new ArrayList<String>());
            rootFileItem.setUploadFiles(new ArrayList<String>());
            rootFileItem.setCaseSensitive(false);
            // Folders are labelled 文件夹; files get the upper-cased extension followed by 文件, e.g.
            // PDF文件.
            rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : type.toUpperCase() + "文件");
            rootFileItem.setFilesource("");
            rootFileItem.setSearchString("");
            rootFileItem.setShowHiddenItems(false);
            rootFileItem.setData("");
            rootFileItem.setTargetData("");
            rootFileItem.setPermission("");
            rootFileItem.setIdentify(0);
            rootFileItem.setParam("");
            rootFileItem.setSource(0);
            List<FileItem> fileItems = fileManagerRespond.getFiles();
            fileItems.add(rootFileItem);
            fileManagerRespond.setFiles(fileItems);
        }
        return fileManagerRespond;
    }

    /**
     * Renames name to newName inside option.path and carries the classification row to the new
     * path first; user and group are looked up again from the login because the dispatcher does
     * not pass them here.
     */
    private FileManagerRespond MoveFile(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        User user = JWTHelper.getLoginUser().getUser();
        Group group = groupManager.getById(user.getGroupId());
        List<DavResource> davResources = new ArrayList<>();
        String userType = "global";
        if (group.getName().compareToIgnoreCase("公有云域") != 0) {
            userType = "single";
        } else {
            userType = "global";
        }
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        try {
            // Both steps share one try: if copying the classification row throws, the WebDAV move
            // is skipped and the error message returned.
            updateDataClassified(userType, user, group, FileHelper.join(option.getPath(), option.getName()), FileHelper.join(option.getPath(), option.getNewName()));
            davResource = webDavHelper.move(FileHelper.join(option.getPath(), option.getName()), FileHelper.join(option.getPath(), option.getNewName()));
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        if (davResource != null) {
            FileItem rootFileItem = new FileItem();
            rootFileItem.setPath(subPath(davResource.getHref().getPath(), ipaddress));
            rootFileItem.setAction("");
            rootFileItem.setNewName("");
            rootFileItem.setNames(new ArrayList<String>());
            rootFileItem.setName(davResource.getDisplayName());
            rootFileItem.setSize(davResource.getContentLength());
            rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
            rootFileItem.setPreviousName("");
            rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setHasChild(davResource.isDirectory());
            rootFileItem.setIsFile(!davResource.isDirectory());
            String[] splits = davResource.getDisplayName().split("\\.");
            String type = "";
            if (splits.length > 1) {
                type = splits[splits.length - 1];
            }
            rootFileItem.setType(type);
            rootFileItem.setId(davResource.getDisplayName());
            rootFileItem.setParentId("");
            rootFileItem.setTargetPath("");
            rootFileItem.setFilterPath(davResource.getHref().getPath().replace("/", "\\"));
            rootFileItem.setFilterId("");
            rootFileItem.setRenameFiles(new ArrayList<String>());
            rootFileItem.setUploadFiles(new ArrayList<String>());
            rootFileItem.setCaseSensitive(false);
            rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : type.toUpperCase() + "文件");
            rootFileItem.setFilesource("");
            rootFileItem.setSearchString("");
            rootFileItem.setShowHiddenItems(false);
            rootFileItem.setData("");
            rootFileItem.setTargetData("");
            rootFileItem.setPermission("");
            rootFileItem.setIdentify(0);
            rootFileItem.setParam("");
            rootFileItem.setSource(0);
            List<FileItem> fileItems = fileManagerRespond.getFiles();
            fileItems.add(rootFileItem);
            fileManagerRespond.setFiles(fileItems);
        }
        return fileManagerRespond;
    }

    /**
     * Same flow as MoveFile without the classification step; the filter path is taken from the
     * resource's path rather than its href.
     */
    private FileManagerRespond RenameFile(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        try {
            davResource = webDavHelper.move(FileHelper.join(option.getPath(), option.getName()), FileHelper.join(option.getPath(), option.getNewName()));
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        if (davResource != null) {
            FileItem rootFileItem = new FileItem();
            rootFileItem.setPath(subPath(davResource.getHref().getPath(), ipaddress));
            rootFileItem.setAction("");
            rootFileItem.setNewName("");
            rootFileItem.setNames(new ArrayList<String>());
            rootFileItem.setName(davResource.getDisplayName());
            rootFileItem.setSize(davResource.getContentLength());
            rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
            rootFileItem.setPreviousName("");
            rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setHasChild(davResource.isDirectory());
            rootFileItem.setIsFile(!davResource.isDirectory());
            String[] splits = davResource.getDisplayName().split("\\.");
            String type = "";
            if (splits.length > 1) {
                type = splits[splits.length - 1];
            }
            rootFileItem.setType(type);
            rootFileItem.setId(davResource.getDisplayName());
            rootFileItem.setParentId("");
            rootFileItem.setTargetPath("");
            rootFileItem.setFilterPath(davResource.getPath().replace("/", "\\"));
            rootFileItem.setFilterId("");
            rootFileItem.setRenameFiles(new ArrayList<String>());
            rootFileItem.setUploadFiles(new ArrayList<String>());
            rootFileItem.setCaseSensitive(false);
            rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : type.toUpperCase() + "文件");
            rootFileItem.setFilesource("");
            rootFileItem.setSearchString("");
            rootFileItem.setShowHiddenItems(false);
            rootFileItem.setData("");
            rootFileItem.setTargetData("");
            rootFileItem.setPermission("");
            rootFileItem.setIdentify(0);
            rootFileItem.setParam("");
            rootFileItem.setSource(0);
            List<FileItem> fileItems = fileManagerRespond.getFiles();
            fileItems.add(rootFileItem);
            fileManagerRespond.setFiles(fileItems);
        }
        return fileManagerRespond;
    }

    /**
     * Describes the first selected item, or option.path when none is selected, as an ItemDetail;
     * location is the raw href path, not trimmed by subPath.
     */
    private FileManagerRespond GetFileDetail(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        try {
            String path = option.path;
            if (option.getData().size() > 0) {
                path = option.getData().get(0).path;
            }
            path = path.startsWith("//") ? path.substring(1) : path;
            // The helper returns a single resource describing the path.
            davResource = webDavHelper.detail(path);
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        if (davResource != null) {
            ItemDetail itemDetail = new ItemDetail();
            itemDetail.setName(davResource.getDisplayName());
            itemDetail.setLocation(davResource.getHref().getPath());
            itemDetail.setIsFile(!davResource.isDirectory());
            // Size uses convertLength's digit-count units, e.g. 9,999,999 bytes shows as 9765 KB.
            itemDetail.setSize(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
            itemDetail.setCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
            itemDetail.setModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
            itemDetail.setMultipleFiles(false);
            itemDetail.setPermission("");
            fileManagerRespond.setDetails(itemDetail);
        }
        return fileManagerRespond;
    }

    /**
     * Deletes every selected item. A root path adds an error but the loop continues with the other
     * items; the first exception from the server stops the remaining deletes and its message
     * replaces the error.
     */
    private FileManagerRespond DeleteDirectories(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        try {
            if (option.getData().size() > 0) {
                for (FileItem item : option.getData()) {
                    String path = option.path;
                    path = item.path;
                    // After the double-slash strip, // is already /; the second check still
                    // catches a path that began with three slashes.
                    path = path.startsWith("//") ? path.substring(1) : path;
                    // Each delete is logged with the path and the logged-in user's name.
                    LOGGER.info("webdav删除操作:path:{},user:{}",path,JWTHelper.getLoginUser().getUser().getUsername());
                    if (!path.equals("/") && !path.equals("//"))
                        webDavHelper.delete(path);
                    else
                        fileManagerRespond.setError("无法删除根目录");
                }
            }
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        return fileManagerRespond;
    }

    /**
     * Creates the folder name under the selected path, or under option.path when nothing is
     * selected. On success the reply carries the empty error and an empty files list; a failure
     * puts the exception message in error.
     */
    private FileManagerRespond CreateFolder(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError("");
        fileManagerRespond.setFiles(new ArrayList<>());
        DavResource davResource = null;
        try {
            String path = option.path;
            if (option.getData().size() > 0) {
                path = option.getData().get(0).path;
            }
            path = path.startsWith("//") ? path.substring(1) : path;
            // Joined with '/' so the new folder sits directly under path.
            path = FileHelper.join(path, option.name, "/");
            //创建文件夹
            webDavHelper.mkdir(path);
        } catch (Exception e) {
            fileManagerRespond.setError(e.getMessage());
        }
        if (davResource != null) {
            FileItem rootFileItem = new FileItem();
            rootFileItem.setPath(subPath(davResource.getHref().getPath(), ipaddress));
            rootFileItem.setAction("");
            rootFileItem.setNewName("");
            rootFileItem.setNames(new ArrayList<String>());
            rootFileItem.setName(davResource.getDisplayName());
            rootFileItem.setSize(davResource.getContentLength());
            rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
            rootFileItem.setPreviousName("");
            rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setHasChild(davResource.isDirectory());
            rootFileItem.setIsFile(!davResource.isDirectory());
            rootFileItem.setType("");
            rootFileItem.setId(davResource.getDisplayName());
            rootFileItem.setParentId("");
            rootFileItem.setTargetPath("");
            rootFileItem.setFilterPath(davResource.getHref().getPath().replaceAll("/", "\\"));
            rootFileItem.setFilterId("");
            rootFileItem.setRenameFiles(new ArrayList<String>());
            rootFileItem.setUploadFiles(new ArrayList<String>());
            rootFileItem.setCaseSensitive(false);
            rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : "文件");
            rootFileItem.setFilesource("");
            rootFileItem.setSearchString("");
            rootFileItem.setShowHiddenItems(false);
            rootFileItem.setData("");
            rootFileItem.setTargetData("");
            rootFileItem.setPermission("");
            rootFileItem.setIdentify(0);
            rootFileItem.setParam("");
            rootFileItem.setSource(0);
            List<FileItem> fileItems = fileManagerRespond.getFiles();
            fileItems.add(rootFileItem);
            fileManagerRespond.setFiles(fileItems);
        }
        return fileManagerRespond;
    }

    /**
     * Lists one folder for the client. The first listing entry becomes cwd and the others become
     * files, skipping names that start with a dot; when listing fails, a placeholder root item is
     * returned as cwd with no files.
     */
    private FileManagerRespond GetFileSystemPath(FileManagerOption option, WebDavHelper webDavHelper, String ipaddress, String userType, User user, Group group) {
        FileManagerRespond fileManagerRespond = new FileManagerRespond();
        fileManagerRespond.setError(null);
        fileManagerRespond.setFiles(new ArrayList<>());
        List<DavResource> davResources = new ArrayList<>();
        String path = option.path;
        try {
            // A selected item overrides option.path, but only when it is non-null.
            if (option.getData().size() > 0 && option.getData().get(0) != null) {
                path = option.getData().get(0).path;
            }
            path = path.startsWith("//") ? path.substring(1) : path;
            // The listing holds the folder itself first, followed by its children, as the note
            // further down states.
            davResources = webDavHelper.ls(path);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback cwd: a folder labelled 我的数据 with size -1 and both dates set to now, pointed
            // at the request path, trimmed by subPath when it carries the /webdav/ and address
            // prefix.
            FileItem rootFileItem = new FileItem();
            rootFileItem.setPath(option.getPath().startsWith("/webdav/" + ipaddress) ? subPath(option.getPath(), ipaddress) : option.getPath());
            rootFileItem.setAction("");
            rootFileItem.setNewName("");
            rootFileItem.setNames(new ArrayList<String>());
            rootFileItem.setName("我的数据");
            rootFileItem.setTruename("我的数据");
            rootFileItem.setSize((long) -1);
            rootFileItem.setLength("");
            rootFileItem.setPreviousName("");
            rootFileItem.setDateModified(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setDateCreated(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            rootFileItem.setHasChild(false);
            rootFileItem.setIsFile(false);
            rootFileItem.setType("");
            rootFileItem.setId("/");
            rootFileItem.setParentId("");
            rootFileItem.setTargetPath("");
            rootFileItem.setFilterPath("");
            rootFileItem.setFilterId("");
            rootFileItem.setRenameFiles(new ArrayList<String>());
            rootFileItem.setUploadFiles(new ArrayList<String>());
            rootFileItem.setCaseSensitive(false);
            rootFileItem.setFiletype("文件夹");
            rootFileItem.setFilesource("");
            rootFileItem.setSearchString("");
            rootFileItem.setShowHiddenItems(false);
            rootFileItem.setData(null);
            rootFileItem.setTargetData("");
            rootFileItem.setPermission("");
            rootFileItem.setIdentify(0);
            rootFileItem.setParam("");
            rootFileItem.setSource(0);
            // Execution continues to the mapping step, where the empty listing adds nothing, so
            // this placeholder is what the client receives.
            fileManagerRespond.setCwd(rootFileItem);
        }

        // An exception while mapping is printed and the reply is returned as built so far.
        try {
            if (davResources.size() > 0) {
                FileItem rootFileItem = new FileItem();
                //第一个为当前目录，其余的为子目录
                String rootPath = subPath(davResources.get(0).getHref().getPath(), ipaddress);
                // A folder whose trimmed path starts with a dot is returned without cwd and with
                // an empty file list.
                if (rootPath.startsWith(".")) return fileManagerRespond;
                rootFileItem.setPath(rootPath);
                rootFileItem.setAction(null);
                rootFileItem.setNewName("");
                rootFileItem.setNames(new ArrayList<String>());
                rootFileItem.setName(davResources.get(0).getDisplayName());
                rootFileItem.setTruename(davResources.get(0).getDisplayName());
                rootFileItem.setSize(davResources.get(0).getContentLength());
                // Folders get an empty length; files use formatFileSize here, not convertLength.
                rootFileItem.setLength(davResources.get(0).isDirectory() ? "" : formatFileSize(davResources.get(0).getContentLength()));
                rootFileItem.setPreviousName("");
                rootFileItem.setDateModified(DateUtil.formatDate(davResources.get(0).getModified(), "yyyy-MM-dd HH:mm:ss"));
                rootFileItem.setDateCreated(DateUtil.formatDate(davResources.get(0).getCreation(), "yyyy-MM-dd HH:mm:ss"));
                rootFileItem.setHasChild(davResources.get(0).isDirectory());
                rootFileItem.setIsFile(!davResources.get(0).isDirectory());
                rootFileItem.setType("");
                rootFileItem.setId(davResources.get(0).getDisplayName());
                rootFileItem.setParentId("");
                rootFileItem.setTargetPath("");
                rootFileItem.setFilterPath(davResources.get(0).getHref().getPath().replaceAll("//", "\\"));
                rootFileItem.setFilterId("");
                rootFileItem.setRenameFiles(new ArrayList<String>());
                rootFileItem.setUploadFiles(new ArrayList<String>());
                rootFileItem.setCaseSensitive(false);
                rootFileItem.setFiletype(davResources.get(0).isDirectory() ? "文件夹" : "文件");
                rootFileItem.setFilesource("");
                rootFileItem.setSearchString("");
                rootFileItem.setShowHiddenItems(false);
                rootFileItem.setData(null);
                rootFileItem.setTargetData("");
                rootFileItem.setPermission("");
                rootFileItem.setIdentify(0);
                rootFileItem.setParam("");
                rootFileItem.setSource(0);
                fileManagerRespond.setCwd(rootFileItem);
                List<FileItem> fileItems = new ArrayList<>();
                for (int i = 1; i < davResources.size(); i++) {
                    FileItem childFileItem = new FileItem();
                    String subFilePath = subPath(davResources.get(i).getHref().getPath(), ipaddress);
                    // Only the last path segment decides, e.g. /docs/.cache is skipped but
                    // /docs/notes.txt is kept.
                    String[] split = subFilePath.split("/");
                    // 跳过以"."开头的隐藏文件
                    if (!(split.length > 0 && split[split.length - 1].startsWith("."))) {
                        childFileItem.setPath(subFilePath);
                        childFileItem.setAction(null);
                        childFileItem.setNewName("");
                        childFileItem.setNames(new ArrayList<String>());
                        childFileItem.setName(davResources.get(i).getDisplayName());
                        childFileItem.setTruename(davResources.get(i).getDisplayName());
                        childFileItem.setSize(davResources.get(i).getContentLength());
                        childFileItem.setLength(davResources.get(i).isDirectory() ? "" : formatFileSize(davResources.get(i).getContentLength()));
                        childFileItem.setPreviousName("");
                        childFileItem.setDateModified(DateUtil.formatDate(davResources.get(i).getModified(), "yyyy-MM-dd HH:mm:ss"));
                        childFileItem.setDateCreated(DateUtil.formatDate(davResources.get(i).getCreation(), "yyyy-MM-dd HH:mm:ss"));
                        childFileItem.setHasChild(davResources.get(i).isDirectory());
                        childFileItem.setIsFile(!davResources.get(i).isDirectory());
                        // An extension that parses as an integer is dropped: backup.001 gets type
                        // '.', a.txt gets '.txt' and README also gets '.', because the dot is
                        // prepended in every case.
                        String[] splits = davResources.get(i).getDisplayName().split("\\.");
                        String type = "";
                        if (splits.length > 1) {
                            type = splits[splits.length - 1];
                            try {
                                Integer.valueOf(type);
                                type = "";
                            } catch (Exception exception) {

                            }
                        }
                        //设置文件类型
                        childFileItem.setType("." + type);
                        childFileItem.setId(davResources.get(i).getDisplayName());
                        childFileItem.setParentId("");
                        childFileItem.setTargetPath("");
                        childFileItem.setFilterPath(davResources.get(i).getHref().getPath().replaceAll("//", "\\"));
                        childFileItem.setFilterId("");
                        childFileItem.setRenameFiles(new ArrayList<String>());
                        childFileItem.setUploadFiles(new ArrayList<String>());
                        childFileItem.setCaseSensitive(false);
                        // Unlike the other handlers, a space separates the extension from 文件 here.
                        childFileItem.setFiletype(davResources.get(i).isDirectory() ? "文件夹" : type.toUpperCase() + " 文件");
                        childFileItem.setFilesource("");
                        childFileItem.setSearchString("");
                        childFileItem.setShowHiddenItems(false);
                        childFileItem.setData(null);
                        childFileItem.setTargetData("");
                        childFileItem.setPermission("");
                        // identify and source both hold the listing index, so the first child is
                        // 1.
                        childFileItem.setIdentify(i);
                        childFileItem.setParam("");
                        childFileItem.setSource(i);
                        //获取文件密级类型
                        String classification = davResources.get(i).getCustomProps().get("classification");
                        String userlock = davResources.get(i).getCustomProps().get("userlock");
                        childFileItem.setClassified(classification == null ? "" : getClassifiedName(classification));
                        fileItems.add(childFileItem);
                    }
                }
                // Replaces the empty list set at the start with the visible children, which can be
                // fewer than the listing's size minus one.
                fileManagerRespond.setFiles(fileItems);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileManagerRespond;
    }

    /**
     * True only when a login user exists and its id, as text, equals the id from the request.
     */
    private boolean isLoginUser(String userId) {
        User loginUser = JWTHelper.getLoginUser().getUser();
        return loginUser != null && String.valueOf(loginUser.getId()).equals(userId);
    }

    //转义SQL字符串值中的反斜杠和单引号
    private static String escapeSql(String value) {
        // Doubles backslashes and single quotes for use inside a quoted SQL literal: O'Neil\x
        // becomes O''Neil\\x. Null is returned as null, which string concatenation then writes as
        // the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Synchronizes the classification table with a WebDAV listing for the read action; every other
     * action does nothing. A new DriverManagerDataSource is built per call, and it opens a plain
     * connection each time one is requested rather than pooling.
     */
    private void dataClassifiedHandle(List<DavResource> davResources, String action, String userType, User user, Group group) throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl(systemConfig.getDataClassified_db_url());
        dataSource.setUsername(systemConfig.getDataClassified_db_username());
        dataSource.setPassword(systemConfig.getDataClassified_db_password());
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        switch (action) {
            case "read":
                FirstCharUtil firstCharUtil = new FirstCharUtil();
                String tableName = "";
                if (userType.compareToIgnoreCase("global") == 0) {
                    // Table name: the text c_, the group name, _ and the user name (or c_cloud_
                    // and the user name for single users) is converted by getHanZiPY, lower-cased
                    // and stripped of the listed punctuation, so c_a-b.c becomes c_abc;
                    // underscores are kept.
                    tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
                } else {
                    tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
                }
                // When the table exists, the listing and the rows are reconciled in both
                // directions; otherwise every listed resource gets a new row.
                if (JdbcTemplateUtils.getAllTableName(jt, tableName)) {
                    String dirPath = davResources.get(0).getHref().getPath();
                    // The folder part of the first href: for /webdav/srv1/docs/ the first '/' at
                    // or after index 8 is at 12 and the last at 17, giving /docs; for
                    // /webdav/srv1/ both are 12 and dirName is empty.
                    String dirName = dirPath.substring(dirPath.indexOf("/", 8), dirPath.lastIndexOf("/"));
                    // like with % on both sides matches any stored path that contains dirName
                    // anywhere.
                    String sql = "select * from " + tableName + " where userId='" + user.getId() + "' and path like '%" + escapeSql(dirName) + "%'";
                    List<FileSystemApi.ClassifiedData> classifiedDataInDataBase = JdbcTemplateUtils.getData(jt, tableName, sql);
                    if (dirName.isEmpty()) {
                        // At the root the pattern matches every row, so only rows with no '/'
                        // after the address segment are kept: /webdav/srv1/a.txt stays and
                        // /webdav/srv1/docs/a.txt goes.
                        classifiedDataInDataBase = classifiedDataInDataBase.stream().filter(s -> s.getPath().indexOf("/", 8) == s.getPath().lastIndexOf("/")).collect(Collectors.toList());
                    }
                    for (int i = 0; i < davResources.size(); i++) {
                        String davResPath = davResources.get(i).getHref().getPath();
                        LOGGER.info("dirPath:{}", davResPath);
                        List<FileSystemApi.ClassifiedData> classifiedDataExist = classifiedDataInDataBase.stream().filter(s -> davResPath.compareToIgnoreCase(s.getPath()) == 0).collect(Collectors.toList());
                        // Listed resources with a matching row, compared case-insensitively, are
                        // left alone; the rest get a new row.
                        if (classifiedDataExist.size() > 0) {

                        } else {
                            FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
                            LOGGER.info("不在数据库中:{}", davResPath);
                            // A parent row is one whose path equals the first resource's
                            // toString(); its level is inherited, with null treated as
                            // PUBLIC_LEVEL.
                            List<FileSystemApi.ClassifiedData> parentClassified = classifiedDataInDataBase.stream().filter(s -> s.getPath().compareToIgnoreCase(davResources.get(0).toString()) == 0).collect(Collectors.toList());
                            LOGGER.info("parentClassified.size:{}", parentClassified.size());
                            if (parentClassified.size() > 0) {
                                classifiedData.setClassifiedLevel(parentClassified.get(0).getClassifiedLevel() == null ? FileClassifiedLevel.PUBLIC_LEVEL : parentClassified.get(0).getClassifiedLevel());
                            } else {
                                if (user.getClassifiedLevel() == null) {
                                    classifiedData.setClassifiedLevel(FileClassifiedLevel.PUBLIC_LEVEL);
                                } else {
                                    FileClassifiedLevel[] values = FileClassifiedLevel.values();
                                    // Without a parent row, a user level shifts two positions
                                    // along FileClassifiedLevel.values(): a user at ordinal 1
                                    // gives values()[3]. The user's ordinal must therefore be at
                                    // most values().length minus 3.
                                    classifiedData.setClassifiedLevel(values[user.getClassifiedLevel().ordinal() + 2]);
                                }
                            }
                            classifiedData.setPath(davResources.get(i).getPath());
                            classifiedData.setUserId(user.getId());
                            JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
                        }
                    }

                    // Second pass: rows whose path matches no listed href are deleted, so a
                    // removed file loses its row the next time its folder is read.
                    for (int i = 0; i < (classifiedDataInDataBase.size()); i++) {
                        String classifiedDataPathInDataBase = classifiedDataInDataBase.get(i).getPath();
                        List<DavResource> classifiedDataExist = davResources.stream().filter(s -> s.getHref().getPath().compareToIgnoreCase(classifiedDataPathInDataBase) == 0).collect(Collectors.toList());
                        if (classifiedDataExist.size() > 0) {

                        } else {
                            String deleteSql = "delete from " + tableName + " where userId='" + user.getId() + "' AND path='" + escapeSql(classifiedDataInDataBase.get(i).getPath()) + "'";
                            JdbcTemplateUtils.deleteData(jt, deleteSql);
                        }
                    }
                } else {
                    // No table: every resource, including entry 0 for the folder itself, gets a
                    // row at its href path.
                    for (int i = 0; i < davResources.size(); i++) {
                        FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
                        if (user.getClassifiedLevel() == null) {
                            classifiedData.setClassifiedLevel(FileClassifiedLevel.PUBLIC_LEVEL);
                        } else {
                            FileClassifiedLevel[] values = FileClassifiedLevel.values();
                            classifiedData.setClassifiedLevel(values[user.getClassifiedLevel().ordinal() + 2]);
                        }
                        classifiedData.setPath(davResources.get(i).getHref().getPath());
                        classifiedData.setUserId(user.getId());
                        JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
                    }
                }
                break;
            // The remaining actions change nothing in the database.
            case "create":

                break;
            case "delete":

                break;
            case "details":

                break;
            case "rename":

                break;
            case "move":

                break;
            case "copy":

                break;
            case "ingest":

                break;
            default:

                break;
        }
    }

    /**
     * Returns the display label of the stored level for one path, creating the row from the user's
     * level when none exists, and returns an empty string when the user's table is absent.
     */
    private String getDataClassified(String userType, User user, Group group, String path, List<DavResource> davResources) throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl(systemConfig.getDataClassified_db_url());
        dataSource.setUsername(systemConfig.getDataClassified_db_username());
        dataSource.setPassword(systemConfig.getDataClassified_db_password());
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        FirstCharUtil firstCharUtil = new FirstCharUtil();
        String tableName = "";
        if (userType.compareToIgnoreCase("global") == 0) {
            tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
        } else {
            tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
        }
        // Exact-path query restricted to this user's id.
        if (JdbcTemplateUtils.getAllTableName(jt, tableName)) {
            String sql = "select * from " + tableName + " where userId='" + user.getId() + "' AND path='" + escapeSql(path) + "'";
            List<FileSystemApi.ClassifiedData> classifiedDataInDataBase = JdbcTemplateUtils.getData(jt, tableName, sql);
            String classified = "";
            if (classifiedDataInDataBase.size() > 0) {
                classified = classifiedDataInDataBase.get(0).getClassifiedLevel().toString();
            } else {
                FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
                // In this branch the query returned no rows, so parentClassified is empty and the
                // level always comes from the user's level or PUBLIC_LEVEL.
                List<FileSystemApi.ClassifiedData> parentClassified = classifiedDataInDataBase.stream().filter(s -> s.getPath().compareToIgnoreCase(davResources.get(0).toString()) == 0).collect(Collectors.toList());
                FileClassifiedLevel classifiedLevel = null;
                if (parentClassified.size() > 0) {
                    classifiedLevel = parentClassified.get(0).getClassifiedLevel() == null ? FileClassifiedLevel.PUBLIC_LEVEL : parentClassified.get(0).getClassifiedLevel();
                    classifiedData.setClassifiedLevel(classifiedLevel);
                } else {
                    if (user.getClassifiedLevel() == null) {
                        classifiedData.setClassifiedLevel(FileClassifiedLevel.PUBLIC_LEVEL);
                    } else {
                        FileClassifiedLevel[] values = FileClassifiedLevel.values();
                        classifiedData.setClassifiedLevel(values[user.getClassifiedLevel().ordinal() + 2]);
                    }
                    classifiedLevel = classifiedData.getClassifiedLevel();
                }
                classifiedData.setPath(path);
                classifiedData.setUserId(user.getId());
                JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
                // The enum constant's name is what getClassifiedName maps to a label.
                classified = classifiedLevel.toString();
            }
            return getClassifiedName(classified);
        }
        return "";
    }

    /**
     * Removes every WORK_ occurrence and maps the five remaining level names to Chinese labels:
     * WORK_SECRET_LEVEL becomes SECRET_LEVEL and then 秘密. Any other key gives an empty string.
     */
    private String getClassifiedName(String key) {
        key = key.replace("WORK_", "");
        switch (key) {
            case "PUBLIC_LEVEL":
                return "公开";
            case "INNER_LEVEL":
                return "内部";
            case "SECRET_LEVEL":
                return "秘密";
            case "CONFIDENTIAL_LEVEL":
                return "机密";
            case "TOP_SECRET_LEVEL":
                return "绝密";
        }
        return "";
    }

    /**
     * Copies the level stored for oldPath into a new row for newPath; the old row is left in
     * place. Nothing happens when the table is absent or oldPath has no row.
     */
    private void updateDataClassified(String userType, User user, Group group, String oldPath, String newPath) throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl(systemConfig.getDataClassified_db_url());
        dataSource.setUsername(systemConfig.getDataClassified_db_username());
        dataSource.setPassword(systemConfig.getDataClassified_db_password());
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        FirstCharUtil firstCharUtil = new FirstCharUtil();
        String tableName = "";
        if (userType.compareToIgnoreCase("global") == 0) {
            tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
        } else {
            tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
        }
        if (JdbcTemplateUtils.getAllTableName(jt, tableName)) {
            // Looks up the row for oldPath exactly; only the first match is used.
            String sql = "select * from " + tableName + " where userId='" + user.getId() + "' AND path='" + escapeSql(oldPath) + "'";
            List<FileSystemApi.ClassifiedData> classifiedDataInDataBase = JdbcTemplateUtils.getData(jt, tableName, sql);
            if (classifiedDataInDataBase.isEmpty()) {
                return;
            }
            FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
            classifiedData.setPath(newPath);
            classifiedData.setClassifiedLevel(classifiedDataInDataBase.get(0).getClassifiedLevel());
            classifiedData.setUserId(user.getId());
            JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
        }
    }

    /**
     * Stores a classification row for filePath, with a level the caller chooses, for the logged-in
     * user. The table name follows the same global or single rule as the other database methods.
     */
    @RequestMapping(value = "/fileClassified", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean fileClassified(@RequestParam("userId") String userId,
                                       @RequestParam("filePath") String filePath,
                                       @RequestParam("classified") String classified,
                                       HttpServletRequest httpServletRequest) throws Exception {
        try {
            String savePath = filePath;
            // A root path is stored as /webdav/.
            if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
                savePath = "/webdav/";
            }
            if (!isLoginUser(userId)) {
                return new ResponseBean(403, false, "无权操作该用户数据", "");
            }
            User user = userManager.getById(userId);
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("com.mysql.jdbc.Driver");
            dataSource.setUrl(systemConfig.getDataClassified_db_url());
            dataSource.setUsername(systemConfig.getDataClassified_db_username());
            dataSource.setPassword(systemConfig.getDataClassified_db_password());
            JdbcTemplate jt = new JdbcTemplate(dataSource);
            FirstCharUtil firstCharUtil = new FirstCharUtil();
            String tableName = "";
            Group group = groupManager.getById(user.getGroupId());
            String userType = "global";
            if (group.getName().compareToIgnoreCase("公有云域") != 0) {
                userType = "single";
            }
            if (userType.compareToIgnoreCase("global") == 0) {
                tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
            } else {
                tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase().replaceAll("[-+.^:,（）()'!@#$%&]", "");//获取汉字的全拼小写英文
            }
            FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
            classifiedData.setPath(savePath);
            classifiedData.setUserId(user.getId());
            // Enum.valueOf needs the exact constant name, case included; any other text throws
            // IllegalArgumentException, which the catch rethrows.
            classifiedData.setClassifiedLevel(Enum.valueOf(FileClassifiedLevel.class, classified));
            JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
            return new ResponseBean(200, true, "文件上传成功", "");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets the classification on the WebDAV resource itself through the helper, as the logged-in
     * user, instead of writing the database; GetFileSystemPath reads levels from resources' custom
     * properties, not from the database.
     */
    @RequestMapping(value = "/fileClassified2", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean fileClassifiedForLinux(@RequestParam("wiseServerId") String wiseServerId,
                                               @RequestParam("filePath") String filePath,
                                               @RequestParam("classified") String classified) throws Exception {
        try {
            String savePath = filePath;
            if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
                savePath = "/webdav/";
            }
            User user = JWTHelper.getLoginUser().getUser();
            // With an empty ipaddress the path is resolved against the server's WebDAV root.
            String webdavUrl = getWebDavAddress(wiseServerId, "");
            WebDavHelper webDavHelper = new WebDavHelper(webdavUrl, user.getUsername(), user.getPlatpwd());
            // A true result from the helper answers 200 and a false one 500.
            Boolean classifiedUpdated=webDavHelper.updateClassified(savePath, classified);
            if(classifiedUpdated)
                return new ResponseBean(200, true, "修改文件密级成功", "");
            else
                return new ResponseBean(500,false,"修改文件密级失败","");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
