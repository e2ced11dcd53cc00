/*
 * Writes a billing report as a landscape A4 PDF. export creates the document and writer, sets
 * metadata and margins, opens the document, delegates all layout to createFile and closes the
 * document at the end. createFile adds a title table, then builds the overview, account and
 * product tables and adds them in that order. It then draws a seal label and a seal image at fixed
 * page coordinates. createTable gives every table the same locked width, createCell applies one of
 * three cell styles, and getTableData fills one product row per bill.
 */
package com.norvalio.main.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.module.common.SettingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfHelper {
	int maxWidth = 520;
	public final static Logger logger = LoggerFactory.getLogger(PdfHelper.class);

	static private BaseFont baseFont = null;

	/**
	 * The PDF is written to outfile. Exceptions raised by createFile are only printed, so the
	 * document is still closed and the file keeps whatever content was added before the failure.
	 */
	public static void export(File outfile, User user, Group group, List<User> accounts,
			List<AccountBills> accountBills, String starttime, String endtime) throws FileNotFoundException {
		Rectangle rect = new Rectangle(PageSize.A4.rotate());// 页面为A4纸,并横板放置
		Document doc = new Document(rect);
		PdfWriter writer = null;
		try {
			writer = PdfWriter.getInstance(doc, new FileOutputStream(outfile));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// The writer's PDF version and the document metadata and margins are all set before
		// doc.open(), which must happen before any content is added.
		writer.setPdfVersion(PdfWriter.PDF_VERSION_1_2);
		doc.addTitle("Title@jdoe");
		doc.addAuthor("Author@jdoe");
		doc.addSubject("Subject@jdoe");
		doc.addKeywords("Keywords@jdoe");
		doc.addCreator("Creator@jdoe");
		// Margins are left 80, right 80, top 40, bottom 40. On a landscape A4 page 842 points
		// wide, this leaves 842 - 160 = 682 points, which matches the table width set in
		// createTable.
		doc.setMargins(80, 80, 40, 40);
		doc.open();
		try {
			createFile(doc, user, group, accounts, accountBills, starttime, endtime, writer);
		} catch (DocumentException | IOException e) {
			e.printStackTrace();
		}
		doc.close();
	}

	/**
	 * Flowing content is added in a fixed top-to-bottom order: title, overview, accounts,
	 * products. The seal text and image are then placed by absolute coordinates, so they land on
	 * whichever page is current after the product table.
	 */
	private static void createFile(Document doc, User user, Group group, List<User> accounts,
			List<AccountBills> list, String starttime, String endtime, PdfWriter writer)
			throws DocumentException, IOException {
		// create title
		PdfPCell titleCell = new PdfPCell(
				PdfFontUtils.getFont(1, "设计仿真云账单 — " + (CloudUtils.isEnterpriseManager(user) ? group.getName() : user.getUsername())));

		// Only the bottom border, 2 points wide, is drawn, which gives the title an underline
		// instead of a box.
		titleCell.setPaddingBottom(15);
		PdfPTable table_title = createTable(1);
		titleCell.setColspan(1);
		titleCell.setBorderWidthBottom(2);
		titleCell.setBorderWidthTop(0);
		titleCell.setBorderWidthLeft(0);
		titleCell.setBorderWidthRight(0);
		titleCell.setBorderColorBottom(new BaseColor(55, 61, 65));
		table_title.addCell(titleCell);
		doc.add(table_title);

		// create overview
		PdfPTable table_overview = createTable(1);

		// 导出账号
		PdfPCell cell = new PdfPCell(new Phrase(PdfFontUtils.getFont(6, "导出账号: " + user.getUsername())));
		cell.setPaddingBottom(3);
		cell.setPaddingTop(3);
		cell.setColspan(1);
		cell.setBorderWidthBottom(0);
		cell.setBorderWidthTop(0);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		table_overview.addCell(cell);

		// 账单月份
		String month = starttime + " — " + endtime;
		// When both bounds are equal ignoring case, a range such as "X — X" is shortened to just
		// "X".
		if (starttime.compareToIgnoreCase(endtime) == 0) {
			month = starttime;
		}
		cell = new PdfPCell(new Phrase(PdfFontUtils.getFont(6, "账单月份: " + month)));
		cell.setPaddingBottom(3);
		cell.setPaddingTop(3);
		cell.setColspan(1);
		cell.setBorderWidthBottom(0);
		cell.setBorderWidthTop(0);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		table_overview.addCell(cell);

		// 导出时间
		cell = new PdfPCell(
				new Phrase(PdfFontUtils.getFont(6, "导出时间: " + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))));
		cell.setPaddingBottom(3);
		cell.setPaddingTop(3);
		cell.setColspan(1);
		cell.setBorderWidthBottom(0);
		cell.setBorderWidthTop(0);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		table_overview.addCell(cell);

		// 账号列表
		String[] head_table = { "账号ID", "登录账号", "账号别名", "账号类型" };
		// Any group whose name differs from this literal, compared ignoring case, is treated as
		// enterprise. getTableData repeats the same test to choose the account column.
		boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;
		PdfPTable table = createTable(4);
		table.addCell(createCell("账号列表", new Font(), Element.ALIGN_LEFT, 6, false, false));
		for (int i = 0; i < 4; i++) {
			// An alignment of 1 is Element.ALIGN_CENTER.
			table.addCell(createCell(head_table[i], new Font(), 1, 1, false, true));
		}

		// Each account adds exactly four cells, so every account fills one row of the four-column
		// table.
		for (User account : accounts) {
			String[] head_table_data = { account.getId(), account.getUsername(), account.getAlias(),
					(isEnterprise ? "企业" : "个人") };
			for (int i = 0; i < 4; i++) {
				table.addCell(createCell(head_table_data[i], new Font(), 1, 1, false, false));
			}
		}

		// 产品消费
		String[] head_table_product = { "账期", "账户", "产品", "产品明细", "消费类型", "服务时间", "剩余时间", "账单类型", "金额" };
		PdfPTable table_product = createTable(9);
		table_product.addCell(createCell("产品消费", new Font(), Element.ALIGN_LEFT, 9, false, false));
		for (int i = 0; i < 9; i++) {
			// isHead is true here, so createCell ignores the border flag and applies the header
			// style.
			table_product.addCell(createCell(head_table_product[i], new Font(), 1, 1, true, true));
		}

		// When there are no bills, the product table contains only its caption and header rows.
		if (!list.isEmpty()) {
			getTableData(table_product, list, user, group);
		}

		try {
			doc.add(table_overview);
			doc.add(table);
			doc.add(table_product);

			PdfContentByte canvas = writer.getDirectContent();

			PdfPCell sealCell = new PdfPCell(PdfFontUtils.getFont(6, "（盖章处）"));
			sealCell.setBorder(0);
			PdfPTable table_seal = createTable(1);
			table_seal.addCell(sealCell);

			// Rows 0 to -1 mean all rows. The table's top-left corner is placed at x 661, y 120,
			// measured from the bottom-left of the page, so the label does not take part in the
			// normal flow.
			table_seal.writeSelectedRows(0, -1, 661, 120, canvas);

			// 财务印章图片：配置值为 data URL，取逗号后的 Base64 数据
			SettingManager settingManager = SpringContextHelper.getBean(SettingManager.class);
			List<Setting> settings = settingManager.getByFilter("pkey#EQUAL#financeseal");
			Setting setting = settings.get(0);
			// Index 1 is the text between the first and second commas. For a value "a,b", this
			// yields "b", which is then decoded and loaded as the image.
			String imageBase64Data = setting.getPvalue().split(",")[1];
			Image image = Image.getInstance(Base64.decodeBase64(imageBase64Data.getBytes()));
			// Together with scaleToFit, this positions the image's lower-left corner at (612, 30)
			// and shrinks it to fit within 150 by 150 points while keeping its proportions.
			image.setAbsolutePosition(612, 30);
			image.scaleToFit(150, 150);
			doc.add(image);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get table data
	 *
	 * @param table
	 * @param list
	 *            bills
	 * @param user
	 * @param group
	 */
	static void getTableData(PdfPTable table, List<AccountBills> list, User user,Group group) {
		// Each bill adds nine cells in the same order as the nine product headers, so each bill
		// fills exactly one row.
		boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;
		for (AccountBills bill : list) {
			table.addCell(createCell(bill.getPeriod(), new Font(), 1, 1, false, false));

			table.addCell(createCell(isEnterprise ? group.getName() : user.getUsername(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getProductName(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getProductDetail(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getCtype(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getServiceTime(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getRemainTime(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getChargeType(), new Font(), 1, 1, false, false));

			table.addCell(createCell(bill.getPrice().toString(), new Font(), 1, 1, false, false));
		}
	}

	/**
	 * There are three styles. Header cells get a grey fill, only a top rule and 8 points of
	 * vertical padding. Non-header cells with boderFlag false have no border and 15 points of top
	 * padding. Non-header cells with boderFlag true keep the default cell border.
	 */
	static PdfPCell createCell(String value, Font font, int align, int colspan, boolean boderFlag, boolean isHead) {
		PdfPCell cell = new PdfPCell();
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setColspan(colspan);
		cell.setPadding(3.0f);
		if (isHead) {
			cell.setPhrase(new Phrase(PdfFontUtils.getFont(7, value)));
			cell.setBackgroundColor(new BaseColor(240, 240, 240));
			cell.setBorderColorTop(new BaseColor(55, 61, 65));
			cell.setBorderWidthTop(1);
			cell.setBorderWidthLeft(0);
			cell.setBorderWidthRight(0);
			cell.setBorderWidthBottom(0);
			cell.setPaddingTop(8);
			cell.setPaddingBottom(8);
		} else {
			if (!boderFlag) {
				cell.setBorder(0);
				cell.setPaddingTop(15);
				cell.setPaddingBottom(8);
				cell.setPhrase(new Phrase(PdfFontUtils.getFont(6, value)));
			} else {
				cell.setPhrase(new Phrase(PdfFontUtils.getFont(6, value)));
			}
		}
		return cell;
	}

	static PdfPTable createTable(int colNumber) {
		PdfPTable table = new PdfPTable(colNumber);
		try {
			// The width is locked at 682 points, the usable width between the 80-point side
			// margins, so every table spans the same width regardless of column count.
			table.setTotalWidth(682);
			table.setLockedWidth(true);
			table.setHorizontalAlignment(Element.ALIGN_CENTER);
			// In iText, the default cell affects only cells added from text or phrases. Cells
			// passed in as PdfPCell objects keep their own borders.
			table.getDefaultCell().setBorder(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}
}
