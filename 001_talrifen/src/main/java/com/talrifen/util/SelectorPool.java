/*
 * Keeps idle Selectors in a last-in, first-out list of soft references, so the garbage collector
 * can reclaim them when memory runs low. get hands out the most recently returned live selector,
 * or falls back to SelectorFactory.openWithRetryFrom, and put adds one back. References that the
 * collector clears are queued on the ReferenceQueue, and clean removes them from the list before
 * each get or put.
 */
package com.talrifen.util;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.List;

public class SelectorPool {
	private final List<SoftReference<Selector>> pool = new ArrayList();

	private final ReferenceQueue<Object> queue = new ReferenceQueue();

	public synchronized Selector get() throws IOException {
		return this.retrieveFromPool();
	}

	public synchronized void put(Selector selector) {
		this.returnToPool(selector);
	}

	private Selector retrieveFromPool() throws IOException {
		this.clean();

		Selector selector = null;
		// Pops entries from the end and skips references that were cleared but not yet queued,
		// until it finds a live selector or the list is empty.
		while (! this.pool.isEmpty() && selector == null)
			selector = ((SoftReference<Selector>)this.pool.remove(this.pool.size() - 1)).get();

		if (selector != null) {
			return selector;
		}

		return SelectorFactory.openWithRetryFrom(SelectorProvider.provider());
	}

	private void returnToPool(Selector selector) {
		this.clean();
		this.pool.add(new SoftReference<Selector>(selector, this.queue));
	}

	private void clean() {
		Reference ref;

		while ((ref = this.queue.poll()) != null)
			this.pool.remove((SoftReference<Selector>)ref);
	}

	public static void unregister(Selector selector, SelectableChannel ch) throws IOException {
		SelectionKey key = ch.keyFor(selector);
		if (key != null) {
			key.cancel();
			try {
				// The selector drops a cancelled key only during its next selection, so selectNow
				// flushes it, and clearing the selected set afterwards stops keys picked up by
				// that call from lingering.
				selector.selectNow();
			} finally {
				selector.selectedKeys().clear();
			}
		}
	}
}
