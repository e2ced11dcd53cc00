/*
 * Drives the billing GraphQL API through the inherited graphql helper and checks balances, water
 * bills, coupons, distributor income and generated account bills. A charge is created WAITING by
 * charge and moves a balance only once approve marks it APPROVED; balance reads the result back
 * for one target. Each test builds its own target id from unique, so records left in the shared
 * store by earlier runs do not match its filters. MONTH is the period that water bills written
 * during a run are compared against.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Billing accounts, charges and their approval, bills, water bills, income, coupons, strategies, bill templates. */
class AccountsJobTest extends ServiceTest {

	/**
	 * Current year and month in yyyy-MM form, computed once when the class loads; water bills
	 * written now are expected to carry this period, and createAccountBill is asked for it.
	 */
	static final String MONTH = new SimpleDateFormat("yyyy-MM").format(new Date());

	static String unique() {
		// The first eight characters of a random UUID are always hex digits, because its first
		// hyphen sits at index 8; they keep target ids and usernames apart between runs.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** A new user of the public-cloud group, made through createUser: id and username. */
	static JsonNode newUser() throws Exception {
		// Finds the group by its exact name so the new user joins it; the user is created with no
		// roles and no mail sent, and only id and username are asked back.
		String gid = graphql("{ groups(filterStr:\"name#EQUAL#公有云域\"){ id } }", null).path("groups").path(0).path("id").asText();
		return graphql("mutation($u:UserInput){ createUser(newUser:$u, roleIds:[], sendMail:false){ id username } }",
				Map.of("u", Map.of("username", "u" + unique(), "password", "Pass1234!", "groupId", gid))).path("createUser");
	}

	static JsonNode charge(String target, double balance, String type) throws Exception {
		// The charge starts WAITING, so the target's balance is untouched until approve is called;
		// type is SPEND or INCOME in the tests below.
		return graphql("mutation($a:AccountChargeInput){ createAccountCharge(accountCharge:$a){ id code approveType } }",
				Map.of("a", Map.of("targetId", target, "balance", balance, "chargeType", type, "chargeSoruce", "INNER", "approveType", "WAITING")))
				.path("createAccountCharge");
	}

	static JsonNode approve(String chargeId, String type) throws Exception {
		// The reply carries who approved and when, which the first test checks after APPROVED.
		return graphql("mutation($c:String,$t:ApproveType){ approveAccountCharge(accountChargeId:$c, approveType:$t){ approveType approverName approveTime } }",
				Map.of("c", chargeId, "t", type)).path("approveAccountCharge");
	}

	static double balance(String target) throws Exception {
		// asDouble gives 0.0 when the account or its balance field is missing.
		return graphql("query($u:String){ accountByUser(userid:$u){ balance } }", Map.of("u", target)).path("accountByUser").path("balance").asDouble();
	}

	@Test
	void approvedChargesMoveTheBalanceAndWriteWaterBills() throws Exception {
		String t = "acc-" + unique();
		// An account opened with 800 makes each step below traceable; a waiting spend still leaves
		// 800.
		graphql("mutation($a:AccountInput){ createAccount(account:$a){ id } }", Map.of("a", Map.of("targetId", t, "balance", 800)));
		JsonNode spend = charge(t, 300, "SPEND");
		// Charge codes are AC- followed by twelve digits, matched here as an 8-digit group and a
		// 4-digit group.
		assertTrue(spend.path("code").asText().matches("AC-\\d{8}\\d{4}"), spend.toString());
		assertEquals("WAITING", spend.path("approveType").asText());
		assertEquals(800.0, balance(t));

		// Approving the 300 spend takes 800 to 500 and records the approving user, admin, and a
		// time.
		JsonNode approved = approve(spend.path("id").asText(), "APPROVED");
		assertEquals("admin", approved.path("approverName").asText());
		assertFalse(approved.path("approveTime").isNull());
		assertEquals(500.0, balance(t));
		// An approved 300 income brings 500 back to 800; a declined 50 spend then leaves 800
		// unchanged.
		approve(charge(t, 300, "INCOME").path("id").asText(), "APPROVED");
		assertEquals(800.0, balance(t));
		assertEquals("DECLINE", approve(charge(t, 50, "SPEND").path("id").asText(), "DECLINE").path("approveType").asText());
		assertEquals(800.0, balance(t));

		// Only the two approved charges write water bills, each of 300; each bill's balance is the
		// balance after it, 500 after the spend and 800 after the income.
		JsonNode bills = graphql("query($u:String){ getWaterBillsByUser(userId:$u){ ctype money balance period } }", Map.of("u", t)).path("getWaterBillsByUser");
		assertEquals(2, bills.size(), bills.toString());
		for (JsonNode b : bills) {
			assertEquals(MONTH, b.path("period").asText());
			assertEquals(300.0, b.path("money").asDouble());
			assertEquals(b.path("ctype").asText().equals("spend") ? 500.0 : 800.0, b.path("balance").asDouble(), b.toString());
		}
		// a target without an account gets one opened below zero by a spend
		String fresh = "acc-" + unique();
		// Approving a spend for a target with no account yet leaves that account at 0 - 120 =
		// -120, found by filtering accounts on targetId.
		approve(charge(fresh, 120, "SPEND").path("id").asText(), "APPROVED");
		assertEquals(-120.0, graphql("query($f:String){ accounts(filterStr:$f){ balance } }", Map.of("f", "targetId#EQUAL#" + fresh)).path("accounts").path(0).path("balance").asDouble());
		// Also requires at least one strategy to exist, independent of the charges above.
		assertFalse(graphql("{ strategies { name products } }", null).path("strategies").isEmpty());
	}

	@Test
	void approvedCouponChargeIssuesACoupon() throws Exception {
		String t = "cpn-" + unique();
		// A coupon charge of face 50 limited to the month bill type; its code must start with CC-.
		JsonNode cc = graphql("mutation($c:CouponChargeInput){ createCouponCharge(couponCharge:$c){ id code } }",
				Map.of("c", Map.of("targetId", t, "face", 50, "billTypes", "month", "remark", "gift", "expireTime", "2099-01-01 00:00:00"))).path("createCouponCharge");
		assertTrue(cc.path("code").asText().startsWith("CC-"));
		// Declining the coupon charge issues no coupon, so the target's coupon list stays empty.
		graphql("mutation($c:String){ approveCouponCharge(aouponChargeId:$c, approveType:DECLINE){ id } }", Map.of("c", cc.path("id").asText()));
		assertTrue(graphql("query($u:String){ getCouponsByUser(userId:$u){ id } }", Map.of("u", t)).path("getCouponsByUser").isEmpty());
		// Approving the same charge afterwards issues exactly one active coupon whose money equals
		// the face, keeps billTypes and the expiry text as given, and writes an income water bill.
		graphql("mutation($c:String){ approveCouponCharge(aouponChargeId:$c, approveType:APPROVED){ id } }", Map.of("c", cc.path("id").asText()));
		JsonNode coupons = graphql("query($f:String){ coupons(filterStr:$f){ face money active billTypes descri exprieTime } }", Map.of("f", "targetId#EQUAL#" + t)).path("coupons");
		assertEquals(1, coupons.size());
		assertEquals(50.0, coupons.path(0).path("money").asDouble());
		assertTrue(coupons.path(0).path("active").asBoolean());
		assertEquals("month", coupons.path(0).path("billTypes").asText());
		assertEquals("2099-01-01 00:00:00", coupons.path(0).path("exprieTime").asText());
		JsonNode wb = graphql("query($u:String){ getWaterBillsByUser(userId:$u){ ctype money } }", Map.of("u", t)).path("getWaterBillsByUser");
		assertEquals("income", wb.path(0).path("ctype").asText());
	}

	@Test
	void distributorWaterBillsMoveTheIncome() throws Exception {
		String t = "inc-" + unique();
		// A mutable copy, because Map.of is immutable and the second call replaces ctype and money
		// in place with putAll while userId stays the same.
		Map<String, Object> bill = new HashMap<>(Map.of("userId", t, "ctype", "income", "money", 100));
		// Income of 100 on a fresh income record gives balance 100; a spend of 30 then gives 100 -
		// 30 = 70, which incomeByUser reports as well.
		assertEquals(100.0, graphql("mutation($w:DisWaterBillsInput){ createDisWaterBill(waterBill:$w){ balance } }", Map.of("w", bill)).path("createDisWaterBill").path("balance").asDouble());
		bill.putAll(Map.of("ctype", "spend", "money", 30));
		assertEquals(70.0, graphql("mutation($w:DisWaterBillsInput){ createDisWaterBill(waterBill:$w){ balance } }", Map.of("w", bill)).path("createDisWaterBill").path("balance").asDouble());
		assertEquals(70.0, graphql("query($u:String){ incomeByUser(userid:$u){ balance } }", Map.of("u", t)).path("incomeByUser").path("balance").asDouble());
	}

	@Test
	void accountBillSumsUsagePerResourceAndBillTypeAndListsTemplateItems() throws Exception {
		String user = newUser().path("id").asText();
		// A service item added to the new user's bill template; getServiceByUser must then list
		// exactly that one item.
		String item = graphql("mutation($s:ServiceItemInput){ createServiceItem(serviceItem:$s){ id } }",
				Map.of("s", Map.of("title", "support", "category", "service", "content", "7x24"))).path("createServiceItem").path("id").asText();
		JsonNode services = graphql("mutation($s:String,$u:String){ addTemplateServiceItem(serviceItemId:$s, userId:$u){ id title } }", Map.of("s", item, "u", user)).path("addTemplateServiceItem");
		assertEquals("support", services.path(0).path("title").asText());
		assertEquals(1, graphql("query($u:String){ getServiceByUser(userId:$u){ id } }", Map.of("u", user)).path("getServiceByUser").size());
		// Three usage rows: resource r1 twice as month (1.5 and 2.0) and once as demand (3.0), all
		// under resource name app.
		for (Object[] w : new Object[][]{{"r1", "month", 1.5}, {"r1", "month", 2.0}, {"r1", "demand", 3.0}}) {
			graphql("mutation($w:WaterBillsInput){ createWaterBill(waterBill:$w){ id } }", Map.of("w", Map.of("userId", user, "period", MONTH,
					"userResourceId", w[0], "billType", w[1], "money", w[2], "resourceName", "app", "ctype", "spend")));
		}
		approve(charge(user, 10, "INCOME").path("id").asText(), "APPROVED"); // a manual entry, not usage
		// The bill sums usage per resource name and bill type: app/month is 1.5 + 2.0 = 3.5 and
		// app/demand is 3.0, the template item appears with price 0.0, and the approved income
		// adds no row, so there are three rows.
		JsonNode bills = graphql("mutation($a:String,$p:String){ createAccountBill(accountId:$a, period:$p){ productName ctype price } }",
				Map.of("a", user, "p", MONTH)).path("createAccountBill");
		Map<String, Double> prices = new HashMap<>();
		// Keys are productName/ctype, so every row and its price are checked with one map
		// comparison.
		bills.forEach(b -> prices.put(b.path("productName").asText() + "/" + b.path("ctype").asText(), b.path("price").asDouble()));
		assertEquals(Map.of("support/预付费", 0.0, "app/month", 3.5, "app/demand", 3.0), prices);
		// generating again rebuilds instead of adding
		assertEquals(3, graphql("mutation($a:String,$p:String){ createAccountBill(accountId:$a, period:$p){ id } }", Map.of("a", user, "p", MONTH)).path("createAccountBill").size());
		// Listing with the same start and end month returns those three rows once, not six.
		assertEquals(3, graphql("query($u:String,$p:String){ accountBills(userId:$u, starttime:$p, endtime:$p){ id } }", Map.of("u", user, "p", MONTH)).path("accountBills").size());
		// a start month after the end month lists the end month only
		assertEquals(3, graphql("query($u:String,$s:String,$p:String){ accountBills(userId:$u, starttime:$s, endtime:$p){ id } }",
				Map.of("u", user, "s", "2999-01", "p", MONTH)).path("accountBills").size());
	}
}
