/*
 * Checked exception that Seal throws when a sealed string is malformed, tampered with, expired or
 * cannot be decrypted.
 */
package securityutils;

public class CorruptBlobException extends Exception {
  public static final long serialVersionUID = 0;

  public CorruptBlobException(String msg) {
    super(msg);
  }

  public CorruptBlobException(Throwable cause) {
    super(cause);
  }
}
