/*
 * Calls a named operation on a service stub object through reflection and returns the result in
 * serialised form. The descriptor overload of callService decodes a settings descriptor with
 * serialise and passes the values to the main overload. The main overload finds the stub method by
 * name and applies timeout, authentication and proxy options to the stub's ServiceClient. It then
 * builds the input argument with Deserialiser.InitInputObject, invokes the method and serialises
 * the return value. Failures leave a null result with a message in mLastErrorText, and
 * mStubClassName is reset from the stub on each call. getMethods decides which setters or getters
 * count as fields, and Deserialiser relies on it as well.
 */
package net.alrato.webcore.webservices;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HttpTransportProperties;

public class callservice {

	/**
	 * Holds the message from the most recent failure; it is overwritten but never cleared, so
	 * after a successful call it can still hold an older error.
	 */
	private String mLastErrorText = new String();

	public String getLastErrorText() {
		return mLastErrorText;
	}

	/**
	 * Class name of the current stub, set at the start of each call and used to build the
	 * serialiser for the result.
	 */
	private String mStubClassName = new String();
	private boolean mSuccess;
	/**
	 * Static, so a loader set here applies to every instance and to every thread that later calls
	 * the descriptor overload of callService.
	 */
	private static ClassLoader smEclipseContextClassLoader = null;

	public static void setEclipseContextClassLoader(ClassLoader newCL) {
		smEclipseContextClassLoader = newCL;
	}

	/**
	 * The calling thread's context class loader is replaced first when one has been provided. Any
	 * exception from decoding the descriptor or from the call is caught, leaving a null result and
	 * the message, tagged as reported from the client, in mLastErrorText.
	 */
	public byte[] callService(Object sb, String Name, byte[] subitems, byte[] descriptor) {
		if (smEclipseContextClassLoader != null) {
			Thread.currentThread().setContextClassLoader(smEclipseContextClassLoader);
		}
		byte[] returnData = null;
		try {
			Object[] details = serialise.deserialiseThis(descriptor);
			returnData = callService(sb, Name, subitems, details);

		} catch (Exception e) {
			mLastErrorText = e.getMessage() + " (reported from client)";
		}
		return returnData;
	}

	private byte[] getParamTypes(Class clss, ArrayList<Class> classList) throws UnsupportedEncodingException {
		Method[] gMethods;
		String fieldName;

		if (null == classList) {
			classList = new ArrayList<Class>();

		}
		gMethods = getMethods(clss, "set", false);
		SerialisedData retVal = new SerialisedData();


		Class c = null;
		serialise ser = new serialise(mStubClassName);
		for (Method gMethod : gMethods) {
			c = gMethod.getParameterTypes()[0];
			fieldName = gMethod.getName();
			fieldName = fieldName.substring(3);
			if (c.isArray()) {
				c = c.getComponentType();
				fieldName += "[]";
	
			}
			if (!c.getName().startsWith(mStubClassName)) {
				// Simple data field
				retVal.addData(ser.serialiseElement(c.getName(), fieldName));
			} else {
				// probably complex...
				if (isEnum(c)) {
					// simplify into a String
					retVal.addData(ser.serialiseElement("java.lang.String", fieldName));

				} else if (classList.contains(c)) {
					retVal.addData(ser.serialiseElement("__recursive", fieldName));
				} else {
					// Track the types on the current path so self-references are detected
					classList.add(c);
					// Complex type so add complex header.

					byte[] tmpArray = getParamTypes(c, classList);
					classList.remove(c);
					retVal.addHeader(serialise.DataTypes.typeComplex, tmpArray.length);
					retVal.addData(tmpArray);
					retVal.addTrailer(fieldName);
				}
			}
		}

		return (retVal.toByteArray());
	}

	public byte[] getObjectMethodTypes(Object sBinding) throws UnsupportedEncodingException {
		Class cls = sBinding.getClass();

		SerialisedData dataStream = new SerialisedData();

		mStubClassName = cls.getName();

		serialise ser = new serialise(mStubClassName);
		// Start recursive process.
		String methodName;
		// Sort so the methods are described in name order.

		Method[] methods = cls.getDeclaredMethods();
		Arrays.sort(methods, new methodNameComparator());

		Class[] paramTypes;

		for (Method checkMethod : methods) {
			if (!Modifier.isPublic(checkMethod.getModifiers())){
				continue;
			}
			paramTypes = checkMethod.getParameterTypes();
			methodName = checkMethod.getName();
			if (paramTypes.length == 0) {
				dataStream.addData(ser.serialiseElement("No Parameters", methodName));

			} else {
				// Only the first parameter is described.
				byte[] tmpArray = getParamTypes(paramTypes[0], null);
				dataStream.addHeader(serialise.DataTypes.typeComplex, tmpArray.length);
				dataStream.addData(tmpArray);
				dataStream.addTrailer(methodName);

			}

		}

		return dataStream.toByteArray();

	}

	/**
	 * Invokes the public stub method whose name matches Name ignoring case and returns the
	 * serialised result, or null with mLastErrorText set. settings is read only when it has
	 * exactly seven entries: timeout in seconds, user name, password, proxy host, proxy port,
	 * proxy user name and proxy password. Entries of the wrong type, or empty ones, are ignored
	 * one by one.
	 */
	public byte[] callService(Object sb, String Name, byte[] subitems, Object[] settings) throws Exception {
		Object returnObject = null;

		byte[] returnArray;

		Method[] methods;

		Method eachMethod = null;

		Class beanClass = sb.getClass();

		methods = beanClass.getMethods(); // get all the methods, there may be two of the same name one which will match the input type and one which will match the output.

		mStubClassName = sb.getClass().getName();

		String methodName = "";
		// The first case-insensitive match in getMethods order is used, so an overload later in
		// the array is never chosen.
		for (int i = 0; i < methods.length; i++) {
			methodName = methods[i].getName();
			if (methodName.compareToIgnoreCase(Name) == 0) {
				eachMethod = methods[i];
				break;
			}
		}

		if (null == eachMethod) {
			mLastErrorText = "Unable to find service Name";
			return null;
		}

		try {

			// Apply timeout, authentication and proxy settings to the stub's service client.
			ServiceClient client;

			Method getClientMethod;
			// The stub must expose a public _getServiceClient method, and the Options object it
			// returns is modified in place.
			getClientMethod = beanClass.getMethod("_getServiceClient");
			client = (ServiceClient) getClientMethod.invoke(sb);

			Options myOptions = client.getOptions();
			// Chunked transfer is switched off on every call, whatever settings holds.
			myOptions.setProperty("__CHUNKED__", Boolean.FALSE);
			if (settings.length == 7) {

				if (settings[0] instanceof Integer) {
					// Example: a setting of 30 gives a timeout of 30000 ms.
					myOptions.setTimeOutInMilliSeconds(((Integer) settings[0]).intValue() * 1000);
					// the setting is in seconds
				}
				// Credentials are attached only when both the user name and the password are
				// non-empty strings.
				if (settings[1] instanceof String) {
					if (((String) settings[1]).length() > 0) {
						if (settings[2] instanceof String) {
							if (((String) settings[2]).length() > 0) {
								HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
								auth.setUsername((String) settings[1]);
								auth.setPassword((String) settings[2]);
								myOptions.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
							}
						}
					}
				}
				if (settings[3] instanceof String) {
					if (((String) settings[3]).length() > 0) {

						if (settings[4] instanceof Integer) {
							// A proxy needs a non-empty host and a port above zero; its user name
							// and password are added only when both are non-empty.
							if (((Integer) settings[4]).intValue() > 0) {
								HttpTransportProperties.ProxyProperties proxyData = new HttpTransportProperties.ProxyProperties();
								proxyData.setProxyName((String) settings[3]);
								proxyData.setProxyPort(((Integer) settings[4]).intValue());
								// Now check for the extra bits of the proxy.

								if (settings[5] instanceof String) {
									if (((String) settings[5]).length() > 0) {
										if (settings[6] instanceof String) {
											if (((String) settings[6]).length() > 0) {
												proxyData.setUserName(((String) settings[5]));
												proxyData.setPassWord(((String) settings[6]));

											}

										}
									}
								}
								myOptions.setProperty("PROXY", proxyData);
								// Whenever a proxy is set, requests are also forced to HTTP/1.0.
								myOptions.setProperty("__HTTP_PROTOCOL_VERSION__", "HTTP/1.0");

							}

						}

					}

				}
			}

			Object inputArg = null;

			// Methods without parameters are called directly.

			try {
				// For a method with no parameters, getParameterTypes()[0] throws
				// ArrayIndexOutOfBoundsException, and the catch below turns that into a call with
				// no arguments. Only the first parameter is ever built, and it is built from the
				// whole subitems stream.
				inputArg = Deserialiser.InitInputObject(eachMethod.getParameterTypes()[0], subitems, false);

				returnObject = eachMethod.invoke(sb, new Object[] { inputArg });
			} catch (ArrayIndexOutOfBoundsException e) {

				returnObject = eachMethod.invoke(sb);

			}	
		}
		catch (InvocationTargetException e) {
			// invoke wraps a failure inside the service method, an AxisFault or any other exception;
			// its message is stored before returning null.
			Throwable caught = e.getCause();
			mLastErrorText = "Exception when calling service: ";
			mLastErrorText = mLastErrorText.concat(String.valueOf(caught.getMessage()));
			return null;

		}

		serialise ser = new serialise(mStubClassName);
		// The result, which may be null, is serialised against the stub's class name.
		returnArray = ser.serialiseThis(returnObject, mStubClassName);
		return returnArray;
	}

	/**
	 * 
	 * 
	 * This will find the list of methods related to a class and custom modifier
	 * 
	 * (either 'set' or 'get')
	 * 
	 * if the boolean searchSuperClasses is true then it will also travel up the class
	 * 
	 * hierarchy.
	 * 
	 * 
	 * 
	 * @param sb
	 * 
	 *            : the class that we want to find the methods for.
	 * 
	 * @param modifier
	 * 
	 *            : the custom modifier either "get" or "set"
	 * 
	 * @param searchSuperClasses
	 * 
	 *            : Looks for methods which are contained in the super classes of the class
	 *            specified by sb.
	 * 
	 * @return An array of method objects.
	 */

	public static Method[] getMethods(Class sb, String modifier, boolean searchSuperClasses) {
		Method[] returnMethods;
		Method[] methods;

		// The Vector collects matches across every class the loop visits.
		Vector<Method> liveMethods = new Vector<Method>();
		// One pass per class: with searchSuperClasses false only sb itself is examined; otherwise
		// the loop climbs the superclasses and stops before Object.
		do {
			methods = sb.getMethods(); // get all the methods, there may be two of the same name one which will match the input type and one which will match the
			// output.
			String fieldName;

			String mName;

			boolean matched = false;
			for (Method myMethod : methods) {
				mName = myMethod.getName();

				// A method counts only when the class declares a field named local plus the rest
				// of the method name, so setName needs a field localName. getDeclaredField looks
				// only at sb, so an inherited public method is accepted only in a class that
				// itself declares the field.
				if (mName.startsWith(modifier)) {
					fieldName = "local".concat(mName.substring(modifier.length(), mName.length()));
					try {
						sb.getDeclaredField(fieldName);
						liveMethods.add(myMethod);
						matched = true;
					} catch (NoSuchFieldException e) {
						// This is ok. There isn't a match for the field either
						// in this class.
					}

				}
			}
			// matched is reset for each class, so the getValue fallback is decided per class, and
			// only the first getValue found is added.
			if ((!matched) && modifier.equals("get")) {
				// no getter matched a field: fall back to getValue
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getName().equals("getValue")) {
						liveMethods.add(methods[i]);
						break;
					}
				}

			}
			// if we are requested to do this in a super class then do it. If not then don't.
			if (searchSuperClasses) {
				sb = sb.getSuperclass();
			} else {
				sb = null;
			}
		} while ((sb != null) && !(sb.equals(Object.class)));

		liveMethods.trimToSize();
		returnMethods = liveMethods.toArray(new Method[liveMethods.size()]);

		return returnMethods;
	}

	private boolean isComplex(Class sb) {
		String a = sb.getName();
		if (a.startsWith(mStubClassName)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isEnum(Class sb) {
		if (isComplex(sb)) {
			return Deserialiser.IsEnum(sb);
		}
		return false;
	}

	class parameterNotSupportedException extends Throwable {
		private static final long serialVersionUID = 1L;

	}

	/**
	 * Comparator for sorting methods by name.
	 */
	private class methodNameComparator implements Comparator<Method> {
		public int compare(Method o1, Method o2) {
			String m1 = o1.getName();
			String m2 = o2.getName();

			return m1.compareTo(m2);
		}

	}
}
