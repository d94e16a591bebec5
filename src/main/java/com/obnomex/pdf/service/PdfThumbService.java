package com.obnomex.pdf.service;

/**
 * The PdfService instance that renders page thumbnails (bound separately from the tile renderer).
 */
public class PdfThumbService extends PdfService {
}
