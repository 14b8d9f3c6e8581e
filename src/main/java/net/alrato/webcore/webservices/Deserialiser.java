/*
 * Rebuilds Java bean objects from a flat binary stream so they can be passed as the input of a
 * reflected service call. InitInputObject walks a target class's field-backed setters in order.
 * For each one it reads a one-byte type code, a four-byte little-endian length and a payload, and
 * hands the payload to initObjectFromBinary. That method recurses back into InitInputObject for
 * rows and for each element of a list. Otherwise it defers to initSimpleFromBinary, which turns
 * the payload into a String, Token, Long, enum value, DataHandler, Date, Time, Boolean, Double or
 * Integer. Each decoded value is checked against the setter's parameter type before it is set.
 */
package net.alrato.webcore.webservices;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axis2.databinding.types.Time;
import org.apache.axis2.databinding.types.Token;

public class Deserialiser {
	/**
	 * Type codes read from the first byte of each item header; a code not listed here reaches the
	 * default branches and yields null.
	 */
	private final static int fftDateTime = 1;
	private final static int fftTime = 2;
	private final static int fftCharacter = 21;
	private final static int fftBoolean = 22;
	private final static int fftDate = 23;
	private final static int fftNumber = 25;
	private final static int fftInteger = 26;
	private final static int fftBinary = 28;
	private final static int fftList = 29;
	private final static int fftRow = 36;

	/**
	 * Creates clss with its public no-argument constructor, then consumes serialisedData from the
	 * front, one item per setter returned by callservice.getMethods, so the stream must list the
	 * fields in that setter order. Example: type byte 26, then 04 00 00 00, then four data bytes
	 * gives an Integer, which is accepted by a setter taking int. objectStr lets a bare String
	 * target be read from a single character or number item.
	 */
	public static Object InitInputObject(Class clss, byte[] serialisedData, boolean objectStr) throws Exception {
		Object returnObject = clss.getConstructor().newInstance();

		// Get the new setter methods

		Method[] sMethods = callservice.getMethods(clss, "set", false);

		int index = 0;
		int currItemLength = 0;
		Object newArg = null;
		for (Method sMethod : sMethods) {

			// only take the first parameter

			Class[] c = sMethod.getParameterTypes();
			Class c2 = c[0];
			// Each item header is one type byte followed by a four-byte length, hence the index
			// moves by 1 and then by 4.
			byte paramType = serialisedData[index];
			index++;
			currItemLength = binaryToInteger(serialisedData, index);
			index += 4;
			// A negative length marks an absent field: only the five header bytes have been
			// consumed, the setter is not called and the next item starts right after the header.
			if (currItemLength >= 0) {
				byte[] dataToUse = new byte[currItemLength];
				System.arraycopy(serialisedData, index, dataToUse, 0, currItemLength);
				index += currItemLength;
				newArg = initObjectFromBinary(dataToUse, paramType, c2);
				// The decoded class must match the parameter exactly, or its boxed form for a
				// primitive; otherwise the whole decode stops with a type-mismatch exception.
				if (checkTypes(newArg, c2)) {
					sMethod.invoke(returnObject, new Object[] { newArg });
				} else {
					throw new Exception("Type mismatch when processing input, expected '" + c2.getName()
							+ "' got '" + newArg.getClass().getName() + "'");
				}
			}
		}

		// A plain String target has no setters; take the character or number text directly.

		if ((sMethods.length == 0) && objectStr) {
			// Needs more than the five header bytes; the text runs from offset 5 to the end of the
			// array, so SLen is only checked for being positive, and a zero length keeps the empty
			// String made by the constructor.
			if (serialisedData.length > 5) {
				if (((serialisedData[0] == fftCharacter) || (serialisedData[0] == fftNumber))
						&& clss.getName().equals("java.lang.String")) {
					int SLen = binaryToInteger(serialisedData, 1);
					if (SLen > 0) {
						returnObject = new String(serialisedData, 5, serialisedData.length - 5, "UTF-8");
					}
				}
			}
		}

		return returnObject;
	}

	/**
	 * int, double, boolean and long accept only their boxed classes, any other primitive throws,
	 * and reference types accept an instance of the class, so a GregorianCalendar fills a Calendar.
	 */
	private static boolean checkTypes(Object newArgument, Class requiredArgument) throws Exception {
		if (requiredArgument.isPrimitive()) {
			if (requiredArgument.equals(int.class)) {
				return (newArgument instanceof Integer);
			} else if (requiredArgument.equals(double.class)) {
				return (newArgument instanceof Double);
			} else if (requiredArgument.equals(boolean.class)) {
				return (newArgument instanceof Boolean);
			} else if (requiredArgument.equals(long.class)) {
				return (newArgument instanceof Long);
			} else {
				// other primitives are not handled
				throw new Exception("Type " + requiredArgument.getName() + " not supported");
			}
		} else {
			return (requiredArgument.isInstance(newArgument));
		}
	}

	/**
	 * Lists and rows recurse into InitInputObject; anything else goes to initSimpleFromBinary. For
	 * a list, c2 is either an array type or a class whose only setter takes an array; in the
	 * second case the array is built first and then stored into a fresh instance of c2.
	 */
	private static Object initObjectFromBinary(byte[] dataToUse, int paramType, Class c2) throws Exception {
		Object newArg = null;
		// First find the number of sub items

		switch (paramType) {
		case fftList:
			// This switch has only a default branch, so every list takes the recursive path.
			switch (dataToUse[0]) {
			default: // complex so recurse
				ArrayList<Object> elements = new ArrayList<Object>();
				int index = 0;
				int currItemLength = 0;
				Object element = null;

				Class elementType = c2.getComponentType();
				Method sMethod = null;
				if (elementType == null) // wrapper type holding the array through its single setter

				{
					// Exactly one setter with exactly one array parameter is required, so the
					// element type is unambiguous.
					Method[] sMethods = callservice.getMethods(c2, "set", false);
					if (sMethods.length != 1) {
						throw (new Exception ("Type " + c2 + "has more than one setter"));
					}
					
					sMethod = sMethods[0];

					
					Class[] paramTypes = sMethod.getParameterTypes();
					if (paramTypes.length != 1) {
						throw (new Exception ("Type " + c2 + "setter does not have a single parameter"));
					}

					
					elementType=paramTypes[0].getComponentType();
					if (elementType == null) {
						throw (new Exception ("Type " + c2 + "setter does not have an array parameter"));
					}
				}
				// Number elements are read as their text and parsed into a double array below.
				if (dataToUse[0] == fftNumber) {
					elementType = String.class;
				}
								
				
				
				
				// Each pass cuts one element out of the list payload. A row element has its header
				// stripped and only its body passed on; any other element keeps its five-byte
				// header, so its slice is the stored length plus 5. Example: a character element
				// of length 3 takes 8 bytes and index moves by 8, while a row of length 20 moves
				// index by 5 and then by 20.
				while (index < dataToUse.length) {
					currItemLength = binaryToInteger(dataToUse, 1 + index);
					if (dataToUse[index] == fftRow) {
						index += 5;
					} else {
						currItemLength += 5;
					}
					byte[] item = new byte[currItemLength];
					System.arraycopy(dataToUse, index, item, 0, currItemLength);

										
					// objectStr is true, which is what lets plain String elements be read from their
					// own header inside InitInputObject.
					element = InitInputObject(elementType, item, true);

					elements.add(element);
					index += currItemLength;
				}
				elements.trimToSize();

				// The typed array comes from Array.newInstance so it can be passed to a setter
				// expecting elementType[] rather than Object[].
				newArg = elements.toArray((Object[]) Array.newInstance(elementType, elements.size()));
				// When the first element carries the number type code, the array is read as
				// strings and parsed into a double array by stringToDoubleArray.
				if (dataToUse[0] == fftNumber) {
					newArg = stringToDoubleArray((String[]) newArg);
				 }
				if (sMethod != null){
					Object params = c2.newInstance();
					sMethod.invoke(params, new Object[]{newArg});
					newArg = params;					
				}
				break;
			}
			break;
		case fftRow:
			// Just treat as complex data
			newArg = InitInputObject(c2, dataToUse, false);
			break;
		default:
			newArg = initSimpleFromBinary(dataToUse, paramType, c2);
			break;
		}
		return newArg;
	}

	/**
	 * Converts one scalar payload according to its type code, using the target class c2 to refine
	 * character data; an unknown code leaves the result null.
	 */
	private static Object initSimpleFromBinary(byte[] dataToUse, int paramType, Class c2) throws Exception {
		Object newArg = null;
		switch (paramType) {
		case fftCharacter: // String
		{
			// Character payloads are UTF-8; the text then becomes a Token, a Long, or, for a class
			// that IsEnum accepts, a value from initEnum, while any other target keeps the plain
			// String.
			newArg = new String(dataToUse, "UTF-8");
			if (c2.equals(Token.class)) {
				newArg = new Token((String) newArg);
			} else if (c2.equals(long.class)) {
				newArg = Long.valueOf((String) newArg);
			} else if (!c2.equals(String.class)) {
				if (IsEnum(c2)) {
					newArg = initEnum(c2, (String) newArg);
				}
			}
		}
			break;
		case fftBinary:
			// Binary payloads are handed over as a DataHandler backed by the raw bytes.
			ByteArrayDataSource dataSource = new ByteArrayDataSource(dataToUse);
			newArg = new DataHandler(dataSource);
			break;
		case fftDate:
			// Dates become java.util.Date values built from the nine-byte layout decoded by
			// binaryToCalendar.
			newArg = binaryToCalendar(dataToUse).getTime();
			break;
		case fftDateTime:
			// ADB maps xs:dateTime to Calendar, so the decoded Calendar is used as it is.
			newArg = binaryToCalendar(dataToUse);
			break;
		case fftBoolean:
			// An empty payload reads as false; otherwise only a first byte of 2 means true, so 0
			// or 1 both give false.
			if (dataToUse.length == 0) {
				newArg = false;
			} else {
				newArg = (dataToUse[0] == 2);
			}
			break;
		case fftTime:
			newArg = new Time(binaryToCalendar(dataToUse));
			break;
		case fftNumber:
			// Numbers travel as UTF-8 decimal text, so the bytes of "12.5" give Double 12.5, and
			// non-numeric text throws NumberFormatException.
			String sData = new String(dataToUse, "UTF-8");
			newArg = new Double(sData);
			break;
		case fftInteger:
			// An empty payload gives 0; otherwise the first four bytes are read little-endian.
			if (dataToUse.length == 0) {
				newArg = new Integer(0);
			} else {
				newArg = new Integer(binaryToInteger(dataToUse, 0));
			}
			break;
		default:
			break;

		}
		return newArg;
	}

	public Object[] binarayToObjectArray() {
		return null;
	}

	private boolean[] binaryToBooleanArray(byte[] dataToUse) {
		int numItems = dataToUse.length / 6;
		int elementLength = 5;
		boolean[] returnValue = new boolean[numItems];
		int offset = 0;
		for (int i = 0; i < numItems; i++) {
			offset += elementLength;
			returnValue[i] = dataToUse[offset++] == 2;
		}
		return returnValue;
	}

	private int[] binaryToIntArray(byte[] bData) {
		int elementLength = 9;
		int numItems = bData.length / elementLength;

		int[] retVal = new int[numItems];
		int offset = 0;
		for (int i = 0; i < numItems; i++) {
			offset += 5;
			retVal[i] = binaryToInteger(bData, offset);
			offset += 4;
		}
		return retVal;
	}

	/**
	 * Each entry is parsed with the Double constructor, so a non-numeric entry throws
	 * NumberFormatException.
	 */
	private static double[] stringToDoubleArray(String[] inputVals) {
		double[] newArg;
		newArg = new double[inputVals.length];
		int i = 0;
		for (String strVal: inputVals) {
			newArg[i++] = new Double(strVal);
		}
		return newArg;
	}

	/**
	 * Reads four bytes from offset as a little-endian int, lowest byte first, and masking with
	 * 0xff stops sign extension. Example: 2C 01 00 00 gives 44 + 1*256 = 300, and FF FF FF FF
	 * gives -1. At least four bytes must follow offset.
	 */
	static int binaryToInteger(byte[] a, int offset) {
		int b = 0;
		for (int i = 0; i < 32; i += 8) {
			int val = 0xff & a[offset++];
			b = b | (val << i);
		}
		return b;
	}

	/**
	 * Bytes 0-1 hold the year with the low byte first, byte 2 the month, 3 the day, 4 hours, 5
	 * minutes, 6 seconds and 7 milliseconds. Flag bits 1, 2, 4 and 8 enable date, hours and
	 * minutes, seconds and milliseconds. The month byte goes straight into Calendar.MONTH, which
	 * is zero-based.
	 */
	private static Calendar binaryToCalendar(byte[] calendarData) {
		// byte 8 holds flags telling which parts of the date/time are present
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time, so any part whose flag is off stays unset instead of
		// holding the present moment.
		cal.clear();

		if ((calendarData[8] & 1) == 1) {
			int year = 0;
			int val = 0xff & calendarData[0];
			year = year | (val << 0);
			val = 0xff & calendarData[1];
			year = year | (val << 8);
			val = (0xff & calendarData[2]);
			int month = 0 | (val << 0);
			val = 0xff & calendarData[3];
			int day = 0 | (val << 0);

			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}
		if ((calendarData[8] & 2) == 2) {
			int hours = 0;
			int val = (0xff & calendarData[4]);
			hours = 0 | (val << 0);
			val = (0xff & calendarData[5]);
			int minutes = 0 | (val << 0);
			cal.set(Calendar.HOUR, hours);
			cal.set(Calendar.MINUTE, minutes);
		}
		if ((calendarData[8] & 4) == 4) {
			int seconds = 0;
			int val = 0xff & calendarData[6];
			seconds = 0 | (val << 0);
			cal.set(Calendar.SECOND, seconds);
		}
		if ((calendarData[8] & 8) == 8) {
			int millisecs = 0;
			int val = (0xff & calendarData[7]);
			millisecs = 0 | (val << 0);
			cal.set(Calendar.MILLISECOND, millisecs);
		}
		return cal;
	}
	/**
	 * Looks through the nested classes of clss for a public fromValue(String) and returns its
	 * result for callValue; the first nested class whose call succeeds wins.
	 */
	private static Object initEnum(Class clss, String callValue) throws IllegalArgumentException, NoSuchMethodException {
		Object retVal = null;
		Class[] subClasses = clss.getDeclaredClasses();
		
		// Try each nested class's fromValue; running past the end signals that none was found.
		try {
			for (int i=0; i<=subClasses.length; i++)
			{
				// This access is outside the inner try, so once i equals the length the
				// out-of-bounds error reaches the outer catch instead of being swallowed.
				if (subClasses[i].getName().endsWith("Factory")) {
					
				}
				
				try {
					Class[] argType = new Class[] { String.class };				
					Method mMethod = subClasses[i].getMethod("fromValue", argType);
					return mMethod.invoke(null, callValue );

				}
				catch(Exception e)
				{
					// invoke wraps a failure inside fromValue in InvocationTargetException, so its
					// cause is inspected; any other failure, such as a missing fromValue, moves on
					// to the next nested class.
					if (e.getCause() instanceof IllegalArgumentException) {
						// found the factory but no member matches
						
						throw new IllegalArgumentException ("String: " + callValue + " not a valid completion of " + clss.getName());

					}				
				}
			}
			return retVal;
		}
		catch( ArrayIndexOutOfBoundsException e)
		{
			throw new NoSuchMethodException ("Unable to find Factory class for " + clss.getName());
		}
	 }

	public static boolean IsEnum(Class clss) 
	{
		// Treated as an enum when it has no matching setters and no public constructors
		
			return 0 == callservice.getMethods(clss, "set", false).length && 0 == clss.getConstructors().length ;
	}
	
	
}
