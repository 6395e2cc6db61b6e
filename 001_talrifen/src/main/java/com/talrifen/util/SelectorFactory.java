package com.talrifen.util;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

public class SelectorFactory {
	private static final int RETRIES = 3;

	/** Opens a selector, trying again when opening fails for a passing reason. */
	public static Selector openWithRetryFrom(SelectorProvider provider) throws IOException {
		IOException last = null;
		for (int i = 0; i < RETRIES; i++) {
			try {
				return provider.openSelector();
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}
}
