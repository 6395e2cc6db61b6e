package com.talrifen.notification;

import com.talrifen.util.SelectorPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;

public class TalrifenNotificationUtils {

	/**
	 * constructor
	 * 
	 */
	private TalrifenNotificationUtils() {
		
	}

	protected final static byte[] XPUSH_VERSION = new byte[] {0x00, 0x02};

	/**
	 * new String makes a distinct instance, so comparisons against these must use equals, not ==.
	 */
	protected final static String XPUSH_ACTION_RGST_STRING = new String("RGST");
	protected final static String XPUSH_ACTION_UNRG_STRING = new String("UNRG");
	
	protected final static byte[] XPUSH_ACTION_RGST = new byte[] {0x52, 0x47, 0x53, 0x54};
	protected final static byte[] XPUSH_ACTION_UNRG = new byte[] {0x55, 0x4e, 0x52, 0x47};

	protected final static String XPUSH_RESULT_OK_STRING = new String("OK");
	protected final static String XPUSH_RESULT_NG_STRING = new String("NG");

	protected final static byte[] XPUSH_RESULT_OK = new byte[] {0x4F, 0x4B};
	protected final static byte[] XPUSH_RESULT_NG = new byte[] {0x4E, 0x47};

	protected final static byte	XPUSH_COLUMN_SEPARATOR			= 0x11;
	protected final static byte	XPUSH_ROW_SEPARATOR				= 0x12;
	/**
	 * The single-byte arrays hold the same byte as the constant above them, so it can be passed to
	 * the byte-array write overloads.
	 */
	protected final static byte[] XPUSH_COLUMN_SEPARATOR_ARRAY 	= new byte[] { XPUSH_COLUMN_SEPARATOR };
	protected final static byte[] XPUSH_ROW_SEPARATOR_ARRAY 	= new byte[] { XPUSH_ROW_SEPARATOR };

	protected final static byte	XPUSH_TERMINATOR				= (byte) 0xff;
	protected final static byte[] XPUSH_TERMINATOR_ARRAY 		= new byte[] { XPUSH_TERMINATOR };

	protected final static byte	XPUSH_OS						= 0x31;
	protected final static byte[] XPUSH_OS_ARRAY 				= new byte[] { XPUSH_OS };
	
	/**
	 * Shared by every overload that takes no selector. Each of them borrows a selector and returns
	 * it in a finally block.
	 */
	public static SelectorPool selectorPool = new SelectorPool(); 
	
	/**
	 * <pre>
	 * Reads some bytes from an data source into an byte array.
	 * An attempt is made to read as many as <code>buf.length</code> bytes,
	 * but a smaller number may be read.
	 * The number of bytes actually read is returned as an integer.
	 * </pre>
	 * 
	 * @param in
	 * @param buf
	 * @return
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] buf) throws IOException {
		return read(in, buf, 0, buf.length);
	}

	/**
	 * <pre>
	 * Reads some bytes from an data source into an byte array.
	 * An attempt is made to read as many as <code>length</code> bytes,
	 * but a smaller number may be read.
	 * The number of bytes actually read is returned as an integer.
	 * </pre>
	 * 
	 * @param in
	 * @param buf
	 * @param offset
	 * @param length
	 * @return
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] buf, int offset,
			int length) throws IOException {

		int tsz = 0;
		int rsz = 0;

		// Loops because a single stream read may return fewer bytes than requested.
		while (tsz < length) {
			rsz = in.read(buf, offset + tsz, length - tsz);
			// End of stream returns the negative value, not the count of bytes already placed in
			// buf.
			if (rsz < 0) {
				return rsz;
			} else if (rsz == 0) {
				return tsz;
			}
			tsz += rsz;
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Reads some bytes from an data source <code>in</code> into an OutputStream <code>out</code>.
	 * An attempt is made to read as many as <code>length</code> bytes,
	 * but a smaller number may be read.
	 * The number of bytes actually read is returned as an integer.
	 * </pre>
	 * 
	 * @param in
	 * @param out
	 * @param length
	 * @return
	 * @throws IOException
	 */
	public static int read(InputStream in, OutputStream out, int length)
			throws IOException {
		byte[] buf = new byte[8192];
		int tsz = 0;
		int rsz = 0;

		while (tsz < length) {
			// Request no more than the 8192-byte buffer holds and no more than is still owed.
			// Example: a length of 20000 reads 8192, 8192, then 3616.
			rsz = in.read(buf, 0, (length - tsz) >= buf.length ? buf.length : (length - tsz));
			if (rsz < 0) {
				return rsz;
			} else if (rsz == 0) {
				return tsz;
			}
			out.write(buf, 0, rsz);
			tsz += rsz;
		}

		return tsz;
	}

	/**
	 * writes a sequence of bytes from an byte array into an OutputStream.
	 * 
	 * @param out
	 * @param buf
	 * @throws IOException
	 */
	public static void write(OutputStream out, byte[] buf)
			throws IOException {
		out.write(buf);
	}

	/**
	 * writes a sequence of bytes from an byte array into an OutputStream.
	 * 
	 * @param out
	 * @param buf
	 * @param offset
	 * @param size
	 * @throws IOException
	 */
	public static void write(OutputStream out, byte[] buf, int offset, int size)
			throws IOException {
		out.write(buf, offset, size);
	}

	/**
	 * writes a sequence of bytes from an data source <code>in</code> into an OutputStream <code>out</code>.
	 * <p>
	 * calls next by <code>TalrifenNotificationUtils.read()</code>.
	 * </p>
	 * 
	 * @param out
	 * @param in
	 * @param size
	 * @throws IOException
	 */
	public static void write(OutputStream out, InputStream in, int size)
			throws IOException {
		read(in, out, size);
	}

	/**
	 * <pre>
	 * connects to remote address specified by <code>remote</code>.
	 * The API call returns when either connection succeeded or 
	 * timeout(or other exception) occurred.
	 * 
	 * to use this API without timeout condition, set timeout 0.
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel channel to connect with the given socket address.
	 * @param remote remote address
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false.
	 * @return If the socket was connected, return true. otherwise, return false
	 * @throws IOException
	 */
	public static boolean connect(Selector selector, SocketChannel channel, SocketAddress remote, long timeout) throws IOException {
		boolean finished = false;
		try {
			// On a non-blocking channel this usually only starts the connection, and completion is
			// awaited through the selector below. The register call that follows also requires
			// non-blocking mode.
			if (channel.connect(remote)) {
				return true;
			}
			channel.register(selector, SelectionKey.OP_CONNECT);
			// select(0) waits with no limit, which matches the documented meaning of timeout 0.
			// Zero ready keys means the timeout elapsed, and false is returned.
			if (selector.select(timeout) <= 0) {//time out
				return finished;
			}
			SelectionKey selectedKey = null;
			for (SelectionKey key : selector.selectedKeys()) {
				// The selector may hold keys of other channels; only this channel's connect
				// readiness counts.
				if (key.isConnectable() && key.channel() == channel) {
					selectedKey = key;
					break;
				}
			}
			// Cleared so that a later select on the same selector does not see these keys as
			// already selected.
			selector.selectedKeys().clear();
			if (selectedKey == null) {
				return finished;
			} else {
				// Completes the connection. If the connection failed, the IOException from
				// finishConnect propagates after the finally block runs.
				return channel.finishConnect();
			}
		} finally {
			// Runs on every exit, including timeout and exceptions, so each call that registers
			// the channel also unregisters it.
			SelectorPool.unregister(selector, channel);
		}
	}

	/**
	 * <pre>
	 * connects to remote address specified by <code>remote</code>.
	 * selector is allocated by TalrifenNotificationUtils. if you need
	 * blocking socket channel reusability,
	 * use connect that get selector through argument.
	 * 
	 * to use this API without timeout condition, set timeout 0.
	 * </pre>
	 * @param channel
	 *            channel to connect with the given address
	 * @param remote
	 *            remote address
	 * @param timeout
	 *            connect waiting timeout. if this is 0, it means timeout
	 *            condition is false.
	 * @throws IOException
	 */
	public static boolean connect(SocketChannel channel, SocketAddress remote, long timeout)
			throws IOException {
		// Borrowed from the shared pool; the finally block returns it on every path, including
		// exceptions.
		Selector selector = selectorPool.get();
		
		try {
			return connect(selector, channel, remote, timeout);
		} finally {
			selectorPool.put(selector);
		}
	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from the read channel into the out buffer array <code>out[offset:size]</code>.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use read that get channel selector through argument (ex., read(selector, channel, out, offset, size, timeout)).
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel channel to read a sequence of bytes from.
	 * @param out an byte array to write bytes into.
	 * @param offset offset of byte array where to start writing to.
	 * @param size byte size to read from the channel.
	 * @param timeout read waiting timeout. if this parameter is 0, it means timeout condition is false.
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(Selector selector, SocketChannel channel, byte[] out, int offset, int size, long timeout) throws IOException {
		// wrap sets position to offset and limit to offset + size, so bytes land in out[offset]
		// through out[offset + size - 1]. Example: offset 4 and size 10 fill out[4..13].
		return read(selector, channel, ByteBuffer.wrap(out, offset, size), timeout);
	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from the read channel and writes into an outputstream.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use read that get channel selector through argument (ex., read(selector, channel, output, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param out outputstream for reading from the channel
	 * @param size byte size to read from the channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(Selector selector, SocketChannel channel, OutputStream out, int size, long timeout) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(8192);
		int rsz = 0;
		int tsz = 0;

		while (tsz < size) {
			// Each pass reads at most 8192 bytes and never past size. Example: a size of 10000
			// gives limits of 8192, then 1808.
			buf.limit((size - tsz) >= 8192 ? 8192 : (size - tsz));
			rsz = read(selector, channel, buf, out, timeout);
			// End of stream returns -1, and a timeout or an empty read returns 0. In both cases
			// the count of bytes already copied to out is not returned.
			if (rsz < 0) {
				return -1;
			} else if (rsz == 0) {
				return 0;
			}
			tsz += rsz;
			// Reset position and limit so the next pass refills from index 0; the flip in the
			// inner read relies on that.
			buf.clear();
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer 
	 * from the read channel and writes into an outputstream.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use read that get channel selector through argument (ex., read(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @param out outputstream for reading from the channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(Selector selector, SocketChannel channel, ByteBuffer buf, OutputStream out, long timeout) throws IOException {

		int sz = read(selector, channel, buf, timeout);
		if (sz < 0) {
			return -1;
		} else if (sz == 0) {
			return 0;
		}

		// Switch buf from filling to draining: limit becomes the end of the data just read and
		// position returns to 0. buf should arrive cleared, because after flip the range handed to
		// out starts at index 0.
		buf.flip();
		
		// Copies straight from the backing array, so buf must be a heap buffer; array() throws on
		// a direct buffer. This write does not move buf's own position.
		out.write(buf.array(), buf.position(), buf.limit() - buf.position());

		return sz;
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer
	 * from the read channel and writes to the buffer directly.
	 * and returns the number of bytes actually read.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(Selector selector, ByteBuffer buf, long timeout) throws IOException {

		int rsz = 0;
		int tsz = 0;

		// This variant neither registers nor unregisters; the caller must already have registered
		// the channel for reading on selector.
		while (buf.remaining() > 0) {

			int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
			if (rc < 0) {
				break;
			} else if (rc == 0) {
				// A timeout returns 0 even after earlier passes read data into buf; the running
				// total is lost.
				return 0;
			}

			SelectionKey selectedKey = null;
			for (SelectionKey key: selector.selectedKeys()) {
				// Takes the first readable key of any channel on this selector, so the selector
				// should hold only the channel meant to be read.
				if (key.isReadable()) {
					 selectedKey = key;
					 break;
				}
			}
			selector.selectedKeys().clear();
			if (selectedKey == null) {
				continue;
			}
			// The cast assumes every readable key belongs to a SocketChannel.
			rsz = ((SocketChannel) selectedKey.channel()).read(buf);
			if (rsz < 0) {
				return -1;
			} else if (rsz == 0) {
				// A zero read ends the loop and returns what was read so far.
				break;
			}

			tsz += rsz;
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer
	 * from the read channel and writes to the buffer directly.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use read that get channel selector through argument (ex., read(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @param timeout read waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(Selector selector, SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {

		int rsz = 0;
		int tsz = 0;

		// register requires a non-blocking channel; the matching unregister is in the finally
		// block.
		channel.register(selector, SelectionKey.OP_READ);
		try {
			while (buf.remaining() > 0) {

				// A timeout of 0 selects with no limit. Otherwise each pass waits up to timeout,
				// so a call spanning several passes can take longer than timeout in total.
				int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					// A timeout returns 0 even if earlier passes already read data; those bytes
					// stay in buf.
					return 0;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key: selector.selectedKeys()) {
					// Keys of other channels on a shared selector are ignored.
					if (key.isReadable() && key.channel() == channel) {
						 selectedKey = key;
						 break;
					}
				}
				// Cleared so these keys are not taken as newly selected on the next select.
				selector.selectedKeys().clear();
				if (selectedKey == null) {
					// The readiness belonged to another channel only, so select again.
					continue;
				}

				rsz = channel.read(buf);
				if (rsz < 0) {
					// End of stream returns -1, discarding the count of bytes already read.
					return -1;
				} else if (rsz == 0) {
					// A zero read ends the loop, and the bytes read so far are returned.
					break;
				}

				tsz += rsz;
			}

			return tsz;
			
		} finally {
			SelectorPool.unregister(selector, channel);
		}

	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from the read channel into the out buffer array <code>out[offset:size]</code>.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use read that get channel selector through argument (ex., read(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param channel channel to read a sequence of bytes from.
	 * @param out an byte array to write bytes into.
	 * @param offset offset of byte array where to start writing to.
	 * @param size byte size to read from the channel.
	 * @param timeout read waiting timeout. if this parameter is 0, it means timeout condition is false.
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(SocketChannel channel, byte[] out, int offset, int size, long timeout) throws IOException {
		return read(channel, ByteBuffer.wrap(out, offset, size), timeout);
	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from the read channel and writes into an outputstream.
	 * and returns the number of bytes actually read.
	 * 
	 * selector is allocated by TalrifenNotificationUtils. if you need reusability of abstract selectable channel, use another read(selector, channel, output, size, timeout)
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param out outputstream for reading from the channel
	 * @param size byte size to read from the channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @throws IOException
	 */
	public static int read(SocketChannel channel, OutputStream out, int size, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return read(selector, channel, out, size, timeout);
		} finally {
			selectorPool.put(selector);
		}
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer 
	 * from the read channel and writes into an outputstream.
	 * and returns the number of bytes actually read.
	 * 
	 * selector is allocated by TalrifenNotificationUtils. if you need reusability of abstract selectable channel, use another read(selector, channel, buf, out, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @param out outputstream for reading from the channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @throws IOException
	 */
	public static int read(SocketChannel channel, ByteBuffer buf, OutputStream out, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return read(selector, channel, buf, out, timeout);
		} finally {
			selectorPool.put(selector);
		}
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer
	 * from the read channel and writes to the buffer directly.
	 * and returns the number of bytes actually read.
	 * 
	 * selector is allocated by TalrifenNotificationUtils.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return read(selector, channel, buf, timeout);
		} finally {
			selectorPool.put(selector);
		}

	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer
	 * from the read channel and writes to the buffer directly.
	 * and returns the number of bytes actually read.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the channel and writing to an out stream
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int read(SocketChannel channel, ByteBuffer buf) throws IOException {

		int rsz = 0;
		int tsz = 0;

		// Without a selector, a non-blocking channel returns 0 when nothing is waiting, which ends
		// the loop with a partial count; a blocking channel waits instead.
		while (buf.remaining() > 0) {

			rsz = channel.read(buf);
			if (rsz < 0) {
				return -1;
			} else if (rsz == 0) {
				break;
			}

			tsz += rsz;
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Writes as many as <code>size</code> bytes 
	 * into the write channel from the in buffer array <code>in[offset:size]</code>.
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel channel to write a sequence of bytes to.
	 * @param in an byte array to read bytes from.
	 * @param offset offset of byte array where to start reading from.
	 * @param size byte size to write to the channel.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(Selector selector, SocketChannel channel, byte[] in, int offset, int size, long timeout) throws IOException {
		// wrap sets position to offset and limit to offset + size, so only in[offset] through
		// in[offset + size - 1] are sent.
		return write(selector, channel, ByteBuffer.wrap(in, offset, size), timeout);
	}

	/**
	 * <pre>
	 * Writes as many as <code>size</code> bytes 
	 * from an inputstream into the write channel.
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param in inputstream for writing to the channel
	 * @param size byte size to read from the inputstream
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(Selector selector, SocketChannel channel, InputStream in, int size, long timeout) throws IOException {

		ByteBuffer buf = ByteBuffer.allocate(8192);
		int wsz = 0;
		int tsz = 0;

		while (tsz < size) {
			// Each pass moves at most 8192 bytes, capped at what is still owed. Example: a size of
			// 20000 gives passes of 8192, 8192 and 3616.
			buf.limit((size - tsz) >= 8192 ? 8192 : (size - tsz));
			wsz = write(selector, channel, buf, in, timeout);
			if (wsz < 0) {
				return -1;
			} else if (wsz == 0) {
				return 0;
			}
			tsz += wsz;
			// Reset so the next pass fills from index 0 up to the new limit.
			buf.clear();
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer 
	 * from an inputstream and writes it into the write channel.
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the in and writing to an channel
	 * @param in inputstream for writing to the channel
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(Selector selector, SocketChannel channel, ByteBuffer buf, InputStream in, long timeout) throws IOException {

		// Fills the backing array between buf's position and limit without moving the position;
		// the limit is then cut to the bytes read, so the following write sends exactly those.
		int rsz = read(in, buf.array(), buf.position(), buf.limit() - buf.position());
		if (rsz < 0) {
			return -1;
		}
		buf.limit(buf.position() + rsz);
		return write(selector, channel, buf, timeout);
	}

	/**
	 * <pre>
	 * Writes as many as remaining space of the buffer
	 * into the write channel from the in buffer. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param buf temporary buffer for reading from and writing to an channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(Selector selector, ByteBuffer buf, long timeout) throws IOException {

		int wsz = 0;
		int tsz = 0;

		// As with the selector-only read, the caller must have registered the channel for writing.
		// The first writable key of any channel on the selector is used.
		while (buf.remaining() > 0) {

			int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
			if (rc < 0) {
				break;
			} else if (rc == 0) {
				return 0;
			}

			SelectionKey selectedKey = null;
			for (SelectionKey key: selector.selectedKeys()) {
				if (key.isWritable()) {
					 selectedKey = key;
					 break;
				}
			}
			selector.selectedKeys().clear();
			if (selectedKey == null) {
				continue;
			}
			wsz = ((SocketChannel) selectedKey.channel()).write(buf);
			if (wsz < 0) {
				return -1;
			} else if (wsz == 0) {
				// A zero write returns the count written so far.
				return tsz;
			}

			tsz += wsz;
		}
		return tsz;
	}

	/**
	 * <pre>
	 * Writes as many as remaining space of the buffer
	 * into the write channel from the in buffer. 
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from an in channel
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(Selector selector, SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {

		int wsz = 0;
		int tsz = 0;

		// register requires a non-blocking channel; the matching unregister is in the finally
		// block.
		channel.register(selector, SelectionKey.OP_WRITE);
		try {
			while (buf.remaining() > 0) {

				// A timeout of 0 selects with no limit; otherwise each pass may wait up to
				// timeout.
				int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					// A timeout returns 0 even if earlier passes already wrote part of buf; buf's
					// position shows how far it got.
					return 0;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key: selector.selectedKeys()) {
					if (key.isWritable() && key.channel() == channel) {
						 selectedKey = key;
						 break;
					}
				}
				selector.selectedKeys().clear();
				if (selectedKey == null) {
					continue;
				}

				wsz = channel.write(buf);
				if (wsz < 0) {
					return -1;
				} else if (wsz == 0) {
					// A zero write ends the loop and returns the total so far.
					break;
				}

				tsz += wsz;
			}

			return tsz;
			
		} finally {
			SelectorPool.unregister(selector, channel);
		}
	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from the in byte array <code>in[offset:size]</code> into the write channel.
	 * and returns the number of bytes actually read.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param in byte array to write to the channel
	 * @param offset offset of byte array where to start reading from
	 * @param size byte size to read from the in byte array.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes read.
	 * @throws IOException
	 */
	public static int write(SocketChannel channel, byte[] in, int offset, int size, long timeout) throws IOException {
		return write(channel, ByteBuffer.wrap(in, offset, size), timeout);
	}

	/**
	 * <pre>
	 * Reads as many as <code>size</code> bytes 
	 * from an inputstream and writes into the channel.
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param in inputstream to write to the channel
	 * @param size byte size to read from the in inputstream.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(SocketChannel channel, InputStream in, int size, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return write(selector, channel, in, size, timeout);
		} finally {
			selectorPool.put(selector);
		}
		
	}

	/**
	 * <pre>
	 * Reads as many as remaining space of the buffer 
	 * from an inputstream and writes into the channel.
	 * and returns the number of bytes actually written.
	 * 
	 * if you need reusability of abstract selectable channel, 
	 * use another write(selector, channel, buf, in, timeout)
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf temporary buffer for reading from the in and writing to channel
	 * @param in inputstream for writing to the channel
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @throws IOException
	 */
	public static int write(SocketChannel channel, ByteBuffer buf, InputStream in, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return write(selector, channel, buf, in, timeout);
		} finally {
			selectorPool.put(selector);
		}
	}
	
	/**
	 * <pre>
	 * Writes as many as remaining space of the buffer
	 * into the write channel from the in buffer. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf byte buffer to read bytes from.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return write(selector, channel, buf, timeout);
		} finally {
			selectorPool.put(selector);
		}

	}

	/**
	 * <pre>
	 * Writes as many as remaining space of the buffer
	 * into the write channel from the in buffer. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write that get channel selector through argument (ex., write(selector, channel, out, offset, size, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param buf byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int write(SocketChannel channel, ByteBuffer buf) throws IOException {
		int wsz = 0;
		int tsz = 0;

		// Without a selector, a non-blocking channel may accept nothing when its send buffer is
		// full, and the partial count is then returned.
		while (buf.remaining() > 0) {
			wsz = channel.write(buf);
			if (wsz < 0) {
				return -1;
			} else if (wsz == 0) {
				return tsz;
			}

			tsz += wsz;
		}
		return tsz;
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs list of byte buffer to read bytes from.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(Selector selector, SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		// Copies the list into an array of exact size. The list itself is not changed, but the
		// positions of its buffers are moved by the write.
		return write(selector, channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(Selector selector, SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return write(selector, channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer subset
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(Selector selector, SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {

		// long because the total over several buffers can exceed int range.
		long wsz = 0;
		long tsz = 0;

		channel.register(selector, SelectionKey.OP_WRITE);
		try {
			int pos = offset;
			while (pos < (length + offset)) {

				int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					// A timeout returns 0 and drops the running total, even if some buffers were
					// already written.
					return 0;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key: selector.selectedKeys()) {
					if (key.isWritable() && key.channel() == channel) {
						 selectedKey = key;
						 break;
					}
				}
				selector.selectedKeys().clear();
				if (selectedKey == null) {
					continue;
				}

				// Drain as many consecutive buffers as the socket accepts on this one readiness
				// event, instead of selecting again between buffers.
				do {
					wsz = channel.write(bufs[pos]);
					if (wsz < 0) {
						return -1;
					} else if (wsz == 0 && bufs[pos].remaining() > 0) {
						break;
					}
	
					tsz += wsz;
					// A buffer left partly written means the socket took all it could, so stop and
					// wait for the next writable event.
					if (bufs[pos].remaining() > 0) {
						break;
					}
					pos++;
				} while (pos < (length + offset) && bufs[pos] != null && bufs[pos].remaining() > 0);
			}

			return tsz;
		} finally {
			SelectorPool.unregister(selector, channel);
		}
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return write(channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer subset
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout write waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return write(selector, channel, bufs, offset, length, timeout);
		} finally {
			selectorPool.put(selector);
		}

	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, List<ByteBuffer> bufs) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]));
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs) throws IOException {
		return write(channel, bufs, 0, bufs.length);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, int offset, int length) throws IOException {

		long wsz = 0;
		long tsz = 0;

		int pos = offset;
		while (pos < (length + offset)) {
			wsz = channel.write(bufs[pos]);
			if (wsz < 0) {
				return -1;
			} else if (wsz == 0) {
				// On a non-blocking channel a zero write means the send buffer is full; the
				// partial total is returned.
				break;
			}

			tsz += wsz;
			// Skip past every buffer that is now fully drained. A partly written buffer keeps pos
			// where it is, so the next pass resumes it.
			while (pos < bufs.length && bufs[pos] != null && bufs[pos].remaining() <= 0) {
				pos++;
			}
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(Selector selector, SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return write2(selector, channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(Selector selector, SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return write2(selector, channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer subset
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(Selector selector, SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {

		long wsz = 0;
		long tsz = 0;

		// Staging buffer: consecutive source buffers are packed into it so that each channel write
		// sends up to 8192 bytes at once. Example: sources of 3000 and 7000 bytes give one chunk
		// of 3000 + 5192 = 8192 bytes, then a chunk of 1808.
		byte[] temp = new byte[8192];

		channel.register(selector, SelectionKey.OP_WRITE);
		try {
			int pos = offset;
			int csz = 0;
			while (pos < (length + offset)) {
				while (csz < temp.length && pos < (length + offset)) {
					// Copy no more than fits in the space left in temp, and no more than remains
					// in the current source.
					int rsz = (bufs[pos].remaining() > (temp.length - csz)) ? (temp.length - csz) : bufs[pos].remaining();
					// This moves the source buffer's position, so bytes count as taken from bufs
					// once they are staged, before they reach the channel.
					bufs[pos].get(temp, csz, rsz);
					csz += rsz;
					
					// Advance only when the source is drained; a partly copied source is resumed
					// on the next fill.
					if(bufs[pos].remaining() <= 0) {
						pos++;
					}
				}
				
				// wrap does not copy; buf reads temp directly, limited to the csz bytes filled
				// this round.
				ByteBuffer buf = ByteBuffer.wrap(temp, 0, csz);
				while (buf.remaining() > 0) {
	
					int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
					if (rc < 0) {
						break;
					} else if (rc == 0) {
						// A timeout returns 0 even if earlier chunks were already sent, so the
						// bytes already written are not reported.
						return 0;
					}
	
					SelectionKey selectedKey = null;
					for (SelectionKey key: selector.selectedKeys()) {
						if (key.isWritable() && key.channel() == channel) {
							 selectedKey = key;
							 break;
						}
					}
					selector.selectedKeys().clear();
					if (selectedKey == null) {
						continue;
					}
					
					wsz = channel.write(buf);
					if (wsz < 0) {
						return -1;
					}
	
					tsz += wsz;
				}
				// The chunk has been handed to the channel, so the next fill starts at the front
				// of temp.
				csz = 0;
			}

			return tsz;
		} finally {
			SelectorPool.unregister(selector, channel);
		}
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return write2(channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return write2(channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return write2(selector, channel, bufs, offset, length, timeout);
		} finally {
			selectorPool.put(selector);
		}

	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, List<ByteBuffer> bufs) throws IOException {
		return write2(channel, bufs.toArray(new ByteBuffer[bufs.size()]));
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, ByteBuffer[] bufs) throws IOException {
		return write2(channel, bufs, 0, bufs.length);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * it's breakable write by temporary buffer.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long write2(SocketChannel channel, ByteBuffer[] bufs, int offset, int length) throws IOException {

		long wsz = 0;
		long tsz = 0;

		byte[] temp = new byte[8192];

		int pos = offset;
		int csz = 0;
		int[] marks = new int[length];
		while (pos < (length + offset)) {
			int first = pos;
			int last = pos;
			// Same packing as the selector version: fill temp with up to 8192 bytes from the
			// sources before writing.
			while (csz < temp.length && pos < (length + offset)) {
				int rsz = (bufs[pos].remaining() > (temp.length - csz)) ? (temp.length - csz) : bufs[pos].remaining();
				marks[pos - offset] = bufs[pos].position();
				last = pos;
				bufs[pos].get(temp, csz, rsz);
				csz += rsz;
				
				if(bufs[pos].remaining() <= 0) {
					pos++;
				}
			}
			
			ByteBuffer buf = ByteBuffer.wrap(temp, 0, csz);
			while (buf.remaining() > 0) {
				wsz = channel.write(buf);
				if (wsz < 0) {
					return -1;
				} else if(wsz == 0) {
					// When no bytes are accepted, the unsent staged bytes are handed back to their
					// sources and the total so far is returned.
					unstage(bufs, marks, offset, first, last, buf.remaining());
					return tsz;
				}

				tsz += wsz;
			}
			csz = 0;
		}

		return tsz;
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(Selector selector, SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return gatheringWrite(selector, channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(Selector selector, SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return gatheringWrite(selector, channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer subset
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * if selector is global object, please don't cancle the key of channel in the this object.
	 * (net time this object can be used with same channel.)
	 * </pre>
	 * 
	 * @param selector channel select for blocking socket.
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(Selector selector, SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {

		channel.register(selector, SelectionKey.OP_WRITE);
		try {
			SelectionKey selectedKey = null;
			// Waits until this channel is writable; readiness of other channels on the selector
			// just repeats the select.
			do {
				int rc = (timeout == 0) ? selector.select() : selector.select(timeout);
				// A timeout returns 0 before anything is written.
				if (rc <= 0) {
					return 0;
				}
	
				for (SelectionKey key: selector.selectedKeys()) {
					if (key.isWritable() && key.channel() == channel) {
						 selectedKey = key;
						 break;
					}
				}
				selector.selectedKeys().clear();
			} while(selectedKey == null);
			
			// A single gathering write. It may send only part of the buffers, so callers check
			// remaining() to see what is left.
			return channel.write(bufs, offset, length);
		} finally {
			SelectorPool.unregister(selector, channel);
		}
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return gatheringWrite(channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return gatheringWrite(channel, bufs, 0, bufs.length, timeout);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * selector pool is used for reusability of abstract selectable channel.
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @param timeout connect waiting timeout. if this parameter is 0, it means timeout condition is false
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {
		Selector selector = selectorPool.get();
		
		try {
			return gatheringWrite(selector, channel, bufs, offset, length, timeout);
		} finally {
			selectorPool.put(selector);
		}

	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, List<ByteBuffer> bufs) throws IOException {
		return gatheringWrite(channel, bufs.toArray(new ByteBuffer[bufs.size()]));
	}

	/**
	 * <pre>
	 * Writes overall space of the buffer array
	 * into the channel from the in buffer array <code>bufs</code>. 
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, ByteBuffer[] bufs) throws IOException {
		return gatheringWrite(channel, bufs, 0, bufs.length);
	}
	
	/**
	 * <pre>
	 * Writes overall remaining space of the buffer
	 * into the channel from the in buffer array <code>bufs[offset:length]</code>.  
	 * and returns the number of bytes actually written.
	 * 
	 * if need reusability of abstract selectable channel,
	 * use write(selector, channel, buf, timeout))
	 * </pre>
	 * 
	 * @param channel abstract selectable channel
	 * @param bufs array of byte buffer to read bytes from
	 * @param offset start offset of byte buffer array where to start reading from 
	 * @param length byte array size to read from the byte buffer array.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static long gatheringWrite(SocketChannel channel, ByteBuffer[] bufs, int offset, int length) throws IOException {

		// A single gathering write with no waiting; on a non-blocking channel it may write part of
		// the data or nothing.
		return channel.write(bufs, offset, length); 
	}
	
	private static void unstage(ByteBuffer[] bufs, int[] marks, int offset, int first, int last, int unsent) {
		for (int p = last; p >= first && unsent > 0; p--) {
			int n = Math.min(unsent, bufs[p].position() - marks[p - offset]);
			bufs[p].position(bufs[p].position() - n);
			unsent -= n;
		}
	}

	/**
	 * <pre>
	 * Calculates the remaining time out.
	 * returns -1 when timeout occurs.
	 * </pre>
	 * 
	 * @param timeout waiting timeout
	 * @param start start time in milliseconds
	 * @return The remaining timeout.
	 */
	static long timeout(long timeout, long start) {
		// Remaining budget in milliseconds. Example: a timeout of 5000 with start 1200 ms ago
		// gives 3800; at 5000 ms or later it gives -1.
		long t = timeout - (System.currentTimeMillis() - start); 
        // Zero is folded into -1 because every select call in this class treats a timeout of 0 as
        // "wait with no limit". Callers must test for -1 and stop rather than pass it on, since
        // Selector.select(long) rejects negative values.
        if(t <= 0) {
        	return -1;
        }
        return t;
	}
}
