/*
 * Checks the state the service reaches after start: the version text, the folders under HOME, its
 * registration in ZooKeeper and the seeded default data. The final part counts groups, businesses,
 * roles, settings and users, runs DefaultData again, and compares the counts, so seeding must add
 * nothing when the records already exist.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.norvalio.main.ServiceTest;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.setting.DefaultData;
import com.norvalio.main.utils.ZooKeeperHelper;

/** The started service has its home tree, default data seeded once, its ZooKeeper node and its version. */
class StartJobTest extends ServiceTest {

	/**
	 * DefaultData is injected so that its run can be called a second time on the already seeded
	 * database.
	 */
	@Autowired
	private DefaultData defaultData;
	@Autowired
	private UserManager userManager;
	@Autowired
	private GroupManager groupManager;
	@Autowired
	private BusinessManager businessManager;
	@Autowired
	private RoleManager roleManager;
	@Autowired
	private SettingManager settingManager;

	@Test
	void startSeedsOnceAndAnswers() throws Exception {
		assertEquals("dev", call(HttpMethod.GET, "/api/setting/version", null).getBody());
		for (String dir : new String[]{"portal/auth", "portal/desktop", "data/activiti", "data/tmp", "storage"}) {
			// Each directory name is passed as the failure message, so a missing folder is named.
			assertTrue(new File(HOME, dir).isDirectory(), dir);
		}
		// The state node must have a child whose name starts with this service's node id.
		assertTrue(ZooKeeperHelper.getZooKeeperClient().getChildren().forPath(ZooKeeperHelper.NODE_STATE).stream()
				.anyMatch(node -> node.startsWith(ZooKeeperHelper.NODE_ID)));

		assertEquals(1, userManager.countByFilter("username#EQUAL#admin"));
		// The user count is captured but not required to be positive; the other four must be, so
		// the rerun is compared against tables that already hold data.
		long[] before = {groupManager.findAll().size(), businessManager.findAll().size(), roleManager.findAll().size(),
				settingManager.findAll().size(), userManager.findAll().size()};
		assertTrue(before[0] > 0 && before[1] > 0 && before[2] > 0 && before[3] > 0);
		// The second run gets null as its argument.
		defaultData.run(null);
		long[] after = {groupManager.findAll().size(), businessManager.findAll().size(), roleManager.findAll().size(),
				settingManager.findAll().size(), userManager.findAll().size()};
		// Comparing the arrays as strings shows all five counts side by side when any of them
		// differs.
		assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
	}
}
