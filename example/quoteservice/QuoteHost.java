/*
 * Does the host program's part for the stand-in quote service: prints the stub's description,
 * builds the settings descriptor and the input stream in the order the description gives, calls
 * the library and prints the decoded result, or the library's error text when there is none.
 * Usage: getQuote CUSTOMER CURRENCY [express] ITEM:QUANTITY ... | listItems
 */
package quoteservice;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.alrato.webcore.webservices.SerialisedData;
import net.alrato.webcore.webservices.callservice;
import net.alrato.webcore.webservices.serialise;
import net.alrato.webcore.webservices.serialise.DataTypes;

public class QuoteHost {

	public static void main(String[] args) throws Exception {
		QuoteServiceStub stub = new QuoteServiceStub();
		callservice service = new callservice();
		System.out.println("Operations: " + Arrays.deepToString(serialise.deserialiseThis(service.getObjectMethodTypes(stub))));

		// Timeout 30 s, no credentials, no proxy.
		SerialisedData descriptor = new SerialisedData();
		Object[] settings = { 30, "", "", "", 0, "", "" };
		for (Object setting : settings) {
			addItem(descriptor, setting);
			descriptor.addTrailer("setting");
		}

		SerialisedData input = new SerialisedData();
		if (args[0].equalsIgnoreCase("getQuote")) {
			for (Method setter : callservice.getMethods(QuoteServiceStub.GetQuote.class, "set", false)) {
				String field = setter.getName().substring(3);
				if (field.equals("Customer")) {
					addItem(input, args[1]);
				} else if (field.equals("Currency")) {
					addItem(input, args[2]);
				} else if (field.equals("Express")) {
					addItem(input, Arrays.asList(args).contains("express"));
				} else if (field.equals("Lines")) {
					SerialisedData lines = new SerialisedData();
					for (String arg : args) {
						if (arg.contains(":")) {
							SerialisedData row = new SerialisedData();
							String[] parts = arg.split(":");
							for (Method lineSetter : callservice.getMethods(QuoteServiceStub.Line.class, "set", false)) {
								addItem(row, lineSetter.getName().equals("setItem") ? parts[0] : (Object) Integer.valueOf(parts[1]));
							}
							lines.addHeader(DataTypes.typeComplex, row.length());
							lines.addData(row.toByteArray());
						}
					}
					input.addHeader(DataTypes.typeList, lines.length());
					input.addData(lines.toByteArray());
				} else {
					// The dates are left absent.
					input.addHeader(DataTypes.typeDate, -1);
				}
			}
		}

		byte[] result = service.callService(stub, args[0], input.toByteArray(), descriptor.toByteArray());
		System.out.println(result == null ? service.getLastErrorText() : "Result: " + Arrays.deepToString(serialise.deserialiseThis(result)));
	}

	/** One input item: a header and the payload of a String, an Integer or a Boolean. */
	private static void addItem(SerialisedData data, Object value) throws Exception {
		byte[] payload;
		if (value instanceof Integer) {
			data.addHeader(DataTypes.typeInteger, 4);
			payload = serialise.serialiseInteger((Integer) value);
		} else if (value instanceof Boolean) {
			data.addHeader(DataTypes.typeBoolean, 1);
			payload = new byte[] { (byte) (((Boolean) value) ? 2 : 1) };
		} else {
			payload = ((String) value).getBytes("UTF-8");
			data.addHeader(DataTypes.typeCharacter, payload.length);
		}
		data.addData(payload);
	}
}
