package com.belvolix.atlassian.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Address comparisons for the IP safe zone ("ip/prefix" ranges) and the access whitelist (single
 * addresses), for IPv4 and IPv6. InetAddress already turns an IPv4-mapped IPv6 address
 * ("::ffff:a.b.c.d") into the IPv4 address.
 */
public class BelvoLixIDIPHelper {

	/**
	 * @return true if host lies in the subnet subnetAddress/prefixLength (CIDR), e.g. 10.1.2.3 in
	 *         10.1.0.0/16; false for addresses of different families or a prefix out of range
	 */
	public static boolean isHostAddressInSubnet(InetAddress host, InetAddress subnetAddress, int prefixLength) {
		byte[] hostBytes = host.getAddress();
		byte[] subnetBytes = subnetAddress.getAddress();
		// 32 bits for IPv4, 128 for IPv6.
		int bits = hostBytes.length * 8;
		if (hostBytes.length != subnetBytes.length || prefixLength < 0 || prefixLength > bits) {
			return false;
		}
		// the top prefixLength bits set, e.g. 255.255.0.0 for /16
		BigInteger mask = BigInteger.ONE.shiftLeft(prefixLength).subtract(BigInteger.ONE).shiftLeft(bits - prefixLength);
		// Sign 1 reads the bytes unsigned, so high addresses do not turn negative. With /0 the
		// mask is 0 and every address of the family matches.
		return new BigInteger(1, hostBytes).and(mask).equals(new BigInteger(1, subnetBytes).and(mask));
	}

	/**
	 * @return true if both are the same address
	 */
	public static boolean isEqual(InetAddress a, InetAddress b) {
		// Compares raw bytes, so an IPv4 and an IPv6 address are never equal.
		return Arrays.equals(a.getAddress(), b.getAddress());
	}
}
