/*
 * Stand-in for the X-PUSH server that the XPush plugin's socket client talks to (the real server
 * can't be had here). A small working server on 127.0.0.1 that speaks the protocol as the client
 * in com.talrifen.xpush writes and reads it:
 *   frame   = 6-digit ASCII length + body
 *   body    = 4-character action + fields split by 0x11, records by 0x12, ending in 0xFF
 *   actions = AUTH (user, session), ADDF / DELF (message type, keys), BYEC; a body of 0xFF alone
 *             is a keep-alive, answered with one; replies carry the action and "OK" or "NG"
 *   push    = the 4-character message type as action, then one record: key and fields
 * It keeps each connection's subscriptions and pushes the messages it is given to the
 * subscribers of their type and key. See README, Stand-ins.
 *
 * Run: java -cp target/classes xpushserver.XPushServer PORT [USER:SESSION ...]
 * then type one message a line: TYPE KEY FIELD... (with users listed, only they may log in).
 */
package xpushserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class XPushServer implements Closeable {
	private static final byte COLUMN = 0x11;
	private static final byte END = (byte) 0xFF;

	private final ServerSocket server;
	private final Set<String> users;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

	/** Listens on 127.0.0.1 (port 0 picks a free one); users are "user:session", none means anyone. */
	public XPushServer(int port, String... users) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.users = new HashSet<String>(Arrays.asList(users));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Connection c = new Connection(server.accept());
					connections.add(c);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "xpush-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends one record (key, fields) to every connection subscribed to the type and key; returns how many. */
	public int push(String type, String key, String... fields) throws IOException {
		List<String> record = new ArrayList<String>();
		record.add(key);
		record.addAll(Arrays.asList(fields));
		int sent = 0;
		for (Connection c : connections) {
			if (c.subscriptions.contains(type + COLUMN + key)) {
				c.send(type, record);
				sent++;
			}
		}
		return sent;
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Connection c : connections) {
			c.socket.close();
		}
	}

	private class Connection extends Thread {
		final Socket socket;
		final Set<String> subscriptions = java.util.Collections.synchronizedSet(new HashSet<String>());

		Connection(Socket socket) {
			super("xpush-connection");
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[6];
					in.readFully(header);
					byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII))];
					in.readFully(body);
					if (body.length <= 1) {
						send("", new ArrayList<String>());
						continue;
					}
					if (!handle(body)) {
						continue;
					}
					return;
				}
			} catch (IOException | NumberFormatException e) {
				// the client went away or sent no frame
			} finally {
				connections.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		/** Handles one command; true when the connection is to be closed. */
		private boolean handle(byte[] body) throws IOException {
			String action = new String(body, 0, 4, StandardCharsets.UTF_8);
			List<String> fields = new ArrayList<String>();
			int start = 4;
			for (int i = 4; i < body.length; i++) {
				if (body[i] == COLUMN || body[i] == END) {
					if (i > start || body[i] == COLUMN) {
						fields.add(new String(body, start, i - start, StandardCharsets.UTF_8));
					}
					start = i + 1;
				}
			}
			switch (action) {
			case "AUTH":
				boolean ok = fields.size() >= 2 && (users.isEmpty() || users.contains(fields.get(0) + ":" + fields.get(1)));
				send(action, Arrays.asList(ok ? "OK" : "NG"));
				return !ok;
			case "ADDF":
			case "DELF":
				for (String key : fields.subList(Math.min(1, fields.size()), fields.size())) {
					if (action.equals("ADDF")) {
						subscriptions.add(fields.get(0) + COLUMN + key);
					} else {
						subscriptions.remove(fields.get(0) + COLUMN + key);
					}
				}
				send(action, Arrays.asList(fields.isEmpty() ? "NG" : "OK"));
				return false;
			case "BYEC":
				send(action, Arrays.asList("OK"));
				return true;
			default:
				send(action, Arrays.asList("NG"));
				return false;
			}
		}

		synchronized void send(String action, List<String> fields) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(action.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					body.write(COLUMN);
				}
				body.write(fields.get(i).getBytes(StandardCharsets.UTF_8));
			}
			body.write(END);
			OutputStream out = socket.getOutputStream();
			out.write(String.format("%06d", body.size()).getBytes(StandardCharsets.US_ASCII));
			body.writeTo(out);
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		XPushServer server = new XPushServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("X-PUSH stand-in listening on 127.0.0.1:" + server.getPort());
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+");
			if (words.length >= 2) {
				System.out.println("pushed to " + server.push(words[0], words[1], Arrays.copyOfRange(words, 2, words.length)) + " connection(s)");
			}
		}
		server.close();
	}
}
