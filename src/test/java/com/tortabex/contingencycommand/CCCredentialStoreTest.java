/*
 * Robolectric tests of CCCredentialStore, the activity's third extension, run with a stub Android
 * key store provider installed first. They cover the per-name lock that gates writing, reading,
 * status and deletion of a remembered login record. They also check where that record lives under
 * remembered-login-v2 and how damaged records read. The seat functions are covered too: making
 * nonces, signing and verifying them, and computing pairing MACs. The return codes expected are 1
 * for success, -1 for bad input or a repeated lock, -3 for a corrupt record, -4 for a name locked
 * elsewhere, and -5 for no lock or the wrong name.
 */
package com.tortabex.contingencycommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CCCredentialStoreTest {
    private CCCredentialStore store;

    @Before
    public void start() {
        // The stub must be installed before the activity is built, because building it creates and
        // initialises the store.
        AndroidKeyStoreProvider.install();
        store = (CCCredentialStore) Robolectric.buildActivity(RunnerActivity.class).setup().get().extensions[2];
    }

    /**
     * A record's file name is the lowercase hex SHA-256 of "<first argument>:<name>" plus .bin.
     * For example, "1:alice" yields 64 hex characters.
     */
    private static File record(String source) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff gives 0 to 255, so each digest byte becomes exactly two hex
            // digits.
            name.append(String.format("%02x", value & 0xff));
        }
        return new File(RunnerActivity.CurrentActivity.getNoBackupFilesDir(), "remembered-login-v2/" + name + ".bin");
    }

    @Test
    public void rememberedLoginRoundTripsWithStatus() {
        assertEquals(1, store.cc_android_available(), 0);
        // The lock is taken for "Alice", yet the write uses "alice" and the read uses "ALICE".
        // Names therefore match whatever their case.
        assertEquals(1, store.cc_android_lock(1, "Alice", 0), 0);
        assertEquals(1, store.cc_android_write(1, "alice", "key_1|secret-1", 1900000000), 0);
        // A read returns v2, the stored key and secret, and the write's fourth argument, joined
        // with bars.
        assertEquals("v2|key_1|secret-1|1900000000", store.cc_android_read(1, "ALICE"));
        // Status reports the outcome of the last read: 1 after finding the record and 0 after the
        // record was deleted.
        assertEquals(1, store.cc_android_status(), 0);
        assertEquals(1, store.cc_android_delete(1, "alice"), 0);
        assertEquals("", store.cc_android_read(1, "alice"));
        assertEquals(0, store.cc_android_status(), 0);
        assertEquals(1, store.cc_android_unlock(), 0);
        // Once the lock is released, a second unlock has nothing to release and returns -1.
        assertEquals(-1, store.cc_android_unlock(), 0);
    }

    @Test
    public void availableRunsTheSelfTestOnlyOnTheTestBuild() {
        assertEquals(1, store.cc_android_available(), 0);
        boolean logged = ShadowLog.getLogsForTag("CCCredentialStore").stream()
            .anyMatch(item -> item.msg.equals("encrypted storage self-test passed"));
        // The self-test message is logged only when the package name ends in "test".
        assertEquals(RunnerActivity.CurrentActivity.getPackageName().endsWith("test"), logged);
    }

    @Test
    public void seatSignsAndVerifiesItsOwnChallenge() {
        String challenge = store.cc_android_private_seat_nonce();
        String key = store.cc_android_private_seat_public();
        String signature = store.cc_android_private_seat_sign(challenge);
        // 128 hex characters, that is 64 signature bytes.
        assertEquals(128, signature.length());
        assertEquals(1, store.cc_android_private_seat_verify(challenge, signature, key), 0);
        // A fresh nonce does not verify against a signature made over a different one.
        assertEquals(0, store.cc_android_private_seat_verify(store.cc_android_private_seat_nonce(), signature, key), 0);
    }

    @Test
    public void lockRulesRefuseBadWaitsSecondLocksAndContention() {
        // Negative, fractional, above-30000 and NaN waits are all refused before any lock is
        // tried.
        for (double wait : new double[] { -1, 1.5, 30001, Double.NaN }) assertEquals(-1, store.cc_android_lock(1, "alice", wait), 0);
        // A first argument of 3 is refused, as is the two-character name "al".
        assertEquals(-1, store.cc_android_lock(3, "alice", 0), 0);
        assertEquals(-1, store.cc_android_lock(1, "al", 0), 0);
        assertEquals(1, store.cc_android_lock(1, "alice", 0), 0);
        // Locking again from the same store is refused even for the same name.
        assertEquals(-1, store.cc_android_lock(1, "alice", 0), 0);
        CCCredentialStore other = new CCCredentialStore();
        // A second store instance finds the name held by the first and gets -4, and its status
        // reports -4 too.
        assertEquals(-4, other.cc_android_lock(1, "alice", 0), 0);
        assertEquals(-4, other.cc_android_status(), 0);
        // With first argument 2 the same name locks, so locks under 1 and 2 do not block each
        // other.
        assertEquals(1, other.cc_android_lock(2, "alice", 0), 0);
    }

    @Test
    public void callsWithoutTheLockOrWithBadInputAreRefused() {
        // Before any lock, write, status and delete give -5 and read gives an empty string.
        assertEquals(-5, store.cc_android_write(1, "alice", "k|s", 1), 0);
        assertEquals("", store.cc_android_read(1, "alice"));
        assertEquals(-5, store.cc_android_status(), 0);
        assertEquals(-5, store.cc_android_delete(1, "alice"), 0);
        store.cc_android_lock(1, "alice", 0);
        // With the lock held for one name, reading another name gives an empty string and status
        // -5.
        assertEquals("", store.cc_android_read(1, "bob_2"));
        assertEquals(-5, store.cc_android_status(), 0);
        // A value with two bars is refused, and a fourth argument of 0 or 1.5 is refused. A first
        // argument of 1.5 is also refused.
        assertEquals(-1, store.cc_android_write(1, "alice", "a|b|c", 1), 0);
        assertEquals(-1, store.cc_android_write(1, "alice", "a|b", 0), 0);
        assertEquals(-1, store.cc_android_write(1, "alice", "a|b", 1.5), 0);
        assertEquals(-1, store.cc_android_write(1.5, "alice", "a|b", 1), 0);
    }

    @Test
    public void tamperedOversizedOrMovedRecordsReadAsCorrupt() throws Exception {
        store.cc_android_lock(1, "bob_2", 0);
        store.cc_android_write(1, "bob_2", "key_b|secret-b", 1);
        // This record's bytes are kept so they can later be placed under the other name's file.
        byte[] bob = Files.readAllBytes(record("1:bob_2").toPath());
        store.cc_android_unlock();
        store.cc_android_lock(1, "alice", 0);
        store.cc_android_write(1, "alice", "key_a|secret-a", 1);
        File alice = record("1:alice");
        byte[] good = Files.readAllBytes(alice.toPath());
        byte[] flipped = good.clone();
        // Flipping the lowest bit of the last byte.
        flipped[flipped.length - 1] ^= 1;
        // The four cases are a flipped bit, another name's valid record, 2100 zero bytes, and the
        // first 29 bytes only. Each one reads empty with status -3.
        for (byte[] bad : new byte[][] { flipped, bob, new byte[2100], java.util.Arrays.copyOf(good, 29) }) {
            Files.write(alice.toPath(), bad);
            assertEquals("", store.cc_android_read(1, "alice"));
            assertEquals(-3, store.cc_android_status(), 0);
        }
        // Restoring the saved bytes makes the record readable again, so a failed read leaves the
        // file untouched.
        Files.write(alice.toPath(), good);
        assertEquals("v2|key_a|secret-a|1", store.cc_android_read(1, "alice"));
    }

    @Test
    public void seatRefusesMalformedInput() throws Exception {
        String challenge = store.cc_android_private_seat_nonce();
        String key = store.cc_android_private_seat_public();
        String signature = store.cc_android_private_seat_sign(challenge);
        // A challenge in uppercase hex is refused with an empty signature.
        assertEquals("", store.cc_android_private_seat_sign(challenge.toUpperCase()));
        assertEquals(0, store.cc_android_private_seat_verify(challenge.substring(2), signature, key), 0);
        assertEquals(0, store.cc_android_private_seat_verify(challenge, signature.toUpperCase(), key), 0);
        // Only the last hex digit of the 128-character public key is changed, toggling between 0
        // and 1, and verification then returns 0.
        String offCurve = key.substring(0, 127) + (key.charAt(127) == '0' ? '1' : '0');
        assertEquals(0, store.cc_android_private_seat_verify(challenge, signature, offCurve), 0);
        String secret = "00112233445566778899aabb";
        Mac mac = Mac.getInstance("HmacSHA256");
        // The expected MAC uses the same twelve bytes that the hex secret spells. It runs
        // HMAC-SHA256 over the ASCII prefix followed by the message and is written as lowercase
        // hex.
        mac.init(new SecretKeySpec(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb }, "HmacSHA256"));
        mac.update("ContingencyCommand.PrivatePair.v1:".getBytes(StandardCharsets.US_ASCII));
        StringBuilder expected = new StringBuilder();
        for (byte value : mac.doFinal("seat|7".getBytes(StandardCharsets.US_ASCII))) expected.append(String.format("%02x", value & 0xff));
        assertEquals(expected.toString(), store.cc_android_private_seat_pair_mac(secret, "seat|7"));
        // An uppercase letter in the message, a 301-character message, an odd-length secret and an
        // uppercase secret each give an empty result.
        assertTrue(store.cc_android_private_seat_pair_mac(secret, "Seat|7").isEmpty());
        assertTrue(store.cc_android_private_seat_pair_mac(secret, "x".repeat(301)).isEmpty());
        assertTrue(store.cc_android_private_seat_pair_mac(secret.substring(1), "seat|7").isEmpty());
        assertTrue(store.cc_android_private_seat_pair_mac(secret.toUpperCase(), "seat|7").isEmpty());
    }
}
