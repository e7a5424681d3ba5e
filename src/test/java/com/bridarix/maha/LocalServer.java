package com.bridarix.maha;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A local HTTP server for the tests on a free loopback port, to which the app's HTTP requests
 * (its fixed stand-in hosts such as localhost:8642) are routed while it runs: it sets a default
 * ProxySelector that sends every request here, and close() restores the previous one and stops it.
 */
final class LocalServer {

	private final ProxySelector previous = ProxySelector.getDefault();
	private final HttpServer server;

	/** Serves handler at path on HttpServer's default executor. */
	LocalServer(String path, HttpHandler handler) throws IOException {
		this(path, handler, null);
	}

	/** Serves handler at path on executor (null: HttpServer's default). */
	LocalServer(String path, HttpHandler handler, Executor executor) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(executor);
		server.createContext(path, handler);
		server.start();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	void close() {
		ProxySelector.setDefault(previous);
		server.stop(0);
	}
}
