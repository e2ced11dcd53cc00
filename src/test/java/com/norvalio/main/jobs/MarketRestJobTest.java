/*
 * Tests the /api/market endpoints for uploading, downloading, saving to a disk and rating models,
 * using accounts, billing records and a WebDAV share. model() uploads a file as the owner and
 * files it as a ShareModel with a group price of 3 and a global price of 7. A download or disk
 * save charges the buyer that price and credits the owner, so each balance check follows from the
 * prices and the starting balance. Calls without an explicit token use the admin's token.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.market.DownloadWaterBillsManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/** The model market /api/market/*: upload, buy and download, save to the buyer's disk, rate. */
class MarketRestJobTest extends ServiceTest {

	@Autowired
	private ShareModelManager shareModelManager;
	@Autowired
	private AccountManager accountManager;
	@Autowired
	private WaterBillsManager waterBillsManager;
	@Autowired
	private DownloadWaterBillsManager downloadWaterBillsManager;

	private static String suffix() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	private double balance(String userId) {
		// This takes the user's first account and throws if the user has none.
		return accountManager.getByFilter("targetId#EQUAL#" + userId).get(0).getBalance();
	}

	/**
	 * The new account has no id, so saveOrUpdate creates it with the given balance.
	 */
	private void account(String userId, double balance) {
		Account account = new Account();
		account.setTargetId(userId);
		account.setBalance(balance);
		accountManager.saveOrUpdate(account);
	}

	private static String token(User user) throws Exception {
		return login(user.getUsername(), NetDiskJobTest.PASSWORD).path("atoken").asText();
	}

	/** Uploads a model file into the market's space and files it as a shared model. */
	private ShareModel model(User owner, String globalTreeId, String groupTreeId) throws Exception {
		// The /MySpace/ folder must exist on the share before the upload writes into it.
		NetDiskJobTest.davFolder("/MySpace/");
		// The upload answers with data.path, the file's location, which becomes the model's
		// location.
		JsonNode up = JSON.readTree(call(HttpMethod.POST, "/api/market/Upload/" + owner.getId(),
				NetDiskJobTest.filePart("file", "part-" + suffix() + ".stp", "solid model")).getBody());
		assertTrue(up.path("success").asBoolean(), up.toString());
		ShareModel model = new ShareModel();
		model.setUserId(owner.getId());
		model.setTitle("bracket");
		model.setLocation(up.path("data").path("path").asText());
		model.setShareGroupMoney(3.0);
		model.setShareGlobalMoney(7.0);
		model.setGlobalTreeId(globalTreeId);
		model.setGroupTreeId(groupTreeId);
		model.setCreateTime(new Date());
		return shareModelManager.saveOrUpdate(model);
	}

	@Test
	void buyDownloadSaveAndRate() throws Exception {
		String s = suffix();
		User owner = NetDiskJobTest.fixtureUser("mk-owner-" + s);
		User buyer = NetDiskJobTest.fixtureUser("mk-buyer-" + s);
		account(buyer.getId(), 10.0);
		// Global tree "-1" with a real group tree marks a group share, so downloads charge the
		// group price of 3.
		ShareModel model = model(owner, "-1", "tree-" + s);
		assertTrue(model.getLocation().startsWith("/MySpace/mk-owner-" + s + "/part-"), model.getLocation());

		byte[] file = HTTP.getForObject(url("/api/market/Download/" + model.getId() + "/" + buyer.getId()), byte[].class);
		assertArrayEquals("solid model".getBytes(StandardCharsets.UTF_8), file);
		// 10 minus the group price of 3 leaves 7.
		assertEquals(7.0, balance(buyer.getId()), "group price paid");
		// The owner had no account; one is opened holding the income of 3.
		assertEquals(3.0, balance(owner.getId()), "owner's account opened with the income");
		assertEquals(1, shareModelManager.getById(model.getId()).getDownload());
		assertEquals(1, downloadWaterBillsManager.getByFilter("modelId#EQUAL#" + model.getId()).size());
		// Each download writes two billing records sharing one description: income for the owner
		// and spend for the buyer; "_&_" joins the two filter conditions.
		assertEquals(List.of("income", "spend"), waterBillsManager.getByFilter("descri#EQUAL#下载模型：bracket_&_userId#IN#"
				+ owner.getId() + "," + buyer.getId()).stream().map(w -> w.getCtype()).sorted().toList());

		String folder = "/MySpace/" + buyer.getUsername() + "/models";
		JsonNode saved = JSON.readTree(call(token(buyer), HttpMethod.GET, "/api/market/DiskSave/" + model.getId() + "/"
				+ NetDiskJobTest.pathSegment(folder) + "/" + buyer.getId(), null).getBody());
		assertEquals("文件转存成功！", saved.path("msg").asText(), saved.toString());
		// Saving to the disk charges the group price again: 7 minus 3 is 4.
		assertEquals(4.0, balance(buyer.getId()));
		Sardine dav = SardineFactory.begin();
		// The copy sits in the target folder under the model's file name; lastIndexOf keeps the
		// leading slash of that name.
		String copy = SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + folder
				+ model.getLocation().substring(model.getLocation().lastIndexOf("/"));
		assertArrayEquals("solid model".getBytes(StandardCharsets.UTF_8), dav.get(copy).readAllBytes());
		dav.shutdown();

		JsonNode starred = JSON.readTree(call(HttpMethod.GET, "/api/market/star/" + model.getId() + "/4.5", null).getBody());
		// On the first rating of 4.5, starSum is 4.5 and starCount is 1.
		assertEquals(4.5, starred.path("data").path("starSum").asDouble());
		assertEquals(1, starred.path("data").path("starCount").asInt());
	}

	@Test
	void pricesAndRefusals() throws Exception {
		String s = suffix();
		User owner = NetDiskJobTest.fixtureUser("mp-owner-" + s);
		User buyer = NetDiskJobTest.fixtureUser("mp-buyer-" + s);
		User newcomer = NetDiskJobTest.fixtureUser("mp-new-" + s);
		// With a real global tree and group tree "-1", this model is charged at the global price
		// of 7.
		ShareModel global = model(owner, "tree-" + s, "-1");

		// shared only to the global tree: the global price
		account(buyer.getId(), 8.0);
		HTTP.getForObject(url("/api/market/Download/" + global.getId() + "/" + buyer.getId()), byte[].class);
		// 8 minus 7 leaves 1.
		assertEquals(1.0, balance(buyer.getId()));
		// too little left: refused, nothing debited
		assertEquals(500, call(HttpMethod.GET, "/api/market/Download/" + global.getId() + "/" + buyer.getId(), null).getStatusCodeValue());
		assertEquals(1.0, balance(buyer.getId()));
		JsonNode poor = JSON.readTree(call(token(buyer), HttpMethod.GET, "/api/market/DiskSave/" + global.getId() + "/"
				+ NetDiskJobTest.pathSegment("/MySpace/x") + "/" + buyer.getId(), null).getBody());
		// The disk save refuses on the same low balance with a message instead.
		assertEquals("账户余额不足，文件下载失败！", poor.path("msg").asText());
		// no account yet: an empty one is opened and the download refused
		assertEquals(500, call(HttpMethod.GET, "/api/market/Download/" + global.getId() + "/" + newcomer.getId(), null).getStatusCodeValue());
		// The newcomer's account now exists with a balance of 0.
		assertEquals(0.0, balance(newcomer.getId()));

		// a model copied from the user's own disk; names leaving the temp folder are refused
		NetDiskJobTest.davFolder("/MySpace/" + owner.getUsername() + "/");
		SardineFactory.begin().put(SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + "/MySpace/" + owner.getUsername()
				+ "/mine.stp", "from disk".getBytes(StandardCharsets.UTF_8));
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("userId", owner.getId());
		form.add("fileName", "mine.stp");
		form.add("filePath", "/MySpace/" + owner.getUsername() + "/mine.stp");
		String ownerToken = token(owner);
		JsonNode copied = JSON.readTree(call(ownerToken, HttpMethod.POST, "/api/market/WisediskUpload", form).getBody());
		// The copied file is renamed to a 36-character UUID with its original .stp extension.
		assertTrue(copied.path("data").path("path").asText().matches("/MySpace/" + owner.getUsername() + "/[0-9a-f-]{36}\\.stp"),
				copied.toString());
		// set replaces the fileName value, leaving the user and path unchanged.
		form.set("fileName", "../escape.stp");
		assertEquals("文件名不合法，上传失败", JSON.readTree(call(ownerToken, HttpMethod.POST, "/api/market/WisediskUpload", form).getBody())
				.path("msg").asText());
	}

	@Test
	void anotherUsersDiskIsRefused() throws Exception {
		String s = suffix();
		User owner = NetDiskJobTest.fixtureUser("mr-owner-" + s);
		User buyer = NetDiskJobTest.fixtureUser("mr-buyer-" + s);
		account(buyer.getId(), 10.0);
		ShareModel model = model(owner, "-1", "tree-" + s);
		NetDiskJobTest.davFolder("/MySpace/" + buyer.getUsername() + "/");
		SardineFactory.begin().put(SpringContextHelper.getBean(SystemConfig.class).getWebDAV() + "/MySpace/" + buyer.getUsername()
				+ "/theirs.stp", "buyer's own".getBytes(StandardCharsets.UTF_8));

		// the admin's token naming the buyer: nothing is read from or saved to the buyer's disk, nothing is charged
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("userId", buyer.getId());
		form.add("fileName", "theirs.stp");
		form.add("filePath", "/MySpace/" + buyer.getUsername() + "/theirs.stp");
		// The admin's token names the buyer's userId, and the answer carries code 401 in its body.
		JsonNode copied = JSON.readTree(call(HttpMethod.POST, "/api/market/WisediskUpload", form).getBody());
		assertEquals(401, copied.path("code").asInt(), copied.toString());
		JsonNode saved = JSON.readTree(call(HttpMethod.GET, "/api/market/DiskSave/" + model.getId() + "/"
				+ NetDiskJobTest.pathSegment("/MySpace/" + buyer.getUsername()) + "/" + buyer.getId(), null).getBody());
		assertEquals(401, saved.path("code").asInt(), saved.toString());
		// The buyer's balance is still the starting 10.
		assertEquals(10.0, balance(buyer.getId()));
	}
}
