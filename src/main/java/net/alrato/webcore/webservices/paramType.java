/*
 * Pairs a parameter name with an object describing its type, in public fields set by the
 * constructor.
 */
package net.alrato.webcore.webservices;

public class paramType {

	public String mParamName;
	public Object mParamTypeObj;

	public paramType(String paramName, Object paramType) {
		this.mParamName = paramName;
		this.mParamTypeObj = paramType;

	}

}
