/*
 * Checks Application.checkArgs against valid and invalid start argument lists.
 */
package com.norvalio.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start refuses arguments that are not {@code --key=value} or lack {@code --homepath}. */
class ApplicationArgsTest {

	@Test
	void checkArgs() {
		assertTrue(Application.checkArgs(new String[]{"--homepath=x"}));
		assertTrue(Application.checkArgs(new String[]{"--server.port=1", "--homepath=/tmp/h"}));
		// An empty value after "=" still counts as key=value.
		assertTrue(Application.checkArgs(new String[]{"--homepath=x", "--logging.file.name="}));
		assertFalse(Application.checkArgs(new String[0]));
		assertFalse(Application.checkArgs(new String[]{"--server.port=1"}));
		// One argument without "=" rejects the whole list, even with --homepath present.
		assertFalse(Application.checkArgs(new String[]{"--homepath=x", "--debug"}));
		// A missing "--" prefix also fails.
		assertFalse(Application.checkArgs(new String[]{"homepath=x"}));
	}
}
