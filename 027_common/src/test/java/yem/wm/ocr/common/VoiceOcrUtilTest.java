/*
 * Tests for the shared OCR helpers in VoiceOcrUtil: the progress percentage, turning a PDF into
 * one stacked image, splitting a PDF into per-page images, and splitting it into single-page PDFs.
 * The PDF- and image-producing helpers upload their output through the attachment file service and
 * return attachment objects. The tests read the stored file back by FFileId to check its size,
 * pixels or page count. Each test builds its input PDF in memory with PDFBox, using page sizes
 * whose 300 DPI pixel sizes are easy to trace.
 */
package yem.wm.ocr.common;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import stubs.host.Data;
import stubs.host.Store;

/** 027 语音/OCR 公共方法：识别进度百分比、PDF 转图片（合并或逐页）、拆分单页 PDF，上传并生成附件记录。 */
public class VoiceOcrUtilTest {
    /**
     * Attachment file service used to read back the bytes that the helpers uploaded under FFileId.
     */
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();
    /**
     * The static counter and nanoTime give each test its own file name. Only the Store is cleared
     * in setUp, so this keeps uploads from different tests apart.
     */
    private static int seq;
    private String name;

    @Before
    public void setUp() {
        Store.clear();
        name = "发票" + System.nanoTime() + "_" + (++seq);
    }

    /** 两页的 PDF：72x36 与 72x24 磅 */
    private static InputStream pdf() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(72, 36)));
            doc.addPage(new PDPage(new PDRectangle(72, 24)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * The source attachment carries only its name. Output names are derived from it, for example
     * name + ".pdf" becomes name + ".png".
     */
    private DynamicObject source() {
        return Data.fromJson("bos_attachment", JSON.parseObject("{\"FAttachmentName\": \"" + name + ".pdf\"}"));
    }

    private static BufferedImage image(DynamicObject att) throws IOException {
        return ImageIO.read(FILES.getInputStream(att.getString("FFileId")));
    }

    @Test
    public void progressIsTheElapsedShareOfAMinuteKeptBetweenOneAndNinetyNine() {
        Date start = new Date(1_000_000L);
        // The first argument is the current time and the second the start. Zero elapsed time is
        // raised to the floor of 1.
        assertEquals(1, VoiceOcrUtil.getPercentInt(start, start));
        // 30 s of the 60 s minute gives 50, and 90 s is capped at 99 instead of 150.
        assertEquals(50, VoiceOcrUtil.getPercentInt(new Date(1_030_000L), start));
        assertEquals(99, VoiceOcrUtil.getPercentInt(new Date(1_090_000L), start));
        // compareTo is used so that 1.5 seconds (1500 ms) matches regardless of the BigDecimal
        // scale.
        assertEquals(0, new BigDecimal("1.5").compareTo(VoiceOcrUtil.getPassSeconds(new Date(1_001_500L), start)));
    }

    @Test
    public void aPdfBecomesOneTallPictureAttachmentOfThePagesStacked() throws IOException {
        // Arguments are the source attachment, bill type, bill id, attachment panel and PDF
        // stream. The bill type, id and panel are copied onto the attachment record.
        List<DynamicObject> atts = VoiceOcrUtil.pdf2Image(source(), "yem_ocr_fileupload", 21L, "yem_picattachmentpanel", pdf());
        assertEquals(1, atts.size());
        DynamicObject att = atts.get(0);
        assertEquals(name + ".png", att.getString("FAttachmentName"));
        assertEquals("png", att.getString("FExtName"));
        assertEquals("yem_ocr_fileupload", att.getString("FBillType"));
        assertEquals(21L, att.get("FInterID"));
        assertEquals("yem_picattachmentpanel", att.getString("fattachmentpanel"));
        // FNUMBER is derived from the new attachment's own key.
        assertEquals("rc-upload-" + att.getPkValue(), att.getString("FNUMBER"));
        BufferedImage png = image(att);
        // 画布按每页 3840 行预留，宽 2560
        assertEquals(2560, png.getWidth());
        // Two pages at 3840 reserved rows each give a height of 7680.
        assertEquals(7680, png.getHeight());
        // The recorded FATTACHMENTSIZE equals the byte length actually stored.
        assertEquals(FileService.readAll(FILES.getInputStream(att.getString("FFileId"))).length, att.getInt("FATTACHMENTSIZE"));
        // 第一页 300 DPI 为 300x150，第二页接在其下
        assertEquals(0xFFFFFFFF, png.getRGB(299, 0));
        assertEquals(0xFF000000, png.getRGB(300, 0));
        // Page heights are 150 px (36 pt) and 100 px (24 pt), so rows 0 to 249 hold pages and row
        // 250 is background.
        assertEquals(0xFFFFFFFF, png.getRGB(0, 249));
        assertEquals(0xFF000000, png.getRGB(0, 250));
    }

    @Test
    public void aPageWiderThanTheCanvasWidensItSoItsRightPartIsKept() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // 720 磅宽的横向页，300 DPI 为 3000 像素宽
            doc.addPage(new PDPage(new PDRectangle(720, 36)));
            doc.save(out);
        }
        // This overload takes only the stream and returns the picture as a stream, uploading
        // nothing.
        BufferedImage png = ImageIO.read(VoiceOcrUtil.pdf2Image(new ByteArrayInputStream(out.toByteArray())));
        // 3000 px exceeds the default 2560 width, so the canvas is widened and the white pixel at
        // column 2999 shows the right edge kept.
        assertEquals(3000, png.getWidth());
        assertEquals(0xFFFFFFFF, png.getRGB(2999, 0));
    }

    @Test
    public void eachPageBecomesItsOwnPictureOrSinglePagePdf() throws IOException {
        List<DynamicObject> images = VoiceOcrUtil.splitPdf2Images(source(), "yem_ocr_fileupload", 21L, "yem_picattachmentpanel", pdf());
        // Two pages give two attachments, named with a 1-based suffix such as "_page_2".
        assertEquals(2, images.size());
        assertEquals(name + "_page_2.png", images.get(1).getString("FAttachmentName"));
        // The per-page image is not padded to the reserved canvas: the 24 pt page gives exactly
        // 100 px.
        assertEquals(100, image(images.get(1)).getHeight());

        // This split takes no source attachment, so names are plain "page_N.pdf".
        List<DynamicObject> pages = VoiceOcrUtil.splitPdf2Pages("yem_ocr_fileupload", 21L, "yem_srcattachmentpanel", pdf());
        assertEquals("page_1.pdf", pages.get(0).getString("FAttachmentName"));
        assertEquals("pdf", pages.get(0).getString("FExtName"));
        try (PDDocument page = PDDocument.load(FILES.getInputStream(pages.get(1).getString("FFileId")))) {
            assertEquals(1, page.getNumberOfPages());
            // The second single-page PDF keeps the original page's 24 pt height.
            assertEquals(24f, page.getPage(0).getMediaBox().getHeight(), 0.01f);
        }
    }
}
