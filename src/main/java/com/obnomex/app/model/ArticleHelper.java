/*
 * Static helpers that pick article metadata from several possible keys, trying the keys in a fixed
 * order.
 */
package com.obnomex.app.model;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * Reads title and sections of a PDF article from its media JSON. The newspaper fields ("buch" =
 * section, "rubrik" = sub-section, "hauptzeile" = headline) stand beside the generic ones.
 */
public final class ArticleHelper {

    private ArticleHelper() {
    }

    public static String getTitle(PdfMedia.PdfArticleJson article) {
        return firstContent(article, "title", "hauptzeile");
    }

    /**
     * Main section (Ressort) of the article, or null.
     */
    public static String getMainCategory(PdfMedia.PdfArticleJson article) {
        // Example: with "buch" empty and "resort" set to "Politik", the result is "Politik".
        return firstContent(article, "buch", "resort", "ressort");
    }

    /**
     * Sub-section (Rubrik) of the article, or null.
     */
    public static String getCategory(PdfMedia.PdfArticleJson article) {
        return firstContent(article, "rubrik", "category");
    }

    /**
     * The first non-empty content value of the keys in the given order, or null.
     */
    private static String firstContent(PdfMedia.PdfArticleJson article, String... keys) {
        // A null article gives null, as does an article with none of the keys set. An empty string
        // counts as missing.
        if (article == null) return null;
        for (String key : keys) {
            String value = article.getContent(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }
}
