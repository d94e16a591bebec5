package com.obnomex.paylib;

/**
 * Translates between the SKUs of the P4P platform (product ids) and those of the store.
 */
public interface SkuMapping
{
    /**
     * @param pSku - store SKU
     * @return the platform SKU
     */
    String mapToPlatformSku(String pSku);

    /**
     * @param pSku - platform SKU
     * @return the store SKU
     */
    String mapToStoreSku(String pSku);
}
