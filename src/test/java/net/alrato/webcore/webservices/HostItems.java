/*
 * Builds input streams and settings descriptors the way the host program does, for the tests, and
 * names the values of a result by the getters that produced them.
 */
package net.alrato.webcore.webservices;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.axis2.databinding.types.Time;
import org.apache.axis2.databinding.types.Token;

import net.alrato.webcore.webservices.serialise.DataTypes;

class HostItems {

	/** A bean with the types that the stand-in stub lacks. */
	public static class Sample {
		private Token localToken;
		private long localCount;
		private Time localAt;
		private DataHandler localData;
		private double localPrice;
		private double[] localWeights;
		private Doubles localRates;

		public Token getToken() { return localToken; }
		public void setToken(Token param) { localToken = param; }
		public long getCount() { return localCount; }
		public void setCount(long param) { localCount = param; }
		public Time getAt() { return localAt; }
		public void setAt(Time param) { localAt = param; }
		public DataHandler getData() { return localData; }
		public void setData(DataHandler param) { localData = param; }
		public double getPrice() { return localPrice; }
		public void setPrice(double param) { localPrice = param; }
		public double[] getWeights() { return localWeights; }
		public void setWeights(double[] param) { localWeights = param; }
		public Doubles getRates() { return localRates; }
		public void setRates(Doubles param) { localRates = param; }
	}

	/** A list wrapper holding its array through a single setter. */
	public static class Doubles {
		private double[] localDouble;

		public double[] getDouble() { return localDouble; }
		public void setDouble(double[] param) { localDouble = param; }
	}

	static byte[] item(DataTypes type, byte[] payload) {
		SerialisedData data = new SerialisedData();
		data.addHeader(type, payload.length);
		data.addData(payload);
		return data.toByteArray();
	}

	static byte[] text(String value) throws Exception {
		return item(DataTypes.typeCharacter, value.getBytes("UTF-8"));
	}

	static byte[] list(byte[]... elements) {
		SerialisedData data = new SerialisedData();
		for (byte[] element : elements) {
			data.addData(element);
		}
		return item(DataTypes.typeList, data.toByteArray());
	}

	/**
	 * Items for cls in the setter order that the description gives; namesAndItems pairs a field
	 * name with its item, and a field not named is sent absent.
	 */
	static byte[] input(Class cls, Object... namesAndItems) {
		SerialisedData data = new SerialisedData();
		for (Method setter : callservice.getMethods(cls, "set", false)) {
			byte[] item = null;
			for (int i = 0; i < namesAndItems.length; i += 2) {
				if (setter.getName().substring(3).equals(namesAndItems[i])) {
					item = (byte[]) namesAndItems[i + 1];
				}
			}
			if (item == null) {
				data.addHeader(DataTypes.typeCharacter, -1);
			} else {
				data.addData(item);
			}
		}
		return data.toByteArray();
	}

	/** The seven settings, each an integer or character item with a trailer. */
	static byte[] descriptor(Object... settings) throws Exception {
		SerialisedData data = new SerialisedData();
		for (Object setting : settings) {
			data.addData(setting instanceof Integer
					? item(DataTypes.typeInteger, serialise.serialiseInteger((Integer) setting))
					: text((String) setting));
			data.addTrailer("setting");
		}
		return data.toByteArray();
	}

	/** Pairs the values read from a serialised bean with the names of cls's getters. */
	static Map<String, Object> byName(Class cls, Object[] values) {
		Method[] getters = callservice.getMethods(cls, "get", false);
		Map<String, Object> named = new HashMap<String, Object>();
		for (int i = 0; i < getters.length; i++) {
			named.put(getters[i].getName().substring(3), values[i]);
		}
		return named;
	}
}
