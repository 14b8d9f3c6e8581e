/*
 * Stand-in for a generated Axis2 ADB client stub and for the web service behind it, so that the
 * library can be run and tested without a server. The beans are nested classes of the stub, as in
 * a generated one, and the operations compute their answers here from a small price table instead
 * of sending a SOAP request.
 */
package quoteservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

public class QuoteServiceStub extends Stub {

	/** Price of one of each item, in euros. */
	private static final Map<String, Double> smPrices = new LinkedHashMap<String, Double>();
	/** Euros are multiplied by these to give the other currencies. */
	private static final Map<String, Double> smRates = new LinkedHashMap<String, Double>();
	private static final double smExpressSurcharge = 5.0;
	static {
		smPrices.put("apple", 0.40);
		smPrices.put("pear", 0.55);
		smPrices.put("plum", 0.90);
		smRates.put("EUR", 1.0);
		smRates.put("USD", 1.10);
		smRates.put("GBP", 0.85);
	}

	public QuoteServiceStub() throws AxisFault {
		_serviceClient = new ServiceClient();
	}

	/**
	 * Prices each line, adds the express surcharge and converts the total to the currency asked
	 * for; an item not in the table is a fault.
	 */
	public GetQuoteResponse getQuote(GetQuote request) throws AxisFault {
		double rate = smRates.get(request.getCurrency().getValue());
		double total = request.getExpress() ? smExpressSurcharge * rate : 0;
		ArrayList<PricedLine> priced = new ArrayList<PricedLine>();
		for (Line line : request.getLines()) {
			Double price = smPrices.get(line.getItem());
			if (price == null) {
				throw new AxisFault("Unknown item: " + line.getItem());
			}
			PricedLine pricedLine = new PricedLine();
			pricedLine.setItem(line.getItem());
			pricedLine.setAmount(Math.round(price * line.getQuantity() * rate * 100) / 100.0);
			priced.add(pricedLine);
			total += pricedLine.getAmount();
		}
		GetQuoteResponse response = new GetQuoteResponse();
		response.setCustomer(request.getCustomer());
		response.setCurrency(request.getCurrency());
		response.setTotal(Math.round(total * 100) / 100.0);
		response.setLines(priced.toArray(new PricedLine[priced.size()]));
		response.setQuotedAt(Calendar.getInstance());
		return response;
	}

	public ListItemsResponse listItems() {
		ArrayOfString names = new ArrayOfString();
		names.setString(smPrices.keySet().toArray(new String[0]));
		ListItemsResponse response = new ListItemsResponse();
		response.setItems(names);
		return response;
	}

	public static class GetQuote {
		private String localCustomer;
		private boolean localExpress;
		private Date localOrderDate;
		private Calendar localPlaced;
		private Currency localCurrency;
		private Line[] localLines;

		public String getCustomer() { return localCustomer; }
		public void setCustomer(String param) { localCustomer = param; }
		public boolean getExpress() { return localExpress; }
		public void setExpress(boolean param) { localExpress = param; }
		public Date getOrderDate() { return localOrderDate; }
		public void setOrderDate(Date param) { localOrderDate = param; }
		public Calendar getPlaced() { return localPlaced; }
		public void setPlaced(Calendar param) { localPlaced = param; }
		public Currency getCurrency() { return localCurrency; }
		public void setCurrency(Currency param) { localCurrency = param; }
		public Line[] getLines() { return localLines; }
		public void setLines(Line[] param) { localLines = param; }
	}

	public static class Line {
		private String localItem;
		private int localQuantity;

		public String getItem() { return localItem; }
		public void setItem(String param) { localItem = param; }
		public int getQuantity() { return localQuantity; }
		public void setQuantity(int param) { localQuantity = param; }
	}

	public static class PricedLine {
		private String localItem;
		private double localAmount;

		public String getItem() { return localItem; }
		public void setItem(String param) { localItem = param; }
		public double getAmount() { return localAmount; }
		public void setAmount(double param) { localAmount = param; }
	}

	public static class GetQuoteResponse {
		private String localCustomer;
		private double localTotal;
		private Currency localCurrency;
		private PricedLine[] localLines;
		private Calendar localQuotedAt;

		public String getCustomer() { return localCustomer; }
		public void setCustomer(String param) { localCustomer = param; }
		public double getTotal() { return localTotal; }
		public void setTotal(double param) { localTotal = param; }
		public Currency getCurrency() { return localCurrency; }
		public void setCurrency(Currency param) { localCurrency = param; }
		public PricedLine[] getLines() { return localLines; }
		public void setLines(PricedLine[] param) { localLines = param; }
		public Calendar getQuotedAt() { return localQuotedAt; }
		public void setQuotedAt(Calendar param) { localQuotedAt = param; }
	}

	public static class ArrayOfString {
		private String[] localString;

		public String[] getString() { return localString; }
		public void setString(String[] param) { localString = param; }
	}

	public static class ListItemsResponse {
		private ArrayOfString localItems;

		public ArrayOfString getItems() { return localItems; }
		public void setItems(ArrayOfString param) { localItems = param; }
	}

	/** An enumeration as ADB writes one: fixed values made only through the factory. */
	public static class Currency {
		private final String mValue;

		private Currency(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		public static class Factory {
			public static Currency fromValue(String value) {
				if (!smRates.containsKey(value)) {
					throw new IllegalArgumentException(value);
				}
				return new Currency(value);
			}
		}
	}
}
