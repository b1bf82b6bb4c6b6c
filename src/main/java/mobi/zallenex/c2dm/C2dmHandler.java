package mobi.zallenex.c2dm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Interface for custom handling of C2DM events.
 *
 */
public interface C2dmHandler {

  /**
   * Called on registration error.
   *
   * @param context
   *          the context.
   * @param errorId
   *          the error identifier.
   */
  void onRegistrationError(Context context, String errorId);

  /**
   * Called when a cloud message has been received.
   *
   * @param context
   *          the context.
   * @param intent
   *          the incoming c2dm intent.
   */
  void onMessage(Context context, Intent intent);

  /**
   * Called after a registration intent has been received, with appropriate
   * extras.
   *
   * @param context
   *          the context.
   * @param registrationId
   *          the registration identifier.
   * @throws java.io.IOException
   *           if handling the registration is not successful.
   */
  void onRegistered(Context context, String registrationId) throws IOException;

  /**
   * Called when the device has been unregistered.
   *
   * @param context
   *          the context.
   */
  void onUnregistered(Context context);

}
