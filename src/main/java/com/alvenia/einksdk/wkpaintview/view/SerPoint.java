/*
 * Point with a pressure value that can be stored through Java serialization or as 12 bytes of
 * binary: x, y and pressure as big-endian floats, in that order. The two serialize methods write
 * the same layout, one to a stream and one at a random-access file's current position, and
 * deserialize reads it back in the same order. I/O errors leave as the original checked
 * IOException, not wrapped.
 */
package com.alvenia.einksdk.wkpaintview.view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * 可序列化的点
 */
public class SerPoint implements Serializable , Cloneable{
	private static final long serialVersionUID = 7512359362307073477L;

	public float x = 0f;
	public float y = 0f;
	public float pressure = 0f;

	public SerPoint(float x, float y) {
		super();
		this.x = x;
		this.y = y;
		// Pressure is 0 when no pressure value is given.
		this.pressure = 0f;
	}

	public SerPoint(float x, float y, float pressure) {
		super();
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}

	@Override
	public int hashCode() {
		// Weights the Float hash of each field by 7, 11 and 13. The default point (0, 0, 0) hashes
		// to 0.
		return (new Float(x)).hashCode() * 7 + (new Float(y)).hashCode() * 11 + (new Float(pressure)).hashCode() * 13;
	}

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SerPoint o = null;
		try {
			// A field-by-field copy of the three floats. The class is Cloneable, so the catch does
			// not run and the result is never null in practice.
			o = (SerPoint)super.clone();
		} catch(CloneNotSupportedException e) {}
		return o;
	}

	void serialize(DataOutputStream dos) {
		try {
			dos.writeFloat(x);
			dos.writeFloat(y);
			dos.writeFloat(pressure);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Writes at the file's current position and moves it forward 12 bytes.
	 */
	void serialize(RandomAccessFile dos) {
		try {
			dos.writeFloat(x);
			dos.writeFloat(y);
			dos.writeFloat(pressure);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	static SerPoint deserialize(DataInputStream dis) {
		try {
			float x = dis.readFloat();
			float y = dis.readFloat();
			float pressure = dis.readFloat();
			// A stream that ends before all three floats have been read fails with the
			// EOFException from readFloat, passed on by rethrow.
			return new SerPoint(x, y, pressure);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	// 不包装，直接抛出原始的受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets callers throw the checked exception without declaring it. The
		// return type lets them write "throw rethrow(e)".
		throw (T) thrown;
	}
}
