package com.lanrarix.util;

/**
 * Encodes and decodes values, such as S3 metadata. The caller hands in its own implementation.
 */
public interface DataCoder {

	String encode(String value) throws BadCodingException;

	String decode(String value) throws BadCodingException;

	class BadCodingException extends Exception {
		public BadCodingException(String message) {
			super(message);
		}
	}
}
