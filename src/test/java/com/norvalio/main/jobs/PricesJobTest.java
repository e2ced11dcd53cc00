/*
 * Exercises the GraphQL price tables through the graphql helper from ServiceTest. App prices are
 * created, updated by id or by their (appId, groupId) pair, batch-updated and deleted. The
 * discount-price tables are shown to upsert by their key fields. Each test takes a fresh suffix
 * from AccountsJobTest.unique(), so its app, group and account names match no rows left by other
 * runs. Filter strings of the form field#EQUAL#value limit every query to those rows.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** The price and discount-price tables. */
class PricesJobTest extends ServiceTest {

	/**
	 * Lists the app prices whose appId equals the given value, using the filterStr syntax
	 * field#EQUAL#value. The result is the rdAppPrices array node, which is empty when no row
	 * matches.
	 */
	static JsonNode rdAppPrices(String app) throws Exception {
		return graphql("query($f:String){ rdAppPrices(filterStr:$f){ id price mprice dprice } }", Map.of("f", "appId#EQUAL#" + app)).path("rdAppPrices");
	}

	@Test
	void pricesAreCreatedUpdatedByTheirKeysAndDeleted() throws Exception {
		String s = AccountsJobTest.unique(), app = "a" + s, group = "g" + s;
		// Creates the row with price 3.5, mprice 100 and dprice 10. The later update must return
		// this same id, which proves no second row was made.
		String id = graphql("mutation($p:RdAppPriceInput){ createRdAppPrice(rdAppPrice:$p){ id } }",
				Map.of("p", Map.of("appId", app, "groupId", group, "price", 3.5, "mprice", 100, "dprice", 10))).path("createRdAppPrice").path("id").asText();
		// without an id the row is found by (appId, groupId); fields not sent are kept
		JsonNode updated = graphql("mutation($p:RdAppPriceInput){ updateRdAppPrice(rdAppPrice:$p){ id price mprice } }",
				Map.of("p", Map.of("appId", app, "groupId", group, "price", 4.5))).path("updateRdAppPrice");
		assertEquals(id, updated.path("id").asText());
		assertEquals(4.5, updated.path("price").asDouble());
		// mprice was not in the update input, so getting 100 back shows the update merges into the
		// stored row rather than replacing it.
		assertEquals(100.0, updated.path("mprice").asDouble());
		// The batch entry carries only id and dprice, so it addresses the row by id instead of by
		// its key pair.
		JsonNode batch = graphql("mutation($p:[RdAppPriceInput]){ batchUpdateRdAppPrice(rdAppPrices:$p){ id dprice } }",
				Map.of("p", List.of(Map.of("id", id, "dprice", 12)))).path("batchUpdateRdAppPrice");
		assertEquals(12.0, batch.path(0).path("dprice").asDouble());
		JsonNode rows = rdAppPrices(app);
		assertEquals(1, rows.size());
		// The query still sees one row with price 4.5, so the batch change to dprice left the
		// earlier price update intact.
		assertEquals(4.5, rows.path(0).path("price").asDouble());
		graphql("mutation($i:String){ deleteRdAppPrice(rdAppPriceId:$i){ id } }", Map.of("i", id));
		assertTrue(rdAppPrices(app).isEmpty());
	}

	@Test
	void discountPricesAreUpsertedByTheirKeys() throws Exception {
		String s = AccountsJobTest.unique(), app = "a" + s, group = "g" + s;
		// no row yet for (appId, groupId): the batch update makes one, the next update changes that same row
		String id = graphql("mutation($p:[RdAppDisPriceInput]){ batchUpdateRdAppDisPrice(rdAppDisPrices:$p){ id } }",
				Map.of("p", List.of(Map.of("appId", app, "groupId", group, "scale", 0.8, "price", 2)))).path("batchUpdateRdAppDisPrice").path(0).path("id").asText();
		JsonNode one = graphql("mutation($p:RdAppDisPriceInput){ updateRdAppDisPrice(rdAppDisPrice:$p){ id scale price } }",
				Map.of("p", Map.of("appId", app, "groupId", group, "scale", 0.7))).path("updateRdAppDisPrice");
		assertEquals(id, one.path("id").asText());
		assertEquals(0.7, one.path("scale").asDouble());
		assertEquals(2.0, one.path("price").asDouble());
		// Exactly one discount row for the app shows that the batch insert and the single update
		// touched the same record, and that the update kept price 2.
		assertEquals(1, graphql("query($f:String){ rdAppDisPrices(filterStr:$f){ id } }", Map.of("f", "appId#EQUAL#" + app)).path("rdAppDisPrices").size());
		// the same group with another app is another row
		graphql("mutation($p:CaeAppDisPriceInput){ updateCaeAppDisPrice(caeAppDisPrice:$p){ id } }", Map.of("p", Map.of("appId", app, "groupId", group, "dprice", 5)));
		graphql("mutation($p:CaeAppDisPriceInput){ updateCaeAppDisPrice(caeAppDisPrice:$p){ id } }", Map.of("p", Map.of("appId", app + "x", "groupId", group, "dprice", 6)));
		// Filtering by the group alone returns both rows, one for each appId.
		assertEquals(2, graphql("query($f:String){ caeAppDisPrices(filterStr:$f){ id } }", Map.of("f", "groupId#EQUAL#" + group)).path("caeAppDisPrices").size());
		// user discount prices are keyed by the account alone
		for (double scale : new double[]{0.9, 0.6}) {
			// Two batches for the same account, with different group ids and scales 0.9 then 0.6,
			// leave a single row that holds the later scale. The group id therefore takes no part
			// in this key.
			graphql("mutation($p:[UserDisPriceInput]){ batchUpdateUserDisPrice(userDisPrices:$p){ id } }",
					Map.of("p", List.of(Map.of("accountId", "acc" + s, "groupId", group + scale, "scale", scale))));
		}
		JsonNode user = graphql("query($f:String){ userDisPrices(filterStr:$f){ scale } }", Map.of("f", "accountId#EQUAL#acc" + s)).path("userDisPrices");
		assertEquals(1, user.size());
		assertEquals(0.6, user.path(0).path("scale").asDouble());
	}
}
