package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.center.product.vm.actions.RequestVmAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

/**
 * Wraps the WiseOS REST calls for resource status and for adding or removing app servers. Every
 * call sends the caller's token in the PARA_ATOKEN header. Every call returns null, never an
 * exception, when no address is available or the request fails.
 */
@Component
public class WiseOSHelper {

	private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

	private String ADD_APPSERVER_FORMAT = "%s/api/v1/rdapps/addCollectionHost";
	private String DEL_APPSERVER_FORMAT = "%s/api/v1/rdapps/removeCollectionHost/%d";

	/**
	 * The token goes into this query string as atoken and is also sent in the PARA_ATOKEN header,
	 * so both carry the same value.
	 */
	private String RESOURCE_STATE_FORMAT = "%s/api/v1/common/resource-status?userName=%s&startTime=%s&endTime=%s&atoken=%s";

	private HttpUtils httpUtils = new HttpUtils();
	
	/**
	 * Unknown response fields are ignored rather than failing deserialization. The same annotation
	 * on the other DTOs below serves the same purpose. The no-arg constructor and setters are what
	 * Jackson uses to fill it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NomalResult {
		private boolean success;
		private String msg;
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
		public NomalResult() {
		}
		
		public NomalResult(boolean success, String msg) {
			this.success = success;
			this.msg = msg;
		}
	}
	
	/**
	 * Response envelope for the resource-status call. Check success before reading data, since
	 * data can be null when the call reports failure or the field is absent.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ResourceStateResult {
		private StateObject data;
		private boolean success;
		private String msg;
		
		public StateObject getData() {
			return data;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public void setData(StateObject data) {
			this.data = data;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
		public ResourceStateResult() {
		}
		
		public ResourceStateResult(StateObject data, boolean success, String msg) {
			this.data = data;
			this.success = success;
			this.msg = msg;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StateObject {
		/**
		 * These lists have no default, so any one of them is null when the response omits it.
		 * Callers must null-check each before iterating.
		 */
		private List<VmStateLog> vmConnections;
		private List<AppStateLog> appConnections;
		private List<DesktopStateLog> desktopConnections;
		
		public List<VmStateLog> getVmConnections() {
			return vmConnections;
		}
		
		public List<AppStateLog> getAppConnections() {
			return appConnections;
		}
		
		public List<DesktopStateLog> getDesktopConnections() {
			return desktopConnections;
		}
		
		public void setVmConnections(List<VmStateLog> vmConnections) {
			this.vmConnections = vmConnections;
		}
		
		public void setAppConnections(List<AppStateLog> appConnections) {
			this.appConnections = appConnections;
		}
		
		public void setDesktopConnections(List<DesktopStateLog> desktopConnections) {
			this.desktopConnections = desktopConnections;
		}
		
		public StateObject() {
		}
		
		public StateObject(List<VmStateLog> vmConnections, List<AppStateLog> appConnections, List<DesktopStateLog> desktopConnections) {
			this.vmConnections = vmConnections;
			this.appConnections = appConnections;
			this.desktopConnections = desktopConnections;
		}

		
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class VmStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long vmId;
		/**
		 * Start and end times are kept as the raw strings from the response and are not parsed
		 * here.
		 */
		private String startTime;
		private String endTime;
		private String vmIp;
		private String vmName;
		
		public long getLogId() {
			return logId;
		}
		
		public String getUser() {
			return user;
		}
		
		public String getClientHostName() {
			return clientHostName;
		}
		
		public long getVmId() {
			return vmId;
		}
		
		public String getStartTime() {
			return startTime;
		}
		
		public String getEndTime() {
			return endTime;
		}
		
		public String getVmIp() {
			return vmIp;
		}
		
		public String getVmName() {
			return vmName;
		}
		
		public void setLogId(long logId) {
			this.logId = logId;
		}
		
		public void setUser(String user) {
			this.user = user;
		}
		
		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}
		
		public void setVmId(long vmId) {
			this.vmId = vmId;
		}
		
		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}
		
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		public void setVmIp(String vmIp) {
			this.vmIp = vmIp;
		}
		
		public void setVmName(String vmName) {
			this.vmName = vmName;
		}
		
		public VmStateLog() {
		}
		
		public VmStateLog(long logId, String user, String clientHostName, long vmId, String startTime, String endTime, String vmIp, String vmName) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.vmId = vmId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.vmIp = vmIp;
			this.vmName = vmName;
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DesktopStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long desktopId;
		private long poolId;
		private String startTime;
		private String endTime;
		private String desktopName;

		public long getLogId() {
			return logId;
		}

		public String getUser() {
			return user;
		}

		public String getClientHostName() {
			return clientHostName;
		}

		public long getDesktopId() {
			return desktopId;
		}

		public long getPoolId() {
			return poolId;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public String getDesktopName() {
			return desktopName;
		}

		public void setLogId(long logId) {
			this.logId = logId;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}

		public void setDesktopId(long desktopId) {
			this.desktopId = desktopId;
		}

		public void setPoolId(long poolId) {
			this.poolId = poolId;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setDesktopName(String desktopName) {
			this.desktopName = desktopName;
		}

		public DesktopStateLog() {
		}

		public DesktopStateLog(long logId, String user, String clientHostName, long desktopId, long poolId, String startTime,
				String endTime, String desktopName) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.desktopId = desktopId;
			this.poolId = poolId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.desktopName = desktopName;
		}

	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AppStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long appId;
		private String startTime;
		private String endTime;
		private String appDisplayName;
		private String appAlias;

		public long getLogId() {
			return logId;
		}

		public String getUser() {
			return user;
		}

		public String getClientHostName() {
			return clientHostName;
		}

		public long getAppId() {
			return appId;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public String getAppDisplayName() {
			return appDisplayName;
		}

		public String getAppAlias() {
			return appAlias;
		}

		public void setLogId(long logId) {
			this.logId = logId;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}

		public void setAppId(long appId) {
			this.appId = appId;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setAppDisplayName(String appDisplayName) {
			this.appDisplayName = appDisplayName;
		}

		public void setAppAlias(String appAlias) {
			this.appAlias = appAlias;
		}

		public AppStateLog() {
		}

		public AppStateLog(long logId, String user, String clientHostName, long appId, String startTime, String endTime,
				String appDisplayName, String appAlias) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.appId = appId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.appDisplayName = appDisplayName;
			this.appAlias = appAlias;
		}

	}

	/**
	 * Fetches connection logs for VMs, apps and desktops over a time window. Returns null when no
	 * address is available or the call throws. It can also return null when the response has no
	 * body.
	 */
	public ResourceStateResult getResourceStatus(AccessMode accessMode, WiseServer server, String username, DateTime startTime, DateTime endTime, String token) {
		logger.info("WiseOS 环境 {} 获取资源使用状态中...", server.getName());

		// With no address, no request is made, and the result is indistinguishable from a failed
		// call.
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		// A null username, startTime or endTime becomes an empty query value. The token has no
		// such default. Times use the pattern yyyy-MM-dd HH:mm:ss, which gives a 19-character,
		// second-precision value with no zone offset. It is rendered in each DateTime's own zone,
		// so both bounds should share a zone.
		String url = this.httpUtils.schemaWrapper(String.format(RESOURCE_STATE_FORMAT, address, 
				username == null ? "" : username, 
						startTime == null ? "" : startTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")),
								endTime == null ? "" : endTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")),
										token));

		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// The entity is what carries the token header on the GET. Its string body is not read by
		// the code here.
		HttpEntity<String> request = new HttpEntity<String>("parameters", headers);

		// Any exception thrown while building the template or performing the exchange is caught.
		// Only its message is logged, and the method falls through to return null.
		try {
			ResponseEntity<ResourceStateResult> response = this.httpUtils.getRestTemplateInstance(url)
					.exchange(url, HttpMethod.GET, request, ResourceStateResult.class);
			logger.info("WiseOS 环境 {} 获取资源使用状态成功！", server.getName());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 获取资源使用状态失败：{}", server.getName(), e.getMessage());
		}

		return null;
	}
	
	/**
	 * Describes a collection host for WiseOS. Boolean and Long wrappers let isPrivate and id stay
	 * null when a response leaves them out.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AddAppServerPayload {
		private String collectionHostIp;
		private String collectionHostName;
		private String collectionHostOs;
		private String collectionHostPassword;
		private String collectionHostType;
		private String collectionHostUserName;
		
		private String status;
		private Boolean isPrivate;
		private Long id;
		
		public String getCollectionHostIp() {
			return collectionHostIp;
		}
		
		public String getCollectionHostName() {
			return collectionHostName;
		}
		
		public String getCollectionHostOs() {
			return collectionHostOs;
		}
		
		public String getCollectionHostPassword() {
			return collectionHostPassword;
		}
		
		public String getCollectionHostType() {
			return collectionHostType;
		}
		
		public String getCollectionHostUserName() {
			return collectionHostUserName;
		}
		
		public void setCollectionHostIp(String collectionHostIp) {
			this.collectionHostIp = collectionHostIp;
		}
		
		public void setCollectionHostName(String collectionHostName) {
			this.collectionHostName = collectionHostName;
		}
		
		public void setCollectionHostOs(String collectionHostOs) {
			this.collectionHostOs = collectionHostOs;
		}
		
		public void setCollectionHostPassword(String collectionHostPassword) {
			this.collectionHostPassword = collectionHostPassword;
		}
		
		public void setCollectionHostType(String collectionHostType) {
			this.collectionHostType = collectionHostType;
		}
		
		public void setCollectionHostUserName(String collectionHostUserName) {
			this.collectionHostUserName = collectionHostUserName;
		}
		
		public String getStatus() {
			return status;
		}
		
		public Boolean getIsPrivate() {
			return isPrivate;
		}
		
		public Long getId() {
			return id;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public void setIsPrivate(Boolean isPrivate) {
			this.isPrivate = isPrivate;
		}
		
		public void setId(Long id) {
			this.id = id;
		}
		
		public AddAppServerPayload() {
		}
		
		public AddAppServerPayload(String collectionHostIp, String collectionHostName, String collectionHostOs, String collectionHostPassword,
				String collectionHostType, String collectionHostUserName, String status, Boolean isPrivate, Long id) {
			
			this.collectionHostIp = collectionHostIp;
			this.collectionHostName = collectionHostName;
			this.collectionHostOs = collectionHostOs;
			this.collectionHostPassword = collectionHostPassword;
			this.collectionHostType = collectionHostType;
			this.collectionHostUserName = collectionHostUserName;
			this.status = status;
			this.isPrivate = isPrivate;
			this.id = id;
		}
	};
	
	/**
	 * Response envelope for adding an app server. data echoes the host record as WiseOS returns
	 * it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AddAppServerToWiseOSResult {
		private AddAppServerPayload data;
		private boolean success;
		private String msg;
		
		public AddAppServerPayload getData() {
			return data;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public void setData(AddAppServerPayload data) {
			this.data = data;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
		public AddAppServerToWiseOSResult() {
		}
		
		public AddAppServerToWiseOSResult(AddAppServerPayload data, boolean success, String msg) {
			this.data = data;
			this.success = success;
			this.msg = msg;
		}
	}
	
	/**
	 * Registers payload's host with WiseOS and returns the parsed envelope. Returns null when no
	 * address is available or the post throws. payload must be non-null, because its IP is read
	 * for logging before anything else.
	 */
	public AddAppServerToWiseOSResult addAppServerToWiseOS(AccessMode accessMode, WiseServer server, String token, AddAppServerPayload payload) {
		logger.info("WiseOS 环境 {} 添加应用服务器 {} 中...", server.getName(), payload.getCollectionHostIp());
		
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		
		String url = this.httpUtils.schemaWrapper(String.format(ADD_APPSERVER_FORMAT, address));
		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// The JSON content type makes the map below go out as a JSON object with one key per
		// entry.
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Only these six keys are sent. The payload's status, isPrivate and id never reach WiseOS
		// from this method.
		Map<String, String> map = new HashMap<String, String>();
		map.put("collectionHostIp", payload.getCollectionHostIp());
		map.put("collectionHostName", payload.getCollectionHostName());
		map.put("collectionHostOs", payload.getCollectionHostOs());
		// The password is always sent empty and the user name always as "@". Whatever the payload
		// holds for these two fields is ignored.
		map.put("collectionHostPassword", "");
		map.put("collectionHostType", payload.getCollectionHostType());
		map.put("collectionHostUserName", "@");
		
		HttpEntity<Map<String,String>> request = new HttpEntity<Map<String,String>>(map, headers);
		
		try {
			ResponseEntity<AddAppServerToWiseOSResult> response = this.httpUtils.getRestTemplateInstance(url)
					.postForEntity(url, request, AddAppServerToWiseOSResult.class);
			logger.info("WiseOS 环境 {} 添加应用服务器 {} 成功!", server.getName(), payload.getCollectionHostIp());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 添加应用服务器 {} 失败：{}", new Object[] { server.getName(), payload.getCollectionHostIp(), e.getMessage()});
		}

		return null;
	}
	
	/**
	 * Removes appServer from WiseOS. Returns null when no address is available or the request
	 * throws. appServer and server must be non-null, since both names are read for logging first.
	 */
	public NomalResult deleteAppServerToWiseOS(AccessMode accessMode, WiseServer server, String token, com.norvalio.main.api.model.console.AppServer appServer) {
		logger.info("WiseOS 环境 {} 删除应用服务器 {} 中...", server.getName(), appServer.getName());
		
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		
		String url = this.httpUtils.schemaWrapper(String.format(DEL_APPSERVER_FORMAT, address, appServer.getName()));
		
		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// As in the status call, the entity exists to carry the token header.
		HttpEntity<String> request = new HttpEntity<String>("parameters", headers);
		
		// Failures are logged with the message only and turned into null. Callers must treat null
		// and a body with success false as separate outcomes.
		try {
			ResponseEntity<NomalResult> response = this.httpUtils.getRestTemplateInstance(url)
					.exchange(url, HttpMethod.DELETE, request, NomalResult.class);
			logger.info("WiseOS 环境 {} 删除应用服务器 {} 成功!", server.getName(), appServer.getName());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 删除应用服务器 {} 失败：{}", new Object[] { server.getName(), appServer.getName(), e.getMessage()});
		}

		return null;
	}
	
	/**
	 * decision is a primitive, so it reads false whenever the JSON leaves it out.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ApprovalPayload {
		private RequestPayload request;
		private boolean decision;
		private String message;
		
		public RequestPayload getRequest() {
			return request;
		}
		
		public boolean isDecision() {
			return decision;
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setRequest(RequestPayload request) {
			this.request = request;
		}
		
		public void setDecision(boolean decision) {
			this.decision = decision;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public ApprovalPayload() {
		}
		
		public ApprovalPayload(RequestPayload request, boolean decision, String message) {
			this.request = request;
			this.decision = decision;
			this.message = message;
		}
	}
	
	/**
	 * bussdata starts as an empty list, so a response without it yields an empty list rather than
	 * null. An explicit null from the constructor, the setter or the JSON still replaces it with
	 * null.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RequestPayload {
		private List<BussData> bussdata = new ArrayList<BussData>();
		/**
		 * approvaltime is kept as the raw string and not parsed.
		 */
		private String approvaltime;
		
		public List<BussData> getBussdata() {
			return bussdata;
		}
		
		public String getApprovaltime() {
			return approvaltime;
		}
		
		public void setBussdata(List<BussData> bussdata) {
			this.bussdata = bussdata;
		}
		
		public void setApprovaltime(String approvaltime) {
			this.approvaltime = approvaltime;
		}
		
		public RequestPayload() {
		}
		
		public RequestPayload(List<BussData> bussdata, String approvaltime) {
			this.bussdata = bussdata;
			this.approvaltime = approvaltime;
		}
		
	}
	
	/**
	 * Numeric fields are Integer so that values missing from the JSON stay null instead of
	 * becoming zero. Unboxing them without a check throws NullPointerException.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BussData {
		private Integer systemDataCenter;
		private String dataCenterName;
		private String storage;
		private Integer modelCpuCore;
		private Integer modelRamSize;
		private String comment;
		private String startTime;
		private String endTime;
		/**
		 * disks has no default and is null when absent, unlike bussdata above.
		 */
		private List<RequestVmAction.DiskSize> disks;
		
		public Integer getSystemDataCenter() {
			return systemDataCenter;
		}
		
		public String getDataCenterName() {
			return dataCenterName;
		}
		
		public String getStorage() {
			return storage;
		}
		
		public Integer getModelCpuCore() {
			return modelCpuCore;
		}
		
		public Integer getModelRamSize() {
			return modelRamSize;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getStartTime() {
			return startTime;
		}
		
		public String getEndTime() {
			return endTime;
		}
		
		public List<RequestVmAction.DiskSize> getDisks() {
			return disks;
		}
		
		public void setSystemDataCenter(Integer systemDataCenter) {
			this.systemDataCenter = systemDataCenter;
		}
		
		public void setDataCenterName(String dataCenterName) {
			this.dataCenterName = dataCenterName;
		}
		
		public void setStorage(String storage) {
			this.storage = storage;
		}
		
		public void setModelCpuCore(Integer modelCpuCore) {
			this.modelCpuCore = modelCpuCore;
		}
		
		public void setModelRamSize(Integer modelRamSize) {
			this.modelRamSize = modelRamSize;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
		
		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}
		
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		public void setDisks(List<RequestVmAction.DiskSize> disks) {
			this.disks = disks;
		}
		
		public BussData() {
		}
		
		public BussData(Integer systemDataCenter, String dataCenterName, String storage, Integer modelCpuCore, Integer modelRamSize, String comment,
				String startTime, String endTime, List<RequestVmAction.DiskSize> disks) {
			this.systemDataCenter = systemDataCenter;
			this.dataCenterName = dataCenterName;
			this.storage = storage;
			this.modelCpuCore = modelCpuCore;
			this.modelRamSize = modelRamSize;
			this.comment = comment;
			this.startTime = startTime;
			this.endTime = endTime;
			this.disks = disks;
		}
	}
}
