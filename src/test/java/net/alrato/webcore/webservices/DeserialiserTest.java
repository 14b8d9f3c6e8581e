/*
 * Input beans rebuilt by Deserialiser.InitInputObject from the host's item stream.
 */
package net.alrato.webcore.webservices;

import static net.alrato.webcore.webservices.HostItems.input;
import static net.alrato.webcore.webservices.HostItems.item;
import static net.alrato.webcore.webservices.HostItems.list;
import static net.alrato.webcore.webservices.HostItems.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

import net.alrato.webcore.webservices.serialise.DataTypes;
import quoteservice.QuoteServiceStub.GetQuote;
import quoteservice.QuoteServiceStub.Line;
import quoteservice.QuoteServiceStub.ListItemsResponse;

/**
 * Each test builds its stream with HostItems.input, which writes items in the order
 * callservice.getMethods returns the setters, so the order of the name and item pairs in a call
 * does not matter and every field left unnamed goes in as an absent character item.
 */
public class DeserialiserTest {

	/**
	 * Nine bytes in the layout that serialise.calendarToBinary writes, ending in the flag byte 15
	 * it uses for a Calendar; the first test's assertion lists the values they hold.
	 */
	private static final byte[] smDateTime = { (byte) 0xEA, 0x07, 11, 23, 14, 30, 5, 7, 15 };

	@Test
	public void dateTimeItemFillsCalendarAndDecodeGoesOn() throws Exception {
		// Reading Customer back as well as Placed checks that a date-time item leaves the items
		// around it readable.
		GetQuote quote = (GetQuote) Deserialiser.InitInputObject(GetQuote.class, input(GetQuote.class,
				"Placed", item(DataTypes.typeDateTime, smDateTime), "Customer", text("ACME")), false);
		Calendar placed = quote.getPlaced();
		assertArrayEquals(new int[] { 2026, Calendar.DECEMBER, 23, 14, 30, 5, 7 },
				new int[] { placed.get(Calendar.YEAR), placed.get(Calendar.MONTH), placed.get(Calendar.DAY_OF_MONTH),
						placed.get(Calendar.HOUR_OF_DAY), placed.get(Calendar.MINUTE), placed.get(Calendar.SECOND),
						placed.get(Calendar.MILLISECOND) });
		assertEquals("ACME", quote.getCustomer());
	}

	@Test
	public void scalarTypeCodesDecode() throws Exception {
		// Currency travels as plain text and comes back as the stub's Currency type, whose
		// getValue gives that text; the Date field takes the same nine bytes as a date item.
		GetQuote quote = (GetQuote) Deserialiser.InitInputObject(GetQuote.class, input(GetQuote.class,
				"Express", item(DataTypes.typeBoolean, new byte[] { 2 }),
				"OrderDate", item(DataTypes.typeDate, smDateTime),
				"Currency", text("USD")), false);
		assertTrue(quote.getExpress());
		Calendar date = Calendar.getInstance();
		date.setTime(quote.getOrderDate());
		assertEquals(23, date.get(Calendar.DAY_OF_MONTH));
		assertEquals("USD", quote.getCurrency().getValue());

		// 9000000000 is past the int range, and serialise.typeOf maps long to typeCharacter, so
		// the long travels as text; the three-byte binary payload becomes a DataHandler.
		HostItems.Sample sample = (HostItems.Sample) Deserialiser.InitInputObject(HostItems.Sample.class,
				input(HostItems.Sample.class, "Token", text("tok"), "Count", text("9000000000"),
						"At", item(DataTypes.typeTime, new byte[] { 0, 0, 0, 0, 9, 15, 30, 0, 6 }),
						"Data", item(DataTypes.typeBinary, new byte[] { 1, 2, 3 }),
						"Price", number("12.5")), false);
		assertEquals("tok", sample.getToken().toString());
		assertEquals(9000000000L, sample.getCount());
		assertEquals(9, sample.getAt().getAsCalendar().get(Calendar.HOUR_OF_DAY));
		assertEquals(3, sample.getData().getInputStream().available());
		// A delta of zero asks for the exact double parsed from the text.
		assertEquals(12.5, sample.getPrice(), 0);
	}

	@Test
	public void listOfRowsAndWrapperListOfStrings() throws Exception {
		byte[] apple = item(DataTypes.typeComplex, input(Line.class, "Item", text("apple"),
				"Quantity", item(DataTypes.typeInteger, serialise.serialiseInteger(3))));
		// The pear row names only Item, so its Quantity goes in absent and is not asserted.
		byte[] pear = item(DataTypes.typeComplex, input(Line.class, "Item", text("pear")));
		GetQuote quote = (GetQuote) Deserialiser.InitInputObject(GetQuote.class,
				input(GetQuote.class, "Lines", list(apple, pear)), false);
		assertEquals(2, quote.getLines().length);
		assertEquals("apple", quote.getLines()[0].getItem());
		assertEquals(3, quote.getLines()[0].getQuantity());
		assertEquals("pear", quote.getLines()[1].getItem());

		// Items is a wrapper whose array is reached through getString, so the list of text items
		// fills that array.
		ListItemsResponse items = (ListItemsResponse) Deserialiser.InitInputObject(ListItemsResponse.class,
				input(ListItemsResponse.class, "Items", list(text("fig"), text("plum"))), false);
		assertArrayEquals(new String[] { "fig", "plum" }, items.getItems().getString());

		// Weights takes the list as a bare double[] while Rates takes it through the single setter
		// of the Doubles wrapper; number items fill both.
		HostItems.Sample sample = (HostItems.Sample) Deserialiser.InitInputObject(HostItems.Sample.class,
				input(HostItems.Sample.class, "Weights", list(number("1.5"), number("2")),
						"Rates", list(number("0.85"))), false);
		assertArrayEquals(new double[] { 1.5, 2 }, sample.getWeights(), 0);
		assertArrayEquals(new double[] { 0.85 }, sample.getRates().getDouble(), 0);
	}

	/**
	 * Numbers travel as decimal text, the same form serialise writes for a double through
	 * toString.
	 */
	private static byte[] number(String text) throws Exception {
		return item(DataTypes.typeNumber, text.getBytes("UTF-8"));
	}

	@Test
	public void absentFieldsStayUnsetAndBadValuesStopTheDecode() throws Exception {
		// With no names given, input sends every field absent, and those fields stay null.
		GetQuote quote = (GetQuote) Deserialiser.InitInputObject(GetQuote.class, input(GetQuote.class), false);
		assertNull(quote.getCustomer());
		assertNull(quote.getLines());
		try {
			// The stub's Currency does not accept XYZ, so the decode stops with an
			// IllegalArgumentException.
			Deserialiser.InitInputObject(GetQuote.class, input(GetQuote.class, "Currency", text("XYZ")), false);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("String: XYZ not a valid completion"));
		}
		try {
			// An integer item for the String field Customer stops the decode with an exception
			// that names both Java types.
			Deserialiser.InitInputObject(GetQuote.class, input(GetQuote.class, "Customer", item(DataTypes.typeInteger,
					serialise.serialiseInteger(5))), false);
			fail();
		} catch (Exception e) {
			assertEquals("Type mismatch when processing input, expected 'java.lang.String' got 'java.lang.Integer'",
					e.getMessage());
		}
	}
}
