/*
 * Converts ints and longs to big-endian bytes and back, and writes or reads IPv4 addresses on data
 * streams.
 */
package ch.ethz.dcg.p2p.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Byte conversions shared by the handlers and tasks. Ints and longs are big-endian, the same order
 * DataOutputStream writes; an IP is its 4 address bytes.
 */
public class Utilities {

	public static void writeIP(InetAddress ip, DataOutputStream out) throws IOException {
		// This writes as many bytes as getAddress returns, but readIP reads back exactly 4, so
		// only IPv4 addresses round-trip.
		out.write(ip.getAddress());
	}

	public static InetAddress readIP(DataInputStream in) throws IOException {
		byte[] address = new byte[4];
		in.readFully(address);
		return InetAddress.getByAddress(address);
	}

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] longToByteArray(long value) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) value;
			value >>>= 8;
		}
		return result;
	}

	public static int getInt(byte[] data, int offset, int length) {
		// The cast keeps only the low 32 bits, so a length over 4 loses the leading bytes.
		return (int) getLong(data, offset, length);
	}

	public static long getLong(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			// The mask stops sign extension: the bytes 0x01 and 0xFF give 0x01FF = 511, not -1.
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static byte[] subArray(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}
}
