/*
 * Downloads exports as bytes with a user's or the admin token and parses them: PDF text through
 * iText's PdfTextExtractor, .xls through Apache POI's HSSFWorkbook. Bills are seeded inside and
 * outside the requested period. Orders and water bills get today's time or the epoch. Each test
 * can then check both what is included and what is left out.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.norvalio.main.ServiceTest;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderType;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.external.ExternalOrderManager;

/** Bills as PDF and Excel, external orders and the sales water bills as Excel. */
class ExportsJobTest extends ServiceTest {

	@Autowired
	private AccountBillsManager accountBillsManager;
	@Autowired
	private ExternalOrderManager externalOrderManager;
	@Autowired
	private WaterBillsManager waterBillsManager;

	/** GET with the given token; path is sent as written (already encoded). */
	private static byte[] get(String token, String path) {
		HttpHeaders headers = new HttpHeaders();
		// The export endpoints read the token from the PARA_ATOKEN header.
		headers.set("PARA_ATOKEN", token);
		// Passing a URI keeps escapes such as %23 and %20 in the path from being encoded a second
		// time.
		return HTTP.exchange(URI.create(url(path)), HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
	}

	/**
	 * Reads only the first sheet, header row included, and every cell as a string; POI's
	 * getStringCellValue throws on a numeric cell, so checked exports must hold text cells.
	 */
	private static List<List<String>> rows(byte[] xls) throws Exception {
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		List<List<String>> rows = new ArrayList<>();
		for (Row row : sheet) {
			List<String> cells = new ArrayList<>();
			row.forEach(c -> cells.add(c.getStringCellValue()));
			rows.add(cells);
		}
		return rows;
	}

	/**
	 * Seeds a 12.5 spend bill for one period, using the user id as both account and user, and
	 * returns the saved entity.
	 */
	private AccountBills bill(String accountId, String period, String product) {
		AccountBills bill = new AccountBills();
		bill.setAccountId(accountId);
		bill.setUserId(accountId);
		bill.setPeriod(period);
		bill.setProductName(product);
		bill.setCtype("spend");
		bill.setPrice(12.5);
		bill.setCopeMoney(12.5);
		return accountBillsManager.saveOrUpdate(bill);
	}

	@Test
	void billsAsPdfAndExcel() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		User user = NetDiskJobTest.fixtureUser("ex-" + s);
		bill(user.getId(), "2026-10", "GPU-" + s);
		// 2020-01 lies outside the 2026-09 to 2026-11 range requested below and must not appear.
		bill(user.getId(), "2020-01", "OLD-" + s);
		String token = login(user.getUsername(), NetDiskJobTest.PASSWORD).path("atoken").asText();

		PdfReader pdf = new PdfReader(get(token, "/api/file/createPdf?starttime=2026-09&endtime=2026-11"));
		String text = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(text.contains("GPU-" + s), text);
		assertFalse(text.contains("OLD-" + s));
		assertTrue(text.contains(user.getUsername()));

		List<List<String>> rows = rows(get(token, "/api/file/createXlsx?starttime=2026-09&endtime=2026-11"));
		// Three rows, the seeded bill at index 2 as eight cells.
		assertEquals(3, rows.size(), rows.toString());
		assertEquals(List.of("2026-10", user.getId(), "GPU-" + s, "", "spend", "", "", ""), rows.get(2));
		// no period: headers only
		assertEquals(1, rows(get(token, "/api/file/createXlsx?starttime=&endtime=")).size());
	}

	@Test
	void ordersAndSalesBillsAsExcel() throws Exception {
		String s = UUID.randomUUID().toString().substring(0, 8);
		User customer = NetDiskJobTest.fixtureUser("eo-" + s);
		Date now = new Date();
		for (String code : new String[]{"EO-" + s, "OLD-" + s}) {
			ExternalOrder order = new ExternalOrder();
			order.setCode(code);
			order.setEtype(ExternalOrderType.trial);
			order.setCompany("ACME");
			order.setContact("Li");
			order.setEmail("li@mail.example");
			order.setPhone("123");
			// Only the EO order gets the customer and today's time; OLD sits at the epoch, so the
			// one-day range drops it.
			order.setAccount(code.startsWith("EO") ? customer.getId() : null);
			order.setCreateTime(code.startsWith("EO") ? now : new Date(0));
			externalOrderManager.saveOrUpdate(order);
		}
		// Moneys 1.0, 2.0 and 3.0 for income, spend and spend.
		String[] ctypes = {"income", "spend", "spend"};
		for (int i = 0; i < 3; i++) {
			WaterBills bill = new WaterBills();
			bill.setUserId(customer.getId());
			bill.setCtype(ctypes[i]);
			bill.setMoney(1.0 + i);
			bill.setDescri("wb-" + s + "-" + i);
			// i=2 lands at the epoch, so only wb-0 (income) and wb-1 (spend) fall in today's
			// range.
			bill.setCreateTime(i < 2 ? now : new Date(0));
			waterBillsManager.saveOrUpdate(bill);
		}
		String day = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String token = adminToken();

		// filterStr is code#IN#EO-…,OLD-… with # sent as %23; the date range still removes OLD.
		List<List<String>> orders = rows(get(token, "/api/externalorder/downloadExternalOrders?starttime=" + day + "&endtime=" + day
				+ "&filterStr=code%23IN%23EO-" + s + ",OLD-" + s));
		assertEquals(3, orders.size(), orders.toString());
		assertEquals(List.of("试用", "EO-" + s, "ACME", "Li", "li@mail.example", "123"), orders.get(2).subList(0, 6));

		List<String> bills = new ArrayList<>();
		// The range runs from today 00:00:00 to 23:59:59 with the space sent as %20; the prefix
		// filter keeps only this run's descriptions.
		rows(get(token, "/api/externalorder/downloadSalesBillData?starttime=" + day + "%2000:00:00&endtime=" + day + "%2023:59:59"))
				.forEach(r -> r.stream().filter(c -> c.startsWith("wb-" + s)).forEach(bills::add));
		assertEquals(List.of("wb-" + s + "-1", "wb-" + s + "-0"), bills, "spend before income, old bill left out");
	}
}
