/*
 * Accumulates a serialised byte stream in memory. Callers write item headers made of a type byte
 * and a four-byte length, then raw payload bytes and name trailers, and finally read the whole
 * buffer with toByteArray.
 */
package net.alrato.webcore.webservices;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SerialisedData {
	private ByteArrayOutputStream mBuffer;

	public SerialisedData() {
		mBuffer = new ByteArrayOutputStream();

	}
	public int length()
	{
		return mBuffer.size();
	}
	public void addHeader(serialise.DataTypes datatype, int length) {
		// The type byte is the enum constant's ordinal, so reordering serialise.DataTypes changes
		// the codes written.
		mBuffer.write((byte) datatype.ordinal());
		addData(serialise.serialiseInteger(length));
	}

	public void addTrailer(String paramName) throws UnsupportedEncodingException {
		// The length is stored in a single byte, so longer names are truncated in the count

		byte[] name = paramName.getBytes("UTF-8");
		byte strLen = (byte) (name.length & 0xff);
		mBuffer.write(strLen);
		addData(name);		
	}
	public void addData(byte[]data) {
		mBuffer.write(data, 0, data.length);		
	}
	public byte[] toByteArray() {
		return mBuffer.toByteArray();
	}
}
