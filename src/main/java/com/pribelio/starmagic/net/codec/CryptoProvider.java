package com.pribelio.starmagic.net.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * A provider of the seedable "SHA1PRNG" that AesCipher derives its key with: seeded before first
 * use, it gives the same bytes for the same seed (SHA-1 of the seed, then of the state and a
 * counter), so a password always gives the same key.
 */
public class CryptoProvider extends Provider {
    public CryptoProvider() {
        super("Crypto", 1.0, "Seedable SHA1PRNG");
        // Only SHA1PRNG is registered, and Sha1Prng serves it.
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static final class Sha1Prng extends SecureRandomSpi {
        private byte[] state = new byte[0];
        private long counter;

        @Override
        protected void engineSetSeed(byte[] seed) {
            // Seeds chain: each call hashes the previous state with the new seed, so the same
            // seeds in the same order give the same state.
            MessageDigest sha = sha1();
            sha.update(state);
            sha.update(seed);
            state = sha.digest();
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            int done = 0;
            while (done < bytes.length) {
                MessageDigest sha = sha1();
                sha.update(state);
                // The counter goes in as 8 bytes, low byte first, so each block of one state
                // hashes a different input.
                long c = counter++;
                for (int i = 0; i < 8; i++) {
                    sha.update((byte) (c >>> (8 * i)));
                }
                byte[] block = sha.digest();
                // Each SHA-1 block is 20 bytes. 16 requested bytes use the first 16 of one block
                // and drop the rest, so the output also depends on the request sizes.
                int n = Math.min(block.length, bytes.length - done);
                System.arraycopy(block, 0, bytes, done, n);
                done += n;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            // Seed generation does not repeat: it comes from the platform's default SecureRandom.
            byte[] seed = new byte[numBytes];
            new java.security.SecureRandom().nextBytes(seed);
            return seed;
        }

        private static MessageDigest sha1() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                // SHA-1 is required on every Java platform.
                throw new IllegalStateException(e);
            }
        }
    }
}
