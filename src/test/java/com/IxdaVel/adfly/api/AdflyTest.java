/*
 * Tests the adf.ly helpers that need no network: which tokens count as links, ad-type lookup by
 * text with a fallback, and the numeric check on uids.
 */
package com.IxdaVel.adfly.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdflyTest {
	@Test
	void urlMatcherTellsLinksFromWords() {
		for (String link : new String[] { "example.com", "www.example.org/a?b=1", "https://x.io", "ftp://files.example.net:21/a" })
			assertTrue(Adfly.urlMatcher(link), link);
		// "1.5" and "end." fail because the pattern needs a last label of at least two letters
		// after a dot.
		for (String word : new String[] { "hello", "1.5", "", "end." })
			assertFalse(Adfly.urlMatcher(word), word);
	}

	@Test
	void adTypeByNameOrDefault() {
		assertEquals(AdTypes.BANNER, AdTypes.getEnum("Banner", AdTypes.INT));
		// "video" matches no constant, so the default INT comes back.
		assertEquals(AdTypes.INT, AdTypes.getEnum("video", AdTypes.INT));
	}

	@Test
	void uidRefusesText() {
		assertThrows(NumberFormatException.class, () -> new Uid("YOUR_ADFLY_UID"));
	}
}
