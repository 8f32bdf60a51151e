/*
 * Hashes the UTF-8 bytes of text and writes each byte as two lowercase hex digits, so md5 gives 32
 * characters and hash 40.
 */
package com.melmetro.android.game.yopuzzle.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of text: md5, and hash (SHA-1).
 */
public final class Digest {
	public static String md5(String text) {
		return hex("MD5", text);
	}

	public static String hash(String text) {
		return hex("SHA-1", text);
	}

	private static String hex(String algorithm, String text) {
		try {
			StringBuilder out = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints a negative byte in two's complement: -1 gives ff, and 5 gives 05.
				out.append(String.format("%02x", b));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
