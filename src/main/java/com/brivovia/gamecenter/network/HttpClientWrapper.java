package com.brivovia.gamecenter.network;

import android.net.Proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One Apache HttpClient shared by every API request, and URL connections, both switched to the
 * system's default (WAP) proxy by setUseProxy.
 */
public class HttpClientWrapper {

	private static final int TIMEOUT = 20 * 1000;

	private static final int MAX_CONNECTIONS = 10;

	private static HttpClient sHttpClient;

	/**
	 * The proxy in use, or null for direct connections.
	 */
	private static HttpHost sProxy;

	/**
	 * Created on first use. The thread-safe manager is needed because requests come from many
	 * threads at the same time.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");
			ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			sHttpClient = new DefaultHttpClient(cm, params);
			if (sProxy != null) {
				sHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, sProxy);
			}
		}
		return sHttpClient;
	}

	/**
	 * An unconnected connection to url, through the proxy when one is in use.
	 */
	public static HttpURLConnection getConnection(String url) throws IOException {
		HttpHost proxy;
		synchronized (HttpClientWrapper.class) {
			proxy = sProxy;
		}
		HttpURLConnection conn;
		if (proxy != null) {
			conn = (HttpURLConnection) new URL(url).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
					new InetSocketAddress(proxy.getHostName(), proxy.getPort())));
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * @param useProxy whether to use the system's default proxy. If it cannot be read (none is set), the
	 *            error is logged and the previous setting stays in place.
	 */
	public static synchronized void setUseProxy(boolean useProxy) {
		if (useProxy) {
			try {
				sProxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
				if (sHttpClient != null) {
					sHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, sProxy);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			sProxy = null;
			if (sHttpClient != null) {
				sHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
		}
	}
}
