/*
 * Callback that receives a finished PDF tile file together with its width and height.
 */
package com.obnomex.pdf;

import java.io.File;

public interface PdfTileFileListener {

	void onPdfTileFileReady(File file, int width, int height);
}
