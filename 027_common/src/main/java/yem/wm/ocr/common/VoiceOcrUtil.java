/*
 * Converts an uploaded PDF into bos_attachment objects for a bill, as one PNG per page, one tall
 * PNG with all pages stacked, or one single-page PDF per page, and also turns elapsed time into a
 * progress percentage. Each conversion loads the PDF with PDFBox and writes each result into an
 * in-memory byte array. It uploads that array through the attachment file service and passes the
 * returned file id and byte length to saveAttachment, which only fills a new object. The caller
 * gets the objects back in page order.
 */
package yem.wm.ocr.common;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;

public class VoiceOcrUtil {
  public static final BigDecimal overSeconds = new BigDecimal("300");

  public static final BigDecimal avgSeconds = new BigDecimal("60");

  /**
   * Divides the seconds between the dates by avgSeconds (60), scales by 100 and clamps to 1..99 so
   * a caller never sees 0 or 100: 30 seconds gives 50, 0 seconds gives 1, and 90 seconds gives
   * 150, which is cut to 99.
   */
  public static int getPercentInt(Date enddate, Date startdate) {
    BigDecimal passSeconds = getPassSeconds(enddate, startdate);

    BigDecimal percent = BigDecimalUtils.div(passSeconds, avgSeconds, 2)
        .multiply(new BigDecimal("100"));

    // intValue drops any fraction, so a value under 1% becomes 0 here and is then raised to 1. An
    // enddate before startdate gives a negative value, which passes through both checks unchanged.
    int percentInt = percent.intValue();

    // 初始0%
    if (percentInt == 0)
      percentInt = 1;

    // 不要100%
    if (percentInt > 99)
      percentInt = 99;

    return percentInt;

  }

  /**
   * Seconds elapsed between startdate and enddate.
   */
  public static BigDecimal getPassSeconds(Date enddate, Date startdate) {
    // getTime is in milliseconds, and dividing by 1000.0 instead of 1000 keeps the fraction, so
    // 1500 ms becomes 1.5 seconds.
    return BigDecimalUtils
        .toBigDecimal((enddate.getTime() - startdate.getTime()) / 1000.0);
  }

  /**
   * Renders each PDF page as a PNG, uploads it and builds an attachment for it.
   */
  public static List<DynamicObject> splitPdf2Images(DynamicObject att,
      String billKey, Object billId, String attachmentKey, InputStream input)
      throws IOException {
    List<DynamicObject> atts = new ArrayList<DynamicObject>();
    try (PDDocument document = PDDocument.load(input)) {
      String pdfFileName = att.getString("FAttachmentName");
      // The extension is stripped so page names come from the base name: scan.pdf gives
      // scan_page_1.png, scan_page_2.png, and so on, numbered from 1 while i starts at 0.
      pdfFileName = YEM.substringBeforeLast(pdfFileName, ".");
      // Create image of PDF document
      PDFRenderer renderer = new PDFRenderer(document);// 渲染对象
      // Dots Per Inch
      // 这个参数control the output image quality. The higher the DPI比，the
      // better the quality.
      for (int i = 0; i < document.getNumberOfPages(); i++) {
        // At 300 DPI an A4 page (595 by 842 points) renders at roughly 2480 by 3508 pixels.
        BufferedImage bufferedImage = renderer.renderImageWithDPI(i, 300);
        String fileName = String.format("%s_page_%s.png", pdfFileName, i + 1);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", byteOutputStream);
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
            byteOutputStream.toByteArray());
        // For an unread ByteArrayInputStream, available() equals the full byte count, so this is
        // the PNG size. It must be taken before upload consumes the stream.
        int available = byteInputStream.available();
        String path = "/" + fileName;
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = new FileItem(fileName, path, byteInputStream);
        // Every upload goes to the root path named only by file name, so an existing path gets a
        // new file instead of being overwritten.
        fileItem.setCreateNewFileWhenExists(true);
        String fileId = service.upload(fileItem);
        DynamicObject newAtt = saveAttachment(billKey, billId, attachmentKey,
            fileName, fileId, available);
        atts.add(newAtt);
      }
    }
    return atts;
  }

  /**
   * Runs the same upload and record steps as splitPdf2Images, but for the single stacked PNG,
   * named after the PDF's base name plus .png. The list holds one object.
   */
  public static List<DynamicObject> pdf2Image(DynamicObject att, String billKey,
      Object billId, String attachmentKey, InputStream input)
      throws IOException {
    String pdfFileName = att.getString("FAttachmentName");
    List<DynamicObject> atts = new ArrayList<DynamicObject>();
    ByteArrayInputStream byteInputStream = pdf2Image(input);
    pdfFileName = YEM.substringBeforeLast(pdfFileName, ".");
    String fileName = String.format("%s.png", pdfFileName);
    int available = byteInputStream.available();
    String path = "/" + fileName;
    FileService service = FileServiceFactory.getAttachmentFileService();
    FileItem fileItem = new FileItem(fileName, path, byteInputStream);
    fileItem.setCreateNewFileWhenExists(true);
    String fileId = service.upload(fileItem);
    DynamicObject newAtt = saveAttachment(billKey, billId, attachmentKey,
        fileName, fileId, available);
    atts.add(newAtt);
    return atts;
  }

  /**
   * Renders each page at 300 DPI and draws the pages top to bottom on one RGB canvas, which is
   * then PNG-encoded into memory. The canvas is never trimmed, so rows no page covers keep their
   * zero-initialised black pixels.
   */
  public static ByteArrayInputStream pdf2Image(InputStream input)
      throws IOException {
    try (PDDocument document = PDDocument.load(input)) {
      // Create image of PDF document
      int pages = document.getNumberOfPages();
      PDFRenderer renderer = new PDFRenderer(document);

      // Room is reserved for 3840 rows per page, one column 2560 pixels wide, widened when a page
      // is wider. Pages are stacked top to bottom at x = 0.
      BufferedImage mergedImage = newCanvas(2560, 3840L * pages);

      Graphics2D g = mergedImage.createGraphics();

      int x = 0, y = 0;
      // 这个参数control the output image quality. The higher the DPI比，the
      // better the quality.
      for (int i = 0; i < pages; i++) {
        BufferedImage pageImage = renderer.renderImageWithDPI(i, 300);
        // Widen the canvas when the page is wider than it
        if (pageImage.getWidth() > mergedImage.getWidth()) {
          // Copies what has been drawn so far onto a canvas as wide as the page and switches
          // drawing to it. The old Graphics2D belongs to the discarded canvas, so it is disposed.
          BufferedImage widerImage = newCanvas(pageImage.getWidth(),
              mergedImage.getHeight());
          Graphics2D wg = widerImage.createGraphics();
          wg.drawImage(mergedImage, 0, 0, null);
          g.dispose();
          g = wg;
          mergedImage = widerImage;
        }
        g.drawImage(pageImage, x, y, null);
        // y is the top of the next page, so it only advances when another page follows. For
        // example, two 3508-row pages put the second at y = 3508.
        if (i < pages - 1)
          y = y + pageImage.getHeight();

        // Grow the canvas when the pages no longer fit
        if (y > mergedImage.getHeight()) {
          // Doubles the height once the next page's top lies below the canvas. newCanvas throws if
          // the doubled size no longer fits.
          BufferedImage newMergedImage = newCanvas(mergedImage.getWidth(),
              mergedImage.getHeight() * 2L);
          Graphics2D ng = newMergedImage.createGraphics();
          ng.drawImage(mergedImage, 0, 0, null);
          g.dispose();
          g = ng;
          mergedImage = newMergedImage;
        }

      }
      g.dispose();

      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      ImageIO.write(mergedImage, "png", byteOutputStream);
      return new ByteArrayInputStream(byteOutputStream.toByteArray());
    }

  }

  /**
   * Checks that the pixel count width * height fits in an int before allocating. height is a long
   * so that 3840L * pages cannot overflow before the check.
   */
  private static BufferedImage newCanvas(int width, long height)
      throws IOException {
    // With width 2560 the limit is 2147483647 / 2560 = 838860 rows, so the first canvas is refused
    // from 219 pages on: 218 * 3840 = 837120 passes, 219 * 3840 = 840960 does not.
    if (height > Integer.MAX_VALUE / width) {
      throw new IOException("PDF pages do not fit into one image");
    }
    return new BufferedImage(width, (int) height, BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Splits the PDF into single-page PDFs, uploads each and builds an attachment
   * for it.
   */
  public static List<DynamicObject> splitPdf2Pages(String billKey, Object billId,
      String attachmentKey, InputStream input) throws IOException {
    List<DynamicObject> atts = new ArrayList<DynamicObject>();
    // The source document stays open for the whole loop, because each single-page document only
    // references a page of it and saving needs that page's resources.
    try (PDDocument document = PDDocument.load(input);) {

      int totalPages = document.getNumberOfPages();
      for (int i = 0; i < totalPages; i++) {
        // Each page gets a fresh document, so each upload is a standalone PDF named page_1.pdf,
        // page_2.pdf, and so on, without the source file name.
        PDDocument singlePageDoc = new PDDocument();// Create a new PDF document

        // Add the current page to the new document
        singlePageDoc.addPage(document.getPage(i));

        // define output file name
        String fileName = String.format("page_%s.pdf", i + 1);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Save the current page as a separate PDF file

        singlePageDoc.save(byteArrayOutputStream);
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
            byteArrayOutputStream.toByteArray());
        int available = byteInputStream.available();
        String path = "/" + fileName;
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = new FileItem(fileName, path, byteInputStream);
        fileItem.setCreateNewFileWhenExists(true);
        String fileId = service.upload(fileItem);

        // Close the current document
        singlePageDoc.close();
        DynamicObject att = saveAttachment(billKey, billId, attachmentKey,
            fileName, fileId, available);
        atts.add(att);
      }

    }
    return atts;
  }

  /**
   * Builds an unsaved bos_attachment record for an uploaded file.
   */
  public static DynamicObject saveAttachment(String billKey, Object billId,
      String attachmentKey, String fileName, String fileId, int available)
      throws UnsupportedEncodingException {
    DynamicObject bos_attachment = BusinessDataServiceHelper
        .newDynamicObject("bos_attachment");
    Date today = new Date();
    // The generated id is taken before anything is stored and is reused in FNUMBER: id 123 gives
    // rc-upload-123.
    long attId = ORM.create().genLongId("bos_attachment");
    // URL decoding turns %xx sequences into UTF-8 characters and '+' into a space. A malformed %
    // sequence throws IllegalArgumentException.
    fileName = URLDecoder.decode(fileName, "utf-8");
    // Takes the text after the last dot, such as png for scan_page_1.png. A name without a dot has
    // lastIndexOf -1, so the whole name becomes the extension.
    String extName = fileName != null
        ? fileName.substring(fileName.lastIndexOf('.') + 1)
        : "";
    bos_attachment.set("id", attId); // 附件ID
    bos_attachment.set("FNUMBER", "rc-upload-" + attId);
    bos_attachment.set("FBillType", billKey); // 单据类型
    bos_attachment.set("FInterID", billId); // 单据ID
    bos_attachment.set("FModifyTime", today); // 修改时间。
    bos_attachment.set("fcreatetime", today);
    bos_attachment.set("FaliasFileName", fileName); // 文件别名。
    bos_attachment.set("FAttachmentName", fileName); // 文件名称
    bos_attachment.set("FExtName", extName); // 扩展名称

    bos_attachment.set("FATTACHMENTSIZE", available);
    // The creator is the user of the current request context, so this needs a request context to
    // be set.
    bos_attachment.set("FCREATEMEN", RequestContext.get().getCurrUserId()); // 创建人。
    bos_attachment.set("fattachmentpanel", attachmentKey);
    bos_attachment.set("fdescription", ""); // 描述
    bos_attachment.set("FFileId", fileId);
    return bos_attachment;
  }

}
