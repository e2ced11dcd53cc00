/*
 * Checks the HPC job polling of NewParaOSHelper against the local HPC portal and a WebDAV share.
 * Each test first makes sure one cloud and one server with low-sorting fixed ids exist, then
 * reports jobs to the portal with job(). After that it calls jobFolderCreate, which stores the
 * jobs and sets a classification property on their output folders, and jobChange, which records
 * status changes and sends notices. The expected levels map job security levels to folder
 * classifications, and a job can only be classified once its output path is known and its owner is
 * a local user.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.Test;

import com.github.sardine.impl.SardineException;
import com.github.sardine.SardineFactory;
import com.github.sardine.util.SardineUtil;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.paracloud.ParaJobManager;
import com.norvalio.main.utils.NewParaOSHelper;

/** HPC job polling of NewParaOSHelper (job records, output folder classification on WebDAV, status notices). */
class HpcPollingJobTest extends ServiceTest {

	/**
	 * The HPC portal that the polling reads jobs from.
	 */
	static final String HPC = "http://127.0.0.1:18002";
	/**
	 * The WebDAV folder that job output paths resolve into; the server below carries it as its
	 * webdavUrl.
	 */
	static final String DAV = "http://127.0.0.1:9090/hpcjobs/";

	/**
	 * The polling reads the first HPC cloud and takes the WebDAV address of the first cloud server; ids sorting
	 * first make these two the first ones, both pointing at the local servers.
	 */
	static void firstCloudAndServer() throws Exception {
		// The existence checks on the fixed ids let every test call this method without creating
		// duplicates.
		if (ScheduledTasksJobTest.bean(ParaCloudManager.class).getById("00000000-hpc-polling") == null) {
			ParaCloud cloud = new ParaCloud();
			cloud.setId("00000000-hpc-polling");
			cloud.setName("hpc-polling");
			cloud.setAddress(HPC);
			cloud.setManagement(HPC);
			cloud.setIntranet(HPC);
			cloud.setUsername("admin");
			cloud.setPassword("admin");
			cloud.setAvaliable(true);
			cloud.setIsPrivate(false);
			cloud.setCreateTime(new Date());
			ScheduledTasksJobTest.bean(ParaCloudManager.class).saveOrUpdate(cloud);
		}
		if (ScheduledTasksJobTest.bean(WiseServerManager.class).getById("00000000-hpc-webdav") == null) {
			WiseServer server = new WiseServer();
			server.setId("00000000-hpc-webdav");
			server.setName("hpc-webdav");
			server.setAddress(ClientLoginJobTest.CLOUD_OS);
			server.setManagement(ClientLoginJobTest.CLOUD_OS);
			server.setIntranet("127.0.0.1:18001");
			server.setUsername("admin");
			server.setPassword("admin");
			server.setAvaliable(false);
			server.setIsPrivate(true);
			server.setIsDefault(false);
			server.setWebdavUrl(DAV);
			server.setCreateTime(new Date());
			ScheduledTasksJobTest.bean(WiseServerManager.class).saveOrUpdate(server);
		}
		try {
			// Creating a collection that already exists gets HTTP 405 from WebDAV; any other
			// status fails the test.
			SardineFactory.begin().createDirectory(DAV);
		} catch (SardineException e) {
			assertEquals(405, e.getStatusCode()); // already there
		}
	}

	/** The HPC portal reports a job (what its scheduler would). */
	static Map<String, Object> job(String id, String uid, String level, String status, String outPutPath, String tmpPath) throws Exception {
		// The portal's job record: jobStatus and status get the same value, and jobId is "job-"
		// plus id, which is how stored() finds it.
		Map<String, Object> job = new HashMap<>();
		job.put("id", id);
		job.put("jobId", "job-" + id);
		job.put("rawJobId", id);
		job.put("uid", uid);
		job.put("jobName", "name-" + id);
		job.put("jobSecurityLevel", level);
		job.put("jobStatus", status);
		job.put("status", status);
		job.put("done", false);
		job.put("outPutPath", outPutPath);
		job.put("outPutPathTmp", tmpPath);
		job.put("appCode", "fluent");
		job.put("submitTime", System.currentTimeMillis());
		// The job is handed to the portal's jobs collection; callers change the returned map and
		// tell it again to report a change.
		ClientLoginJobTest.tell(HPC, "jobs", job);
		return job;
	}

	/** The output folder of a job on the cluster share. */
	static String folder(String name) throws Exception {
		// Test names carry a random suffix, so each folder is new on the share.
		SardineFactory.begin().createDirectory(DAV + name + "/");
		return DAV + name + "/";
	}

	static String classification(String folderUrl) throws Exception {
		// PROPFIND at depth 0 returns the folder itself as the only resource, and its
		// classification property in the default namespace is read; the result is null when the
		// property was never set.
		return SardineFactory.begin().list(folderUrl, 0, java.util.Set.of(SardineUtil.createQNameWithDefaultNamespace("classification")))
				.get(0).getCustomProps().get("classification");
	}

	static ParaJob stored(String id) {
		// The lookup returns null when no job has been stored yet.
		List<ParaJob> jobs = ScheduledTasksJobTest.bean(ParaJobManager.class).getByFilter("jobId#EQUAL#job-" + id);
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	@Test
	void jobOutputIsClassifiedAndStatusChangesAreNotified() throws Exception {
		firstCloudAndServer();
		// The message templates are loaded before jobChange runs, since the status notice is built
		// from one.
		ScheduledTasksJobTest.bean(TemplateLoader.class).run();
		User owner = ScheduledTasksJobTest.user("hpc", null);
		String id = ScheduledTasksJobTest.suffix();
		String url = folder("run" + id);
		// The output path cluster:/home/<user>/run<id>/output resolves to the run<id> folder on
		// the share, which is where the classification is expected.
		Map<String, Object> job = job(id, owner.getUsername(), "CONFIDENTIAL", "RUN",
				"cluster:/home/" + owner.getUsername() + "/run" + id + "/output", null);
		NewParaOSHelper helper = ScheduledTasksJobTest.bean(NewParaOSHelper.class);

		helper.jobFolderCreate();

		ParaJob created = stored(id);
		assertEquals("RUN", created.getJobStatus());
		assertEquals(owner.getUsername(), created.getUid());
		assertTrue(created.getClassification());
		// CONFIDENTIAL maps to WORK_SECRET_LEVEL on the output folder.
		assertEquals("WORK_SECRET_LEVEL", classification(url));

		job.put("jobStatus", "DONE");
		ClientLoginJobTest.tell(HPC, "jobs", job);
		// jobChange re-reads the portal and sees RUN become DONE for this job.
		helper.jobChange();

		assertEquals("DONE", stored(id).getJobStatus());
		List<Message> notices = ScheduledTasksJobTest.bean(MessageManager.class).getByFilter("userId#EQUAL#" + owner.getId());
		// Exactly one notice is expected for this owner.
		assertEquals(1, notices.size());
		assertEquals("cae_status_notify", notices.get(0).getStype());
		assertTrue(notices.get(0).getMessage().contains("您提交的超算作业已完成"), notices.get(0).getMessage());
		// The notice names the job by the raw id passed to job(), not by the job- prefixed jobId.
		assertTrue(notices.get(0).getMessage().contains("作业号：" + id), notices.get(0).getMessage());
	}

	@Test
	void classificationRulesOfTheOutputFolders() throws Exception {
		firstCloudAndServer();
		ScheduledTasksJobTest.bean(TemplateLoader.class).run();
		User owner = ScheduledTasksJobTest.user("hpc", null);
		String s = ScheduledTasksJobTest.suffix();
		String home = "cluster:/home/" + owner.getUsername() + "/";
		// INTERNAL -> INNER; the temporary path keeps its /output, the output path loses it
		String out = folder("in" + s);
		SardineFactory.begin().createDirectory(out + "output/");
		job("a" + s, owner.getUsername(), "INTERNAL", "RUN", home + "in" + s + "/output", home + "in" + s + "/output");
		// a level the mapping does not know stays PUBLIC
		String open = folder("pub" + s);
		job("b" + s, owner.getUsername(), "OTHER", "RUN", home + "pub" + s + "/output", null);
		// no output path yet: stored unclassified, classified on a later run once reported
		Map<String, Object> later = job("c" + s, owner.getUsername(), "RESTRICTED", "PENDING", null, null);
		// a job of no local user: stored, nothing classified
		job("d" + s, "nobody" + s, "RESTRICTED", "RUN", "cluster:/home/nobody" + s + "/x/output", null);
		NewParaOSHelper helper = ScheduledTasksJobTest.bean(NewParaOSHelper.class);

		helper.jobFolderCreate();

		assertEquals("WORK_INNER_LEVEL", classification(out));
		assertEquals("WORK_INNER_LEVEL", classification(out + "output/"));
		assertEquals("WORK_PUBLIC_LEVEL", classification(open));
		assertFalse(stored("c" + s).getClassification());
		assertFalse(stored("d" + s).getClassification());

		String top = folder("top" + s);
		// The output path is reported only now, and the job moves to HOLD in the same report.
		later.put("outPutPath", home + "top" + s + "/output");
		later.put("jobStatus", "HOLD");
		ClientLoginJobTest.tell(HPC, "jobs", later);
		// jobFolderCreate picks up the stored, still unclassified job; jobChange then records the
		// HOLD state.
		helper.jobFolderCreate();
		helper.jobChange();

		assertTrue(stored("c" + s).getClassification());
		// RESTRICTED maps to WORK_TOP_SECRET_LEVEL.
		assertEquals("WORK_TOP_SECRET_LEVEL", classification(top));
		// a state without a notice name is stored, but nobody is told
		assertEquals("HOLD", stored("c" + s).getJobStatus());
		// None of the four jobs reached a state that sends a notice, so the owner has no messages
		// at all.
		assertTrue(ScheduledTasksJobTest.bean(MessageManager.class).getByFilter("userId#EQUAL#" + owner.getId()).isEmpty());
	}
}
