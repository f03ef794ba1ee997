package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.ip.Protocol;

import java.util.List;

/**
 * What is known of one HTTP exchange, shared by its request and its response; filled in as the
 * exchange's packets are parsed.
 */
public class HttpSession {

	/** The exchange's id. */
	public String id;
	/** The uid of the app that sent the request. */
	public int uid;
	/** The host the request is sent to. */
	public String host;
	/** The server's IP address. */
	public String ip;
	/** The server's port. */
	public int port;
	/** The transport protocol the exchange goes over. */
	public Protocol protocol;
	/** The full URL of the request. */
	public String url;
	/** When the request started, in milliseconds. */
	public long time;
	/** The bytes of the request line and headers, after which the request's body starts. */
	public int reqBodyOffset;
	/** The bytes of the status line and headers, after which the response's body starts. */
	public int resBodyOffset;

	/** The request's protocol. */
	public HttpProtocol reqProtocol;
	/** The response's protocol. */
	public HttpProtocol resProtocol;
	/** The request's method. */
	public HttpMethod method;
	/** The request's headers. */
	public List<HttpHeader> reqHeaders;
	/** The response's headers. */
	public List<HttpHeader> resHeaders;
	/** The response's status code. */
	public int code;
	/** The response's reason phrase. */
	public String reason;
	/** Whether the request has been received to its end. */
	public boolean reqFinished;
	/** Whether the response has been received to its end. */
	public boolean resFinished;
}
