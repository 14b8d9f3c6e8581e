/*
 * The jobs the host gives callservice, run against the stand-in quote service stub.
 */
package net.alrato.webcore.webservices;

import static net.alrato.webcore.webservices.HostItems.descriptor;
import static net.alrato.webcore.webservices.HostItems.input;
import static net.alrato.webcore.webservices.HostItems.item;
import static net.alrato.webcore.webservices.HostItems.list;
import static net.alrato.webcore.webservices.HostItems.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.junit.Test;

import net.alrato.webcore.webservices.serialise.DataTypes;
import quoteservice.QuoteServiceStub;
import quoteservice.QuoteServiceStub.Currency;
import quoteservice.QuoteServiceStub.GetQuote;
import quoteservice.QuoteServiceStub.GetQuoteResponse;
import quoteservice.QuoteServiceStub.Line;

public class callserviceTest {

	/** A stub whose only operation takes a bean that refers to itself. */
	public static class TreeStub {
		public void walk(Node node) {
		}

		public static class Node {
			private Node localNext;

			public void setNext(Node param) { localNext = param; }
		}
	}

	public static class Base {
		private String localName;

		public void setName(String param) { localName = param; }
	}

	public static class Derived extends Base {
		private int localSize;

		public void setSize(int param) { localSize = param; }
		public void setLoose(String param) { }
	}

	private static byte[] quote(String... items) throws Exception {
		byte[][] lines = new byte[items.length][];
		for (int i = 0; i < items.length; i++) {
			lines[i] = item(DataTypes.typeComplex, input(Line.class, "Item", text(items[i]),
					"Quantity", item(DataTypes.typeInteger, serialise.serialiseInteger(i + 2))));
		}
		return input(GetQuote.class, "Customer", text("ACME"), "Currency", text("USD"), "Lines", list(lines));
	}

	private static byte[] noSettings() throws Exception {
		return descriptor(30, "", "", "", 0, "", "");
	}

	@Test
	public void quoteThroughDescriptor() throws Exception {
		byte[] result = new callservice().callService(new QuoteServiceStub(), "getQuote", quote("apple", "pear"), noSettings());
		Map<String, Object> named = HostItems.byName(GetQuoteResponse.class, serialise.deserialiseThis(result));
		assertEquals("ACME", named.get("Customer"));
		// (2 x 0.40 + 3 x 0.55) x 1.10
		assertEquals(2.70, named.get("Total"));
	}

	@Test
	public void settingsArrayGoesOnServiceClientOptions() throws Exception {
		QuoteServiceStub stub = new QuoteServiceStub();
		new callservice().callService(stub, "listItems", new byte[0],
				new Object[] { 45, "user", "secret", "proxy.test", 3128, "puser", "psecret" });
		Options options = stub._getServiceClient().getOptions();
		assertEquals(45000, options.getTimeOutInMilliSeconds());
		HttpTransportProperties.Authenticator auth = (HttpTransportProperties.Authenticator) options
				.getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_");
		assertEquals("user secret", auth.getUsername() + " " + auth.getPassword());
		HttpTransportProperties.ProxyProperties proxy = (HttpTransportProperties.ProxyProperties) options.getProperty("PROXY");
		assertEquals("proxy.test 3128 puser psecret", proxy.getProxyHostName() + " " + proxy.getProxyPort() + " "
				+ proxy.getUserName() + " " + proxy.getPassWord());
		assertEquals("HTTP/1.0", options.getProperty("__HTTP_PROTOCOL_VERSION__"));
		assertEquals(Boolean.FALSE, options.getProperty("__CHUNKED__"));

		stub = new QuoteServiceStub();
		new callservice().callService(stub, "listItems", new byte[0],
				new Object[] { "45", "user", "", "proxy.test", "3128", "puser", "psecret" });
		options = stub._getServiceClient().getOptions();
		assertEquals(Options.DEFAULT_TIMEOUT_MILLISECONDS, options.getTimeOutInMilliSeconds());
		assertNull(options.getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_"));
		assertNull(options.getProperty("PROXY"));
		assertEquals(Boolean.FALSE, options.getProperty("__CHUNKED__"));
	}

	@Test
	public void operationWithoutParameters() throws Exception {
		byte[] result = new callservice().callService(new QuoteServiceStub(), "LISTITEMS", new byte[0], noSettings());
		assertArrayEquals(new Object[] { new Object[] { "apple", "pear", "plum" } },
				(Object[]) serialise.deserialiseThis(result)[0]);
	}

	@Test
	public void describesOperationsAndFields() throws Exception {
		byte[] description = new callservice().getObjectMethodTypes(new QuoteServiceStub());
		Object[] operations = serialise.deserialiseThis(description);
		assertEquals("No Parameters", operations[1]);
		ArrayList<String> types = new ArrayList<String>();
		for (Object field : (Object[]) operations[0]) {
			Object[] row = field instanceof Object[] ? (Object[]) field : null;
			if (row != null) {
				Arrays.sort(row);
			}
			types.add(row != null ? Arrays.toString(row) : (String) field);
		}
		Collections.sort(types);
		// Currency is described as a String, the Line row holds a String and an int
		assertEquals("[[int, java.lang.String], boolean, java.lang.String, java.lang.String, java.util.Calendar, java.util.Date]",
				types.toString());
		assertTrue(new String(description, "UTF-8").contains("\u0007Lines[]"));
		assertTrue(Arrays.deepToString(serialise.deserialiseThis(new callservice().getObjectMethodTypes(new TreeStub())))
				.contains("__recursive"));
	}

	@Test
	public void errorsLeaveNullAndTheLibrarysText() throws Exception {
		callservice service = new callservice();
		assertNull(service.callService(new QuoteServiceStub(), "getPrice", new byte[0], noSettings()));
		assertEquals("Unable to find service Name", service.getLastErrorText());
		assertNull(service.callService(new QuoteServiceStub(), "getQuote", quote("apple", "kiwi"), noSettings()));
		assertEquals("Exception when calling service: Unknown item: kiwi", service.getLastErrorText());
		// without a currency the service method fails with a runtime exception, not an AxisFault
		assertNull(service.callService(new QuoteServiceStub(), "getQuote", input(GetQuote.class), noSettings()));
		assertTrue(service.getLastErrorText().startsWith("Exception when calling service: "));
		assertNull(service.callService(new QuoteServiceStub(), "getQuote",
				input(GetQuote.class, "Customer", item(DataTypes.typeInteger, serialise.serialiseInteger(5))), noSettings()));
		assertTrue(service.getLastErrorText().endsWith("got 'java.lang.Integer' (reported from client)"));
	}

	@Test
	public void contextClassLoaderIsSetForDescriptorCalls() throws Exception {
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		ClassLoader loader = new URLClassLoader(new URL[0]);
		QuoteServiceStub stub = new QuoteServiceStub();
		callservice.setEclipseContextClassLoader(loader);
		try {
			new callservice().callService(stub, "listItems", new byte[0], noSettings());
			assertSame(loader, Thread.currentThread().getContextClassLoader());
		} finally {
			callservice.setEclipseContextClassLoader(null);
			Thread.currentThread().setContextClassLoader(before);
		}
	}

	@Test
	public void getMethodsKeepsFieldBackedAccessors() throws Exception {
		assertEquals("[setSize]", names(callservice.getMethods(Derived.class, "set", false)));
		assertEquals("[setName, setSize]", names(callservice.getMethods(Derived.class, "set", true)));
		assertEquals("[getValue]", names(callservice.getMethods(Currency.class, "get", false)));
		assertEquals("[getItem, getQuantity]", names(callservice.getMethods(Line.class, "get", false)));
	}

	private static String names(Method[] methods) {
		TreeSet<String> names = new TreeSet<String>();
		for (Method method : methods) {
			names.add(method.getName());
		}
		return names.toString();
	}
}
