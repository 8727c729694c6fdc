/*
 * Plain JUnit tests of CCUpdatePolicy cover four operations. verify checks a signed key=value
 * manifest against a package name, version numbers and a clock. fetch and download read from the
 * local feed server, and copy streams a body while checking its length, hash and cancellation. A
 * fresh 2048-bit RSA pair signs each manifest with SHA256withRSA. Each refusal is identified by
 * its exception message, such as metadata, signature, encoding, identity, number, requirements,
 * size, hash, http or url.
 */
package com.tortabex.contingencycommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FeedServer;

public class CCUpdatePolicyTest {
    private static final String FEED = "https://updates.studio.example/android/public/";
    /**
     * Fourteen ASCII bytes, matching Bytes=14 in the default manifest.
     */
    private static final byte[] APK = "apk-body-bytes".getBytes(StandardCharsets.US_ASCII);
    private static KeyPair keys;
    private static File feed;

    @BeforeClass
    public static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // Files written into this folder are served under the FEED address.
        feed = FeedServer.start(new File("target/feed"));
    }

    private static byte[] manifest(String... changes) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The default manifest has eleven fields in a fixed order. A change of the form Key=value
        // replaces or adds a field, and a bare Key removes it.
        for (String row : ("Schema=1\nPlatform=Android\nChannel=Public\nPackage=com.tortabex.contingencycommand\nVersionCode=2\n"
            + "VersionName=1.1.0\nCompatibilityID=1\nMinSDK=23\nBytes=14\nExpires=2000\nSHA256=" + "ab".repeat(32)).split("\n")) {
            fields.put(row.substring(0, row.indexOf('=')), row.substring(row.indexOf('=') + 1));
        }
        StringBuilder text = new StringBuilder();
        for (String change : changes) {
            if (change.indexOf('=') < 0) fields.remove(change);
            else fields.put(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        }
        // Every field ends with a newline, so the last line is newline-terminated as well.
        fields.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    private static CCUpdatePolicy.Release verify(byte[] metadata) throws Exception {
        // The test names pin the last three arguments. Expires=999 is refused against 1000 while
        // the default 2000 passes, and MinSDK=31 is refused against 30 while 23 passes.
        return CCUpdatePolicy.verify(metadata, sign(metadata), keys.getPublic(), "com.tortabex.contingencycommand", 1, 30, 1000);
    }

    /**
     * This returns the thrown exception's message, so each refusal is identified by that word; a
     * call that does not throw fails the test.
     */
    private static String failure(Callable<?> call) {
        try {
            call.call();
        } catch (Exception error) {
            return error.getMessage();
        }
        fail("no failure");
        return null;
    }

    private static CCUpdatePolicy.Release release(long bytes, byte[] body) throws Exception {
        CCUpdatePolicy.Release release = new CCUpdatePolicy.Release();
        release.bytes = bytes;
        // The hash is uppercased, and the successful copy and download calls show that it is still
        // accepted.
        release.hash = CCUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(body)).toUpperCase();
        return release;
    }

    private static CCUpdatePolicy.Progress progress(boolean cancelled, long[] last) {
        return new CCUpdatePolicy.Progress() {
            // The last reported count is kept so the test can check that progress reached the full
            // length.
            public void received(long done, long total) { last[0] = done; }
            public boolean cancelled() { return cancelled; }
        };
    }

    @Test
    public void verifyReturnsTheSignedRelease() throws Exception {
        CCUpdatePolicy.Release release = verify(manifest());
        assertEquals(2, release.version);
        assertEquals("1.1.0", release.name);
        assertEquals(14, release.bytes);
        assertEquals(23, release.minSDK);
    }

    @Test
    public void verifyRefusesEachBrokenRule() throws Exception {
        byte[] good = manifest();
        // An 8193-byte manifest and a 1025-byte signature are both refused as metadata.
        assertEquals("metadata", failure(() -> verify(new byte[8193])));
        assertEquals("metadata", failure(() -> CCUpdatePolicy.verify(good, new byte[1025], keys.getPublic(), "com.tortabex.contingencycommand", 1, 30, 1000)));
        byte[] tampered = good.clone();
        tampered[0] ^= 1;
        // A signature over the untouched bytes fails once a single bit of the manifest is flipped.
        assertEquals("signature", failure(() -> CCUpdatePolicy.verify(tampered, sign(good), keys.getPublic(), "com.tortabex.contingencycommand", 1, 30, 1000)));
        // A non-ASCII character is an encoding error. A trailing carriage return, a repeated
        // Schema line and an empty key are metadata errors.
        assertEquals("encoding", failure(() -> verify(manifest("VersionName=1.1.\u00e9"))));
        assertEquals("metadata", failure(() -> verify(manifest("VersionName=1.1.0\r"))));
        assertEquals("metadata", failure(() -> verify((new String(good, StandardCharsets.US_ASCII) + "Schema=1\n").getBytes(StandardCharsets.US_ASCII))));
        assertEquals("metadata", failure(() -> verify((new String(good, StandardCharsets.US_ASCII) + "=1\n").getBytes(StandardCharsets.US_ASCII))));
        assertEquals("identity", failure(() -> verify(manifest("Package=com.example.other"))));
        // A missing Channel or an unknown Extra field both count as identity errors, so the field
        // set must match exactly.
        assertEquals("identity", failure(() -> verify(manifest("Channel"))));
        assertEquals("identity", failure(() -> verify(manifest("Extra=1"))));
        // 2147483648 is one past the largest int. It, -2 and MinSDK=20 are number errors, whereas
        // MinSDK=31 parses but fails the requirements.
        assertEquals("number", failure(() -> verify(manifest("VersionCode=2147483648"))));
        assertEquals("number", failure(() -> verify(manifest("VersionCode=-2"))));
        assertEquals("number", failure(() -> verify(manifest("MinSDK=20"))));
        // Zero bytes, an expiry before 1000, a three-character hash and a space in the version
        // name each fail the requirements.
        assertEquals("requirements", failure(() -> verify(manifest("Bytes=0"))));
        assertEquals("requirements", failure(() -> verify(manifest("Expires=999"))));
        assertEquals("requirements", failure(() -> verify(manifest("MinSDK=31"))));
        assertEquals("requirements", failure(() -> verify(manifest("SHA256=abc"))));
        assertEquals("requirements", failure(() -> verify(manifest("VersionName=1 1"))));
    }

    @Test
    public void fetchAndDownloadKeepToTheFeedsAnswer() throws Exception {
        Files.write(new File(feed, "Android9.apk").toPath(), APK);
        assertArrayEquals(APK, CCUpdatePolicy.fetch(new URL(FEED + "Android9.apk"), APK.length));
        // A byte limit one below the 14-byte body is refused as size.
        assertEquals("size", failure(() -> CCUpdatePolicy.fetch(new URL(FEED + "Android9.apk"), APK.length - 1)));
        // fetch reports the HTTP status in its message, such as http-404, while download below
        // reports plain http.
        assertEquals("http-404", failure(() -> CCUpdatePolicy.fetch(new URL(FEED + "Missing.txt"), 8192)));
        // A query string on the URL is refused as url.
        assertEquals("url", failure(() -> CCUpdatePolicy.fetch(new URL(FEED + "Android9.apk?x=1"), 8192)));
        File part = new File(feed.getParentFile(), "download.part");
        long[] last = new long[1];
        // The body lands in the part file, and progress ends at 14.
        CCUpdatePolicy.download(new URL(FEED + "Android9.apk"), release(APK.length, APK), part, progress(false, last));
        assertArrayEquals(APK, Files.readAllBytes(part.toPath()));
        assertEquals(APK.length, last[0]);
        // A release claiming 15 bytes gets 14 and fails on size.
        assertEquals("size", failure(() -> { CCUpdatePolicy.download(new URL(FEED + "Android9.apk"), release(APK.length + 1, APK), part, progress(false, last)); return null; }));
        assertEquals("http", failure(() -> { CCUpdatePolicy.download(new URL(FEED + "Missing.apk"), release(APK.length, APK), part, progress(false, last)); return null; }));
    }

    @Test
    public void copyStopsOnCancelOverLengthShortBodyAndWrongHash() throws Exception {
        long[] last = new long[1];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CCUpdatePolicy.copy(new ByteArrayInputStream(APK), output, release(APK.length, APK), progress(false, last));
        assertArrayEquals(APK, output.toByteArray());
        assertEquals("cancelled", failure(() -> { CCUpdatePolicy.copy(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), release(APK.length, APK), progress(true, last)); return null; }));
        // With a release of 13 bytes, the 14th byte trips the size check.
        assertEquals("size", failure(() -> { CCUpdatePolicy.copy(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), release(APK.length - 1, APK), progress(false, last)); return null; }));
        // A body cut to four bytes fails as hash rather than size.
        assertEquals("hash", failure(() -> { CCUpdatePolicy.copy(new ByteArrayInputStream(APK, 0, 4), new ByteArrayOutputStream(), release(APK.length, APK), progress(false, last)); return null; }));
        // The right length with another body's expected hash is refused as hash.
        assertEquals("hash", failure(() -> { CCUpdatePolicy.copy(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), release(APK.length, "other-body-xyz".getBytes(StandardCharsets.US_ASCII)), progress(false, last)); return null; }));
    }
}
