/*
 * Keeps one remembered login per account slot and username as an AES-GCM encrypted record in the
 * app's no-backup files directory, with the key held in the Android Keystore. Each public call
 * returns a code or string and also sets status, which cc_android_status reports, so callers can
 * tell an empty read caused by a missing record from one caused by a failure. Writes, reads and
 * deletes succeed only after cc_android_lock has taken a cross-process file lock for that same
 * account and username. cc_android_unlock or onDestroy releases that lock. cc_android_available
 * probes storage and the key once per instance.
 */
package com.tortabex.contingencycommand;

public class CCCredentialStore extends ExtensionBase {
    /**
     * Keystore alias of the single AES key that encrypts every record in the directory.
     */
    private static final String ALIAS = "ContingencyCommand.RememberedLogin.AES.v1";
    /**
     * Hex identity of the account currently locked, or null when no lock is held; write, read and
     * delete compare against it through owns.
     */
    private String held = null;
    /**
     * Result code of the most recent public call: 1 success, 0 nothing stored or unchecked, -1
     * invalid input, -2 storage or crypto failure, -3 corrupt or tampered record, -4 lock timeout,
     * -5 caller does not hold the lock.
     */
    private double status = 0;
    /**
     * Set before the probe in cc_android_available runs, so a failed probe is never retried and
     * later calls keep returning 0.
     */
    private boolean checked = false;
    private boolean ready = false;
    private java.io.RandomAccessFile lockFile;
    private java.nio.channels.FileLock accountLock;

    /**
     * Creates the directory on first use; when it is neither present nor creatable, the
     * IOException becomes status -2 in the callers.
     */
    private java.io.File directory() throws Exception {
        java.io.File noBackupFiles = RunnerActivity.CurrentActivity.getNoBackupFilesDir();
        java.io.File directory = new java.io.File(
            noBackupFiles,
            "remembered-login-v2"
        );
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new java.io.IOException("storage unavailable");
        }
        return directory;
    }

    /**
     * Turns an account slot and username into a 64-character lowercase hex SHA-256 name, used for
     * the lock and record file names and as GCM associated data. Only slots 0, 1 and 2 pass, so
     * 1.5 or 3 throw IllegalArgumentException, which callers map to -1. Usernames are lowercased
     * first, so slot 1 with "Alice" or "alice" both hash the source "1:alice" and share one
     * record.
     */
    private String identity(double account, String username) throws Exception {
        if (account != 0 && account != 1 && account != 2) {
            throw new IllegalArgumentException();
        }

        if (
            username == null ||
            !username.matches("[A-Za-z0-9_]{3,32}")
        ) {
            throw new IllegalArgumentException();
        }

        String source = ((int) account) + ":" +
            username.toLowerCase(java.util.Locale.ROOT);
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(
            source.getBytes(java.nio.charset.StandardCharsets.UTF_8)
        );
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Returns the existing keystore key, or generates it while holding a lock on
     * keystore-provision.lock. The lock stops two processes from both seeing the alias as missing
     * and both generating a key. Randomized encryption is required, so the keystore chooses each
     * GCM IV itself; that is why encryption reads it back with getIV.
     */
    private javax.crypto.SecretKey key() throws Exception {
        // A file lock serializes key provisioning across processes.
        try (
            java.io.RandomAccessFile provisionFile = new java.io.RandomAccessFile(
                new java.io.File(directory(), "keystore-provision.lock"),
                "rw"
            );
            java.nio.channels.FileLock provisionLock =
                provisionFile.getChannel().lock()
        ) {
            java.security.KeyStore keyStore =
                java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) {
                return (javax.crypto.SecretKey) keyStore.getKey(
                    ALIAS,
                    null
                );
            }

            javax.crypto.KeyGenerator generator =
                javax.crypto.KeyGenerator.getInstance(
                    android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                );
            generator.init(
                new android.security.keystore.KeyGenParameterSpec.Builder(
                    ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                        | android.security.keystore.KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(
                        android.security.keystore.KeyProperties.BLOCK_MODE_GCM
                    )
                    .setEncryptionPaddings(
                        android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
                    .build()
            );
            return generator.generateKey();
        }
    }

    private android.util.AtomicFile record(String recordId) throws Exception {
        return new android.util.AtomicFile(
            new java.io.File(directory(), recordId + ".bin")
        );
    }

    /**
     * A lock counts as held only while its FileLock is still valid, so a lock lost when the
     * channel closes makes write, read and delete return -5.
     */
    private boolean owns(String recordId) {
        return held != null
            && held.equals(recordId)
            && accountLock != null
            && accountLock.isValid();
    }

    /**
     * Probes that the directory and key work, and on test package names also runs selfTest. The
     * result is cached in checked and ready, so later calls return at once without touching
     * storage.
     */
    public double cc_android_available() {
        if (checked) {
            return ready ? 1 : 0;
        }

        checked = true;
        try {
            directory();
            key();
            if (RunnerActivity.CurrentActivity.getPackageName()
                .endsWith("contingencycommandtest")) {
                if (!selfTest()) {
                    throw new java.io.IOException("self-test failed");
                }
                android.util.Log.i("CCCredentialStore", "encrypted storage self-test passed");
            }
            ready = true;
            status = 0;
            return 1;
        } catch (Exception error) {
            status = -2;
            return 0;
        }
    }

    public double cc_android_status() {
        return status;
    }

    /**
     * Takes an exclusive lock on <identity>.lock, polling every 10 ms until waitMilliseconds runs
     * out. The wait must be a whole number from 0 to 30000. Any existing hold, even for the same
     * account, gives -1, so callers must unlock before switching accounts. With a wait of 0 the
     * loop makes one attempt and then returns -4.
     */
    public double cc_android_lock(
        double account,
        String username,
        double waitMilliseconds
    ) {
        if (
            held != null ||
            !Double.isFinite(waitMilliseconds) ||
            waitMilliseconds < 0 ||
            waitMilliseconds > 30000 ||
            Math.floor(waitMilliseconds) != waitMilliseconds
        ) {
            status = -1;
            return -1;
        }

        try {
            String identity = identity(account, username);
            lockFile = new java.io.RandomAccessFile(
                new java.io.File(directory(), identity + ".lock"),
                "rw"
            );
            long deadline = android.os.SystemClock.elapsedRealtime()
                + (long) waitMilliseconds;
            // Poll for the account lock until the deadline passes.
            while (true) {
                try {
                    // tryLock returns null while another process holds the lock. It throws
                    // OverlappingFileLockException while another instance in this process does, as
                    // in the self-test. Both cases are retried the same way.
                    accountLock = lockFile.getChannel().tryLock();
                } catch (java.nio.channels.OverlappingFileLockException busy) {
                    accountLock = null;
                }
                if (accountLock != null) {
                    break;
                }
                if (android.os.SystemClock.elapsedRealtime() >= deadline) {
                    closeLock();
                    status = -4;
                    return -4;
                }
                Thread.sleep(10);
            }

            held = identity;
            status = 1;
            return 1;
        } catch (IllegalArgumentException error) {
            closeLock();
            status = -1;
            return -1;
        } catch (Exception error) {
            closeLock();
            status = -2;
            return -2;
        }
    }

    /**
     * Releases the lock and closes the file, ignoring errors so cleanup always finishes, then
     * clears held so owns fails from here on.
     */
    private void closeLock() {
        try {
            if (accountLock != null) {
                accountLock.release();
            }
        } catch (Exception ignored) {
        }
        try {
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (Exception ignored) {
        }
        held = null;
        accountLock = null;
        lockFile = null;
    }

    public double cc_android_unlock() {
        if (held == null) {
            status = -1;
            return -1;
        }

        closeLock();
        status = 1;
        return 1;
    }

    /**
     * Accepts exactly two fields of 1 to 512 characters from letters, digits, underscore and
     * hyphen, joined by a single '|'. "invalid|pair|extra" fails because '|' is outside the field
     * character class.
     */
    private boolean validPair(String plaintext) {
        return plaintext != null
            && plaintext.matches(
                "[A-Za-z0-9_-]{1,512}\\|[A-Za-z0-9_-]{1,512}"
            );
    }

    /**
     * Encrypts "v2|" + plaintext + "|" + expiresAt under the account's identity and replaces the
     * record atomically. expiresAt must be a whole number from 1 to 2^53-1, the largest integer a
     * double holds exactly; that bound has 16 digits, matching the read-side pattern. For example,
     * "abc|def" with 12345 stores "v2|abc|def|12345".
     */
    public double cc_android_write(
        double account,
        String username,
        String plaintext,
        double expiresAt
    ) {
        byte[] bytes = null;
        android.util.AtomicFile file = null;
        java.io.FileOutputStream output = null;
        try {
            String identity = identity(account, username);
            if (
                !validPair(plaintext) ||
                !Double.isFinite(expiresAt) ||
                expiresAt < 1 ||
                expiresAt > 9007199254740991d ||
                Math.floor(expiresAt) != expiresAt
            ) {
                status = -1;
                return -1;
            }
            if (!owns(identity)) {
                status = -5;
                return -5;
            }

            bytes =
                ("v2|" + plaintext + "|" + String.format(
                    java.util.Locale.ROOT,
                    "%.0f",
                    expiresAt
                )).getBytes(java.nio.charset.StandardCharsets.UTF_8);

            javax.crypto.Cipher cipher =
                javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the keystore generates a fresh one per encryption, so repeated
            // writes of the same plaintext give different records.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
            // Binding the identity as associated data means a record copied to another account's
            // file name fails its tag check on read.
            cipher.updateAAD(
                identity.getBytes(java.nio.charset.StandardCharsets.US_ASCII)
            );
            byte[] ciphertext = cipher.doFinal(bytes);
            byte[] iv = cipher.getIV();

            // Record layout: format version, IV length, IV, ciphertext with tag.
            file = record(identity);
            output = file.startWrite();
            output.write(1);
            output.write(iv.length);
            output.write(iv);
            output.write(ciphertext);
            // finishWrite makes the new record visible; on any exception failWrite discards the
            // partial file and the old record stays in place.
            file.finishWrite(output);
            status = 1;
            return 1;
        } catch (IllegalArgumentException error) {
            status = -1;
            return -1;
        } catch (Exception error) {
            if (file != null && output != null) {
                file.failWrite(output);
            }
            status = -2;
            return -2;
        } finally {
            if (bytes != null) {
                // Zeroes the plaintext bytes whether or not encryption succeeded.
                java.util.Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    /**
     * Returns the decrypted "v2|key|secret|expiry" string, or "" on every failure with status
     * telling them apart. A missing record gives status 0.
     */
    public String cc_android_read(double account, String username) {
        byte[] vault = null;
        byte[] plaintext = null;
        try {
            String identity = identity(account, username);
            if (!owns(identity)) {
                status = -5;
                return "";
            }
            try {
                try (
                    java.io.FileInputStream input = record(identity).openRead()
                ) {
                    java.io.ByteArrayOutputStream contents =
                        new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        contents.write(buffer, 0, count);
                        // Caps the record at 2048 bytes, checked after each chunk of up to 512
                        // bytes, so an oversized file is rejected as corrupt without reading it
                        // all.
                        if (contents.size() > 2048) {
                            status = -3;
                            return "";
                        }
                    }
                    vault = contents.toByteArray();
                }
            } catch (java.io.FileNotFoundException missing) {
                status = 0;
                return "";
            }

            // A valid record has version 1 and a 12-byte IV. The minimum length is 30: 2 header
            // bytes, 12 IV bytes and the 16-byte GCM tag.
            if (vault.length < 30 || vault[0] != 1 || vault[1] != 12) {
                status = -3;
                return "";
            }

            javax.crypto.Cipher cipher =
                javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                key(),
                new javax.crypto.spec.GCMParameterSpec(
                    128,
                    java.util.Arrays.copyOfRange(vault, 2, 14)
                )
            );
            cipher.updateAAD(
                identity.getBytes(java.nio.charset.StandardCharsets.US_ASCII)
            );
            // Bytes 2 to 13 are the IV, and everything from offset 14 is ciphertext plus tag. A
            // tag mismatch from corruption or a wrong identity throws AEADBadTagException, which
            // becomes -3.
            plaintext = cipher.doFinal(
                vault,
                14,
                vault.length - 14
            );
            String decoded = new String(
                plaintext,
                java.nio.charset.StandardCharsets.UTF_8
            );
            // Checks the decrypted layout again, so a record that decrypts but holds anything
            // other than two fields and a 1 to 16 digit expiry counts as corrupt.
            if (
                !decoded.matches(
                    "v2\\|[A-Za-z0-9_-]{1,512}\\|[A-Za-z0-9_-]{1,512}\\|[0-9]{1,16}"
                )
            ) {
                status = -3;
                return "";
            }
            status = 1;
            return decoded;
        } catch (IllegalArgumentException error) {
            status = -1;
            return "";
        } catch (javax.crypto.AEADBadTagException error) {
            status = -3;
            return "";
        } catch (Exception error) {
            status = -2;
            return "";
        } finally {
            if (plaintext != null) {
                java.util.Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    /**
     * Removing a record that does not exist still succeeds.
     */
    public double cc_android_delete(double account, String username) {
        try {
            String identity = identity(account, username);
            if (!owns(identity)) {
                status = -5;
                return -5;
            }
            android.util.AtomicFile file = record(identity);
            file.delete();
            // AtomicFile keeps .bak and .new companions during writes; the delete counts only if
            // none of the three files remain.
            if (
                file.getBaseFile().exists()
                || new java.io.File(file.getBaseFile().getPath() + ".bak").exists()
                || new java.io.File(file.getBaseFile().getPath() + ".new").exists()
            ) {
                status = -2;
                return -2;
            }
            status = 1;
            return 1;
        } catch (IllegalArgumentException error) {
            status = -1;
            return -1;
        } catch (Exception error) {
            status = -2;
            return -2;
        }
    }

    /**
     * Exercises the store end to end on a dedicated test account. It checks that writes need the
     * lock and that a second instance in this process times out while the lock is held. It checks
     * that the second instance can read the record after the lock is released, and that another
     * slot is refused with -5. It checks that the raw file does not contain the secret in clear
     * and that a flipped tag byte is rejected with -3. The finally block deletes the record and
     * unlocks on every path.
     */
    private boolean selfTest() throws Exception {
        if (cc_android_write(2, "native_selftest", "dummy_key|dummy_secret", 1) != -5) {
            return false;
        }
        if (cc_android_lock(2, "native_selftest", 0) != 1) {
            return false;
        }
        try {
            if (cc_android_write(2, "native_selftest", "dummy_key|dummy_secret", 1) != 1
                || !cc_android_read(2, "native_selftest").equals(
                    "v2|dummy_key|dummy_secret|1"
                )) {
                return false;
            }
            // A second instance must not get the lock while this one holds it.
            CCCredentialStore competingClient = new CCCredentialStore();
            if (competingClient.cc_android_lock(2, "native_selftest", 0) != -4) {
                return false;
            }
            cc_android_unlock();
            if (competingClient.cc_android_lock(2, "native_selftest", 0) != 1) {
                return false;
            }
            try {
                if (!competingClient.cc_android_read(2, "native_selftest").equals(
                    "v2|dummy_key|dummy_secret|1"
                )) {
                    return false;
                }
            } finally {
                competingClient.cc_android_unlock();
            }
            if (cc_android_lock(2, "native_selftest", 0) != 1
                || !cc_android_read(0, "native_selftest").isEmpty()
                || status != -5
                || cc_android_write(2, "native_selftest", "invalid|pair|extra", 1) != -1) {
                return false;
            }
            // held still names the test identity here, because the lock was retaken just above.
            byte[] vault = record(held).readFully();
            String recordText = new String(
                vault,
                java.nio.charset.StandardCharsets.ISO_8859_1
            );
            if (recordText.contains("dummy_secret")) {
                return false;
            }
            // Corrupt the stored tag; the read must then be rejected.
            vault[vault.length - 1] ^= 1;
            try (
                java.io.FileOutputStream output =
                    new java.io.FileOutputStream(record(held).getBaseFile())
            ) {
                output.write(vault);
            }
            return cc_android_read(2, "native_selftest").isEmpty()
                && status == -3
                && cc_android_delete(2, "native_selftest") == 1;
        } finally {
            cc_android_delete(2, "native_selftest");
            cc_android_unlock();
        }
    }

    public double cc_android_clear() {
        return 1;
    }

    @Override
    public void onDestroy() {
        closeLock();
    }

    /**
     * These methods forward their arguments and results unchanged to CCPrivateSeat and do not
     * touch the records, the lock or status.
     */
    public String cc_android_private_seat_nonce() {
        return CCPrivateSeat.nonce();
    }

    public String cc_android_private_seat_public() {
        return CCPrivateSeat.publicKey();
    }

    public String cc_android_private_seat_sign(String message) {
        return CCPrivateSeat.sign(message);
    }

    public double cc_android_private_seat_verify(String message, String signature, String publicKey) {
        return CCPrivateSeat.verify(publicKey, message, signature);
    }

    public String cc_android_private_seat_pair_mac(String token, String identifier) {
        return CCPrivateSeat.pairMac(token, identifier);
    }
}
