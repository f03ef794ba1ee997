/*
 * STAND-IN for the VPN's TUN device, which cannot be had off an Android device (nor under
 * Robolectric). On a device the VPN service reads the apps' IP packets from the TUN device; here
 * the "device" is a set of loopback connections: connect(host, port) gives the caller a socket as
 * an app on the device would have it, and the bytes it sends and receives are real exchanges with
 * host:port (a loopback server in the tests), handed to the capture engine as the device would hand
 * them: through the app's transport interceptors (host filter, traffic dump), then, for an HTTP
 * connection, the HTTP/1 pipeline with the app's HTTP interceptors (capture filter, file recorder,
 * record builder); any other connection becomes a transport record. A host the target host
 * settings leave out passes uncaptured.
 * It exists while the VPN service (ufc74_2, which AppService extends) runs: starting AppService
 * establishes it, stopping AppService closes it and every connection through it.
 */
package com.github.valrelia.netbare;

import android.content.Context;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.ufc8c;
import com.github.valrelia.netbare.http.ufc8d;
import com.github.valrelia.netbare.ufc71.ufc7e;
import com.github.valrelia.netbare.ufc71.ufc81;
import com.github.valrelia.netbare.ufc71.ufc82;
import com.github.valrelia.netbare.ufc71.ufc83;
import com.github.valrelia.netbare.ufc71.ufc84;
import com.github.valrelia.netbare.ufc71.ufc85;
import com.github.valrelia.netbare.ufc74.ufc74;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.HttpRecordBuilder;
import com.torrorio.httpcanary.capture.TransportRecordBuilder;
import com.torrorio.httpcanary.model.NetException;
import com.torrorio.httpcanary.proxy.interceptor.CaptureFilter;
import com.torrorio.httpcanary.proxy.interceptor.FileRecorder;
import com.torrorio.httpcanary.relay.HostFilterInterceptor;
import com.torrorio.httpcanary.relay.TrafficDumper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TunDevice {

	private static volatile TunDevice current;

	private final Context context;
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private volatile boolean closed;

	private TunDevice(Context context) {
		this.context = context;
	}

	/** Called by ufc74_2 when the VPN service starts. */
	static TunDevice establish(Context context) {
		TunDevice device = new TunDevice(context);
		current = device;
		return device;
	}

	/** The device of the running VPN service, or null when none runs. */
	public static TunDevice current() {
		return current;
	}

	/** Called by ufc74_2 when the VPN service stops: every connection through the device ends. */
	void close() {
		closed = true;
		if (current == this) {
			current = null;
		}
		for (Socket socket : sockets) {
			ufc76_2.ﱰ(socket);
		}
	}

	/**
	 * Opens a connection, as an app on the device would, to host:port. What is written to the
	 * returned socket and what comes back from host:port runs through the capture engine.
	 */
	public Socket connect(String host, int port) throws IOException {
		if (closed) {
			throw new IOException("the VPN service is stopped");
		}
		Socket app;
		Socket device;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			device = server.accept();
		}
		Socket remote;
		try {
			remote = new Socket(host, port);
		} catch (IOException e) {
			// The server can't be reached: the failure is listed, and the app's connection ends.
			Capture.getInstance().exceptions.add(
					new NetException(context.getApplicationInfo().uid, ufc74.TCP, host + ":" + port, e));
			ufc76_2.ﱰ(device);
			return app;
		}
		sockets.add(device);
		sockets.add(remote);
		new Connection(device, remote, host, port).start();
		return app;
	}

	/** One app connection: the bytes both ways through the engine. */
	private final class Connection {

		private final Socket device;
		private final Socket remote;
		/** The connection's addresses, both as its request and as its response. */
		private final Side side;
		private final File dir;
		/** Whether the settings let the connection be captured; if not, its bytes only pass. */
		private final boolean captured;
		/** Set by the connection's first bytes; http stays null for a connection that is not HTTP. */
		private volatile List<ufc7e> transport;
		private volatile ufc8c http;

		Connection(Socket device, Socket remote, String host, int port) {
			this.device = device;
			this.remote = remote;
			String id = UUID.randomUUID().toString();
			String ip = remote.getInetAddress().getHostAddress();
			int uid = context.getApplicationInfo().uid;
			side = new Side(id, uid, host, ip, port);
			dir = context.getExternalCacheDir();
			captured = isCaptured(host, ip);
		}

		/**
		 * The hosts Capture includes and excludes (the target host settings), as the VPN applies
		 * them: an excluded host is not captured, and when hosts are included only those are.
		 */
		private boolean isCaptured(String host, String ip) {
			List<String> excluded = Capture.getInstance().excludedApps;
			List<String> included = Capture.getInstance().includedApps;
			if (excluded != null && (excluded.contains(host) || excluded.contains(ip))) {
				return false;
			}
			return included == null || included.isEmpty() || included.contains(host) || included.contains(ip);
		}

		/**
		 * The connection's first bytes choose its interceptors: a request line makes it HTTP, which
		 * then runs through the HTTP pipeline too; any other becomes a transport record.
		 */
		private synchronized void route(boolean isRequest, byte[] first) {
			if (transport != null) {
				return;
			}
			if (isRequest && isHttp(first)) {
				http = new ufc8d(Arrays.asList(CaptureFilter.factory(), FileRecorder.factory(dir), HttpRecordBuilder.factory(dir)), null)
						.ﱱ(com.github.valrelia.netbare.ufc78.ufc71_2.ﱰ(ufc74.TCP, side.ip, side.port, side.id));
			}
			List<ufc7e> interceptors = new ArrayList<>(List.of(HostFilterInterceptor.create().ﱰ(), TrafficDumper.create(dir).ﱰ()));
			if (http == null) {
				interceptors.add(TransportRecordBuilder.create(dir).ﱰ());
			}
			transport = interceptors;
		}

		private boolean isHttp(byte[] first) {
			String head = new String(first, 0, Math.min(first.length, 8), StandardCharsets.ISO_8859_1);
			int space = head.indexOf(' ');
			return space > 0 && HttpMethod.parse(head.substring(0, space)) != HttpMethod.UNKNOWN;
		}

		void start() {
			Thread up = new Thread(() -> pump(true), "tun-up");
			Thread down = new Thread(() -> pump(false), "tun-down");
			up.start();
			down.start();
		}

		private void pump(boolean isRequest) {
			Socket from = isRequest ? device : remote;
			Socket to = isRequest ? remote : device;
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					ByteBuffer bytes = ByteBuffer.wrap(Arrays.copyOf(buffer, read));
					if (!captured) {
						write(out, bytes);
						continue;
					}
					route(isRequest, bytes.array());
					try {
						if (isRequest) {
							new ufc82(side, transport, 0, chunk -> toHttp(true, chunk, out)).ﱱ(new ufc81(bytes));
						} else {
							new ufc83(side, transport, 0, chunk -> toHttp(false, chunk, out)).ﱱ(new ufc81(bytes));
						}
					} catch (UncheckedIOException e) {
						throw e.getCause();
					}
				}
			} catch (IOException e) {
				// The connection was closed, by a peer or by the VPN service stopping.
			} finally {
				for (ufc7e interceptor : transport == null ? List.<ufc7e>of() : transport) {
					if (isRequest) {
						interceptor.ﱰ((ufc84) side);
					} else {
						interceptor.ﱰ((ufc85) side);
					}
				}
				if (isRequest) {
					if (http != null) {
						http.ﱰ((ufc84) side);
					}
					try {
						to.shutdownOutput();
					} catch (IOException ignored) {
					}
				} else {
					if (http != null) {
						http.ﱰ((ufc85) side);
					}
					ufc76_2.ﱰ(to);
					ufc76_2.ﱰ(from);
				}
			}
		}

		private void toHttp(boolean isRequest, ufc81 chunk, OutputStream out) {
			try {
				if (http == null) {
					write(out, chunk.ﱰ);
				} else if (isRequest) {
					http.ﱰ((ufc84) side, chunk.ﱰ, buffer -> write(out, buffer));
				} else {
					http.ﱰ((ufc85) side, chunk.ﱰ, buffer -> write(out, buffer));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private void write(OutputStream out, ByteBuffer buffer) throws IOException {
			out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
			out.flush();
		}
	}

	/** The connection's addresses, as the interceptors see a request or a response. */
	private static final class Side implements ufc84, ufc85 {

		private final String id;
		private final int uid;
		private final String host;
		private final String ip;
		private final int port;

		Side(String id, int uid, String host, String ip, int port) {
			this.id = id;
			this.uid = uid;
			this.host = host;
			this.ip = ip;
			this.port = port;
		}

		@Override
		public String ﱰ() {
			return id;
		}

		@Override
		public int ﱲ() {
			return uid;
		}

		@Override
		public String ﱳ() {
			return host;
		}

		@Override
		public String ﱴ() {
			return ip;
		}

		@Override
		public int ﱵ() {
			return port;
		}

		@Override
		public ufc74 ﱶ() {
			return ufc74.TCP;
		}
	}
}
