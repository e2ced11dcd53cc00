/*
 * Builds Excel (.xls) sheets with Apache POI HSSF. export turns a list of beans into a byte array.
 * It writes a merged blank banner row and a row of column titles, then one row per element, filled
 * by calling getters named after the keys through reflection. A null element acts as a group break
 * that inserts blank rows and repeats the titles. exportLog writes a fixed five-column table of
 * user actions to a file, and both methods build banner, title and body styles that share one bold
 * font.
 */
package com.norvalio.main.utils;

import com.norvalio.main.api.model.account.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExeclHelper {
    public static final Logger logger = LoggerFactory.getLogger(ExeclHelper.class);

    /**
     * @param sheetTitle 工作表名称
     * @param title 列标题
     * @param list 一般是List<Object>，null元素作为分组分隔
     * @param keys 属性名
     * @param user 部分组件需要当前用户名
     * @return 导出的Excel内容，失败时为null
     */
    public static byte[] export(String sheetTitle, String[] title,
                              List<?> list, String[] keys, User user) {
        // 声明一个工成簿
        HSSFWorkbook wb = new HSSFWorkbook();
        // 生成一个表格
        HSSFSheet sheet = wb.createSheet(sheetTitle);
        // 设置表格默认列宽度为20个字节
        sheet.setDefaultColumnWidth(20);

        // 生成一个标题样式
        HSSFCellStyle style = wb.createCellStyle();
        // 设置这些样式
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);

        // 生成一个字体
        HSSFFont font = wb.createFont();
        font.setBold(true);
        // 把字体应用到当前的样式
        style.setFont(font);

        // 生成列标题样式
        HSSFCellStyle styleTitle = wb.createCellStyle();
        styleTitle.setVerticalAlignment(VerticalAlignment.CENTER);
        styleTitle.setFont(font);

        styleTitle.setBorderBottom(BorderStyle.THIN);
        styleTitle.setBorderLeft(BorderStyle.THIN);
        styleTitle.setBorderTop(BorderStyle.THIN);
        styleTitle.setBorderRight(BorderStyle.THIN);

        // 生成正文样式
        HSSFCellStyle styleConent = wb.createCellStyle();
        styleConent.setVerticalAlignment(VerticalAlignment.CENTER);

        styleConent.setBorderBottom(BorderStyle.THIN);
        styleConent.setBorderLeft(BorderStyle.THIN);
        styleConent.setBorderTop(BorderStyle.THIN);
        styleConent.setBorderRight(BorderStyle.THIN);

        // 产生表格标题行
        HSSFRow row = sheet.createRow(0);
        row.setHeightInPoints(20);
        HSSFCell cell = row.createCell(0);
        cell.setCellValue("");
        cell.setCellStyle(style);

        // Merges row 0 across one cell per title so the banner spans the table; titles fill
        // columns by title index and values by key index, so title and keys are expected to line
        // up.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, title.length - 1));

        ByteArrayOutputStream out = null;
        byte[] result = null;
        try {
            // An empty list still produces a workbook, holding only the banner row.
            if (!list.isEmpty()) {
                HSSFRow rowTitle = sheet.createRow(1);
                rowTitle.setHeightInPoints(20);
                for (int k = 0; k < title.length; k++) {
                    HSSFCell hc = rowTitle.createCell(k);
                    hc.setCellValue(title[k]);
                    hc.setCellStyle(styleTitle);
                }

                // i is the next free sheet row, since rows 0 and 1 are taken; pos counts elements
                // consumed, so list.get(pos) later reads the element after the current one.
                int i = 2;
                int pos = 0;
                Iterator<?> it = list.iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    pos++;
                    if (obj != null) {
                        Class<?> classType = obj.getClass();
                        HSSFRow rowBody = sheet.createRow(i);
                        rowBody.setHeightInPoints(20);
                        for (int j = 0; j < keys.length; j++) {
                            // The getter name comes from capitalising the key's first letter:
                            // "userName" gives getUserName.
                            String firstLetter = keys[j].substring(0, 1)
                                 .toUpperCase();
                            String getMethodName = "get" + firstLetter
                                 + keys[j].substring(1);
                            try {
                                // Every key must name a public no-argument getter on each
                                // element's class; otherwise the outer catch logs the error and
                                // null is returned.
                                Method method = classType
                                    .getMethod(getMethodName);

                                // When the second key is 账号 (case ignored), the cell shows the
                                // given user's username instead of the getter result, though that
                                // getter must still exist for getMethod to succeed.
                                if (j == 1 && keys[j].compareToIgnoreCase("账号") == 0) {
                                    HSSFCell hc = rowBody.createCell(j);
                                    hc.setCellValue(user.getUsername());
                                    hc.setCellStyle(styleConent);
                                } else {
                                    try {
                                        HSSFCell hc = rowBody.createCell(j);
                                        // A null property becomes an empty string, otherwise its
                                        // toString() is written; the getter is called twice, so it
                                        // should not have side effects.
                                        hc.setCellValue(method.invoke(obj, new Class[]{}) == null ? ""
                                            : method.invoke(obj, new Class[]{}).toString());
                                        hc.setCellStyle(styleConent);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        i++;
                    } else {
                        // A null element writes two blank rows and, when another element follows,
                        // a fresh title row: [a, b, null, c] gives banner 0, titles 1, a 2, b 3,
                        // blanks 4 and 5, titles 6, c 7.
                        HSSFRow rowBody = sheet.createRow(i++);
                        // 添加一个空行
                        HSSFRow rowBody2 = sheet.createRow(i++);
                        rowBody.setHeightInPoints(20);
                        rowBody2.setHeightInPoints(20);
                        if (list.get(pos) != null) {
                            HSSFRow rowTitleNew = sheet.createRow(i++);
                            rowTitleNew.setHeightInPoints(20);
                            for (int m = 0; m < title.length; m++) {
                                HSSFCell hc = rowTitleNew.createCell(m);
                                hc.setCellValue(title[m]);
                                hc.setCellStyle(styleTitle);
                            }
                        }
                    }
                }

            }

            out = new ByteArrayOutputStream();
            wb.write(out);
            // result is set only once the workbook has been written completely, so an exception
            // anywhere above leaves it null.
            result = out.toByteArray();
            return result;

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            // Both resources are closed on success and on failure; each close has its own catch so
            // a failure closing the stream does not stop the workbook from closing.
            try {
                if (null != out)
                    out.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
            try {
                wb.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
        }

        // Reached only after an exception has been logged, so the caller receives null.
        return result;

    }

    /**
     * Writes the actions to tmpFile: row 0 holds sheetTitle merged over five columns, row 1 the
     * fixed titles, and each following row one action; any exception is printed and the file may
     * then not be written.
     */
    public static void exportLog(String sheetTitle, List<WiseDiskHelper.UserAction> list, File tmpFile) {
        try {
            // 声明一个工成簿
            HSSFWorkbook wb = new HSSFWorkbook();
            // 生成一个表格
            HSSFSheet sheet = wb.createSheet(sheetTitle);
            // 设置表格默认列宽度为20个字节
            sheet.setDefaultColumnWidth(20);

            // 生成一个标题样式
            HSSFCellStyle style = wb.createCellStyle();
            // 设置这些样式
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(VerticalAlignment.CENTER);

            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);

            // 生成一个字体
            HSSFFont font = wb.createFont();
            font.setBold(true);
            // 把字体应用到当前的样式
            style.setFont(font);

            // 生成列标题样式
            HSSFCellStyle styleTitle = wb.createCellStyle();
            styleTitle.setVerticalAlignment(VerticalAlignment.CENTER);
            styleTitle.setFont(font);

            styleTitle.setBorderBottom(BorderStyle.THIN);
            styleTitle.setBorderLeft(BorderStyle.THIN);
            styleTitle.setBorderTop(BorderStyle.THIN);
            styleTitle.setBorderRight(BorderStyle.THIN);

            // 生成正文样式
            HSSFCellStyle styleConent = wb.createCellStyle();
            styleConent.setVerticalAlignment(VerticalAlignment.CENTER);

            styleConent.setBorderBottom(BorderStyle.THIN);
            styleConent.setBorderLeft(BorderStyle.THIN);
            styleConent.setBorderTop(BorderStyle.THIN);
            styleConent.setBorderRight(BorderStyle.THIN);

            // 产生表格标题行
            HSSFRow row = sheet.createRow(0);
            row.setHeightInPoints(20);
            HSSFCell cell = row.createCell(0);
            cell.setCellValue(sheetTitle);
            cell.setCellStyle(style);

            String[] title = new String[]{"操作时间", "IP地址", "操作用户", "操作动作", "详细信息"};

            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, title.length - 1));

            HSSFRow rowTitle = sheet.createRow(1);
            rowTitle.setHeightInPoints(20);
            for (int i = 0; i < title.length; i++) {
                HSSFCell hc = rowTitle.createCell(i);
                hc.setCellValue(title[i]);
                hc.setCellStyle(styleTitle);
            }

            int i = 2;
            Iterator<?> it = list.iterator();
            while (it.hasNext()) {
                WiseDiskHelper.UserAction item = (WiseDiskHelper.UserAction) it.next();
                HSSFRow rowData = sheet.createRow(i);
                // Column j maps to one UserAction getter, following the title order: time,
                // address, username, type, message.
                for (int j = 0; j < title.length; j++) {
                    HSSFCell dataCol = rowData.createCell(j);
                    if (j == 0) {
                        dataCol.setCellValue(item.getTime());
                    }
                    if (j == 1) {
                        dataCol.setCellValue(item.getAddress());
                    }
                    if (j == 2) {
                        dataCol.setCellValue(item.getUsername());
                    }
                    if (j == 3) {
                        dataCol.setCellValue(item.getType());
                    }
                    if (j == 4) {
                        dataCol.setCellValue(item.getMessage());
                    }
                    // Data cells take the bold, bordered title style.
                    dataCol.setCellStyle(styleTitle);
                }
                i++;
            }

            wb.write(tmpFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
