/*
 * Checks ItemBean's option bits and its per-device rating bookkeeping, reading the results back
 * through the JSON that toJson produces.
 */
package alpha.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ItemBeanTest {

	@Test
	public void optionIndicesAreOneBasedBits() throws Exception {
		ItemBean bean = new ItemBean(48.85661, 2.35222);
		// Clearing opts first makes the expected sum depend only on the calls below; disabling
		// index 2, which was never set, must leave the value unchanged.
		bean.setOpts(0L);
		bean.enableOptByIndex(1);
		bean.enableOptByIndex(3);
		bean.enableOptByIndex(8);
		bean.disableOptByIndex(3);
		bean.disableOptByIndex(2);
		assertTrue(bean.hasOptByIndex(1));
		assertFalse(bean.hasOptByIndex(3));
		JSONObject json = new JSONObject(bean.toJson());
		// Index n maps to bit n-1, so indices 1 and 8 remain and give 1 + 128 = 129, while index 3
		// was cleared again.
		assertEquals(129, json.getLong("opts"));
		assertEquals(48.85661, json.getDouble("lat"), 0);
		assertFalse(json.has("rat"));
	}

	@Test
	public void eachDeviceRatesOnce() throws Exception {
		ItemBean bean = new ItemBean(0, 0);
		assertNull(bean.getRat());
		bean.incRat(4, "device-a");
		bean.incRat(2, "device-a");
		// A second rating from the same device replaces its first, so the value is 2, not 4 or 6.
		assertEquals(Long.valueOf(2), bean.getRat());
		bean.incRat(5, "device-b");
		JSONObject json = new JSONObject(bean.toJson());
		// Ratings 2 and 5 from two devices give 4, which matches their mean 3.5 rounded up; the
		// per-device map keeps each raw value.
		assertEquals(4, json.getLong("rat"));
		assertEquals(2, json.getJSONObject("rats").getInt("device-a"));
		assertEquals(5, json.getJSONObject("rats").getInt("device-b"));
	}
}
