package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.PortalContentJobTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

/**
 * Cluster statistics from Prometheus, which scrapes the series of the stand-in textfile
 * (stubs/start-servers.sh: nodes cn001 ALLOC, cn002 IDLE, fat01 ALLOC, gpu01 DOWN; jobs 2 running, 1 queued).
 */
class StatsJobTest extends ServiceTest {

	@Test
	void currentClusterState() throws Exception {
		JsonNode data = get("/api/stat/query", null).path("data");
		JsonNode node = data.path("node");
		assertEquals("4 2 1 1", node.path("all") + " " + node.path("run") + " " + node.path("idle") + " " + node.path("disabled"));
		assertEquals("总数", node.path("data").get(0).path("key").asText());
		JsonNode core = data.path("core");
		// running cores are the assigned ones of ALLOC nodes (48 + 128), idle and disabled the available ones
		assertEquals("272 176 64 32", core.path("all") + " " + core.path("run") + " " + core.path("idle") + " " + core.path("disabled"));
		JsonNode job = data.path("job");
		assertEquals("3 2 1", job.path("all") + " " + job.path("run") + " " + job.path("wait"));
		assertEquals(0.5, data.path("mem").asDouble(), 1e-6);
		assertEquals("2 1 1", data.path("cnNode").path("all") + " " + data.path("cnNode").path("run") + " " + data.path("cnNode").path("idle"));
		assertEquals(1, data.path("fatNode").path("run").asInt());
		assertEquals(1, data.path("gpuNode").path("disabled").asInt());
		JsonNode user = data.path("user");
		assertEquals(user.path("all").asInt(), user.path("online").asInt() + user.path("offline").asInt());
	}

	@Test
	void prometheusDownGivesZeroCounts() throws Exception {
		SystemConfig config = SpringContextHelper.getBean(SystemConfig.class);
		String prometheus = config.prometheusUrl;
		try {
			config.prometheusUrl = "http://127.0.0.1:9"; // nothing listens there
			JsonNode data = get("/api/stat/query", null).path("data");
			assertEquals("0 0 0", data.path("node").path("all") + " " + data.path("core").path("all") + " " + data.path("job").path("all"));
		} finally {
			config.prometheusUrl = prometheus;
		}
	}

	@Test
	void seriesOverARange() throws Exception {
		long end = System.currentTimeMillis();
		// two hours: a point every 30 minutes, the last one at the end time
		JsonNode node = get("/api/stat/query/range/node?startDate=" + (end - 7_200_000L) + "&endDate=" + end, null).path("data");
		assertEquals(5, node.path("node").size());
		assertEquals(end / 1000.0, node.path("node").get(4).get(0).asDouble(), 0.01);
		assertEquals("50", node.path("node").get(4).get(1).asText());
		assertEquals("61", node.path("core").get(4).get(1).asText());
		JsonNode job = get("/api/stat/query/range/job?startDate=" + (end - 7_200_000L) + "&endDate=" + end, null).path("data");
		assertEquals("2", job.path("run").get(4).get(1).asText());
		assertEquals("1", job.path("wait").get(4).get(1).asText());
		// ten days: a point every 12 hours
		JsonNode days = get("/api/stat/query/range/job?startDate=" + (end - 864_000_000L) + "&endDate=" + end, null).path("data");
		assertEquals(21, days.path("run").size());
	}
}
