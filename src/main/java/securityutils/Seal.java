/*
 * Turns bytes into a tamper-evident, time-stamped text token and back again. seal draws a fresh
 * random IV, AES-CBC encrypts the data, puts the IV in front of the ciphertext, and computes an
 * HMAC over the decimal timestamp followed by that payload; the result is base64(mac) | timestamp
 * | base64(iv + ciphertext). unseal splits on the first and last separator and checks the HMAC
 * before the age limit and before decrypting. One SecureRandom is shared by all calls for IVs and
 * cipher init. The Deflate compress and decompress helpers are separate and are not used on that
 * path.
 */
package securityutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.util.encoders.Base64Encoder;

/**
 * This class encapsulates sealed blobs (encrypted and signed opaque
 * binary data).
 *
 */
public abstract class Seal {
  /**
   * Used for both directions; the IV length read from it must not exceed BLOCK_SIZE, which holds
   * for AES's 16-byte block.
   */
  public final static String BLOCK_CIPHER = "AES/CBC/PKCS7Padding";
  public final static String HMAC_ALGORITHM = "HMACSHA256";

  /**
   * Length of the random IV that seal writes at the front of the payload and unseal splits off
   * again, so both sides must agree on it.
   */
  private final static int BLOCK_SIZE = 16;
  private final static int KEY_SIZE = 16;
  /**
   * Only presizes buffers, since base64 grows data by about 4/3; 100 input bytes get an initial
   * capacity of roughly 137, and the streams still grow if the guess is low.
   */
  private final static double BASE64_EXPANSION_RATIO = 1.37;
  /**
   * Works as a delimiter because neither the base64 alphabet nor a decimal timestamp contains '|'.
   */
  private final static String FIELD_SEPARATOR = "|";

  private final static SecureRandom SECURE_RANDOM = new SecureRandom();

  public static byte[] compress(byte[] plainText) throws IOException {
    Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
    compressor.setInput(plainText);
    compressor.finish();

    // Presized to the input length; incompressible data may need more, and the stream grows as
    // needed.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(plainText.length);
    byte[] buf = new byte[1024];
    // deflate fills at most 1024 bytes per call, so looping until finished() drains all output
    // once finish() has marked the end of input.
    while (!compressor.finished()) {
      int count = compressor.deflate(buf);
      bos.write(buf, 0, count);
    }
    compressor.end();
    bos.close();

    return bos.toByteArray();
  }

  /**
   * Inverse of compress; it throws DataFormatException on malformed input rather than returning
   * partial data.
   */
  public static byte[] decompress(byte[] compressedText) throws IOException, DataFormatException {
    Inflater decompressor = new Inflater();
    decompressor.setInput(compressedText);

    // Create an expandable byte array to hold the decompressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedText.length);

    // Decompress the data
    byte[] buf = new byte[1024];
    try {
      while (!decompressor.finished()) {
        int count = decompressor.inflate(buf);
        // Truncated input would otherwise loop forever; a finished stream, even an empty one, is whole
        if (count == 0 && !decompressor.finished() && (decompressor.needsInput() || decompressor.needsDictionary())) {
          throw new DataFormatException("truncated compressed data");
        }
        bos.write(buf, 0, count);
      }
    } finally {
      decompressor.end();
    }
    bos.close();

    // Get the decompressed data
    return bos.toByteArray();
  }

  /**
   * Handles both encryption and decryption, chosen by mode; only the first getBlockSize() bytes of
   * iv are used, so a longer array is accepted and a shorter one raises an Error.
   */
  private static byte[] encrypt(int mode, byte[] data, SecretKey key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(BLOCK_CIPHER);
    int ivLen = cipher.getBlockSize();
    if (iv.length < ivLen) {
      throw new Error("iv.length was " + iv.length + " bytes, needed " + ivLen);
    }
    AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv, 0, ivLen);
    cipher.init(mode, key, ivSpec, SECURE_RANDOM);
    // doFinal adds or strips PKCS7 padding, so on decrypt a wrong key or an altered ciphertext
    // typically fails here with a GeneralSecurityException.
    return cipher.doFinal(data);
  }

  /**
   * HMAC-SHA256 over the timestamp bytes followed by the data, so changing either one changes the
   * tag; seal and unseal must feed them in this same order.
   */
  private static byte[] sign(byte[] data, byte[] timestamp, SecretKey key) throws GeneralSecurityException {
    Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
    hmac.init(key);
    hmac.update(timestamp);
    return hmac.doFinal(data);
  }

  /**
   * Recomputes the tag and ORs the XOR of each byte pair into result, so the loop always runs to
   * the end wherever a mismatch sits; only a length difference returns early.
   */
  private static boolean signatureValid(byte[] data,
                                        byte[] timestamp,
                                        SecretKey key,
                                        byte[] expected) throws GeneralSecurityException {
    byte[] actual = sign(data, timestamp, key);
    int actualLen = actual.length;
    if (expected.length != actualLen) return false;
    int result = 0;
    for (int ii = 0; ii < actualLen; ii++) {
      result |= (expected[ii] ^ actual[ii]);
    } // Ensure that comparison always takes place
    return (0 == result);
  }

  /**
   * Decimal epoch milliseconds contain no separator characters, and unseal reads them back with
   * Long.parseLong.
   */
  private static String timestamp() {
    return Long.toString(System.currentTimeMillis());
  }

  /**
   * The encoder writes only ASCII, so toString with the platform charset yields the base64 text
   * unchanged.
   */
  protected static String base64Encode(byte[] data) throws IOException {
    Base64Encoder encoder = new Base64Encoder();
    ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.ceil(data.length * BASE64_EXPANSION_RATIO));
    encoder.encode(data, 0, data.length, bos);
    return bos.toString();
  }

  /**
   * Any Throwable during decoding, runtime ones included, becomes CorruptBlobException, so
   * malformed input reaches callers as this single checked type.
   */
  protected static byte[] base64Decode(String str) throws CorruptBlobException {
    try {
      Base64Encoder encoder = new Base64Encoder();
      ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.ceil(str.length() / BASE64_EXPANSION_RATIO));
      encoder.decode(str, bos);
      return bos.toByteArray();
    } catch (Throwable t) {
      throw new CorruptBlobException(t);
    }
  }

  /**
   * Converts raw byte[] input into an encrypted, signed, base64
   * encoded string.
   */
  public static String seal(byte[] data, SecretKey encryptionKey, SecretKey signingKey)
      throws IOException,
             GeneralSecurityException {
    // A new IV on each call means sealing the same data twice gives different ciphertext.
    byte[] iv = new byte[BLOCK_SIZE];
    SECURE_RANDOM.nextBytes(iv);

    byte[] cipherText = encrypt(Cipher.ENCRYPT_MODE, data, encryptionKey, iv);
    // Payload layout is 16 IV bytes followed by the ciphertext, and unseal relies on this to split
    // them.
    byte[] payload = new byte[iv.length + cipherText.length];
    System.arraycopy(iv, 0, payload, 0, iv.length);
    System.arraycopy(cipherText, 0, payload, iv.length, cipherText.length);

    String timestamp = timestamp();
    // The MAC covers the IV as well as the ciphertext, so changing the IV also fails verification.
    byte[] signature = sign(payload, timestamp.getBytes(), signingKey);
    return
      base64Encode(signature) +
      FIELD_SEPARATOR +
      timestamp +
      FIELD_SEPARATOR +
      base64Encode(payload);
  }

  /**
   *
   * Verifies signature validity and returns the decrypted payload.
   */
  public static byte[] unseal(String str, long expiryTimeMillis, SecretKey encryptionKey, SecretKey signingKey)
      throws CorruptBlobException {
    // With only one separator, as in "a|b", firstSep equals lastSep and the string is rejected;
    // everything between the two separators is taken as the timestamp.
    int firstSep = str.indexOf(FIELD_SEPARATOR);
    int lastSep = str.lastIndexOf(FIELD_SEPARATOR);
    if (-1 == firstSep || -1 == lastSep || firstSep == lastSep) {
      throw new CorruptBlobException("Invalid data format");
    }
    try {
      byte[] signature = base64Decode(str.substring(0, firstSep));
      String timestamp = str.substring(firstSep + 1, lastSep);
      byte[] payload = base64Decode(str.substring(lastSep + 1));

      // The timestamp is parsed and the ciphertext decrypted only after the tag matches.
      if (! signatureValid(payload, timestamp.getBytes(), signingKey, signature)) {
        throw new CorruptBlobException("failed integrity check");
      }

      // A window of 0 turns off expiry. For example, timestamp 1000 and window 1500 give expiry
      // 2500, so unsealing at 2500 passes and at 2501 fails; a negative timestamp, or a sum not
      // above the timestamp (window below zero or overflow), is also rejected.
      if (0 != expiryTimeMillis) {
        long timestampMillis = Long.parseLong(timestamp);
        long expiryMillis = timestampMillis + expiryTimeMillis;
        if (timestampMillis < 0
            || expiryMillis <= timestampMillis
            || System.currentTimeMillis() > expiryMillis) {
          throw new CorruptBlobException("data expired");
        }
      }

      // Splits the payload back into the IV and ciphertext in the layout that seal wrote.
      byte[] iv = new byte[BLOCK_SIZE];
      byte[] cipherText = new byte[payload.length - iv.length];
      System.arraycopy(payload, 0, iv, 0, iv.length);
      System.arraycopy(payload, iv.length, cipherText, 0, payload.length - iv.length);
      return encrypt(Cipher.DECRYPT_MODE, cipherText, encryptionKey, iv);
    } catch (GeneralSecurityException e) {
      throw new CorruptBlobException(e);
    }
  }
}
