package com.obnomex.pdf.service;

/**
 * The PdfService instance that renders page tiles for the reader.
 */
public class PdfTileService extends PdfService {
}
