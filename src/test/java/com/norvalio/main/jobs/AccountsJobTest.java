package com.norvalio.main.jobs;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.norvalio.main.ServiceTest;

class AccountsJobTest extends ServiceTest {

	static void p(String q, Map<String, Object> v) throws Exception {
		System.out.println("ANSWER " + q.substring(0, Math.min(60, q.length())) + " => " + graphqlAnswer(q, v));
	}

	@Test
	void explore() throws Exception {
		String uid = login("admin", "CHANGE_ME").path("id").asText();
		String t = "t-" + UUID.randomUUID();
		p("query($u:String){ accountByUser(userid:$u){ id targetId balance } incomeByUser(userid:$u){ id balance } }", Map.of("u", uid));
		p("mutation($a:AccountInput){ createAccount(account:$a){ id targetId balance } }", Map.of("a", Map.of("targetId", t, "balance", 800)));
		p("mutation($a:AccountChargeInput){ createAccountCharge(accountCharge:$a){ id code targetId balance chargeType approveType createTime } }",
				Map.of("a", Map.of("targetId", t, "balance", 300, "chargeType", "SPEND", "chargeSoruce", "INNER", "approveType", "WAITING")));
		p("query($f:String){ accountCharge(filterStr:$f){ id code balance approveType } accounts(filterStr:$f){ id balance } }", Map.of("f", "targetId#EQUAL#" + t));
		p("{ strategies { name type products } runStrategies { id } saleStrategies { id } }", null);
		p("mutation($c:CouponChargeInput){ createCouponCharge(couponCharge:$c){ id code face } }", Map.of("c", Map.of("targetId", t, "face", 50, "billTypes", "month")));
		p("mutation($c:CouponModelInput){ createCouponModel(couponModel:$c){ id money couponType } }", Map.of("c", Map.of("couponType", "INTELLIGENCE", "money", 5)));
		p("query($u:String){ accountBills(userId:$u, starttime:\"\", endtime:\"\"){ id } waterBillsByAccountBill(isEnterprise:false,targetId:$u,period:\"2026-01\"){ id } getWaterBillsByUser(userId:$u){ id } getCouponsByUser(userId:$u){ id } getServiceByUser(userId:$u){ id } }", Map.of("u", uid));
		p("mutation($s:ServiceItemInput){ createServiceItem(serviceItem:$s){ id title } }", Map.of("s", Map.of("title", "svc", "category", "c", "content", "x")));
		p("mutation($s:BillTemplateInput){ createBillTemplate(billTemplate:$s){ id title targetId } }", Map.of("s", Map.of("title", "tpl", "targetId", t, "isDefault", true)));
		p("mutation($s:RunStrategyInput){ createRunStrategy(runStrategy:$s){ id name } }", Map.of("s", Map.of("name", "rs", "payload", "{}")));
		p("mutation($a:String,$p:String){ createAccountBill(accountId:$a, period:$p){ id period productName price } }", Map.of("a", uid, "p", "2026-11"));
	}
}
