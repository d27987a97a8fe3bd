// Stand-in for the host platform's class: sends progress messages of imports and exports to the client.
package atg.remote.assetmanager.transfer.service;

import atg.nucleus.GenericService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the messages sent during the current operation, each as it was when sent (its bean
 * properties), for the client to read with its result.
 */
public class TransferMessagingService extends GenericService {

  private final List<Object> mMessages = new ArrayList<>();
  private final ObjectMapper mMapper = new ObjectMapper();

  public void sendMessage(Object pSource, String pSubtopic, Object pPayload) {
    mMessages.add(mMapper.convertValue(pPayload, java.util.Map.class));
  }

  /** The messages sent since the last call, and forgets them. */
  public List<Object> takeMessages() {
    List<Object> messages = new ArrayList<>(mMessages);
    mMessages.clear();
    return messages;
  }
}
