package com.obnomex.paylib;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;

import java.util.Locale;

/**
 * Store SKUs are lower case. They are mapped back by a case-insensitive match against product ids
 * from the app state.
 */
public class LowerCaseSkuMapping implements SkuMapping
{
    /**
     * @param pSku - store SKU
     * @return the product id of the first product matching pSku ignoring case, or pSku
     */
    @Override public String mapToPlatformSku(String pSku)
    {
        if (null!=pSku)
        {
            // Without loaded state, places or groups, pSku is returned unchanged. The first match
            // in group order wins.
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null && App.get().getState().getPdfPlaces().getGroups() != null) {
                for (Group grp : App.get().getState().getPdfPlaces().getGroups())
                {
                    for (AboProduct prod : grp.getProducts()) {
                        if (prod.getProductId() != null && prod.getProductId().equalsIgnoreCase(pSku)) {
                            return prod.getProductId();
                        }
                    }
                }
                return pSku;
            }
        }
        return pSku;
    }

    /**
     * @return - SKU in lower case of the default locale
     */
    @Override public String mapToStoreSku(String pSku)
    {
        if (pSku==null)return null;
        // The result depends on the device locale.
        return pSku.toLowerCase(Locale.getDefault());
    }
}
