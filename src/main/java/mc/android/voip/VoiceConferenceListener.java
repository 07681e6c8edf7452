package mc.android.voip;

/**
 * Notifies listener about changes in conference state. 
 */
public interface VoiceConferenceListener {

  /**
   * Invoked when conference was successfully initialized.
   */
  public void didInitialize();

  /**
   * Invoked when we have connected to conference.
   */
  public void didConnectToConference();
  
  /**
   * Invoked when we have disconnected from conference.
   */
  public void didDisconnectFromConference();
  
  /**
   * Invoked when an error occurred in conference.
   * @param error error message
   */
  public void errorInConference(String error);
}
