/*
 * Robolectric tests that save a CryptedStorage into a per-test temporary folder and read it back
 * through a second instance. They check round trips, separate string and binary slots, defaults
 * for unset keys, refusal of a wrong password or of a one-bit change, and loading from raw bytes.
 * The last test checks the CryptoUtil string round trip.
 */
package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptedStorageTest {

	/**
	 * The two passwords differ only in their last byte, so the failing cases show that a one-byte
	 * change of the password is enough to be refused.
	 */
	private static final byte[] PASSWORD = "cache-password".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] WRONG_PASSWORD = "cache-passwore".getBytes(StandardCharsets.US_ASCII);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void readsBackWhatItWrote() throws Exception {
		String path = new File(tmp.getRoot(), "store.bin").getAbsolutePath();
		StringBuilder big = new StringBuilder();
		// Each step adds ten characters plus the digits of the index, 288,890 characters in all
		// for 20000 steps, so the round trip covers a large value with a non-ASCII letter.
		for (int i = 0; i < 20000; i++) big.append("Zeitung ä ").append(i);

		CryptedStorage out = new CryptedStorage(ctx(), path, PASSWORD);
		out.setString(1, "Zeitung");
		out.setString(2, big.toString());
		out.setBin(1, new byte[]{1, 2, 3});
		// Key 1 now holds both a string and a binary, and key 7 an empty array; the asserts below
		// expect each slot to keep its own value and an empty binary to count as set.
		out.setBin(7, new byte[0]);
		assertTrue(out.save());

		CryptedStorage in = new CryptedStorage(ctx(), path, PASSWORD);
		assertTrue(in.load());
		assertEquals("Zeitung", in.getString(1));
		assertEquals(big.toString(), in.getString(2));
		assertArrayEquals(new byte[]{1, 2, 3}, in.getBin(1));
		assertEquals(3, in.getBinAsStream(1).available());
		assertArrayEquals(new byte[0], in.getBin(7));
		assertTrue(in.isSetBin(7));
		assertFalse(in.isSetString(3));
		assertNull(in.getString(3));
		assertEquals("def", in.getString(3, "def"));
		// string and binary slots are separate
		assertFalse(in.isSetBin(2));

		// the file holds no plain text
		String raw = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		// ISO-8859-1 turns every byte into one character, so any file content converts without
		// loss before the search for the stored text.
		assertFalse(raw.contains("Zeitung"));
	}

	@Test
	public void loadFailsWithWrongPassword() {
		String path = new File(tmp.getRoot(), "store.bin").getAbsolutePath();
		CryptedStorage out = new CryptedStorage(ctx(), path, PASSWORD);
		out.setString(1, "secret");
		assertTrue(out.save());

		CryptedStorage in = new CryptedStorage(ctx(), path, WRONG_PASSWORD);
		assertFalse(in.load());
		assertTrue(in.isEmpty());
		assertNull(in.getString(1));
	}

	@Test
	public void loadFailsOnDamagedFile() throws Exception {
		File f = new File(tmp.getRoot(), "store.bin");
		CryptedStorage out = new CryptedStorage(ctx(), f.getAbsolutePath(), PASSWORD);
		out.setString(1, "secret");
		assertTrue(out.save());

		byte[] raw = Files.readAllBytes(f.toPath());
		// Flips the lowest bit of the middle byte; the load below must notice even this one-bit
		// change.
		raw[raw.length / 2] ^= 0x01;
		Files.write(f.toPath(), raw);

		assertFalse(new CryptedStorage(ctx(), f.getAbsolutePath(), PASSWORD).load());
	}

	@Test
	public void loadFromTakesTheStoredBytes() throws Exception {
		File f = new File(tmp.getRoot(), "old.bin");
		CryptedStorage out = new CryptedStorage(ctx(), f.getAbsolutePath(), PASSWORD);
		out.setString(5, "migrated");
		assertTrue(out.save());

		CryptedStorage in = new CryptedStorage(ctx(), new File(tmp.getRoot(), "new.bin").getAbsolutePath(), PASSWORD);
		// new.bin was never written, so load fails; loadFrom then fills the store from the old
		// file's bytes whatever path the store was built with, and refuses null.
		assertFalse(in.load());
		assertTrue(in.loadFrom(Files.readAllBytes(f.toPath())));
		assertEquals("migrated", in.getString(5));
		assertFalse(in.loadFrom(null));
	}


	@Test
	public void cryptoUtilStringRoundTripAndWrongPassword() throws Exception {
		String plain = "{\"udid\":\"abc\",\"appId\":\"ä€\"}";
		String enc = CryptoUtil.encryptString(plain, PASSWORD);
		assertFalse(enc.contains("udid"));
		assertEquals(plain, CryptoUtil.decryptString(enc, PASSWORD));
		try {
			CryptoUtil.decryptString(enc, WRONG_PASSWORD);
			// A wrong password must raise GeneralSecurityException; returning any text, even
			// garbled, fails the test.
			fail("a wrong password must fail");
		} catch (GeneralSecurityException expected) {
		}
	}

}
