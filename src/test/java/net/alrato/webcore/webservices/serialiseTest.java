/*
 * The result stream that serialise writes for the host, and deserialiseThis reading it back.
 */
package net.alrato.webcore.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axis2.databinding.types.Time;
import org.apache.axis2.databinding.types.Token;
import org.junit.Test;

import net.alrato.webcore.webservices.serialise.DataTypes;
import quoteservice.QuoteServiceStub;
import quoteservice.QuoteServiceStub.Currency;
import quoteservice.QuoteServiceStub.GetQuote;
import quoteservice.QuoteServiceStub.Line;

public class serialiseTest {

	private static final String smStub = QuoteServiceStub.class.getName();

	@Test
	public void itemShapeAndTypeCodesMatchDeserialiser() throws Exception {
		int[] codes = { DataTypes.typeDateTime.ordinal(), DataTypes.typeTime.ordinal(), DataTypes.typeCharacter.ordinal(),
				DataTypes.typeBoolean.ordinal(), DataTypes.typeDate.ordinal(), DataTypes.typeNumber.ordinal(),
				DataTypes.typeInteger.ordinal(), DataTypes.typeBinary.ordinal(), DataTypes.typeList.ordinal(),
				DataTypes.typeComplex.ordinal() };
		assertArrayEquals(new int[] { 1, 2, 21, 22, 23, 25, 26, 28, 29, 36 }, codes);
		assertArrayEquals(new byte[] { 0x2C, 0x01, 0, 0 }, serialise.serialiseInteger(300));
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, serialise.serialiseInteger(-1));
		assertArrayEquals(new byte[] { 21, 3, 0, 0, 0, 'i', 'n', 't', 4, 'S', 'i', 'z', 'e' },
				new serialise(smStub).serialiseElement("int", "Size"));
	}

	@Test
	public void beanValuesRoundTrip() throws Exception {
		Line line = new Line();
		line.setItem("pear");
		line.setQuantity(300);
		GetQuote quote = new GetQuote();
		quote.setCustomer("Åsa");
		quote.setExpress(true);
		quote.setCurrency(Currency.Factory.fromValue("GBP"));
		quote.setLines(new Line[] { line, line });
		quote.setPlaced(new GregorianCalendar(2026, Calendar.DECEMBER, 23, 14, 30, 5));
		quote.getPlaced().set(Calendar.MILLISECOND, 7);
		quote.setOrderDate(new GregorianCalendar(2027, Calendar.JANUARY, 2).getTime());

		Map<String, Object> named = HostItems.byName(GetQuote.class,
				serialise.deserialiseThis(new serialise(smStub).serialiseThis(quote, smStub)));
		assertEquals("Åsa", named.get("Customer"));
		assertEquals(true, named.get("Express"));
		assertEquals("GBP", named.get("Currency"));
		Object[] lines = (Object[]) named.get("Lines");
		assertEquals(2, lines.length);
		Map<String, Object> first = HostItems.byName(Line.class, (Object[]) lines[0]);
		assertEquals("pear", first.get("Item"));
		assertEquals(300, first.get("Quantity"));
		assertArrayEquals(new byte[] { (byte) 0xEA, 0x07, 11, 23, 14, 30, 5, 7, 15 }, (byte[]) named.get("Placed"));
		byte[] date = (byte[]) named.get("OrderDate");
		assertArrayEquals(new byte[] { (byte) 0xEB, 0x07, 0, 2, 1 }, new byte[] { date[0], date[1], date[2], date[3], date[8] });

		HostItems.Sample sample = new HostItems.Sample();
		sample.setToken(new Token("tok"));
		sample.setCount(9000000000L);
		sample.setPrice(12.5);
		sample.setAt(new Time(quote.getPlaced()));
		sample.setData(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3 })));
		named = HostItems.byName(HostItems.Sample.class,
				serialise.deserialiseThis(new serialise(smStub).serialiseThis(sample, smStub)));
		assertEquals("tok", named.get("Token"));
		assertEquals("9000000000", named.get("Count"));
		assertEquals(12.5, named.get("Price"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) named.get("Data"));
		assertEquals(14, ((byte[]) named.get("At"))[8]);
	}

	@Test
	public void nullFieldsAreAbsentAndNullResultIsEmpty() throws Exception {
		assertArrayEquals(new byte[0], new serialise(smStub).serialiseThis(null, smStub));
		Line line = new Line();
		byte[] stream = new serialise(smStub).serialiseThis(line, smStub);
		Map<String, Object> named = HostItems.byName(Line.class, serialise.deserialiseThis(stream));
		assertEquals(null, named.get("Item"));
		assertEquals(0, named.get("Quantity"));
		// the absent item is a character header of length -1 with no payload
		String text = new String(stream, "ISO-8859-1");
		assertEquals(true, text.contains("\u0015\u00ff\u00ff\u00ff\u00ff\u0004Item"));
	}
}
