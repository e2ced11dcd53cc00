package com.norvalio.main.jobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

class PricesJobTest extends ServiceTest {

	static JsonNode p(String q, Map<String, Object> v) throws Exception {
		JsonNode a = graphqlAnswer(q, v);
		System.out.println("ANSWER " + q.substring(0, Math.min(70, q.length())) + " => " + a);
		return a.path("data");
	}

	@Test
	void explore() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		p("mutation($p:RdAppPriceInput){ createRdAppPrice(rdAppPrice:$p){ id appId groupId price } }", Map.of("p", Map.of("appId", "a" + s, "groupId", "g" + s, "price", 3.5, "mprice", 100, "dprice", 10)));
		p("mutation($p:RdAppPriceInput){ updateRdAppPrice(rdAppPrice:$p){ id appId groupId price mprice } }", Map.of("p", Map.of("appId", "a" + s, "groupId", "g" + s, "price", 4.5)));
		p("mutation($p:[RdAppDisPriceInput]){ batchUpdateRdAppDisPrice(rdAppDisPrices:$p){ id appId scale price } }", Map.of("p", List.of(Map.of("appId", "a" + s, "groupId", "g" + s, "scale", 0.8, "price", 2))));
		p("mutation($p:RdAppDisPriceInput){ updateRdAppDisPrice(rdAppDisPrice:$p){ id appId scale price } }", Map.of("p", Map.of("appId", "a" + s, "groupId", "g" + s, "scale", 0.7)));
		p("query($f:String){ rdAppPrices(filterStr:$f){ id price } rdAppDisPrices(filterStr:$f){ id scale price } }", Map.of("f", "appId#EQUAL#a" + s));
		p("mutation($p:[UserDisPriceInput]){ batchUpdateUserDisPrice(userDisPrices:$p){ id accountId scale } }", Map.of("p", List.of(Map.of("accountId", "acc" + s, "groupId", "g" + s, "scale", 0.9))));
		p("mutation($p:DiskPriceInput){ createDiskPrice(diskPrice:$p){ id diskId price } }", Map.of("p", Map.of("diskId", "d" + s, "groupId", "g" + s, "price", 1)));
		p("mutation($p:[AppLicensePriceInput]){ batchUpdateAppLicensePrice(appLicensePrices:$p){ id appLicenseModelId price } }", Map.of("p", List.of(Map.of("appLicenseModelId", "l" + s, "groupId", "g" + s, "price", 7))));
		p("query($f:String){ appLicenseDisPrices(filterStr:$f){ id } diskPrices(filterStr:$f){ id } userPrices(filterStr:$f){ id } caeAppPrices(filterStr:$f){ id } linkPrices(filterStr:$f){ id } optimizePrices(filterStr:$f){ id } bindPrices(filterStr:$f){ id } localDiskPrices(filterStr:$f){ id } virtualMachineModelPrices(filterStr:$f){ id } appServerModelPrices(filterStr:$f){ id } }", Map.of("f", "groupId#EQUAL#g" + s));
	}
}
