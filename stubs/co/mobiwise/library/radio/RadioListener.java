/* Stand-in for the radio library's listener (co.mobiwise.library.radio): the callbacks through which RadioManager tells the app the stream's state and the notification's button presses. */
package co.mobiwise.library.radio;

public interface RadioListener {

    /** The manager is connected: it can play and receive notification buttons. */
    void onRadioConnected();

    /** A stream was asked for and is loading. */
    void onRadioLoading();

    /** The stream is prepared and playing. */
    void onRadioStarted();

    /** The stream was stopped, or it ended. */
    void onRadioStopped();

    /** The player sent metadata with the stream. */
    void onMetaDataReceived(String key, String value);

    /** The stream could not be loaded or played. */
    void onError();

    /** The user tapped the radio notification. */
    void onNotificationTap();

    /** The user pressed the notification's "next" button. */
    void onRadioNext();
}
