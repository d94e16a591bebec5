/*
 * Writes a small two-page PDF by hand into a temporary folder and opens it with PDFCore. It checks
 * loading, page count, raw page sizes and orientation, file paths, closing, and the pixel output
 * of render. A file that is not a PDF must make load return false.
 */
package com.obnomex.pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in of the native library "pdf" (stubs/pdf-native) reports the page count and page sizes of a PDF
 * through PDFCore, and renders plain pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFCoreStandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a PDF with a correct xref table. Page 1 inherits the A4 portrait MediaBox of its parent, page 2 has
	 * its own landscape MediaBox.
	 */
	private File writeTwoPagePdf() throws Exception {
		// Objects are numbered from 1 in array order, so the references 2 0 R through 5 0 R point
		// at these entries, and both pages share content object 5. Its /Length 36 is the exact
		// byte count of the content line.
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >>",
				"<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595.3] /Contents 5 0 R >>",
				"<< /Length 36 >>\nstream\nBT /F1 12 Tf 72 712 Td (Seite) Tj ET\nendstream",
		};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			// Each object's byte offset is taken before it is appended. The text is ASCII, so
			// characters and bytes count the same.
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// The xref table starts with the free entry for object 0 at generation 65535. Then comes
		// one 20-byte line per object: a ten-digit offset, generation 00000 and n.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offs : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offs));
		}
		// /Size counts object 0 as well, so here it is 6, and startxref gives the offset where the
		// xref keyword begins.
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");

		// The folder is given the file's name, so getPdfDir can be checked against the file's
		// parent folder.
		File dir = tmp.newFolder("4711");
		File f = new File(dir, "4711.pdf");
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
		} finally {
			out.close();
		}
		return f;
	}

	@Test
	public void reportsPageCountAndSizes() throws Exception {
		File f = writeTwoPagePdf();
		PDFCore core = new PDFCore(f.getAbsolutePath(), 16);

		assertTrue(core.load());
		assertEquals(2, core.getPageCount());
		assertEquals(2, core.getAllPages().length);

		PdfRawPage p1 = core.getPage(0);
		assertEquals(0, p1.getIdx());
		assertEquals(595, p1.getRawWidth());
		assertEquals(842, p1.getRawHeight());
		// Portrait page 1 reports single and landscape page 2 reports double, and the height 595.3
		// comes back as 595.
		assertTrue(p1.isSinglePage());

		PdfRawPage p2 = core.getPage(1);
		assertEquals(1, p2.getIdx());
		assertEquals(842, p2.getRawWidth());
		assertEquals(595, p2.getRawHeight());
		assertTrue(p2.isDoublePage());

		assertEquals(f.getAbsolutePath(), core.getPdfFilePath());
		assertEquals(f.getParentFile(), core.getPdfDir());

		core.closeFile(false);
		// After closing, the page count reads -1.
		assertEquals(-1, core.getPageCount());
	}

	@Test
	public void rendersPlainPage() throws Exception {
		PDFCore core = new PDFCore(writeTwoPagePdf().getAbsolutePath(), 16);
		assertTrue(core.load());

		// page 2 at 84x60, the part from (0, 0) of 40x30
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// 84x60 keeps roughly the 842:595 ratio of page 2. The 40x30 part from (0, 0) covers the
		// top-left corner, so its left column and top row lie on the page frame while the centre
		// pixel is blank.
		assertTrue(core.render(1, bitmap, 84, 60, 0, 0, 40, 30));
		int white = 0xFFFFFFFF;
		assertEquals(white, bitmap.getPixel(20, 15));
		// the page frame runs along the page edges
		assertNotEquals(white, bitmap.getPixel(0, 15));
		assertNotEquals(white, bitmap.getPixel(20, 0));

		// the selected page renders the same way
		core.selectPageHint(0);
		Bitmap selected = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Page 1 is rendered at 40x56 and the part starts 10 pixels down. Column 0 is still the
		// left edge, but row 0 is page row 10, below the frame.
		assertTrue(core.render(0, selected, 40, 56, 0, 10, 40, 30));
		assertEquals(white, selected.getPixel(20, 15));
		assertNotEquals(white, selected.getPixel(0, 15));
		// the top edge of the page is above this part
		assertEquals(white, selected.getPixel(20, 0));

		core.closeFile(false);
	}

	@Test
	public void notAPdf() throws Exception {
		File f = tmp.newFile("x.pdf");
		FileOutputStream out = new FileOutputStream(f);
		out.write("no pdf".getBytes(StandardCharsets.US_ASCII));
		out.close();
		PDFCore core = new PDFCore(f.getAbsolutePath(), 16);
		// Content without a PDF header or xref table makes load return false instead of throwing.
		assertFalse(core.load());
	}
}
