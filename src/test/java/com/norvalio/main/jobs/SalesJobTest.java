/*
 * Integration tests that seed accounts, orders, business flows, bills and resources through the
 * managers, then read them back over HTTP with the inherited call helper and JSON mapper. Each
 * test draws a random suffix so its rows can be told apart from rows other tests leave in the same
 * database. One test checks one day of distributor statistics, one checks handler lookup, the
 * contact mail and resource listing, and one drives a demo account from mail sending through
 * extension to release by SalesService.run. Inside each test the steps run in order, because later
 * assertions read state that earlier calls wrote.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderReqType;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.center.sales.SalesService;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.sales.AutoDemoManager;

/** Order operations /api/externalorder/*, operations statistics /api/operation/*, demo accounts /api/sales/*. */
class SalesJobTest extends ServiceTest {

	@Autowired
	private GroupManager groupManager;
	@Autowired
	private OrgManager orgManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private UserRoleManager userRoleManager;
	@Autowired
	private RoleManager roleManager;
	@Autowired
	private BusinessManager businessManager;
	@Autowired
	private GroupBusManager groupBusManager;
	@Autowired
	private ExternalOrderManager externalOrderManager;
	@Autowired
	private BusinessFlowManager businessFlowManager;
	@Autowired
	private WaterBillsManager waterBillsManager;
	@Autowired
	private PointsManager pointsManager;
	@Autowired
	private CardManager cardManager;
	@Autowired
	private VirtualMachineManager virtualMachineManager;
	@Autowired
	private UserVmManager userVmManager;
	@Autowired
	private PhysicsServerManager physicsServerManager;
	@Autowired
	private UserPhysicsServerManager userPhysicsServerManager;
	@Autowired
	private ExternalOrderResourceManager externalOrderResourceManager;
	@Autowired
	private AutoDemoManager autoDemoManager;
	@Autowired
	private SalesService salesService;

	/**
	 * Eight hex characters of a random UUID are enough to keep names from colliding across runs,
	 * for example "dist-" plus eight characters.
	 */
	private static String suffix() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Sends a GET with no body and parses the reply. Callers navigate the result with path, which
	 * returns a missing node instead of null, so a reply of the wrong shape fails as an assertion
	 * mismatch rather than a NullPointerException.
	 */
	private static JsonNode get(String path) throws Exception {
		return JSON.readTree(call(HttpMethod.GET, path, null).getBody());
	}

	/**
	 * The org is built after the group is saved because its path is "/" plus the id of the saved
	 * group and its owner field is that same id.
	 */
	private Group group(String name) {
		Group group = groupManager.saveOrUpdate(new Group(name, "sales tests", false, null, false, "single", new Date()));
		orgManager.saveOrUpdate(new Org("根部门", null, "/" + group.getId(), null, true, group.getId(), null, new Date(), new Date()));
		return group;
	}

	/**
	 * Fixed contact values are saved on every order, and the contact mail test later expects
	 * exactly this email and name back.
	 */
	private ExternalOrder order(String code, String sales, String account) {
		ExternalOrder order = new ExternalOrder();
		order.setCode(code);
		order.setSales(sales);
		order.setAccount(account);
		order.setCompany("ACME");
		order.setContact("Li");
		order.setEmail("li@mail.example");
		order.setCreateTime(new Date());
		return externalOrderManager.saveOrUpdate(order);
	}

	/**
	 * Saves one flow of the given request type against the order. The statistics endpoints are
	 * expected to count trial and recycle activity from these rows.
	 */
	private void flow(ExternalOrder order, ExternalOrderReqType type) {
		BusinessFlow flow = new BusinessFlow();
		flow.setExternalOrderId(order.getId());
		flow.setReqType(type);
		flow.setCreateTime(new Date());
		businessFlowManager.saveOrUpdate(flow);
	}

	@Test
	void salesStatisticsOfDistributorGroups() throws Exception {
		String s = suffix();
		Group distributor = group("dist-" + s);
		GroupBus bus = new GroupBus();
		bus.setGroupId(distributor.getId());
		// Links the group to the business looked up by that name, and saleGroups is then expected
		// to list the group. get(0) throws if the seed data has no such business.
		bus.setBusId(businessManager.getByFilter("name#EQUAL#资源分销业务").get(0).getId());
		groupBusManager.saveOrUpdate(bus);
		User seller = NetDiskJobTest.fixtureUser("sell-" + s, distributor.getId());
		User customer = NetDiskJobTest.fixtureUser("cust-" + s);
		// The seller belongs to the distributor group and the customer is the order's account, so
		// the customer's bills count toward that distributor.
		ExternalOrder order = order("SO-" + s, seller.getId(), customer.getId());
		flow(order, ExternalOrderReqType.TRIAL_REQ);
		flow(order, ExternalOrderReqType.TRIAL_RECYCLE_REQ);
		// Two spend bills and one income bill of 2.5 each give the daily sums checked below: spend
		// 2 × 2.5 = 5.0 and income 2.5.
		for (String ctype : new String[]{"spend", "spend", "income"}) {
			WaterBills bill = new WaterBills();
			bill.setUserId(customer.getId());
			bill.setCtype(ctype);
			bill.setMoney(2.5);
			bill.setCreateTime(new Date());
			waterBillsManager.saveOrUpdate(bill);
		}
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The range has the form groupId/yyyy-MM-dd 00:00:00/yyyy-MM-dd 23:59:59 and covers the
		// whole current day, so every row created above falls inside it.
		String range = distributor.getId() + "/" + day + " 00:00:00/" + day + " 23:59:59";

		assertTrue(get("/api/operation/saleGroups").path("data").toString().contains(distributor.getId()));

		JsonNode sums = get("/api/operation/getSumWaterbillsByType/" + range).path("data");
		// Each series is keyed by the formatted day. The third argument prints the whole sums node
		// when the check fails.
		assertEquals(5.0, sums.path("waterBills_spend").path(day).asDouble(), sums.toString());
		assertEquals(2.5, sums.path("waterBills_income").path(day).asDouble());
		// The single TRIAL_REQ flow counts as one trial user. Nothing records a formal conversion,
		// so the formal count for the day is 0.
		assertEquals(1, sums.path("users_trial").path(day).asInt());
		assertEquals(0, sums.path("users_formal").path(day).asInt());

		JsonNode used = get("/api/operation/getUseUserData/" + range).path("data");
		assertEquals(2, used.size(), used.toString());
		JsonNode recycled = get("/api/operation/getRecycledData/" + range).path("data");
		// The recycled entry must name the customer as account and carry this order's id, which
		// ties it to the TRIAL_RECYCLE_REQ flow recorded above.
		assertEquals(customer.getId(), recycled.get(0).path("account").asText(), recycled.toString());
		assertEquals(order.getId(), recycled.get(0).path("orderId").asText());

		// The configured desktop performance report URL is read back verbatim from the monitorUrls
		// data.
		assertEquals("http://127.0.0.1:8111/graph", get("/api/operation/monitorUrls").path("data").path("desktop_perf_report").asText());
	}

	@Test
	void orderContactsHandlersAndResources() throws Exception {
		String s = suffix();
		User operator = NetDiskJobTest.fixtureUser("op-" + s);
		// The operator gets the role found by that name. The handleUsers call below then expects
		// the operator's username under the key for the requested manager role name.
		userRoleManager.saveOrUpdate(new UserRole(operator.getId(), roleManager.getByFilter("name#EQUAL#运营人员").get(0).getId()));
		// The POST body is the list of role names. The reply data is an object keyed by those
		// names, and the unknown name "other" is expected to get no key at all.
		JsonNode handlers = JSON.readTree(call(HttpMethod.POST, "/api/externalorder/handleUsers", List.of("运营经理", "other")).getBody())
				.path("data");
		assertTrue(handlers.path("运营经理").toString().contains("\"op-" + s + "\""), "staff listed with the manager role");
		assertFalse(handlers.has("other"));

		User customer = NetDiskJobTest.fixtureUser("res-" + s);
		// This order has no sales user. Only its account and the fixed contact fields matter here.
		ExternalOrder order = order("CO-" + s, null, customer.getId());
		Points points = new Points();
		points.setOrderId(order.getId());
		points = pointsManager.saveOrUpdate(points);
		Card card = new Card();
		card.setPointsId(points.getId());
		// The card points to the points row, which points to the order, so the contact lookup by
		// card id is expected to go card, then points, then order, and return the order's email
		// and contact.
		card = cardManager.saveOrUpdate(card);
		JsonNode contact = get("/api/externalorder/contactMail?cardId=" + card.getId()).path("data");
		assertEquals("li@mail.example", contact.path("email").asText());
		assertEquals("Li", contact.path("user").asText());

		VirtualMachine vm = new VirtualMachine();
		vm.setName("vm-" + s);
		vm = virtualMachineManager.saveOrUpdate(vm);
		UserVm userVm = new UserVm();
		userVm.setUserId(customer.getId());
		userVm.setVmId(vm.getId());
		userVm = userVmManager.saveOrUpdate(userVm);
		ExternalOrderResource resource = new ExternalOrderResource();
		resource.setUserResourceId(userVm.getId());
		resource.setOrderDetailId("detail-" + s);
		// The VM grant gets an order resource keyed by the UserVm id, while the physical server
		// grant below gets none. This is why only the VM reports a detail id.
		externalOrderResourceManager.saveOrUpdate(resource);
		PhysicsServer server = new PhysicsServer();
		server.setHostName("host-" + s);
		server = physicsServerManager.saveOrUpdate(server);
		UserPhysicsServer userServer = new UserPhysicsServer();
		userServer.setUserId(customer.getId());
		userServer.setAppServerId(server.getId());
		userPhysicsServerManager.saveOrUpdate(userServer);

		JsonNode res = get("/api/externalorder/orderUserRes?accountId=" + customer.getId()).path("data");
		assertEquals("vm-" + s, res.path("vms").get(0).path("name").asText(), res.toString());
		assertEquals("detail-" + s, res.path("vms").get(0).path("orderResId").asText());
		assertEquals("host-" + s, res.path("phyServers").get(0).path("name").asText());
		// With no order resource recorded for the server grant, orderResId comes back as empty
		// text.
		assertEquals("", res.path("phyServers").get(0).path("orderResId").asText());
		// an account id that is a group collects the resources of its users
		String groupRes = get("/api/externalorder/orderUserRes?accountId=" + customer.getGroupId()).path("data").toString();
		assertTrue(groupRes.contains("vm-" + s) && groupRes.contains("host-" + s), groupRes);
	}

	@Test
	void demoAccountMailAndExtension() throws Exception {
		String s = suffix();
		Group group = group("demo-" + s);
		AutoDemo demo = new AutoDemo();
		demo.setGroupId(group.getId());
		demo.setUsername("demo" + s);
		demo.setPassword("Demo#" + s);
		demo.setAlias("Demo");
		demo.setEmail("demo" + s + "@mail.example");
		// 86400000 ms is one day, so the demo window starts tomorrow and ends the day after.
		demo.setStartTime(new Date(System.currentTimeMillis() + 86400000L));
		demo.setEndTime(new Date(System.currentTimeMillis() + 2 * 86400000L));
		demo.setStartMailTime(12L);
		demo.setDestroy(false);
		demo.setStartMail(false);
		demo.setEndMail(false);
		demo.setHasDestroy(true);
		demo = autoDemoManager.saveOrUpdate(demo);

		// The mail endpoint replies with a fixed message. Afterwards the demo row has startMail
		// set and a userId pointing to a newly created user, which the next lines check.
		assertEquals("邮件已发送！", get("/api/sales/autoDemo/accountMail/" + demo.getId()).path("msg").asText());
		AutoDemo sent = autoDemoManager.getById(demo.getId());
		assertTrue(sent.getStartMail());
		User account = userManager.getById(sent.getUserId());
		assertEquals("demo" + s, account.getUsername(), "the demo account was created");

		Properties props = new Properties();
		Store store = Session.getInstance(props).getStore("imap");
		// Reads the demo address's mailbox on the local IMAP test server at port 3143. The random
		// suffix gives a fresh address, so exactly one mail is expected.
		store.connect("127.0.0.1", 3143, "demo" + s + "@mail.example", "any");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		Message[] mails = inbox.getMessages();
		assertEquals(1, mails.length);
		assertEquals("[no-reply]设计仿真云 - 测试账号创建提醒", mails[0].getSubject());
		String body = mails[0].getContent().toString();
		// The mail body must carry both the username and the plain password set on the demo.
		assertTrue(body.contains("demo" + s) && body.contains("Demo#" + s), body);
		store.close();

		// a past end time is stored but keeps the account released; a future one brings it back
		long past = System.currentTimeMillis() - 3600000L;
		JsonNode extended = get("/api/sales/autoDemo/extend/" + demo.getId() + "/" + past).path("data");
		// Both sides are cut to whole seconds before comparing, so the check still holds if the
		// stored time loses milliseconds.
		assertEquals(past / 1000, autoDemoManager.getById(demo.getId()).getEndTime().getTime() / 1000);
		assertTrue(extended.path("hasDestroy").asBoolean());
		// Seven days ahead. This end time is expected to clear hasDestroy again.
		long future = System.currentTimeMillis() + 7 * 86400000L;
		extended = get("/api/sales/autoDemo/extend/" + demo.getId() + "/" + future).path("data");
		assertFalse(extended.path("hasDestroy").asBoolean());

		// the demo task keeps a demo that has not ended and releases one that ended over an hour ago
		salesService.run();
		// With the end time still seven days away, the first run leaves the demo unreleased.
		assertFalse(autoDemoManager.getById(demo.getId()).getHasDestroy());
		get("/api/sales/autoDemo/extend/" + demo.getId() + "/" + (System.currentTimeMillis() - 2 * 3600000L));
		salesService.run();
		assertTrue(autoDemoManager.getById(demo.getId()).getHasDestroy());
	}
}
