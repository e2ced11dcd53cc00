package com.norvalio.main.jobs;

import static com.norvalio.main.jobs.ClientLoginJobTest.CLOUD_OS;
import static com.norvalio.main.jobs.ClientLoginJobTest.HPC;
import static com.norvalio.main.jobs.ClientLoginJobTest.bean;
import static com.norvalio.main.jobs.ClientLoginJobTest.fixture;
import static com.norvalio.main.jobs.ClientLoginJobTest.json;
import static com.norvalio.main.jobs.ClientLoginJobTest.tell;
import static com.norvalio.main.jobs.ClientLoginJobTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.jobs.ClientLoginJobTest.Fixture;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;

/** The resource console /api/points/* and /api/resources/*. */
class ResourceConsoleJobTest extends ServiceTest {

	@Test
	void powerAndStatusOfMachines() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		// Paths take /<userId>/<machineId>, and the power endpoint appends an action code and a
		// flag. Here 2 with false powers the machine off.
		String base = "/" + f.user.getId() + "/" + vm.getId();
		JsonNode off = json(call(null, HttpMethod.GET, "/api/points/vmpower" + base + "/2/false", null));
		assertEquals("off", off.path("data").path("data").path("pstate").asText(), off::toString);
		// Check points are looked up by the machine's local id, and exactly one exists after the
		// power-off.
		List<CheckPoint> points = bean(CheckPointManager.class).getByFilter("resourceId#EQUAL#" + vm.getId());
		assertEquals(1, points.size()); // the billing check point: machine no longer occupied
		assertFalse(points.get(0).getOccupation());
		assertEquals(f.user.getId(), points.get(0).getUserId());
		JsonNode detail = json(call(null, HttpMethod.GET, "/api/points/vmdetail" + base, null));
		assertEquals("off", detail.path("data").path("data").path("pstate").asText(), detail::toString);
		assertEquals("off", bean(VirtualMachineManager.class).getById(vm.getId()).getPstate());
		// the deprecated twin powers on, without a check point; it needs the user's own login
		String token = token(f);
		// Action 1 powers on. The check-point count staying at 1 shows this twin records none.
		json(call(token, HttpMethod.GET, "/api/resources/vmpower" + base + "/1", null));
		assertEquals("on", json(call(token, HttpMethod.GET, "/api/resources/vmdetail" + base, null)).path("data").path("data").path("pstate").asText());
		assertEquals(1, bean(CheckPointManager.class).getByFilter("resourceId#EQUAL#" + vm.getId()).size());

		PhysicsServer desktop = ClientLoginJobTest.desktop(f);
		String ps = "/" + f.user.getId() + "/" + desktop.getId();
		// For a physical desktop, action 2 also powers off. psdetail returns pstate directly under
		// data, one level shallower than vmdetail, and the PhysicsServer row goes offline.
		JsonNode psOff = json(call(null, HttpMethod.GET, "/api/points/pspower" + ps + "/2", null));
		assertTrue(psOff.path("success").asBoolean(), psOff::toString);
		JsonNode psDetail = json(call(null, HttpMethod.GET, "/api/points/psdetail" + ps, null));
		assertEquals("off", psDetail.path("data").path("pstate").asText(), psDetail::toString);
		assertFalse(bean(PhysicsServerManager.class).getById(desktop.getId()).getOnline());
	}

	@Test
	void deprecatedConsoleViewOnlyForItsOwnUser() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		String view = "/api/resources/desktopView/" + f.user.getId() + "/" + vm.getId();
		// Another fixture's token on this user's path gets code 401, while the owner's token
		// succeeds.
		assertEquals(401, json(call(token(fixture()), HttpMethod.GET, view, null)).path("code").asInt());
		assertTrue(json(call(token(f), HttpMethod.GET, view, null)).path("data").path("success").asBoolean());
	}

	@Test
	void catalogueHidesCredentialsOnlyInPoints() throws Exception {
		Fixture f = fixture();
		// Builds region, then zone, then attaches the fixture's server, so the catalogue lists the
		// server under a region this test can find by id.
		Region region = new Region();
		region.setName("region-" + f.suffix);
		region = bean(RegionManager.class).saveOrUpdate(region);
		AvaliableZone zone = new AvaliableZone();
		zone.setName("zone-" + f.suffix);
		zone.setRegionId(region.getId());
		zone = bean(AvaliableZoneManager.class).saveOrUpdate(zone);
		f.server.setZoneId(zone.getId());
		bean(WiseServerManager.class).saveOrUpdate(f.server);

		// The points catalogue returns username and password as empty strings, while the resources
		// catalogue returns them. The stored password is still admin afterwards.
		JsonNode points = server(json(call(null, HttpMethod.GET, "/api/points/servers", null)), region.getId());
		assertEquals(f.server.getId(), points.path("id").asText());
		assertEquals("", points.path("username").asText());
		assertEquals("", points.path("password").asText());
		JsonNode resources = server(json(call(null, HttpMethod.GET, "/api/resources/servers", null)), region.getId());
		assertEquals("admin", resources.path("username").asText());
		assertEquals("admin", bean(WiseServerManager.class).getById(f.server.getId()).getPassword());
	}

	/**
	 * Finds the region by id in the catalogue answer and returns the first server of its first
	 * zone; the region built here has one zone with one server. A missing region fails the test
	 * and reports the whole answer.
	 */
	private static JsonNode server(JsonNode answer, String regionId) {
		for (JsonNode region : answer.path("data")) {
			if (regionId.equals(region.path("id").asText())) {
				return region.path("availableZones").get(0).path("wiseServers").get(0);
			}
		}
		throw new AssertionError("region " + regionId + " missing: " + answer);
	}

	@Test
	void rdpFiles() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		RdApp app = ClientLoginJobTest.app(f);
		String token = token(f);
		// The .rdp text holds one key:type:value entry per line, each ending in \r\n. Including
		// the line break in the username check pins the bare username with no domain suffix.
		String desktop = call(token, HttpMethod.GET, "/api/points/desktop/connect/" + vm.getId(), null).getBody();
		assertTrue(desktop.contains("full address:s:10.9.1.1:3389"), desktop);
		assertTrue(desktop.contains("username:s:" + f.user.getUsername() + "\r\n"), desktop);
		assertTrue(desktop.contains("password:s:" + f.password), desktop);
		// gatewayusagemethod is 0 while the server has no gateway set.
		assertTrue(desktop.contains("gatewayusagemethod:i:0"), desktop);
		// the deprecated twin answers on a headless server too, with the same fixed size
		String oldDesktop = call(null, HttpMethod.GET, "/api/resources/desktop/connect/" + vm.getId(), null).getBody();
		assertTrue(oldDesktop.contains("full address:s:10.9.1.1:3389"), oldDesktop);
		assertTrue(oldDesktop.contains("desktopwidth:i:1024"), oldDesktop);

		// with an AD domain and an RD gateway on the cloud server
		WiseServerConfig domain = new WiseServerConfig();
		domain.setName("ADDomain");
		domain.setValue("ad" + f.suffix + ".local");
		domain.setWiseServerId(f.server.getId());
		bean(WiseServerConfigManager.class).saveOrUpdate(domain);
		WiseServer server = bean(WiseServerManager.class).getById(f.server.getId());
		server.setGateway("gw" + f.suffix + ".local:443");
		bean(WiseServerManager.class).saveOrUpdate(server);
		String application = call(token, HttpMethod.GET, "/api/points/application/connect/" + app.getId(), null).getBody();
		assertTrue(application.contains("username:s:" + f.user.getUsername() + "@ad" + f.suffix + ".local"), application);
		assertTrue(application.contains("gatewayhostname:s:gw" + f.suffix + ".local:443"), application);
		// The remote program name is written with a leading ||, here ||app-<suffix>.
		assertTrue(application.contains("remoteapplicationprogram:s:||app-" + f.suffix), application);
		// The app-server connection uses the server's own account, appadmin, rather than the
		// user's.
		String appServer = call(token, HttpMethod.GET, "/api/points/appserver/connect/" + app.getAppServerId(), null).getBody();
		assertTrue(appServer.contains("username:s:appadmin"), appServer); // the server's own account

		// the deprecated twin: the app server's account, its password in RDP (UTF-16LE hex) form
		String old = call(null, HttpMethod.GET, "/api/resources/application/connect/" + app.getId(), null).getBody();
		// The expected password is the UTF-16LE bytes of appPw-<suffix> as upper-case hex, so "a"
		// alone would give 6100. The "password 51:b:" prefix is matched literally.
		String hex = Hex.encodeHexString(("appPw-" + f.suffix).getBytes(StandardCharsets.UTF_16LE), false);
		assertTrue(old.contains("password 51:b:" + hex), old);
		assertEquals("appadmin", bean(AppServerManager.class).getById(app.getAppServerId()).getUsername());
	}

	@Test
	void idlePowerOffThresholds() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		PhysicsServer desktop = ClientLoginJobTest.desktop(f);
		// Applies the same threshold (enabled, cpu 7, time 900) to both a VM and a desktop. Before
		// the PUT, each target reports enable false.
		Map<String, Object> threshold = Map.of("enable", true, "cpu", 7, "time", 900);
		for (String target : List.of("virtualMachine/" + vm.getId(), "physicsServer/" + desktop.getId())) {
			JsonNode before = json(call(null, HttpMethod.GET, "/api/points/getPowerOffThreshold/" + target, null));
			assertFalse(before.path("data").path("enable").asBoolean(), before::toString);
			assertTrue(json(call(null, HttpMethod.PUT, "/api/points/setPowerOffThreshold/" + target, threshold)).path("success").asBoolean());
			JsonNode after = json(call(null, HttpMethod.GET, "/api/points/getPowerOffThreshold/" + target, null));
			assertTrue(after.path("data").path("enable").asBoolean(), after::toString);
			assertEquals(7, after.path("data").path("cpu").asInt());
			assertEquals(900, after.path("data").path("time").asInt());
		}
	}

	@Test
	void menusViewsReleaseSubnetsAndFolders() throws Exception {
		Fixture f = fixture();
		VirtualMachine vm = ClientLoginJobTest.vm(f);
		RdApp app = ClientLoginJobTest.app(f);
		PhysicsServer desktop = ClientLoginJobTest.desktop(f);
		String ws = f.server.getId();
		// Gives the VM one program on the cloud OS. The menu and icon endpoints address the VM by
		// server id and remoteId, and the icon comes back exactly as seeded.
		tell(CLOUD_OS, "vms", Map.of("id", vm.getRemoteId(), "programs", List.of(Map.of("name", "pad-" + f.suffix, "icon", "aWNvbg=="))));
		JsonNode menu = json(call(null, HttpMethod.GET, "/api/points/" + ws + "/" + vm.getRemoteId() + "/true", null));
		assertEquals("pad-" + f.suffix, menu.path("data").path("data").get(0).path("name").asText(), menu::toString);
		JsonNode icon = json(call(null, HttpMethod.GET, "/api/points/" + ws + "/" + vm.getRemoteId() + "/pad-" + f.suffix + "/icon", null));
		assertEquals("aWNvbg==", icon.path("data").path("data").path("icon").asText(), icon::toString);

		String user = f.user.getId();
		String token = token(f); // the /api/resources views need the user's own login
		for (String view : List.of("/api/points/desktopView/" + user + "/" + vm.getId(), "/api/points/appView/" + user + "/" + app.getId(),
				"/api/points/appServerView/" + app.getAppServerId(), "/api/points/physicsServerView/" + user + "/" + desktop.getId(),
				"/api/resources/desktopView/" + user + "/" + vm.getId(), "/api/resources/appView/" + user + "/" + app.getId())) {
			// The same token is sent for every view, and each one must answer success with a
			// non-empty token inside data.data.
			JsonNode answer = json(call(token, HttpMethod.GET, view, null));
			assertTrue(answer.path("data").path("success").asBoolean(), () -> view + " " + answer);
			assertFalse(answer.path("data").path("data").path("token").asText().isEmpty(), view);
		}
		JsonNode disk = json(call(null, HttpMethod.POST, "/api/points/diskAppView", Map.of("userId", user, "appId", app.getId(), "path", "/a.txt")));
		assertTrue(disk.path("data").path("success").asBoolean(), disk::toString);
		JsonNode release = json(call(null, HttpMethod.GET, "/api/points/releaseApp/" + user + "/" + app.getId(), null));
		assertTrue(release.path("data").path("success").asBoolean(), release::toString);

		// Picks a random template id from 90000 to 98999 (Math.random() × 9000 truncates to 0
		// through 8999). The subnet seeded for it then matches this run's query.
		long templateId = 90000 + (long) (Math.random() * 9000);
		tell(CLOUD_OS, "subnets", Map.of("name", "net-" + f.suffix, "templateIds", List.of(templateId)));
		JsonNode subnets = json(call(null, HttpMethod.GET, "/api/points/template/subnet/" + ws + "/" + templateId, null));
		assertEquals("net-" + f.suffix, subnets.path("data").path("data").get(0).path("name").asText(), subnets::toString);
		// The directory listing addresses the app server by its remoteId passed as a string. The
		// answer's fullName echoes the requested path /data/.
		JsonNode dirs = json(call(null, HttpMethod.POST, "/api/points/wiseserver/dirs", Map.of("wiseServerId", ws,
				"remoteId", String.valueOf(bean(AppServerManager.class).getById(app.getAppServerId()).getRemoteId()), "path", "/data/", "showHidden", false)));
		assertEquals("/data/", dirs.path("data").path("data").path("fullName").asText(), dirs::toString);
	}

	@Test
	void hpcSignOnUrls() throws Exception {
		Fixture f = fixture();
		// Registers the user with the same password on the HPC portal, so the one-time login can
		// sign them in.
		tell(HPC, "users", Map.of("username", f.user.getUsername(), "password", f.password));
		ParaCloud cloud = new ParaCloud();
		cloud.setName("hpc-" + f.suffix);
		cloud.setAddress("127.0.0.1:18002");
		cloud.setIntranet("127.0.0.1:18002");
		cloud.setUsername("admin");
		cloud.setPassword("admin");
		cloud.setAvaliable(true);
		cloud.setCreateTime(new Date());
		// Stores a ParaCloud at the HPC address and, under it, a CaeApp with a code and remote id
		// 77. The code reappears in the redirect target, and 77 in the older submit URL.
		cloud = bean(ParaCloudManager.class).saveOrUpdate(cloud);
		CaeApp app = new CaeApp();
		app.setName("cae-" + f.suffix);
		app.setCode("code" + f.suffix);
		app.setRemoteId(77);
		app.setParaCloudId(cloud.getId());
		app = bean(CaeAppManager.class).saveOrUpdate(app);

		// The OTP login answers with a portal URL whose code parameter carries the one-time code.
		String url = json(call(null, HttpMethod.GET, "/api/points/paracloud/otp/login/" + f.user.getId() + "/" + app.getId() + "/true", null)).path("data").asText();
		assertTrue(url.startsWith(HPC + "/api/otp/user/login/redirect?code="), url);
		// the one-time code signs the user in on the portal, which sends the browser on to the app
		HttpURLConnection portal = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location, the job-submit page for the
		// app's code, can be checked directly.
		portal.setInstanceFollowRedirects(false);
		assertEquals(302, portal.getResponseCode());
		assertEquals(HPC + "/#/JobSubmit/code" + f.suffix, portal.getHeaderField("Location"));

		String old = json(call(null, HttpMethod.GET, "/api/points/paracloud/cae/" + f.user.getId() + "/" + app.getId(), null)).path("data").asText();
		// The older CAE URL uses https at the cloud's address and carries an atoken and the remote
		// app id 77.
		assertTrue(old.matches("https://127\\.0\\.0\\.1:18002/manager/#/appSubmit\\?atoken=.+&appId=77"), old);
		JsonNode wrongUser = json(call(null, HttpMethod.GET, "/api/points/paracloud/otp/login/" + fixture().user.getId() + "/" + app.getId() + "/true", null));
		assertTrue(wrongUser.path("data").asText().contains("code=&"), wrongUser::toString); // the portal refused: no code

		// the job centre of the first HPC cloud; its management pages need a login here
		String tasks = json(call(null, HttpMethod.GET, "/api/points/paracloud/task/list/" + f.user.getId() + "/true", null)).path("data").asText();
		// The task-list URL names JobCenter and carries a non-empty code. The management list
		// answers 403 without a token; with one, it returns a URL whose URL-encoded target is
		// admin/#/job/list.
		assertTrue(tasks.contains("JobCenter") && !tasks.contains("code=&"), tasks);
		assertEquals(403, json(call(null, HttpMethod.GET, "/api/points/paracloud/manage/opt/job/list/true", null)).path("code").asInt());
		String manage = json(call(token(f), HttpMethod.GET, "/api/points/paracloud/manage/opt/job/list/true", null)).path("data").asText();
		assertTrue(manage.contains("admin%2F%23%2Fjob%2Flist") && !manage.contains("code=&"), manage);
	}
}
