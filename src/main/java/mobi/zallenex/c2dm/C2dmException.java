package mobi.zallenex.c2dm;

import java.text.MessageFormat;

/**
 * {@link Exception} that can be thrown by the C2DM code.
 *
 */
public class C2dmException extends Exception {

  /** explicit serial version uid. */
  private static final long serialVersionUID = -4315173821797497604L;

  /**
   * Holds the Code the exception was built with, for callers to branch on.
   */
  private final Code code;

  /**
   * Creates an error message based on the code and the already formatted
   * message parameters.
   *
   * @param code
   *          the {@link Code} that describes the exception.
   * @param messageParameters
   *          the parameters used to construct the error message
   * @return the descriptive error message
   */
  private static String resolveMessage(Code code, String[] messageParameters) {
    // The parameters fill the numbered placeholders in the code's message, following MessageFormat
    // rules. For example, "{0} failed" with {"x"} gives "x failed".
    return MessageFormat.format(code.getMessage(), (Object[]) messageParameters);
  }

  /**
   * Constructs an instance of C2dmException.
   *
   * @param code
   *          the {@link Code} that describes the exception
   */
  public C2dmException(Code code) {
    super(code.getMessage());
    this.code = code;
  }

  /**
   * Constructs an instance of C2dmException.
   *
   * @param code
   *          the {@link Code} that describes the exception
   * @param messageParameters
   *          the parameters used to construct the error message
   */
  public C2dmException(Code code, String[] messageParameters) {
    // The message is formatted before it reaches super, since super must be called first.
    super(resolveMessage(code, messageParameters));
    this.code = code;
  }

  /**
   * Constructs an instance of C2dmException with the specified detail message.
   *
   * @param code
   *          the {@link Code} that describes the exception
   * @param messageParameters
   *          the parameters used to construct the error message
   * @param cause
   *          the {@link Throwable} that caused this exception to be thrown
   */
  public C2dmException(Code code, String[] messageParameters, Throwable cause) {
    super(resolveMessage(code, messageParameters), cause);
    this.code = code;
  }

  /**
   * Constructs an instance of C2dmException with the specified detail message.
   *
   * @param code
   *          the {@link Code} that describes the exception
   * @param cause
   *          the {@link Throwable} that caused this exception to be thrown
   */
  public C2dmException(Code code, Throwable cause) {
    super(code.getMessage(), cause);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }

  /**
   * Exception codes with default messages.
   *
   */
  public static enum Code {

    /**
     * The message contains no placeholders, so parameters passed with this code have no effect on
     * the text.
     */
    REGISTRATION_FAILED("Notification registration failed. "
        + "Make sure that Android Market is installed and a google account is setup");

    private String message;

    private Code(String message) {
      this.message = message;
    }

    protected String getMessage() {
      return message;
    }
  }
}
