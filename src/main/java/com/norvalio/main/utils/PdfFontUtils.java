/*
 * Produces iText Paragraphs in one shared Chinese-capable font, styled by a numeric type code. A
 * static initializer creates the STSong-Light base font once. getFont then sets size, colour and
 * weight from the type, and a second pass sets alignment and spacing.
 */
package com.norvalio.main.utils;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfFontUtils {

  /**
  * 日志
  */
  public static final Logger logger = LoggerFactory.getLogger(PdfFontUtils.class);

  /**
   * Shared by every Font that getFont builds. If createFont throws, the error is only printed and
   * this stays null.
   */
  private static BaseFont baseFont = null;

  static {
    try {
      /*
       * 第一个字段：宋体字体
       * 第二个字段：横版编码
        */
      baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    } catch (DocumentException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取Paragraph对象的内容
   *
   * @param type
   *            不同类型的字体格式
   * @param text
   *            内容
   */
  public static Paragraph getFont(int type, String text) {

    // Types 1 to 7 each get their own size and colour; any other value gets plain 10.5 pt, the
    // same as type 5.
    Font font = new Font(baseFont);
    if (1 == type) {
      // 标题1
      font.setSize(16);
      // Colours are given as RGB components, each from 0 to 255.
      font.setColor(55, 61, 65);
      font.setStyle(Font.BOLD);
    } else if (2 == type) {
      // 标题2
      font.setSize(16);
      font.setStyle(Font.BOLD);
    } else if (3 == type) {
      // 第一段内容标题
      font.setSize(14);
      font.setColor(82, 87, 90);
      font.setStyle(Font.BOLD);
    } else if (4 == type) {
      // 非编号段落标题
      font.setColor(82, 87, 90);
      font.setSize(12);
    } else if (5 == type) {
      font.setSize(10.5f);
    } else if (6 == type) {
      // 表格内容
      font.setSize(10.5f);
      font.setColor(82, 87, 90);
      font.setStyle(Font.NORMAL);
    } else if (7 == type) {
      // 绪论标题
      font.setSize(10.5f);
      font.setColor(55, 61, 65);
    } else {
      font.setSize(10.5f);
    }

    Paragraph paragraph = new Paragraph(text, font);

    // Only types 1 to 6 change alignment or spacing; type 7 and unknown types keep iText's
    // Paragraph defaults.
    if (1 == type) {
      paragraph.setAlignment(Element.ALIGN_LEFT);
      paragraph.setSpacingBefore(10f);
      paragraph.setSpacingAfter(10f);
    } else if (2 == type) {
      paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
      paragraph.setSpacingBefore(2f);
      paragraph.setSpacingAfter(2f);
    } else if (3 == type) {
      paragraph.setSpacingBefore(2f);
      paragraph.setSpacingAfter(1f);
    } else if (4 == type) {
      paragraph.setSpacingBefore(2f);
      paragraph.setSpacingAfter(2f);
    } else if (5 == type) {
      paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
      // Type 5 is body text: justified, with its first line indented by 24 pt.
      paragraph.setFirstLineIndent(24);
      paragraph.setSpacingBefore(1f);
      paragraph.setSpacingAfter(1f);
    } else if (6 == type) {
      paragraph.setAlignment(Element.ALIGN_LEFT);
      paragraph.setSpacingBefore(1f);
      paragraph.setSpacingAfter(1f);
    }

    return paragraph;
  }
}
