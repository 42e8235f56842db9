/*
 * Drives the command-line tool by calling its main method with argument arrays and capturing what
 * it prints to standard output. Key and data files live on disk in the working directory, so state
 * carries between tests: a GEN run leaves a key pair that later ENC and DEC calls read.
 */
package com.ixnono.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

// Runs in surefire's working directory under target/, where GEN writes irpk and bupk.
public class EncryptionUtilTest {

	private static final String USAGE_LINE = "usage: java -jar encryptionutil.jar";

	/**
	 * Swaps System.out for an auto-flushing buffer so assertions can inspect printed messages.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			EncryptionUtil.main(args);
		} finally {
			// Restored in finally so an exception from main cannot leave later tests printing into
			// this buffer.
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void genWritesKeyPairAndKeepsAnExistingOne() throws Exception {
		Path privateKey = Paths.get(EncryptionUtil.PRIVATE_KEY_FILE);
		Path publicKey = Paths.get(EncryptionUtil.PUBLIC_KEY_FILE);
		// Deleting first forces GEN to create both files rather than pass on leftovers.
		Files.deleteIfExists(privateKey);
		Files.deleteIfExists(publicKey);

		run("-o", "GEN");
		assertTrue(Files.size(privateKey) > 0 && Files.size(publicKey) > 0);
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(publicKey))) {
			// The public key file holds a Java-serialized RSAPublicKey; its modulus must be 2048
			// bits.
			assertEquals(2048, ((RSAPublicKey) in.readObject()).getModulus().bitLength());
		}
		byte[] privateBytes = Files.readAllBytes(privateKey);
		byte[] publicBytes = Files.readAllBytes(publicKey);

		// Lowercase "gen" is also accepted, and the unchanged bytes show an existing pair is kept,
		// not replaced.
		run("-o", "gen");
		assertArrayEquals(privateBytes, Files.readAllBytes(privateKey));
		assertArrayEquals(publicBytes, Files.readAllBytes(publicKey));
	}

	@Test
	public void encThenDecGivesBackThePlainText() throws Exception {
		byte[] plain = "A short secret line.\n".getBytes(StandardCharsets.UTF_8);
		Files.write(Paths.get("plain.txt"), plain);

		run("-o", "GEN");
		run("-o", "ENC", "-k", "bupk", "-t", "plain.txt", "-f", "plain.enc");
		byte[] encrypted = Files.readAllBytes(Paths.get("plain.enc"));
		assertFalse(Arrays.equals(plain, encrypted));

		run("-o", "DEC", "-k", "irpk", "-t", "plain.enc", "-f", "plain.dec");
		assertArrayEquals(plain, Files.readAllBytes(Paths.get("plain.dec")));

		// Longer than one RSA block: encrypted block by block
		byte[] longPlain = new byte[1000];
		// A 2048-bit key gives a 256-byte block, less padding, so 1000 bytes needs several blocks.
		Arrays.fill(longPlain, (byte) 'x');
		Files.write(Paths.get("long.txt"), longPlain);
		run("-o", "ENC", "-k", "bupk", "-t", "long.txt", "-f", "long.enc");
		run("-o", "DEC", "-k", "irpk", "-t", "long.enc", "-f", "long.dec");
		assertArrayEquals(longPlain, Files.readAllBytes(Paths.get("long.dec")));
	}

	@Test
	public void usageIsPrintedOnMissingOrWrongOptions() {
		assertTrue(run().contains(USAGE_LINE));
		// Cases: unknown operation, ENC missing -t and -f, and an unknown flag.
		assertTrue(run("-o", "SIGN").contains(USAGE_LINE));
		assertTrue(run("-o", "ENC", "-k", "bupk").contains(USAGE_LINE));
		assertTrue(run("-x").contains(USAGE_LINE));
	}

	@Test
	public void encWithMissingKeyFileSaysSo() {
		String output = run("-o", "ENC", "-k", "no-such-key", "-t", "plain.txt", "-f", "plain.enc");
		// Only the printed message is checked, so it must match exactly.
		assertTrue(output.contains("Public Key file not found."));
	}
}
