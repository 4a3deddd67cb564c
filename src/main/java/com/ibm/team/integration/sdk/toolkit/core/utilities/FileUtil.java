package com.ibm.team.integration.sdk.toolkit.core.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * File helpers shared by the toolkit.
 */
public class FileUtil {

	/**
	 * Reads a whole stream as UTF-8 text and closes it.
	 * @param input
	 * @return the text
	 */
	public static String readFileAsString(InputStream input) {
		try (InputStream in = input) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
