/*
 * Turns the result of a reflected service call into the binary stream that the host reads, the
 * reverse of what Deserialiser reads. Each item is a type byte, a four-byte little-endian length,
 * the payload and a name trailer written by SerialisedData.addTrailer. A bean gives one item per
 * getter that callservice.getMethods accepts, and deserialiseThis reads such a stream back into
 * plain values, which is how callservice decodes the settings descriptor.
 */
package net.alrato.webcore.webservices;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.activation.DataHandler;

import org.apache.axis2.databinding.types.Time;

public class serialise {

	/**
	 * The ordinal of each constant is the type byte written by SerialisedData.addHeader, so the
	 * codes match Deserialiser's; the typeUnusedN constants only hold the positions between them.
	 */
	public enum DataTypes {
		typeUnused0, typeDateTime, typeTime, typeUnused3, typeUnused4, typeUnused5, typeUnused6,
		typeUnused7, typeUnused8, typeUnused9, typeUnused10, typeUnused11, typeUnused12,
		typeUnused13, typeUnused14, typeUnused15, typeUnused16, typeUnused17, typeUnused18,
		typeUnused19, typeUnused20, typeCharacter, typeBoolean, typeDate, typeUnused24,
		typeNumber, typeInteger, typeUnused27, typeBinary, typeList, typeUnused30, typeUnused31,
		typeUnused32, typeUnused33, typeUnused34, typeUnused35, typeComplex
	}

	/**
	 * Class names starting with this are the stub's own types: rows, or enums when
	 * Deserialiser.IsEnum accepts them.
	 */
	private String mStubClassName;

	public serialise(String stubClassName) {
		mStubClassName = stubClassName;
	}

	/**
	 * Four bytes, lowest first. Example: 300 gives 2C 01 00 00.
	 */
	public static byte[] serialiseInteger(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/**
	 * One field of a description: a character item holding the type name, then the field name.
	 */
	public byte[] serialiseElement(String typeName, String fieldName) throws UnsupportedEncodingException {
		SerialisedData element = new SerialisedData();
		byte[] text = typeName.getBytes("UTF-8");
		element.addHeader(DataTypes.typeCharacter, text.length);
		element.addData(text);
		element.addTrailer(fieldName);
		return element.toByteArray();
	}

	/**
	 * One item per field of the bean, named as getParamTypes names them. A null bean gives an
	 * empty stream, since a null result means failure to the caller of callService.
	 */
	public byte[] serialiseThis(Object value, String stubClassName) throws Exception {
		mStubClassName = stubClassName;
		SerialisedData dataStream = new SerialisedData();
		if (value != null) {
			for (Method getter : callservice.getMethods(value.getClass(), "get", false)) {
				addItem(dataStream, getter.getReturnType(), getter.invoke(value), getter.getName().substring(3));
			}
		}
		return dataStream.toByteArray();
	}

	/**
	 * The type code comes from the declared class, so a null value still says what it would have
	 * been; it is written with a length of -1 and no payload. Array elements each carry the
	 * array's field name.
	 */
	private void addItem(SerialisedData dataStream, Class cls, Object value, String fieldName) throws Exception {
		DataTypes type = typeOf(cls);
		byte[] payload = null;
		if (value == null) {
			dataStream.addHeader(type, -1);
			dataStream.addTrailer(fieldName);
			return;
		}
		switch (type) {
		case typeList:
			SerialisedData items = new SerialisedData();
			for (int i = 0; i < Array.getLength(value); i++) {
				addItem(items, cls.getComponentType(), Array.get(value, i), fieldName);
			}
			payload = items.toByteArray();
			break;
		case typeComplex:
			payload = serialiseThis(value, mStubClassName);
			break;
		case typeInteger:
			payload = serialiseInteger((Integer) value);
			break;
		case typeBoolean:
			payload = new byte[] { (byte) (((Boolean) value) ? 2 : 1) };
			break;
		case typeDateTime:
			payload = calendarToBinary((Calendar) value, 15);
			break;
		case typeDate:
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			payload = calendarToBinary(cal, 1);
			break;
		case typeTime:
			payload = calendarToBinary(((Time) value).getAsCalendar(), 14);
			break;
		case typeBinary:
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((DataHandler) value).writeTo(bytes);
			payload = bytes.toByteArray();
			break;
		default:
			// Character and number items hold text; an enum gives its value.
			if (cls.getName().startsWith(mStubClassName)) {
				value = cls.getMethod("getValue").invoke(value);
			}
			payload = value.toString().getBytes("UTF-8");
			break;
		}
		dataStream.addHeader(type, payload.length);
		dataStream.addData(payload);
		dataStream.addTrailer(fieldName);
	}

	private DataTypes typeOf(Class cls) {
		if (cls.isArray()) {
			return DataTypes.typeList;
		} else if (cls.equals(int.class) || cls.equals(Integer.class)) {
			return DataTypes.typeInteger;
		} else if (cls.equals(double.class) || cls.equals(Double.class)) {
			return DataTypes.typeNumber;
		} else if (cls.equals(boolean.class) || cls.equals(Boolean.class)) {
			return DataTypes.typeBoolean;
		} else if (cls.equals(Calendar.class)) {
			return DataTypes.typeDateTime;
		} else if (cls.equals(Date.class)) {
			return DataTypes.typeDate;
		} else if (cls.equals(Time.class)) {
			return DataTypes.typeTime;
		} else if (cls.equals(DataHandler.class)) {
			return DataTypes.typeBinary;
		} else if (cls.getName().startsWith(mStubClassName) && !Deserialiser.IsEnum(cls)) {
			return DataTypes.typeComplex;
		}
		// String, Token, long and enums
		return DataTypes.typeCharacter;
	}

	/**
	 * The nine-byte layout that Deserialiser.binaryToCalendar reads: year low byte first, the
	 * zero-based month, day, hours, minutes, seconds, milliseconds, then the flag byte.
	 */
	private static byte[] calendarToBinary(Calendar cal, int flags) {
		int year = cal.get(Calendar.YEAR);
		return new byte[] { (byte) year, (byte) (year >> 8), (byte) cal.get(Calendar.MONTH),
				(byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
				(byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND),
				(byte) cal.get(Calendar.MILLISECOND), (byte) flags };
	}

	/**
	 * Reads items one after another: character gives a String, integer an Integer, number a
	 * Double, boolean a Boolean, row and list an Object[] of their items, a length of -1 gives
	 * null and any other code its payload bytes. The names in the trailers are skipped.
	 */
	public static Object[] deserialiseThis(byte[] data) throws UnsupportedEncodingException {
		ArrayList<Object> values = new ArrayList<Object>();
		int index = 0;
		while (index < data.length) {
			int type = data[index];
			int length = Deserialiser.binaryToInteger(data, index + 1);
			index += 5;
			Object value = null;
			if (length >= 0) {
				byte[] payload = Arrays.copyOfRange(data, index, index + length);
				index += length;
				value = payload;
				if (type == DataTypes.typeCharacter.ordinal()) {
					value = new String(payload, "UTF-8");
				} else if (type == DataTypes.typeInteger.ordinal()) {
					value = Deserialiser.binaryToInteger(payload, 0);
				} else if (type == DataTypes.typeNumber.ordinal()) {
					value = Double.valueOf(new String(payload, "UTF-8"));
				} else if (type == DataTypes.typeBoolean.ordinal()) {
					value = (payload[0] == 2);
				} else if (type == DataTypes.typeComplex.ordinal() || type == DataTypes.typeList.ordinal()) {
					value = deserialiseThis(payload);
				}
			}
			// The trailer: one length byte, then the name
			index += 1 + (0xff & data[index]);
			values.add(value);
		}
		return values.toArray();
	}
}
