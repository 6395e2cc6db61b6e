package com.talrifen.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class NetworkUtils {
	public static InputStream getStreamFromWebAddress(String url) throws IOException {
		return new URL(url).openStream();
	}

	/** The first proxy the system chooses for the URI as "host:port", or null for a direct connection. */
	public static String getProxyForURI(String spec, String scheme, String host, int port) {
		try {
			URI uri = spec != null && spec.length() > 0 ? new URI(spec) : new URI(scheme, null, host, port, null, null, null);
			List<Proxy> proxies = ProxySelector.getDefault().select(uri);
			for (Proxy proxy : proxies) {
				if (proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					return address.getHostString() + ":" + address.getPort();
				}
			}
		} catch (URISyntaxException e) {
			Log.e("NetworkUtils", "invalid uri: " + spec, e);
		} catch (IllegalArgumentException e) {
			Log.e("NetworkUtils", "invalid uri: " + spec, e);
		}
		return null;
	}
}
