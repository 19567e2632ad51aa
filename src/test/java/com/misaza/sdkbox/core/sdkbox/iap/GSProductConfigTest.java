/*
 * Checks GSProductConfig.fromJson. Keys match whatever their case, a product is found the same by
 * product id or SKU, and price, priceCents and currency are read. Malformed JSON gives an empty
 * catalog, null lookups and an empty key instead of an exception.
 */
package com.misaza.sdkbox.core.sdkbox.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSProductConfigTest {

    @Test
    public void keysMatchIgnoringCase() {
        GSProductConfig config = GSProductConfig.fromJson("{\"KEY\":\"k1\",\"Products\":[{\"PRODUCTID\":\"gems\","
                + "\"Sku\":\"sku.gems\",\"productType\":\"consumable\",\"Currency\":\"CNY\",\"PRICE\":\"6.00\",\"PriceCents\":600}]}");

        assertEquals("k1", config.getKey());
        GSProductData byId = config.findByProductId("gems");
        assertEquals(byId, config.findByProductSKU("sku.gems"));
        assertEquals("6.00", byId.price);
        assertEquals(600, byId.priceCents);
        assertEquals("CNY", byId.currency);
        // The bundle keeps the key under the spelling used in the JSON, "KEY".
        assertEquals("k1", config.getBundle().getString("KEY"));
    }

    @Test
    public void malformedJsonGivesAnEmptyCatalog() {
        GSProductConfig config = GSProductConfig.fromJson("{\"products\": [");
        assertTrue(config.getProducts().isEmpty());
        assertNull(config.findByProductId("gems"));
        assertEquals("", config.getKey());
    }
}
