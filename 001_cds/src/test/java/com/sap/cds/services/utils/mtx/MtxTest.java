/*
 * Tests MtxUtils' multi-tenancy switches and sidecar access against a local HTTP sidecar that
 * accepts only bearer tokens issued by XsuaaStandIn. start brings both servers up once for the
 * class and stop shuts them down. Each test runs Job through Isolated.run, passing the
 * configuration as alternating key and value strings. With the right client secret Job obtains a
 * token and reads the sidecar's answer; with a wrong one the token request fails.
 */
package com.sap.cds.services.utils.mtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cds.feature.Isolated;
import com.sap.cds.mtx.impl.SidecarAccess;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.xsuaa.XsuaaStandIn;

public class MtxTest {

	/**
	 * Set once in start and shared by all tests of the class.
	 */
	private static XsuaaStandIn xsuaa;
	private static HttpServer sidecar;

	/** The switches and what the sidecar access reads at /mtx/v1/model/t1, as seen in a new class loader. */
	public static class Job implements Callable<List<Object>> {
		@Override
		public List<Object> call() {
			SidecarAccess access = MtxUtils.getSidecarAccess();
			// Reports both switches and the sidecar's answer for tenant t1, or null when MtxUtils
			// gives no sidecar access.
			return Arrays.asList(MtxUtils.mtxEnabled(), MtxUtils.dynamicDeployerEnabled(), access == null ? null : access.get("mtx/v1/model/t1"));
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		xsuaa = new XsuaaStandIn("sb-app", "s3cret");
		// a sidecar that answers only requests with a token of the xsuaa stand-in
		sidecar = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		sidecar.createContext("/mtx/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// substring(7) drops the seven characters of the Bearer prefix and its space, leaving
			// the token to check.
			boolean valid = authorization != null && authorization.startsWith("Bearer ") && xsuaa.isIssued(authorization.substring(7));
			byte[] body = ("model of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			// The body echoes the request path, e.g. model of /mtx/v1/model/t1; a length of -1
			// sends a 401 with no body.
			exchange.sendResponseHeaders(valid ? 200 : 401, valid ? body.length : -1);
			if (valid) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		sidecar.start();
	}

	@AfterAll
	public static void stop() {
		sidecar.stop(0);
		xsuaa.close();
	}

	private static Object run(String secret) throws Exception {
		// Points the sidecar URL at the server's real address with a trailing slash, sets a
		// deployer URL, and supplies one xsuaa binding in VCAP_SERVICES whose client secret is the
		// argument.
		return Isolated.run(Job.class, "cds.multiTenancy.sidecar.url",
				"http://" + sidecar.getAddress().getHostString() + ":" + sidecar.getAddress().getPort() + "/",
				"cds.multiTenancy.deployer.url", "http://deployer", "VCAP_SERVICES",
				"{\"xsuaa\":[{\"name\":\"uaa\",\"tags\":[\"xsuaa\"],\"credentials\":{\"url\":\"" + xsuaa.getUrl()
						+ "\",\"clientid\":\"sb-app\",\"clientsecret\":\"" + secret + "\"}}]}");
	}

	@Test
	public void sidecarAccessWithClientCredentialToken() throws Exception {
		assertEquals(Arrays.asList(true, true, "model of /mtx/v1/model/t1"), run("s3cret"));
	}

	@Test
	public void switchesOffAndRefusedToken() throws Exception {
		// Without any configuration both switches are off and there is no sidecar access.
		assertEquals(Arrays.asList(false, false, null), Isolated.run(Job.class));
		// The wrong secret makes the token endpoint answer 401, which surfaces as a
		// CdsCommunicationException naming the token URL.
		RuntimeException e = assertThrows(RuntimeException.class, () -> run("wrong"));
		assertEquals("com.sap.cds.CdsCommunicationException", e.getClass().getName());
		assertEquals("Token request to " + xsuaa.getUrl() + "/oauth/token failed with status 401", e.getMessage());
	}
}
