/*
 * STAND-IN for the VPN's TUN device, which cannot be had off an Android device (nor under
 * Robolectric). On a device the VPN service reads the apps' IP packets from the TUN device; here
 * the "device" is a set of loopback connections: connect(host, port) gives the caller a socket as
 * an app on the device would have it (connect(uid, host, port) as the app of that uid, connectUdp
 * a UDP socket), and the bytes it sends and receives are real exchanges with
 * host:port (a loopback server in the tests), handed to the capture engine as the device would hand
 * them: through the app's transport interceptors (host filter, traffic dump), then, for an HTTP
 * connection, the HTTP/1 or HTTP/2 pipeline with the app's HTTP interceptors (capture filter, attached
 * plugins, file recorder, record builder), and after an upgrade to WebSocket the WebSocket pipeline (frame dump,
 * record builder); any other connection becomes a transport record. TLS is taken off with a
 * certificate the app's CA signs for the host, as the engine does for HTTPS; the server is asked
 * for the protocols the app offers in ALPN ("h2" for HTTP/2), and its pick is answered to the app.
 * A connection of an app the target apps leave out, or to a host the target host settings leave
 * out, passes uncaptured; a server that can't be reached or a failed handshake is listed in
 * Capture's exceptions.
 * Like the device, it carries the app's own connections too (a plain Socket, an HTTP client):
 * while it is up, the JVM's default ProxySelector sends them to a loopback SOCKS 5 route it serves,
 * and each runs through its routing as connect's do.
 * It exists while the VPN service (NetBareService, which AppService extends) runs: starting AppService
 * establishes it, stopping AppService closes it and every connection through it and gives the
 * JVM its ProxySelector back.
 */
package com.github.valrelia.netbare;

import android.content.Context;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.Http1Pipeline;
import com.github.valrelia.netbare.http.Http1PipelineFactory;
import com.github.valrelia.netbare.http2.Http2Constants;
import com.github.valrelia.netbare.http2.Http2PipelineFactory;
import com.github.valrelia.netbare.interceptor.Interceptor;
import com.github.valrelia.netbare.interceptor.ByteChunk;
import com.github.valrelia.netbare.interceptor.TransportRequestChain;
import com.github.valrelia.netbare.interceptor.TransportResponseChain;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.ssl.TlsDetector;
import com.github.valrelia.netbare.ip.Protocol;
import com.github.valrelia.netbare.websocket.WebSocketPipeline;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.HttpRecordBuilder;
import com.torrorio.httpcanary.capture.TransportRecordBuilder;
import com.torrorio.httpcanary.capture.WebSocketRecordBuilder;
import com.torrorio.httpcanary.model.NetException;
import com.torrorio.httpcanary.plugin.PluginInterceptor;
import com.torrorio.httpcanary.proxy.interceptor.CaptureFilter;
import com.torrorio.httpcanary.proxy.interceptor.FileRecorder;
import com.torrorio.httpcanary.relay.HostFilterInterceptor;
import com.torrorio.httpcanary.relay.TrafficDumper;
import com.torrorio.httpcanary.wire.CacheDumpInterceptor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import org.conscrypt.ApplicationProtocolSelector;
import org.conscrypt.Conscrypt;

public final class TunDevice {

	/** How long a new connection waits for the app's first bytes, in milliseconds. */
	private static final int FIRST_BYTES_WAIT = 2000;
	/** How long a UDP session lasts without a datagram, in milliseconds. */
	private static final int UDP_IDLE = 1000;

	private static volatile TunDevice current;

	private final Context context;
	private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
	private volatile boolean closed;
	/** The JVM's ProxySelector before the device, and the one that sends the app's connections to it. */
	private final ProxySelector previous = ProxySelector.getDefault();
	private ProxySelector selector;

	private TunDevice(Context context) {
		this.context = context;
	}

	/** The app's own connections are sent to a loopback SOCKS route, whose connections the device carries. */
	private void routeOwnConnections() {
		try {
			ServerSocket route = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			sockets.add(route);
			List<Proxy> proxy = List.of(new Proxy(Proxy.Type.SOCKS, route.getLocalSocketAddress()));
			selector = new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return proxy;
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			};
			ProxySelector.setDefault(selector);
			new Thread(() -> {
				try {
					while (true) {
						Socket app = route.accept();
						new Thread(() -> socks(app), "tun-socks").start();
					}
				} catch (IOException e) {
					// The device was closed.
				}
			}, "tun-socks").start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A SOCKS 5 CONNECT without authentication: the app's connection is then carried to the host it names. */
	private void socks(Socket app) {
		try {
			DataInputStream in = new DataInputStream(app.getInputStream());
			OutputStream out = app.getOutputStream();
			in.readUnsignedByte();
			in.readNBytes(in.readUnsignedByte());
			out.write(new byte[]{5, 0});
			in.readNBytes(3);
			int type = in.readUnsignedByte();
			String host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.ISO_8859_1)
					: InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
			int port = in.readUnsignedShort();
			out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			carry(app, context.getApplicationInfo().uid, host, port);
		} catch (IOException e) {
			NetBareUtils.closeQuietly(app);
		}
	}

	/** Called by NetBareService when the VPN service starts. */
	static TunDevice establish(Context context) {
		TunDevice device = new TunDevice(context);
		current = device;
		device.routeOwnConnections();
		return device;
	}

	/** The device of the running VPN service, or null when none runs. */
	public static TunDevice current() {
		return current;
	}

	/** Called by NetBareService when the VPN service stops: every connection through the device ends. */
	void close() {
		closed = true;
		if (current == this) {
			current = null;
		}
		if (ProxySelector.getDefault() == selector) {
			ProxySelector.setDefault(previous);
		}
		for (Closeable socket : sockets) {
			NetBareUtils.closeQuietly(socket);
		}
	}

	/**
	 * Opens a connection, as an app on the device would, to host:port. What is written to the
	 * returned socket and what comes back from host:port runs through the capture engine.
	 */
	public Socket connect(String host, int port) throws IOException {
		return connect(context.getApplicationInfo().uid, host, port);
	}

	/** Opens a connection as the app of the given uid would. */
	public Socket connect(int uid, String host, int port) throws IOException {
		if (closed) {
			throw new IOException("the VPN service is stopped");
		}
		Socket[] ends = pair();
		carry(ends[1], uid, host, port);
		return ends[0];
	}

	/** Carries an app's connection, whose device end is given, to host:port through the engine. */
	private void carry(Socket device, int uid, String host, int port) {
		Socket remote = new Socket(Proxy.NO_PROXY);
		try {
			remote.connect(new InetSocketAddress(host, port));
		} catch (IOException e) {
			// The server can't be reached: the failure is listed, and the app's connection ends.
			Capture.getInstance().exceptions.add(new NetException(uid, Protocol.TCP, host + ":" + port, e));
			NetBareUtils.closeQuietly(remote);
			NetBareUtils.closeQuietly(device);
			return;
		}
		sockets.add(device);
		sockets.add(remote);
		new Connection(device, remote, uid, host, port).start();
	}

	/**
	 * The target apps and the hosts Capture includes and excludes (the target host settings), as
	 * the VPN applies them: while target apps are chosen only their connections are captured, an
	 * excluded host is not captured, and when hosts are included only those are.
	 */
	private static boolean isCaptured(int uid, String host, String ip) {
		List<String> targets = Capture.getInstance().targetApps;
		if (targets != null && !targets.isEmpty() && !targets.contains(Capture.getInstance().getAppPackage(uid))) {
			return false;
		}
		List<String> excluded = Capture.getInstance().excludedApps;
		List<String> included = Capture.getInstance().includedApps;
		if (excluded != null && (excluded.contains(host) || excluded.contains(ip))) {
			return false;
		}
		return included == null || included.isEmpty() || included.contains(host) || included.contains(ip);
	}

	/**
	 * Opens a UDP socket, as an app on the device would, connected to host:port: the datagrams
	 * both ways run through the transport interceptors and make a transport record, which ends
	 * after UDP_IDLE of silence, as the VPN ends an idle UDP session.
	 */
	public DatagramSocket connectUdp(String host, int port) throws IOException {
		if (closed) {
			throw new IOException("the VPN service is stopped");
		}
		DatagramSocket app = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		app.connect(device.getLocalSocketAddress());
		device.connect(app.getLocalSocketAddress());
		DatagramSocket remote = new DatagramSocket();
		remote.connect(new InetSocketAddress(host, port));
		sockets.add(device);
		sockets.add(remote);
		String ip = remote.getInetAddress().getHostAddress();
		Side side = new Side(UUID.randomUUID().toString(), context.getApplicationInfo().uid, host, ip, port, Protocol.UDP);
		File dir = context.getExternalCacheDir();
		List<Interceptor> transport = isCaptured(side.uid, host, ip) ? List.of(HostFilterInterceptor.create().newInterceptor(),
				TrafficDumper.create(dir).newInterceptor(), TransportRecordBuilder.create(dir).newInterceptor()) : List.of();
		new Thread(() -> relay(side, transport, device, remote, true), "tun-udp-up").start();
		new Thread(() -> relay(side, transport, remote, device, false), "tun-udp-down").start();
		return app;
	}

	/** The datagrams of one direction through the transport interceptors, until UDP_IDLE of silence. */
	private static void relay(Side side, List<Interceptor> transport, DatagramSocket from, DatagramSocket to,
			boolean isRequest) {
		byte[] buffer = new byte[65535];
		java.util.function.Consumer<ByteChunk> send = chunk -> {
			try {
				to.send(new DatagramPacket(chunk.buffer.array(), chunk.buffer.position(), chunk.buffer.remaining()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		try {
			from.setSoTimeout(UDP_IDLE);
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				from.receive(packet);
				ByteChunk chunk = new ByteChunk(ByteBuffer.wrap(Arrays.copyOf(buffer, packet.getLength())));
				if (isRequest) {
					new TransportRequestChain(side, transport, 0, send).proceed(chunk);
				} else {
					new TransportResponseChain(side, transport, 0, send).proceed(chunk);
				}
			}
		} catch (IOException | UncheckedIOException e) {
			// Silence for UDP_IDLE, or the VPN service stopped.
		} finally {
			for (Interceptor interceptor : transport) {
				if (isRequest) {
					interceptor.onRequestFinished(side);
				} else {
					interceptor.onResponseFinished(side);
				}
			}
			from.close();
		}
	}

	/** Two connected loopback sockets. */
	private static Socket[] pair() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket near = new Socket(Proxy.NO_PROXY);
			near.connect(server.getLocalSocketAddress());
			return new Socket[]{near, server.accept()};
		}
	}

	/**
	 * A socket that gives the bytes already read from the app's socket again, then the rest, and
	 * writes to the app's socket: TLS, which can't be handed bytes read before it, takes it over.
	 */
	private Socket replay(Socket socket, byte[] first) throws IOException {
		Socket[] ends = pair();
		sockets.add(ends[0]);
		sockets.add(ends[1]);
		ends[1].getOutputStream().write(first);
		new Thread(() -> copy(socket, ends[1]), "tun-replay").start();
		new Thread(() -> copy(ends[1], socket), "tun-replay").start();
		return ends[0];
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// Either end was closed.
		} finally {
			NetBareUtils.closeQuietly(from);
			NetBareUtils.closeQuietly(to);
		}
	}

	/** One app connection: the bytes both ways through the engine. */
	private final class Connection {

		/** The two ends; over TLS, the sockets that take the TLS off each. */
		private Socket device;
		private Socket remote;
		/** Whether the connection runs over TLS. */
		private boolean secure;
		/** The connection's addresses, both as its request and as its response. */
		private final Side side;
		private final File dir;
		/** Whether the settings let the connection be captured; if not, its bytes only pass. */
		private final boolean captured;
		/** Set by the connection's first bytes; http stays null for a connection that is not HTTP. */
		private volatile List<Interceptor> transport;
		private volatile Http1Pipeline http;
		/** The HTTP/2 pipeline, for a connection that starts with HTTP/2's preface. */
		private volatile com.github.valrelia.netbare.http2.Http2Pipeline http2;
		/** The WebSocket pipeline, once the HTTP exchange has upgraded to WebSocket. */
		private volatile WebSocketPipeline webSocket;

		Connection(Socket device, Socket remote, int uid, String host, int port) {
			this.device = device;
			this.remote = remote;
			String id = UUID.randomUUID().toString();
			String ip = remote.getInetAddress().getHostAddress();
			side = new Side(id, uid, host, ip, port, Protocol.TCP);
			dir = context.getExternalCacheDir();
			captured = isCaptured(uid, host, ip);
		}

		/**
		 * The connection's first bytes choose its interceptors: HTTP/2's preface or a request line
		 * makes it HTTP, which then runs through an HTTP pipeline too; any other becomes a
		 * transport record.
		 */
		private synchronized void route(boolean isRequest, byte[] first) {
			if (transport != null) {
				return;
			}
			byte[] preface = Http2Constants.constantBytes;
			List<com.github.valrelia.netbare.http.HttpInterceptorFactory> httpInterceptors = Arrays.asList(CaptureFilter.factory(),
					PluginInterceptor.factory(), FileRecorder.factory(dir), HttpRecordBuilder.factory(dir));
			com.github.valrelia.netbare.net.ConnectionInfo connection =
					com.github.valrelia.netbare.net.ConnectionInfo.create(Protocol.TCP, side.ip, side.port, side.id);
			connection.uid = side.uid;
			if (isRequest && Arrays.equals(Arrays.copyOf(first, Math.min(first.length, preface.length)),
					Arrays.copyOf(preface, Math.min(first.length, preface.length)))) {
				http2 = new Http2PipelineFactory(httpInterceptors).create(connection);
			} else if (isRequest && isHttp(first)) {
				http = new Http1PipelineFactory(httpInterceptors, null).create(connection).setSecure(secure);
			}
			List<Interceptor> interceptors = new ArrayList<>(List.of(HostFilterInterceptor.create().newInterceptor(), TrafficDumper.create(dir).newInterceptor()));
			if (http == null && http2 == null) {
				interceptors.add(TransportRecordBuilder.create(dir).newInterceptor());
			}
			transport = interceptors;
		}

		private boolean isHttp(byte[] first) {
			String head = new String(first, 0, Math.min(first.length, 8), StandardCharsets.ISO_8859_1);
			int space = head.indexOf(' ');
			return space > 0 && HttpMethod.parse(head.substring(0, space)) != HttpMethod.UNKNOWN;
		}

		void start() {
			new Thread(this::open, "tun-open").start();
		}

		/**
		 * Reads the app's first bytes. A TLS handshake is taken over with a certificate for the
		 * host that the app's CA signs, and the server is reached over TLS in turn; a failure is
		 * listed and ends the connection. Then the bytes run both ways.
		 */
		private void open() {
			byte[] first = new byte[0];
			if (captured) {
				try {
					first = readFirst();
					if (first.length > 0 && TlsDetector.detect(ByteBuffer.wrap(first)) != TlsDetector.NOT_TLS) {
						SSLSocket app = (SSLSocket) App.getInstance().sslConfig.createServerContext(side.host)
								.getSocketFactory().createSocket(replay(device, first), side.host, side.port, true);
						app.setUseClientMode(false);
						SSLContext client = SSLContext.getInstance("TLS");
						client.init(null, null, null);
						SSLSocket server = (SSLSocket) client.getSocketFactory().createSocket(remote, side.host, side.port, true);
						// ALPN: the server is asked for what the app offers, and its pick is the app's answer.
						// Under Robolectric the provider is Conscrypt, whose sockets take ALPN by its own API.
						Conscrypt.setApplicationProtocolSelector(app, new ApplicationProtocolSelector() {
							@Override
							public String selectApplicationProtocol(SSLEngine engine, List<String> protocols) {
								throw new UnsupportedOperationException();
							}

							@Override
							public String selectApplicationProtocol(SSLSocket socket, List<String> protocols) {
								Conscrypt.setApplicationProtocols(server, protocols.toArray(new String[0]));
								try {
									server.startHandshake();
								} catch (IOException e) {
									throw new UncheckedIOException(e);
								}
								return Conscrypt.getApplicationProtocol(server);
							}
						});
						app.startHandshake();
						device = app;
						// Done in the selector when the app offered ALPN; a no-op then.
						server.startHandshake();
						remote = server;
						secure = true;
						first = new byte[0];
					}
				} catch (Exception e) {
					Capture.getInstance().exceptions.add(new NetException(side.uid, Protocol.TCP, side.host + ":" + side.port, e));
					NetBareUtils.closeQuietly(device);
					NetBareUtils.closeQuietly(remote);
					return;
				}
			}
			byte[] head = first;
			new Thread(() -> pump(true, head), "tun-up").start();
			new Thread(() -> pump(false, new byte[0]), "tun-down").start();
		}

		/** The app's first bytes; none if it waits for the server to speak first. */
		private byte[] readFirst() throws IOException {
			byte[] buffer = new byte[8192];
			device.setSoTimeout(FIRST_BYTES_WAIT);
			try {
				int read = device.getInputStream().read(buffer);
				return read < 0 ? new byte[0] : Arrays.copyOf(buffer, read);
			} catch (SocketTimeoutException e) {
				return new byte[0];
			} finally {
				device.setSoTimeout(0);
			}
		}

		private void pump(boolean isRequest, byte[] head) {
			Socket from = isRequest ? device : remote;
			Socket to = isRequest ? remote : device;
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				if (head.length > 0) {
					take(isRequest, head, out);
				}
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					take(isRequest, Arrays.copyOf(buffer, read), out);
				}
			} catch (IOException e) {
				// The connection was closed, by a peer or by the VPN service stopping.
			} finally {
				for (Interceptor interceptor : transport == null ? List.<Interceptor>of() : transport) {
					if (isRequest) {
						interceptor.onRequestFinished(side);
					} else {
						interceptor.onResponseFinished(side);
					}
				}
				if (isRequest) {
					if (webSocket != null) {
						webSocket.onFinished(true);
					}
					if (http != null) {
						http.onRequestFinished(side);
					} else if (http2 != null) {
						http2.onRequestFinished(side);
					}
					try {
						to.shutdownOutput();
					} catch (IOException | UnsupportedOperationException ignored) {
						// An SSLSocket has no half close: the response's end closes it.
					}
				} else {
					if (webSocket != null) {
						webSocket.onFinished(false);
					}
					if (http != null) {
						http.onResponseFinished(side);
					} else if (http2 != null) {
						http2.onResponseFinished(side);
					}
					NetBareUtils.closeQuietly(to);
					NetBareUtils.closeQuietly(from);
				}
			}
		}

		/** One chunk of bytes through the engine, to out. */
		private void take(boolean isRequest, byte[] read, OutputStream out) throws IOException {
			ByteBuffer bytes = ByteBuffer.wrap(read);
			if (!captured) {
				write(out, bytes);
				return;
			}
			route(isRequest, read);
			try {
				if (isRequest) {
					new TransportRequestChain(side, transport, 0, chunk -> toHttp(true, chunk, out)).proceed(new ByteChunk(bytes));
				} else {
					new TransportResponseChain(side, transport, 0, chunk -> toHttp(false, chunk, out)).proceed(new ByteChunk(bytes));
				}
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}

		/** Made on the first use after the HTTP exchange has switched protocols. */
		private synchronized WebSocketPipeline webSocket() {
			if (webSocket == null) {
				webSocket = new WebSocketPipeline(side, side,
						Arrays.asList(CacheDumpInterceptor.factory(dir), WebSocketRecordBuilder.create(dir)));
			}
			return webSocket;
		}

		private void toHttp(boolean isRequest, ByteChunk chunk, OutputStream out) {
			try {
				if (http != null && http.isUpgraded()) {
					webSocket().process(isRequest, chunk.buffer, buffer -> write(out, buffer));
				} else if (http2 != null && isRequest) {
					http2.process((Request) side, chunk.buffer, buffer -> write(out, buffer));
				} else if (http2 != null) {
					http2.process((Response) side, chunk.buffer, buffer -> write(out, buffer));
				} else if (http == null) {
					write(out, chunk.buffer);
				} else if (isRequest) {
					http.process((Request) side, chunk.buffer, buffer -> write(out, buffer));
				} else {
					http.process((Response) side, chunk.buffer, buffer -> write(out, buffer));
					if (http.isUpgraded()) {
						webSocket().process(false, ByteBuffer.wrap(http.takeUpgraded()), buffer -> write(out, buffer));
					}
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
	private static final class Side implements Request, Response {

		private final String id;
		private final int uid;
		private final String host;
		private final String ip;
		private final int port;
		private final Protocol protocol;

		Side(String id, int uid, String host, String ip, int port, Protocol protocol) {
			this.id = id;
			this.uid = uid;
			this.host = host;
			this.ip = ip;
			this.port = port;
			this.protocol = protocol;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public int getUid() {
			return uid;
		}

		@Override
		public String getHost() {
			return host;
		}

		@Override
		public String getIp() {
			return ip;
		}

		@Override
		public int getPort() {
			return port;
		}

		@Override
		public Protocol getProtocol() {
			return protocol;
		}
	}
}
