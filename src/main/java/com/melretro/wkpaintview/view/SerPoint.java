/*
 * A pen sample holding x, y and pressure. It is written as three big-endian floats (12 bytes) in
 * the order x, y, pressure to a DataOutputStream or RandomAccessFile, and deserialize reads it
 * back.
 */
package com.melretro.wkpaintview.view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class SerPoint implements Serializable, Cloneable {
	private static final long serialVersionUID = 7512359362307073477L;

	public float x = 0;
	public float y = 0;
	public float pressure = 0;
	
	public SerPoint(float x, float y, float pressure) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}
	
	public SerPoint(float x, float y) {
		this.x = x;
		this.y = y;
		// Two-coordinate points get zero pressure.
		this.pressure = 0;
	}

	void serialize(DataOutputStream dos) throws IOException {
		dos.writeFloat(x);
		dos.writeFloat(y);
		dos.writeFloat(pressure);
	}
	
	void serialize(RandomAccessFile raf) throws IOException {
		raf.writeFloat(x);
		raf.writeFloat(y);
		raf.writeFloat(pressure);
	}
	
	/**
	 * The reads must follow the write order x, y, pressure, and a stream with fewer than 12 bytes
	 * left throws.
	 */
	static SerPoint deserialize(DataInputStream dis) throws IOException {
		float x = dis.readFloat();
		float y = dis.readFloat();
		float pressure = dis.readFloat();
		return new SerPoint(x, y, pressure);
	}
	
	@Override
	public Object clone() {
		SerPoint o = null;
		try {
			o = (SerPoint)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}
	
	public float getPressure() {
		return pressure;
	}
	
	@Override
	public int hashCode() {
		// Each field's Float hash is weighted by 7, 11 or 13, so swapping x and y usually changes
		// the result.
		return new Float(x).hashCode() * 7 +
				new Float(y).hashCode() * 11 +
				new Float(pressure).hashCode() * 13;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}
}
