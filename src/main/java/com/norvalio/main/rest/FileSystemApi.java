/*
 * Exposes a REST controller under /api/FileManager that lets a logged-in user upload, download,
 * list, create, rename, move, copy, delete and inspect files in a per-user WebDAV store, and share
 * files through a separate share-group service. Each request resolves the user, then builds a
 * WebDavHelper or Sardine client from the configured WebDAV base URL and the user's username and
 * platform password. FileOperations sends the file-manager actions to private helpers that turn
 * DavResource results into FileItem or ItemDetail objects wrapped in a FileManagerRespond. Uploads
 * write a classification row per file into a table named from the user's group and username, and
 * listings write a public-level row for every resource they return. Multi-file uploads run on a
 * three-thread pool that shares one Sardine client, a latch and a concurrent progress map, and
 * they push percentages to the user as upload_update messages.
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
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.ShareGroupUser;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.center.upload.UploadService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.ShareGroupUserManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.Base64Utils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.FirstCharUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.JdbcTemplateUtils;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WebDavHelper;
import com.norvalio.main.utils.WiseDiskHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

@RequestMapping(value = "/api/FileManager")
@RestController
public class FileSystemApi {
	/**
	 * Used only by Download, to log a failed transfer together with its exception.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemApi.class);

	/**
	 * Supplies the WebDAV base URL, the temporary upload folder and the connection settings of the
	 * classification database read by this controller.
	 */
	@Autowired
	private SystemConfig systemConfig;

	@Lazy
	@Autowired
	private UserManager userManager;

	@Autowired
	private GroupManager groupManager;

	@Autowired
	private ShareGroupManager shareGroupManager;

	@Autowired
	private ShareGroupUserManager shareGroupUserManager;

	/**
	 * Calls the share-group service on a WiseServer chosen per group; only the three share-group
	 * endpoints use it.
	 */
	@Autowired
	private WiseDiskHelper wiseDiskHelper;

	/**
	 * Queue behind Upload: it receives an UploadFile and is then polled by upload id for its
	 * UploadResult.
	 */
	@Autowired
	private UploadService uploadService;

	/**
	 * Request body of FileOperations, and the JSON carried in Download's downloadInput parameter;
	 * unknown JSON properties are ignored instead of failing the bind. Most actions take their
	 * working path from the first entry of data when data is non-empty, and fall back to path
	 * otherwise.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileManagerOption {
		private String action;
		private String path;
		private boolean showHiddenItems;
		private String name;
		private String newName;
		private FileItem targetData;
		private List<String> names;
		private List<FileItem> data;

		public FileManagerOption(String action, String path, boolean showHiddenItems, String name, String newName,
				FileItem targetData, List<String> names, List<FileItem> data) {

			this.action = action;
			this.path = path;
			this.showHiddenItems = showHiddenItems;
			this.name = name;
			this.newName = newName;
			this.targetData = targetData;
			this.names = names;
			this.data = data;
		}

		/**
		 * No-argument constructor that Jackson needs to create the object before it calls the
		 * setters.
		 */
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
	 * Body of the share-group endpoints: username names the account to act as and must match the
	 * logged-in user, filename is the item shared or unshared, and limits is passed unchanged to
	 * the share call.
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
	 * Serves both as a request item, where path, name and size are read from
	 * FileManagerOption.data, and as a listing entry returned in FileManagerRespond. The listing
	 * code fills most fields with an empty string, an empty list, false or 0 rather than leaving
	 * them null, and this controller never sets the _fm_ prefixed fields, so they are only carried
	 * through JSON.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileItem {
		private String path;
		private String action;
		private String newName;
		private List<String> names;
		private String name;
		private String truename;

		/**
		 * Raw byte count from WebDAV; length holds the same value formatted by convertLength, or
		 * an empty string for folders.
		 */
		private Long size;
		private String length;
		private String previousName;
		private String dateModified;
		private String dateCreated;

		/**
		 * hasChild is copied from isDirectory, so it is true for every folder whether or not the
		 * folder has entries.
		 */
		private Boolean hasChild;
		private Boolean isFile;

		/**
		 * Extension taken from the display name: listing children store it with a leading dot,
		 * while copy, move and rename results store it without one, and folders in listings get an
		 * empty string.
		 */
		private String type;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		private String id;
		public String getId() {
			return id;
		}

		public void setId(String id){
			this.id = id;
		}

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
		 * Holds the entry's index in the WebDAV listing for listed children and 0 everywhere else;
		 * source follows the same rule.
		 */
		private Integer identify;
		private String param;
		private Integer source;

		private String _fm_created;
		private String _fm_modified;
		private String _fm_iconClass;
		private String _fm_id;
		private String _fm_icon;
		private Object _fm_htmlAttr;

		public FileItem(String path, String action, String newName, List<String> names, String name, String truename,
				Long size, String length, String previousName, String dateModified, String dateCreated,
				Boolean hasChild, Boolean isFile, String type,String id,
				String filesource, String filetype,
				String parentId, String targetPath, String filterPath, String filterId, List<String> renameFiles,
				List<String> uploadFiles, Boolean caseSensitive, String searchString, Boolean showHiddenItems,
				String data, String targetData, String permission, Integer identify, String param, Integer source,
				String _fm_created, String _fm_modified, String _fm_iconClass, String _fm_id, String _fm_icon,
				Object _fm_htmlAttr) {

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
		}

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

	}

	/**
	 * Response of the file-manager actions: cwd is the folder being listed, files the entries
	 * produced, details the result of a details action, and error the message of a failed WebDAV
	 * call. Most actions start with error set to an empty string, while the read action starts it
	 * at null.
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
	 * Detail view of a single resource, filled only by GetFileDetail; size is the convertLength
	 * text or empty for folders, and that method always sets multipleFiles to false and permission
	 * to an empty string.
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

		public ItemDetail(String name, String location, Boolean isFile, String size, String created, String modified,
				boolean multipleFiles, String permission) {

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
	 * Bound from multipart form fields by DragUpload rather than from a JSON body; data carries a
	 * JSON FileItem whose path is the target folder, and only the first element of uploadFiles is
	 * stored.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileManagerUploadOption {
		private String action;
		private String path;
		private List<MultipartFile> uploadFiles;
		private String data;
		private Integer target;

		public FileManagerUploadOption(String action, String path, List<MultipartFile> uploadFiles, String data,
				Integer target) {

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
	 * Parsed from the JSON string that the share-group service returns; the snake_case getter
	 * names make Jackson read and write the keys file_list, user_list and space_type under those
	 * exact names.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShareFileListResult {
		private List<ShareFile> file_list;

		public List<ShareFile> getFile_list() {
			return file_list;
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

	/**
	 * One row written to a per-user classification table by JdbcTemplateUtils.insertObject: the
	 * WebDAV path, the owning user's id and a FileClassifiedLevel. Uploads use the level named in
	 * the request, and listings write PUBLIC_LEVEL.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ClassifiedData {
		private String path;
		private String userId;
		private FileClassifiedLevel classifiedLevel;

		public ClassifiedData(String path, String userId, FileClassifiedLevel classifiedLevel) {

			this.path = path;
			this.userId = userId;
			this.classifiedLevel = classifiedLevel;
		}

		public ClassifiedData() {

		}

		public String getPath() {
			return path;
		}

		public String getUserId() {
			return userId;
		}

		public FileClassifiedLevel getClassifiedLevel() {
			return classifiedLevel;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public void setClassifiedLevel(FileClassifiedLevel classifiedLevel) {
			this.classifiedLevel = classifiedLevel;
		}

	}

	/**
	 * Formats a byte count for display, choosing the unit from the number of decimal digits and
	 * dividing with integer division, so fractions are dropped. Zero and negative values give '0
	 * Bytes'. For example 1000 has four digits but is below 1024, so it stays '1000 Bytes'; 5000
	 * gives 5000/1024 = '4 KB'; 1,500,000 has seven digits and gives '1464 KB'; 12,345,678 has
	 * eight digits and gives '11 MB'.
	 */
	private String convertLength(Long length) {
		if (length <= 0) {
			return "0 Bytes";
		}

		// Digit count of the value: 4 to 7 digits choose KB, 8 to 11 choose MB, 12 to 15 choose
		// GB, and 16 or more choose TB.
		int size = String.valueOf(length).length();
		if (size < 4 || length < 1024) {
			return length + " Bytes";
		}
		if (size >= 4 && size < 8) {
			return (length / 1024) + " KB";
		}
		if (size >= 8 && size < 12) {
			return (length / 1024 / 1024) + " MB";
		}
		if (size >= 12 && size < 16) {
			return (length / 1024 / 1024 / 1024) + " GB";
		}

		return (length / 1024 / 1024 / 1024 / 1024) + " TB";

	}

	/**
	 * Payload of every upload_update message: the client-supplied upload uuid and an integer
	 * percentage.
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
	 * Uploads the multipart parts file1 to fileN into the folder encoded in the path variable, and
	 * records each file's classification level from the classified path variable. With sum equal
	 * to 1 the upload runs on the request thread and reports progress directly; otherwise each
	 * part goes to a pooled UploadRunnable and the method waits for all of them. The response
	 * carries the uuid parameter so the client can match it to its progress messages.
	 */
	@RequestMapping(value = "/MultiUpload/{userId}/{path}/{classified}", produces = "application/json", method =
			RequestMethod.POST)
	@ResponseBody
	public ResponseBean MultiUpload(@PathVariable("userId") String userId, @PathVariable("path") String path
			, @PathVariable("classified") String classified,
			HttpServletRequest httpServletRequest) throws Exception {
		// Returns 401 unless the userId in the path belongs to the logged-in user.
		if (!JWTHelper.isLoginUser(userId)) {
			return new ResponseBean(401, false, "Unauthorized", "");
		}
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Base64 text can contain '/', which cannot appear inside a single path variable, so
			// the client sends '^' in its place and it is turned back before decoding.
			path = path.replaceAll("\\^", "/");
			byte[] pathBytes = Base64Utils.decode(path);
			String savePath = new String(pathBytes);
			// A root given as '/' or '//' is redirected to the user's MySpace folder.
			if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
				savePath = "/MySpace/";
			}

			User user = userManager.getById(userId);

			// The cast requires Spring to have wrapped the request as a standard multipart
			// request; any other type throws ClassCastException, which the catch below rethrows.
			StandardMultipartHttpServletRequest standardMultipartHttpServletRequest =
					(StandardMultipartHttpServletRequest) httpServletRequest;
			// uuid is echoed in every progress message and in the final response.
			String uuid = httpServletRequest.getParameter("uuid");
			// sum is the number of parts; a missing or non-numeric parameter throws here and is
			// rethrown by the catch below.
			int sum = Integer.valueOf(httpServletRequest.getParameter("sum"));

			// The WebDAV client logs in with the user's username and platform password, so every
			// path is resolved inside that account.
			WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), user.getUsername(),
					user.getPlatpwd());

			if (sum == 1) {
				MultipartFile file = standardMultipartHttpServletRequest.getFile("file1");

				// The original name is split on the platform separator and rejoined with '/', so a
				// name that carries folder parts is stored under matching subfolders of savePath.
				String[] filenameItems = file.getOriginalFilename().indexOf(java.io.File.separator) > -1 ?
						file.getOriginalFilename().split(java.io.File.separator)
						: new String[]{file.getOriginalFilename()};
				String filename = StringUtil.join(Arrays.asList(filenameItems), "/");

				// Wraps the upload stream so every progress change is pushed, as an upload_update
				// message with the raw percentage, to this user alone.
				ProcessInputStream bufferedInputStream = new ProcessInputStream(file.getInputStream(), new
						ProcessInputStream.ProcessListener() {
					@Override
					public void processChange(int process) {
						List<User> reportUsers = new ArrayList<>();
						reportUsers.add(user);
						MessageBuilder.MESSAGE("upload_update", new UploadChange(uuid, process)).report(reportUsers);
					}
				}, file.getSize());

				// The transfer finishes before the classification row below is written, so a
				// failed transfer writes no row for this file.
				webDavHelper.uploadNoReturn(FileHelper.join(savePath, filename, "/"), bufferedInputStream, file
						.getSize());

				JdbcTemplate jt = SpringContextHelper.getBean(JdbcTemplate.class);
				FirstCharUtil firstCharUtil = new FirstCharUtil();
				String tableName = "";

				// Chooses the classification table: if the group's name equals the fixed
				// group-name literal the user is 'global' and the table is c_<group>_<username>;
				// otherwise it is c_cloud_<username>.
				com.norvalio.main.api.model.account.Group group = groupManager.getById(user.getGroupId());

				String userType = "global";
				if (group.getName().compareToIgnoreCase("公有云域") != 0) {
					userType = "single";
				}

				if (userType.compareToIgnoreCase("global") == 0) {
					tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase();
					// After getHanZiPY and lowercasing, the listed ASCII and full-width
					// punctuation characters are removed, so a result of 'c_cloud_bob.lee' becomes
					// 'c_cloud_boblee'.
					tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
				} else {
					tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase();
					tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
				}

				FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
				classifiedData.setPath(FileHelper.join(savePath, filename, "/"));
				classifiedData.setUserId(user.getId());
				// classified must match a FileClassifiedLevel constant name exactly; otherwise
				// Enum.valueOf throws IllegalArgumentException after the file has already been
				// uploaded, and the catch rethrows it.
				classifiedData.setClassifiedLevel(Enum.valueOf(FileClassifiedLevel.class, classified));
				JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
			} else {
				// Per-file progress keyed by original filename and shared with every runnable; -1
				// marks a failed file and 100 a finished one.
				ConcurrentHashMap<String, Integer> result = new ConcurrentHashMap<>();
				// Each runnable counts down once in its finally block, so await returns only after
				// every part has finished or failed. A sum of 0 gives a zero latch and an
				// immediate success, and a negative sum makes CountDownLatch throw.
				CountDownLatch latch = new CountDownLatch(sum);
				// At most three transfers run at once, and all of them share the one Sardine
				// client fetched from the helper.
				ExecutorService executorService = Executors.newFixedThreadPool(3);
				Sardine sardine = webDavHelper.getUploadSardine();
				try {
					for (int i = 1; i <= sum; i++) {
						// Parts are read by the names file1, file2 and so on, up to sum.
						MultipartFile file = standardMultipartHttpServletRequest.getFile("file" + i);
						UploadRunnable runnable = new UploadRunnable(latch, result, file, user, savePath, uuid, sum,
								sardine, webDavHelper);

						String[] filenameItems = file.getOriginalFilename().indexOf(java.io.File.separator) > -1 ?
								file.getOriginalFilename().split(java.io.File.separator)
								: new String[]{file.getOriginalFilename()};
						String filename = StringUtil.join(Arrays.asList(filenameItems), "/");

						JdbcTemplate jt = SpringContextHelper.getBean(JdbcTemplate.class);
						FirstCharUtil firstCharUtil = new FirstCharUtil();
						String tableName = "";

						com.norvalio.main.api.model.account.Group group = groupManager.getById(user.getGroupId());

						String userType = "global";
						if (group.getName().compareToIgnoreCase("公有云域") != 0) {
							userType = "single";
						}

						if (userType.compareToIgnoreCase("global") == 0) {
							tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername())
									.toLowerCase();
							tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
						} else {
							tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase();
							tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
						}

						// In this branch the classification row is written before the part is
						// submitted, so the row exists whatever the later outcome of its transfer.
						FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
						classifiedData.setPath(FileHelper.join(savePath, filename, "/"));
						classifiedData.setUserId(user.getId());
						classifiedData.setClassifiedLevel(Enum.valueOf(FileClassifiedLevel.class, classified));
						JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);

						executorService.submit(runnable);
					}
					// Blocks the request thread until every submitted part has counted down.
					latch.await();
					// A single -1 in the map turns the whole response into a failure, although
					// parts that succeeded remain on the server.
					if (result.containsValue(-1)) {
						return new ResponseBean(200, false, "文件上传失败", uuid);
					}
				} finally {
					// Runs on every exit, including the failure return above, so the pool threads
					// and the shared Sardine connection are released.
					executorService.shutdown();
					sardine.shutdown();
				}
			}

			return new ResponseBean(200, true, "文件上传成功", uuid);
		} catch (Exception e) {
			// The exception is printed and rethrown so that Spring's error handling builds the
			// response.
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Uploads one multipart part over the shared Sardine client and updates the shared progress
	 * map; it always counts the latch down, even when the transfer fails.
	 */
	public static class UploadRunnable implements Runnable {

		private CountDownLatch latch;
		private ConcurrentHashMap<String, Integer> result;
		private MultipartFile file;
		private User user;
		private String savePath;
		private String uuid;
		private int sum;
		/**
		 * Shared with the other runnables of the same request; MultiUpload shuts it down after all
		 * of them finish.
		 */
		private Sardine sardine;
		private WebDavHelper webDavHelper;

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
				String[] filenameItems = file.getOriginalFilename().indexOf(java.io.File.separator) > -1 ? file
						.getOriginalFilename().split(java.io.File.separator) : new String[]{file
								.getOriginalFilename()};
				String filename = StringUtil.join(Arrays.asList(filenameItems), "/");
				// Progress is combined across files: this file's percentage replaces its map
				// entry, then all entries are summed and divided by sum. For example, with sum 3
				// and entries 100, 50 and 20 the message reports 170/3 = 56.
				ProcessInputStream bufferedInputStream = new ProcessInputStream(file.getInputStream(), new
						ProcessInputStream.ProcessListener() {
					@Override
					public void processChange(int process) {
						// Entries are keyed by original filename, so two parts with the same name
						// share a single entry.
						result.put(file.getOriginalFilename(), process);
						int total = 0;
						for (int item : result.values()) {
							total += item;
						}
						List<User> reportUsers = new ArrayList<>();
						reportUsers.add(user);
						MessageBuilder.MESSAGE("upload_update", new UploadChange(uuid, total / sum))
								.report(reportUsers);
					}
				}, file.getSize());

				// The helper turns the logical path into a full upload URL. The parent folder is
				// cut at the last WebDavHelper.SPAR and created when it is missing, since a WebDAV
				// PUT does not create missing parent collections.
				String filePath = webDavHelper.getUploadPath(FileHelper.join(savePath, filename, "/"));
				String dirPath = filePath.substring(0, filePath.lastIndexOf(WebDavHelper.SPAR));
				if (!webDavHelper.exist(dirPath, sardine)) {
					webDavHelper.mkdir(dirPath, sardine);
				}
				sardine.put(filePath, bufferedInputStream, "application/octet-stream");
				// Marks the file as finished so that the final report counts it at 100.
				result.put(file.getOriginalFilename(), 100);

				//上报整体上传进度
				List<User> reportUsers = new ArrayList<>();
				reportUsers.add(user);
				// The overall percentage here is the number of map entries times 100, divided by
				// sum; for example, 2 entries out of 4 parts reports 50.
				MessageBuilder.MESSAGE("upload_update", new FileSystemApi.UploadChange(uuid, result.size() * 100 / sum))
						.report(reportUsers);
			} catch (Exception e) {
				e.printStackTrace();
				// This -1 is what makes MultiUpload return its failure response once the latch
				// opens.
				result.put(file.getOriginalFilename(), -1);
			} finally {
				latch.countDown();
			}
		}
	}

	/**
	 * Single-file upload through UploadService: the part is first copied to a per-user temp
	 * folder, then queued, and the request thread polls for the result.
	 */
	@RequestMapping(value = "//{userId}/{path}", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public ResponseBean Upload(@PathVariable("userId") String userId, @PathVariable("path") String path,
			@RequestParam(value = "file") MultipartFile file) throws Exception {
		if (!JWTHelper.isLoginUser(userId)) {
			return new ResponseBean(401, false, "Unauthorized", "");
		}
		try {
			User user = userManager.getById(userId);
			// An empty part is refused before any path decoding or temp file is made.
			if (file.isEmpty()) {
				return new ResponseBean(200, false, "文件为空，上传失败", null);
			}

			path = path.replaceAll("\\^", "/");
			byte[] pathBytes = Base64Utils.decode(path);
			String savePath = new String(pathBytes);

			String filename = file.getOriginalFilename();

			String uploadId = UUID.randomUUID().toString();
			String filePath = systemConfig.getTmpPath();
			String userCachePath = FileHelper.join(filePath, user.getUsername());
			FileHelper.ensureDir(userCachePath);

			// Only the last name component names the temp file; the full original name is still
			// handed to UploadService as filename.
			File dest = new File(FileHelper.join(userCachePath, new File(filename).getName()));
			// transferTo writes the whole part to disk before the upload is queued.
			file.transferTo(dest);

			// retry starts at 0, and the random uploadId is the key used to poll for this upload's
			// result.
			UploadService.UploadFile uploadFile = new UploadService.UploadFile();
			uploadFile.setFile(dest);
			uploadFile.setFilename(filename);
			uploadFile.setRetry(0);
			uploadFile.setId(uploadId);
			uploadFile.setPath(savePath);
			uploadFile.setSize(dest.length());
			uploadFile.setUser(user);

			// Polls every 500 ms while there is no result and the waited time is at most 3,600,000
			// ms (one hour), which allows up to 7,201 polls. The sleep follows each poll, so even
			// an immediate result costs 500 ms.
			uploadService.submitUpload(uploadFile);
			long waitTime = 0L;
			UploadService.UploadResult uploadResult = null;
			do {
				uploadResult = uploadService.getUploadResult(uploadId);
				Thread.sleep(500L);
				waitTime += 500L;
			} while (uploadResult == null && waitTime <= 3600000L);
			// The temp copy is deleted whether the upload finished, failed or timed out.
			dest.delete();
			if (uploadResult == null) {
				return new ResponseBean(200, false, "文件上传超时", null);
			}
			// A result without a DavResource marks a failed upload, and its stored exception is
			// rethrown to the caller.
			if (uploadResult != null && uploadResult.getDavResource() == null) {
				throw uploadResult.getException();
			}

			return new ResponseBean(200, true, "文件上传成功", uploadResult.getDavResource());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Drag-and-drop upload for the logged-in user taken from the JWT: the target folder comes from
	 * the JSON in the data form field, and only the first uploaded part is stored.
	 */
	@RequestMapping(value = "/DragUpload", produces = "application/json", consumes =
			"multipart/form-data", method = RequestMethod.POST)
	@ResponseBody
	public ResponseBean DragUpload(FileManagerUploadOption option, HttpServletRequest request) throws Exception {
		User user = JWTHelper.getLoginUser().getUser();

		ObjectMapper objectMapper = new ObjectMapper();
		// data must hold a JSON object; a missing or malformed value makes readValue throw, and
		// the request fails.
		FileItem data = objectMapper.readValue(option.getData(), FileItem.class);

		String savePath = data.getPath();
		if (savePath.compareToIgnoreCase("/") == 0 || savePath.compareToIgnoreCase("//") == 0) {
			savePath = "/MySpace/";
		}
		// A path that starts with '//' loses its first slash, so '//MySpace/docs' becomes
		// '/MySpace/docs'.
		savePath = savePath.startsWith("//") ? savePath.substring(1) : savePath;

		// An empty upload list returns a failure response before any WebDAV connection is made.
		if (option.getUploadFiles().size() == 0) {
			return new ResponseBean(200, false, "文件为空，上传失败", null);
		}
		MultipartFile file = option.getUploadFiles().get(0);
		String filename = file.getOriginalFilename();

		BufferedInputStream bufferedInputStream = new BufferedInputStream(file.getInputStream());

		WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), user.getUsername(),
				user.getPlatpwd());

		DavResource davResource = webDavHelper.upload(FileHelper.join(savePath, filename, "/"),
				bufferedInputStream, file.getSize());

		return new ResponseBean(200, true, "文件上传成功", davResource);
	}

	/**
	 * Streams one WebDAV file to the client as an attachment. The path, name and size come from
	 * the first entry of the JSON in downloadInput, and the Content-Length header uses that
	 * client-supplied size rather than the server's value.
	 */
	@RequestMapping(value = "/Download/{userId}", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public void Download(@PathVariable("userId") String userId, @RequestParam(value = "downloadInput") String input,
			HttpServletResponse response) throws JsonProcessingException {
		User user = userManager.getById(userId);

		ObjectMapper objectMapper = new ObjectMapper();
		// downloadInput is a JSON FileManagerOption sent as a form parameter rather than as the
		// request body.
		FileManagerOption option = objectMapper.readValue(input, FileManagerOption.class);
		String path = option.path;
		if (option.getData().size() > 0) {
			path = option.getData().get(0).path;
		}
		path = path.startsWith("//") ? path.substring(1) : path;
		Sardine sardine = null;
		try {
			String fileName = option.getData().get(0).name;
			Long filesize = option.getData().get(0).size;

			String filePath = FileHelper.join(systemConfig.getWebDAV(), path, WebDavHelper.SPAR);
			// Spaces are percent-encoded because the joined string is used as a URL; all other
			// characters pass unchanged.
			filePath = filePath.replace(" ", "%20");

			sardine = SardineFactory.begin(user.getUsername(), user.getPlatpwd());

			OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
			response.reset();
			// The UTF-8 bytes of the name are reinterpreted as ISO-8859-1 so that the header
			// carries those bytes unchanged.
			response.addHeader("Content-Disposition", ("attachment;filename=" + new String(fileName
					.getBytes("UTF-8"), "ISO-8859-1")));
			response.addHeader("Content-Length", "" + filesize);
			response.setContentType("application/octet-stream");

			InputStream inputStream = sardine.get(filePath);
			// Copies straight from the WebDAV stream to the response, so the file is never held
			// whole in memory.
			StreamUtils.copy(inputStream, toClient);

			toClient.flush();
			toClient.close();

		} catch (Exception e) {
			LOGGER.error("文件下载失败", e);
			// The status can change only while nothing has been sent; once the response is
			// committed, the client receives a truncated download instead.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// The Sardine client is created inside the try, so it is still null if parsing or path
			// building failed first.
			if (sardine != null) {
				try {
					sardine.shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@RequestMapping(value = "/GetImage", produces = "application/json", method = RequestMethod.GET)
	@ResponseBody
	public ResponseBean GetImage() {
		return null;
	}

	/**
	 * Single entry point for the file-manager actions: the action string picks a private helper,
	 * and every helper gets a WebDavHelper logged in as the JWT user. Only read also receives the
	 * user, the group and the global or single type. Unknown actions return an empty
	 * FileManagerRespond.
	 */
	@RequestMapping(value = "/FileOperations", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public FileManagerRespond FileOperations(@RequestBody FileManagerOption option) {
		User user = JWTHelper.getLoginUser().getUser();
		Group group = groupManager.getById(user.getGroupId());

		WebDavHelper webDavHelper = new WebDavHelper(systemConfig.getWebDAV(), user.getUsername(),
				user.getPlatpwd());

		// 'global' only when the group's name equals the fixed literal; it decides which
		// classification table the read action writes to.
		String userType = "global";
		if (group.getName().compareToIgnoreCase("公有云域") != 0) {
			userType = "single";
		}

		List<DavResource> davResources = new ArrayList<>();
		switch (option.action) {
		case "read":
			return GetFileSystemPath(option, webDavHelper, userType, user, group);
		case "create":
			return CreateFolder(option, webDavHelper);
		case "delete":
			return DeleteDirectories(option, webDavHelper);
		case "details":
			return GetFileDetail(option, webDavHelper);
		case "rename":
			return RenameFile(option, webDavHelper);
		case "move":
			return MoveFile(option, webDavHelper);
		case "copy":
			return CopyFile(option, webDavHelper);
		case "ingest":
			// ingest returns a fresh empty respond instead of the helper's result.
			IngestFiles(option, webDavHelper);

			return new FileManagerRespond();

		}

		return new FileManagerRespond();
	}

	/**
	 * Returns a respond with an empty error and no files.
	 */
	private FileManagerRespond IngestFiles(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		DavResource davResource = null;

		return fileManagerRespond;
	}

	/**
	 * Copies path/name to path/newName within the same folder and reports the new resource as a
	 * single FileItem; a WebDAV error becomes the error message and leaves files empty.
	 */
	private FileManagerRespond CopyFile(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		DavResource davResource = null;

		try {
			davResource = webDavHelper.copy(FileHelper.join(option.getPath(), option.getName()),
					FileHelper.join(option.getPath(), option.getNewName()));
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		if (davResource != null) {
			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(davResource.getPath());
			rootFileItem.setAction("");
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<>());
			rootFileItem.setName(davResource.getDisplayName());
			rootFileItem.setSize(davResource.getContentLength());
			rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
			rootFileItem.setPreviousName("");
			rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setHasChild(davResource.isDirectory());
			rootFileItem.setIsFile(!davResource.isDirectory());
			// The extension is the text after the last dot, or empty when there is no dot:
			// 'report.final.pdf' gives 'pdf' and 'README' gives ''. A leading-dot name such as
			// '.env' splits into '' and 'env', so it gives 'env'.
			String []splits=davResource.getDisplayName().split("\\.");
			String type="";
			if(splits.length>1) {
				type=splits[splits.length-1];
			}
			rootFileItem.setType(type);
			rootFileItem.setId(davResource.getDisplayName());
			rootFileItem.setParentId("");
			rootFileItem.setTargetPath("");
			// Slashes are replaced literally with backslashes, so '/MySpace/a.txt' becomes
			// '\MySpace\a.txt'.
			rootFileItem.setFilterPath(davResource.getPath().replace("/", "\\"));
			rootFileItem.setFilterId("");
			rootFileItem.setRenameFiles(new ArrayList<>());
			rootFileItem.setUploadFiles(new ArrayList<>());
			rootFileItem.setCaseSensitive(false);
			rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : (type.toUpperCase() + "文件"));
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
	 * Same flow as CopyFile but through webDavHelper.move; because source and target share
	 * option.getPath(), only the name changes, exactly as in RenameFile.
	 */
	private FileManagerRespond MoveFile(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		DavResource davResource = null;

		try {
			davResource = webDavHelper.move(FileHelper.join(option.getPath(), option.getName()),
					FileHelper.join(option.getPath(), option.getNewName()));
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		if (davResource != null) {
			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(davResource.getPath());
			rootFileItem.setAction("");
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<>());
			rootFileItem.setName(davResource.getDisplayName());
			rootFileItem.setSize(davResource.getContentLength());
			rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
			rootFileItem.setPreviousName("");
			rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setHasChild(davResource.isDirectory());
			rootFileItem.setIsFile(!davResource.isDirectory());
			
			String []splits=davResource.getDisplayName().split("\\.");
			String type="";
			if(splits.length>1) {
				type=splits[splits.length-1];
			}
			rootFileItem.setType(type);
			rootFileItem.setId(davResource.getDisplayName());
			rootFileItem.setParentId("");
			rootFileItem.setTargetPath("");
			rootFileItem.setFilterPath(davResource.getPath().replace("/", "\\"));
			rootFileItem.setFilterId("");
			rootFileItem.setRenameFiles(new ArrayList<>());
			rootFileItem.setUploadFiles(new ArrayList<>());
			rootFileItem.setCaseSensitive(false);
			rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : (type.toUpperCase() + "文件"));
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
	 * Renames by moving path/name to path/newName in the same folder, then reports the moved
	 * resource the same way CopyFile does.
	 */
	private FileManagerRespond RenameFile(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		DavResource davResource = null;

		try {
			davResource = webDavHelper.move(FileHelper.join(option.getPath(), option.getName()),
					FileHelper.join(option.getPath(), option.getNewName()));
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		if (davResource != null) {
			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(davResource.getPath());
			rootFileItem.setAction("");
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<>());
			rootFileItem.setName(davResource.getDisplayName());
			rootFileItem.setSize(davResource.getContentLength());
			rootFileItem.setLength(davResource.isDirectory() ? "" : convertLength(davResource.getContentLength()));
			rootFileItem.setPreviousName("");
			rootFileItem.setDateModified(DateUtil.formatDate(davResource.getModified(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setDateCreated(DateUtil.formatDate(davResource.getCreation(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setHasChild(davResource.isDirectory());
			rootFileItem.setIsFile(!davResource.isDirectory());
			String []splits=davResource.getDisplayName().split("\\.");
			String type="";
			if(splits.length>1) {
				type=splits[splits.length-1];
			}
			rootFileItem.setType(type);
			rootFileItem.setId(davResource.getDisplayName());
			rootFileItem.setParentId("");
			rootFileItem.setTargetPath("");
			rootFileItem.setFilterPath(davResource.getPath().replace("/", "\\"));
			rootFileItem.setFilterId("");
			rootFileItem.setRenameFiles(new ArrayList<>());
			rootFileItem.setUploadFiles(new ArrayList<>());
			rootFileItem.setCaseSensitive(false);
			rootFileItem.setFiletype(davResource.isDirectory() ? "文件夹" : (type.toUpperCase() + "文件"));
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
	 * Fetches one resource's properties and fills details; location is the path part of the
	 * resource's href.
	 */
	private FileManagerRespond GetFileDetail(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		DavResource davResource = null;

		try {
			// The first data item's path takes precedence over option.path, and a leading '//' is
			// cut to '/'.
			String path = option.path;
			if (option.getData().size() > 0) {
				path = option.getData().get(0).path;
			}
			path = path.startsWith("//") ? path.substring(1) : path;
			davResource = webDavHelper.detail(path);
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		if (davResource != null) {
			ItemDetail itemDetail = new ItemDetail();
			itemDetail.setName(davResource.getDisplayName());
			itemDetail.setLocation(davResource.getHref().getPath());
			itemDetail.setIsFile(!davResource.isDirectory());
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
	 * Deletes the path of every data item, in order. The first failure stops the loop and becomes
	 * the error: items before it stay deleted and later ones are not attempted. An empty data list
	 * does nothing and returns no error.
	 */
	private FileManagerRespond DeleteDirectories(FileManagerOption option, WebDavHelper webDavHelper) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();

		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		try {
			if (option.getData().size() > 0) {
				for (FileItem item : option.getData()) {
					String path = option.path;
					path = item.path;
					path = path.startsWith("//") ? path.substring(1) : path;
					webDavHelper.delete(path);
				}
			}
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		return fileManagerRespond;
	}

	/**
	 * Creates option.name as a folder under the selected path; a WebDAV error is reported in
	 * error.
	 */
	private FileManagerRespond CreateFolder(FileManagerOption option, WebDavHelper webDavHelper) {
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
			path = FileHelper.join(path, option.name, "/");
			webDavHelper.mkdir(path);
		} catch (Exception e) {
			fileManagerRespond.setError(e.getMessage());
		}

		if (davResource != null) {
			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(davResource.getPath());
			rootFileItem.setAction("");
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<>());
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
			rootFileItem.setFilterPath(davResource.getPath().replaceAll("/", "\\"));
			rootFileItem.setFilterId("");
			rootFileItem.setRenameFiles(new ArrayList<>());
			rootFileItem.setUploadFiles(new ArrayList<>());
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
	 * Maps the five top-level WebDAV folder names to display labels by exact, case-sensitive match
	 * and returns any other name unchanged; it is applied to every listed entry, not only those at
	 * the root.
	 */
	private String getCnName(String name) {
		if (name.compareTo("GroupShare") == 0) {
			return "群组分享";
		} else if (name.compareTo("MySpace") == 0) {
			return "我的文件";
		} else if (name.compareTo("PersonalShare") == 0) {
			return "个人分享";
		} else if (name.compareTo("PublicSpace") == 0) {
			return "公共文件";
		} else if (name.compareTo("Recycler") == 0) {
			return "回收站";
		}
		return name;
	}

	/**
	 * Lists one WebDAV folder for the read action. The first resource of the listing becomes cwd,
	 * the rest become files, and every returned resource also gets a PUBLIC_LEVEL row in the
	 * user's classification table. If listing throws, cwd is a generated root with id '/' and no
	 * files, and error stays null.
	 */
	private FileManagerRespond GetFileSystemPath(FileManagerOption option, WebDavHelper webDavHelper, String userType,
			User user, Group group) {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();
		fileManagerRespond.setError(null);
		fileManagerRespond.setFiles(new ArrayList<>());

		List<DavResource> davResources = new ArrayList<DavResource>();
		String path = option.path;
		// A new DriverManagerDataSource is built on each read from the classification database
		// settings; it opens a plain JDBC connection per use rather than drawing one from a pool.
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
		dataSource.setDriverClassName("com.mysql.jdbc.Driver");
		dataSource.setUrl(systemConfig.getDataClassified_db_url());
		dataSource.setUsername(systemConfig.getDataClassified_db_username());
		dataSource.setPassword(systemConfig.getDataClassified_db_password());
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		try {
			if (option.getData().size() > 0) {
				path = option.getData().get(0).path;
			}

			path = path.startsWith("//") ? path.substring(1) : path;
			// The code treats the first resource returned by ls as the folder itself and the
			// remaining ones as its children.
			davResources = webDavHelper.ls(path);
		} catch (Exception e) {
			// Fallback cwd when listing fails: size -1, no children, and the current time for both
			// dates.
			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(option.getPath());
			rootFileItem.setAction("");
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<String>());
			rootFileItem.setName("我的数据");
			rootFileItem.setTruename("我的数据");
			rootFileItem.setSize(-1L);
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

			fileManagerRespond.setCwd(rootFileItem);
		}

		// With an empty listing and no exception, cwd stays null and files stays empty.
		if (davResources.size() > 0) {

			FirstCharUtil firstCharUtil = new FirstCharUtil();
			FileSystemApi.ClassifiedData classifiedData = new FileSystemApi.ClassifiedData();
			classifiedData.setClassifiedLevel(FileClassifiedLevel.PUBLIC_LEVEL);
			classifiedData.setPath(davResources.get(0).getPath());
			classifiedData.setUserId(user.getId());
			// The table choice matches MultiUpload: c_<group>_<username> for the global group and
			// c_cloud_<username> otherwise.
			if (userType.compareToIgnoreCase("global") == 0) {
				String tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase();
				tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
				JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
			} else {
				String tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase();
				tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
				JdbcTemplateUtils.insertObject(jt, tableName, classifiedData);
			}

			FileItem rootFileItem = new FileItem();
			rootFileItem.setPath(davResources.get(0).getPath());
			rootFileItem.setAction(null);
			rootFileItem.setNewName("");
			rootFileItem.setNames(new ArrayList<String>());
			// name holds the display label from getCnName, while truename keeps the raw WebDAV
			// name.
			rootFileItem.setName(getCnName(davResources.get(0).getDisplayName()));
			rootFileItem.setTruename(davResources.get(0).getDisplayName());
			rootFileItem.setSize(davResources.get(0).getContentLength());
			rootFileItem.setLength(
					davResources.get(0).isDirectory() ? "" : convertLength(davResources.get(0).getContentLength()));
			rootFileItem.setPreviousName("");
			rootFileItem
					.setDateModified(DateUtil.formatDate(davResources.get(0).getModified(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem
					.setDateCreated(DateUtil.formatDate(davResources.get(0).getCreation(), "yyyy-MM-dd HH:mm:ss"));
			rootFileItem.setHasChild(davResources.get(0).isDirectory());
			rootFileItem.setIsFile(!davResources.get(0).isDirectory());
			rootFileItem.setType("");
			rootFileItem.setId(davResources.get(0).getDisplayName());
			rootFileItem.setParentId("");
			rootFileItem.setTargetPath("");
			rootFileItem.setFilterPath(davResources.get(0).getPath().replaceAll("//", "\\"));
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

				FileSystemApi.ClassifiedData classifiedData1 = new FileSystemApi.ClassifiedData();
				classifiedData1.setClassifiedLevel(FileClassifiedLevel.PUBLIC_LEVEL);
				classifiedData1.setPath(davResources.get(i).getPath());
				classifiedData1.setUserId(user.getId());
				if (userType.compareToIgnoreCase("global") == 0) {
					String tableName = firstCharUtil.getHanZiPY("c_" + group.getName() + "_" + user.getUsername()).toLowerCase();
					tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
					JdbcTemplateUtils.insertObject(jt, tableName, classifiedData1);
				} else {
					String tableName = firstCharUtil.getHanZiPY("c_cloud_" + user.getUsername()).toLowerCase();
					tableName = tableName.replaceAll("[-+.^:,（）()'!@#$%&]", "");
					JdbcTemplateUtils.insertObject(jt, tableName, classifiedData1);
				}

				FileItem childFileItem = new FileItem();
				childFileItem.setPath(davResources.get(i).getPath());
				childFileItem.setAction(null);
				childFileItem.setNewName("");
				childFileItem.setNames(new ArrayList<String>());
				childFileItem.setName(getCnName(davResources.get(i).getDisplayName()));
				childFileItem.setTruename(davResources.get(i).getDisplayName());
				childFileItem.setSize(davResources.get(i).getContentLength());
				childFileItem.setLength(
						davResources.get(i).isDirectory() ? "" : convertLength(davResources.get(i).getContentLength()));
				childFileItem.setPreviousName("");
				childFileItem.setDateModified(
						DateUtil.formatDate(davResources.get(i).getModified(), "yyyy-MM-dd HH:mm:ss"));
				childFileItem.setDateCreated(
						DateUtil.formatDate(davResources.get(i).getCreation(), "yyyy-MM-dd HH:mm:ss"));
				childFileItem.setHasChild(davResources.get(i).isDirectory());
				childFileItem.setIsFile(davResources.get(i).isDirectory() ? false : true);

				// A trailing numeric segment is not treated as an extension: 'photo.jpg' gives
				// 'jpg', but 'backup.2' gives '' because Integer.valueOf succeeds. The type is
				// stored with a leading dot, so a name without an extension gets '.'.
				String[] splits = davResources.get(i).getDisplayName().split("\\.");
				String type = "";
				if (splits.length > 1) {
					type = splits[splits.length - 1];
					try {
						Integer.valueOf(type);
						type = "";
					} catch (Exception ex) {
					}
				}

				childFileItem.setType("." + type);
				childFileItem.setId(davResources.get(i).getDisplayName());
				childFileItem.setParentId("");
				childFileItem.setTargetPath("");
				childFileItem.setFilterPath(davResources.get(i).getPath().replaceAll("//", "\\"));
				childFileItem.setFilterId("");
				childFileItem.setRenameFiles(new ArrayList<String>());
				childFileItem.setUploadFiles(new ArrayList<String>());
				childFileItem.setCaseSensitive(false);
				// The file-type label is the uppercased extension followed by a fixed suffix, and
				// folders get a fixed folder label.
				childFileItem.setFiletype(davResources.get(i).isDirectory() ? "文件夹" : (type.toUpperCase() + " 文件"));
				childFileItem.setFilesource("");
				childFileItem.setSearchString("");
				childFileItem.setShowHiddenItems(false);
				childFileItem.setData(null);
				childFileItem.setTargetData("");
				childFileItem.setPermission("");
				// identify and source record the child's index in the listing, starting at 1
				// because index 0 is cwd.
				childFileItem.setIdentify(i);
				childFileItem.setParam("");
				childFileItem.setSource(i);

				fileItems.add(childFileItem);
			}
			fileManagerRespond.setFiles(fileItems);
		}
		return fileManagerRespond;
	}

	/**
	 * Returns the share-group contents for option.username, parsed from the JSON string the share
	 * service sends. It returns null when no user has that name, when that user is not the
	 * logged-in one, or when the name differs from the record's username under exact comparison.
	 */
	@RequestMapping(value = "/showMyShareGroupContents", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public ShareFileListResult showMyShareGroupContents(@RequestBody ShareGroupManagerOption option)
			throws JsonProcessingException {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();
		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		WiseServer wiseServer = null;
		// The filter string selects users whose username equals the given one, and only the first
		// match is used.
		List<User> users = userManager.getByFilter("username#EQUAL#" + option.getUsername());
		if (users.size() > 0) {
			User user = users.get(0);
			if (!JWTHelper.isLoginUser(user.getId()) || !user.getUsername().equals(option.getUsername())) {
				return null;
			}
			Group group = groupManager.getById(user.getGroupId());
			// CloudUtils chooses the WiseServer from the user's group.
			wiseServer = CloudUtils.getPreferWiseServer(group);
			String response = wiseDiskHelper.showMyShareGroupContents(wiseServer, option.getUsername());
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(response,
					ShareFileListResult.class);
		}

		return null;
	}

	/**
	 * Shares a file with a share group the user belongs to. A user who fails the login check gets
	 * an 'Unauthorized' error in the body, while an unknown user or one with no share-group
	 * membership gets null.
	 */
	@PostMapping("/shareFileToShareGroup")
	@ResponseBody
	public FileManagerRespond shareFileToShareGroup(@RequestBody ShareGroupManagerOption option)
			throws JsonProcessingException {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();
		fileManagerRespond.setError("");
		fileManagerRespond.setFiles(new ArrayList<>());

		WiseServer wiseServer = null;
		List<User> users = userManager.getByFilter("username#EQUAL#" + option.getUsername());
		if (users.size() > 0) {
			User user = users.get(0);
			if (!JWTHelper.isLoginUser(user.getId()) || !user.getUsername().equals(option.getUsername())) {
				fileManagerRespond.setError("Unauthorized");
				return fileManagerRespond;
			}
			Group group = groupManager.getById(user.getGroupId());
			wiseServer = CloudUtils.getPreferWiseServer(group);
			// Only the first membership is used, so a user in several share groups always shares
			// into the one listed first.
			List<ShareGroupUser> shareGroupUsers = shareGroupUserManager.getByFilter("userId#EQUAL#" + user.getId());
			if (shareGroupUsers.isEmpty()) {
				return null;
			}
			ShareGroup shareGroup = shareGroupManager
					.getByFilter("id#EQUAL#" + shareGroupUsers.get(0).getShareGroupId()).get(0);
			wiseDiskHelper.shareFileToShareGroup(wiseServer, option.getUsername(), shareGroup.getName(),
					option.getLimits(), option.getFilename());
			return fileManagerRespond;
		}

		return null;
	}

	/**
	 * Removes a file's sharing from the user's first share group and returns the share service's
	 * reply string as the body; it returns null under the same conditions as the other share
	 * endpoints.
	 */
	@RequestMapping(value = "/removeShareFileToShareGroup", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public String removeShareFileToShareGroup(@RequestBody ShareGroupManagerOption option)
			throws JsonProcessingException {
		FileManagerRespond fileManagerRespond = new FileManagerRespond();
		fileManagerRespond.setError("");
		FileItem fileItem = new FileItem();
		fileItem.setName(option.getFilename());
		List<FileItem> fileItems = new ArrayList<>();
		fileItems.add(fileItem);
		fileManagerRespond.setFiles(fileItems);

		WiseServer wiseServer = null;
		List<User> users = userManager.getByFilter("username#EQUAL#" + option.getUsername());
		if (users.size() > 0) {
			User user = users.get(0);
			if (!JWTHelper.isLoginUser(user.getId()) || !user.getUsername().equals(option.getUsername())) {
				return null;
			}
			Group group = groupManager.getById(user.getGroupId());
			wiseServer = CloudUtils.getPreferWiseServer(group);
			List<ShareGroupUser> shareGroupUsers = shareGroupUserManager.getByFilter("userId#EQUAL#" + user.getId());
			if (shareGroupUsers.isEmpty()) {
				return null;
			}
			ShareGroup shareGroup = shareGroupManager
					.getByFilter("id#EQUAL#" + shareGroupUsers.get(0).getShareGroupId()).get(0);
			return wiseDiskHelper.removeShareFileToShareGroup(wiseServer, option.getUsername(),
					shareGroup.getName(), option.getFilename());
		}

		return null;
	}

}
