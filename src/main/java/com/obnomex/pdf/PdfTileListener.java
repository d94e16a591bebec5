/*
 * Callback told when a PdfTileManager tile becomes available, and whether it came from the cache.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

public interface PdfTileListener {

	void onTileAvailable(PdfTileManager.Tile tile, boolean fromCache);
}
