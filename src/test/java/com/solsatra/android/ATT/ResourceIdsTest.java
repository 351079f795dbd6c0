/*
 * Loads R$drawable, R$raw and R$string from both launcher packages by reflection, and requires
 * every field of the first to hold the same int in the second.
 */
package com.solsatra.android.ATT;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceIdsTest {
	/** The ids that GloftLGolf2/LGOLF2/launcher/R.java writes are those that aapt gives the resources. */
	@Test
	public void handWrittenIdsEqualAaptIds() throws Exception {
		for (String type : new String[] { "drawable", "raw", "string" }) {
			Class<?> aapt = Class.forName("com.solsatra.android.ATT.GloftLGolf2.launcher.R$" + type);
			Class<?> hand = Class.forName("com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.R$" + type);
			for (Field f : aapt.getFields())
				assertEquals(type + "." + f.getName(), f.getInt(null), hand.getField(f.getName()).getInt(null));
		}
		// Only string counts are compared; a field missing from the second class already fails
		// through getField.
		assertEquals(Class.forName("com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.R$string").getFields().length,
				com.solsatra.android.ATT.GloftLGolf2.launcher.R.string.class.getFields().length);
	}
}
