// Stand-in for the host platform's class: a message for the client.
package atg.remote.assetmanager.common.service;

/** A message, with the property it is about (its key) and that property's label. */
public class MessageInfo {

  private String mMessageKey;
  private String mMessageKeyDisplayName;
  private String mMessage;

  public MessageInfo() {
  }

  public MessageInfo(String pMessageKey, String pMessageKeyDisplayName, String pMessage) {
    mMessageKey = pMessageKey;
    mMessageKeyDisplayName = pMessageKeyDisplayName;
    mMessage = pMessage;
  }

  public String getMessageKey() { return mMessageKey; }
  public void setMessageKey(String pMessageKey) { mMessageKey = pMessageKey; }
  public String getMessageKeyDisplayName() { return mMessageKeyDisplayName; }
  public void setMessageKeyDisplayName(String pMessageKeyDisplayName) { mMessageKeyDisplayName = pMessageKeyDisplayName; }
  public String getMessage() { return mMessage; }
  public void setMessage(String pMessage) { mMessage = pMessage; }
}
