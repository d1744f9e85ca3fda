/*
 * Builds a secure event request naming the event. The user's input is attached as "user-input"
 * only when the prompt is exactly "email" and input has been set before construction.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreEventRequest extends StoreRequest {
  private final StoreEvent mEvent;
  
  
  public StoreEventRequest(StoreEvent event) {
    mEvent = event;
    setValue("event", mEvent.getIdentifier());
    String prompt = event.getPrompt();
    if (prompt != null && prompt.equals("email")) {
      String userInput = event.getUserInput();
      if (userInput != null) {
        setValue("user-input", userInput);
      }
    }
  }
  
  
  // ---- Property Methods for mEvent ---- //
  public StoreEvent getEvent() {
    return mEvent;
  }
  
  
  @Override
  protected String getCommand() {
    return "event";
  }
  
  
  @Override
  protected boolean isSecure() {
    return true;
  }
  
}
