/*
 * Exercises Seal with freshly generated keys. It round-trips data through seal and unseal, checks
 * that appended junk and an elapsed expiry window both end in CorruptBlobException, and times
 * repeated calls. JUnit 3 discovers only public test methods that take no arguments, so the
 * overloads that take data run only when main calls them. main builds one instance, calls setUp
 * itself, runs the correctness checks, then times 2000-iteration loops over fixed, random and
 * file-supplied inputs.
 */
package securityutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DataFormatException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import junit.framework.TestCase;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SealTest extends TestCase {
  static {
    // Registered at class load, before any setUp, so getInstance calls naming "BC" and the cipher
    // lookups in Seal can find this provider.
    Security.addProvider(new BouncyCastleProvider());
  }

  static Random random = new Random();

  public SecretKey signingKey;
  public SecretKey encryptionKey;

  public static final long EXPIRATION_WINDOW = 1500; // ms
  public static final String testData = "This is a simple test string";

  static String randomString() {
    // nextInt() % 256 lies in -255..255, so a bound of zero or less skips the loop and returns an
    // empty string, which happens on roughly half the calls.
    int bound = (random.nextInt() % 256);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bound; i++) {
      sb.append(Long.toString(Math.abs(random.nextLong()), 64));
    }
    return sb.toString();
  }

  public SealTest() {}

  public SealTest(String name) {
    super(name);
  }

  /**
   * Gives each instance a new 128-bit AES key and an HMAC-SHA256 key of the provider's default
   * size; printing them goes through the protected Seal.base64Encode, which is reachable because
   * this class shares the package.
   */
  protected void setUp() throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
    KeyGenerator generator = KeyGenerator.getInstance("AES", "BC");
    generator.init(128);
    encryptionKey = generator.generateKey();
    signingKey = KeyGenerator.getInstance("HMACSHA256", "BC").generateKey();

    System.out.println("encryptionKey: " + Seal.base64Encode(encryptionKey.getEncoded())
                       + " (" + encryptionKey.getAlgorithm() + ", " + encryptionKey.getFormat() + ")");
    System.out.println("signingKey: " + Seal.base64Encode(signingKey.getEncoded())
                       + " (" + signingKey.getAlgorithm() + ", " + signingKey.getFormat() + ")");
  }

  /**
   * Times compression plus base64 only, with no seal call and no decompression.
   */
  public void testCompressOnly(String str) {
    try {
      byte[] data = str.getBytes("UTF-8");
      Seal.base64Encode(Seal.compress(data));
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  /**
   * Passes when the unsealed bytes and the input, both read as UTF-8, are equal; it unseals
   * right away, well within EXPIRATION_WINDOW, so the age check passes.
   */
  public void testNormal(byte[] data) {
    try {
      String foo = Seal.seal(data, encryptionKey, signingKey);
      String bar = new String(Seal.unseal(foo, EXPIRATION_WINDOW, encryptionKey, signingKey), "UTF-8");
      assertTrue(bar.equals(new String(data, "UTF-8")));
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  public void testNormal(String s) {
    try {
      byte[] data = s.getBytes("UTF-8");
      testNormal(data);
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  public void testExpired() {
    try {
      String foo = Seal.seal(testData.getBytes("UTF-8"), encryptionKey, signingKey);
      // Sleeping 10 ms past the window makes the current time exceed timestamp + 1500 inside
      // unseal, for example sealed at 0 and checked at 1510.
      Thread.sleep(EXPIRATION_WINDOW + 10);
      String bar = new String(Seal.unseal(foo, EXPIRATION_WINDOW, encryptionKey, signingKey));
      // fail throws JUnit's AssertionFailedError, which is not an Exception, so the catch blocks
      // below do not swallow it and the test still fails.
      fail("Successfully unsealed expired data!: " + bar);
    } catch (CorruptBlobException e) {
      // pass
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  public void testJunk() {
    try {
      String foo = Seal.seal(testData.getBytes("UTF-8"), encryptionKey, signingKey);
      // The text lands after the last separator, inside the payload's base64, so either decoding
      // fails or the HMAC no longer matches; both surface as CorruptBlobException.
      foo += "This is junk to ruin the HMAC.";
      String bar = new String(Seal.unseal(foo, EXPIRATION_WINDOW, encryptionKey, signingKey));
      fail("Successfully unsealed junk data!: " + bar);
    } catch (CorruptBlobException e) {
      // pass
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  /**
   * Same check as testJunk but with plaintext supplied by the caller; only the sealed string is
   * altered.
   */
  public void testJunk(String junk) {
    try {
      String foo = Seal.seal(junk.getBytes("UTF-8"), encryptionKey, signingKey);
      foo += "This is junk to ruin the HMAC.";
      String bar = new String(Seal.unseal(foo, EXPIRATION_WINDOW, encryptionKey, signingKey));
      fail("Successfully unsealed junk data!: " + bar);
    } catch (CorruptBlobException e) {
      // pass
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  public void testUnicodeJunk() {
    try {
      String foo = Seal.seal(testData.getBytes("UTF-8"), encryptionKey, signingKey);
      // Characters outside the base64 alphabet push the payload through the decode path, where any
      // failure is wrapped as CorruptBlobException.
      foo += "This is multi-byte character junk to confuse the Base64 size calculations: \u1234 \u5353 \u4321";
      String bar = new String(Seal.unseal(foo, EXPIRATION_WINDOW, encryptionKey, signingKey));
      fail("Successfully unsealed junk data!: " + bar);
    } catch (CorruptBlobException e) {
      // pass
    } catch (Exception e) {
      fail("Unexpected exception: " + e);
    }
  }

  public void testRoundTrip() {
    testNormal("Gr\u00fc\u00dfe, caf\u00e9");
    testNormal(new byte[0]);
  }

  /**
   * Expects unseal to refuse str with CorruptBlobException and returns its message.
   */
  String unsealFailure(String str, long window, SecretKey key) {
    try {
      String bar = new String(Seal.unseal(str, window, encryptionKey, key));
      fail("Successfully unsealed bad data!: " + bar);
    } catch (CorruptBlobException e) {
      return e.getMessage();
    }
    return null;
  }

  public void testUnsealRules() throws Exception {
    String foo = Seal.seal(testData.getBytes("UTF-8"), encryptionKey, signingKey);
    int firstSep = foo.indexOf('|');
    int lastSep = foo.lastIndexOf('|');
    assertEquals("Invalid data format", unsealFailure("no separator", EXPIRATION_WINDOW, signingKey));
    assertEquals("Invalid data format", unsealFailure("one|separator", EXPIRATION_WINDOW, signingKey));
    SecretKey otherKey = KeyGenerator.getInstance("HMACSHA256", "BC").generateKey();
    assertEquals("failed integrity check", unsealFailure(foo, EXPIRATION_WINDOW, otherKey));
    String altered = foo.substring(0, firstSep + 1) + "1" + foo.substring(firstSep + 1);
    assertEquals("failed integrity check", unsealFailure(altered, EXPIRATION_WINDOW, signingKey));
    assertEquals("data expired", unsealFailure(foo, -1, signingKey));

    // The same payload signed with the old timestamp 1000 is expired, unless the window is 0.
    String payload = foo.substring(lastSep + 1);
    Mac hmac = Mac.getInstance(Seal.HMAC_ALGORITHM);
    hmac.init(signingKey);
    hmac.update("1000".getBytes());
    String old = Seal.base64Encode(hmac.doFinal(Seal.base64Decode(payload))) + "|1000|" + payload;
    assertEquals("data expired", unsealFailure(old, EXPIRATION_WINDOW, signingKey));
    assertEquals(testData, new String(Seal.unseal(old, 0, encryptionKey, signingKey), "UTF-8"));
  }

  public void testCompress() throws Exception {
    byte[] data = testData.getBytes("UTF-8");
    byte[] compressed = Seal.compress(data);
    assertTrue(Arrays.equals(data, Seal.decompress(compressed)));
    assertEquals(0, Seal.decompress(Seal.compress(new byte[0])).length);
    try {
      Seal.decompress(Arrays.copyOf(compressed, compressed.length / 2));
      fail("Decompressed truncated data");
    } catch (DataFormatException e) {
      // pass
    }
  }

  public void testMain() throws Exception {
    File file = File.createTempFile("sealtest", ".txt");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write("Gr\u00fc\u00dfe, caf\u00e9".getBytes("UTF-8"));
    out.close();
    PrintStream stdout = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bos, true, "UTF-8"));
    try {
      main(new String[] { file.getPath() });
    } finally {
      System.setOut(stdout);
    }
    String output = bos.toString("UTF-8");
    assertTrue(output, output.contains("Tests passed!"));
    assertTrue(output, output.contains("File contains 11 characters"));
  }

  /**
   * Sizes the buffer from File.length and fills it with a single read call.
   */
  public static byte[] readFile(File f) throws Exception {
    byte[] b = new byte[(int) f.length() ];
    FileInputStream in = new FileInputStream(f);
    in.read(b);
    in.close();
    return b;
  }

  /**
   * Needs a file path in args[0] for the last two benchmarks. Any Exception, including a missing
   * argument, is printed and ends the process with status 1, while a failed assertion is an Error
   * and escapes this catch.
   */
  public static void main(String args[]) {
    try {
      SealTest st = new SealTest();
      st.setUp();
      st.testNormal(testData);
      st.testJunk();
      st.testUnicodeJunk();
      st.testExpired();

      System.out.println("Tests passed! Now to demonstrate performance. (2000 iterations)");

      // Each benchmark reuses the same instance and keys; the printed figure is wall-clock
      // milliseconds for 2000 calls.
      long start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testNormal(testData);
      }
      System.out.println("Time (testNormal(testData(testData)): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testCompressOnly(testData);
      }
      System.out.println("Time (testCompressOnly(testData)): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        // randomString runs inside the timed loop, so its cost is included in this figure.
        st.testCompressOnly(randomString());
      }
      System.out.println("Time (testCompressOnly(randomString)): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testJunk();
      }
      System.out.println("Time (testJunk): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testNormal(randomString());
      }
      System.out.println("Time (testNormal(randomString)): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testJunk(randomString());
      }
      System.out.println("Time (testJunk(randomString)): " + (System.currentTimeMillis() - start) + " ms");

      System.out.println("Reading file " + args[0]);
      File file = new File(args[0]);
      String fileData = new String(readFile(file), "UTF-8");
      System.out.println("File contains " + fileData.length() + " characters");

      start = System.currentTimeMillis();
      // The whole file goes through seal and unseal on every iteration, so a large file dominates
      // this timing.
      for (int ii = 0; ii < 2000; ii++) {
        st.testNormal(fileData);
      }
      System.out.println("Time (testNormal(fileData)): " + (System.currentTimeMillis() - start) + " ms");

      start = System.currentTimeMillis();
      for (int ii = 0; ii < 2000; ii++) {
        st.testCompressOnly(fileData);
      }
      System.out.println("Time (testCompressOnly(fileData)): " + (System.currentTimeMillis() - start) + " ms");
    } catch (Exception e) {
      System.err.println(e.toString());
      System.exit(1);
    }
  }
}
