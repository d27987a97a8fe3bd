// Stand-in for the host platform's class: a repository kept in memory, loaded from files.
package atg.adapter.gsa;

import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.content.ContentRepository;
import atg.repository.dynamic.DynamicTypeEvent;
import atg.repository.dynamic.DynamicTypeEventListener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository whose item types come from a JSON definition file and whose items come from a
 * JSON data file, both beside the component's configuration. Changes last while the program runs.
 * <p>Definition: <code>{"itemTypes": {"&lt;type&gt;": {"superType", "displayName", "displayNameResource", "description",
 * "displayNameProperty", "contextMembershipProperty", "properties": {"&lt;name&gt;": {"type", "cardinality", "itemType",
 * "repository", "values", "labels", "default", "displayName", "description", "queryable",
 * "required", "readOnly", "hidden", "editorClass", "attributes", "derived": {"firstOf": [names]} or {"notEmpty": [names]}}}}}}</code>. Data: a JSON array of items, each
 * <code>{"$type", "$id", "&lt;property&gt;": value}</code>, references given by id.
 * <p>Where a content folder is set, each file in it becomes an item of the content item type,
 * whose <code>filename</code> is the file's name and whose default content is the file.
 */
public class GSARepository extends RepositoryImpl implements MutableRepository, ContentRepository {

  private String mRepositoryName;
  private String mDefinitionFile;
  private String mDataFile;
  private String mContentFolder;
  private String mContentItemType;
  private final Map<String, GSAItemDescriptor> mDescriptors = new LinkedHashMap<>();
  /** Items by root type, then by id. */
  private final Map<GSAItemDescriptor, Map<String, GSAItem>> mItems = new LinkedHashMap<>();
  private long mNextId = 100001;
  private final List<DynamicTypeEventListener> mDynamicTypeListeners = new ArrayList<>();
  private boolean mStarted;

  @Override
  public String getRepositoryName() { return mRepositoryName; }
  public void setRepositoryName(String pRepositoryName) { mRepositoryName = pRepositoryName; }

  public String getDefinitionFile() { return mDefinitionFile; }
  public void setDefinitionFile(String pDefinitionFile) { mDefinitionFile = pDefinitionFile; }

  public String getDataFile() { return mDataFile; }
  public void setDataFile(String pDataFile) { mDataFile = pDataFile; }

  public String getContentFolder() { return mContentFolder; }
  public void setContentFolder(String pContentFolder) { mContentFolder = pContentFolder; }

  public String getContentItemType() { return mContentItemType; }
  public void setContentItemType(String pContentItemType) { mContentItemType = pContentItemType; }

  /** The file of that name beside the configuration. */
  public File getConfigurationFile(String pName) throws ServiceException {
    File file = getNucleus().getConfigurationFile(getAbsoluteName(), pName);
    if (file == null)
      throw new ServiceException("No file " + pName + " beside " + getAbsoluteName());
    return file;
  }

  /**
   * Nothing here reaches a database: unlike the platform's GSA repository, which maps XML-defined
   * item types onto SQL tables, start-up only fills the maps in memory from the configured files.
   */
  @Override
  public void doStartService() throws ServiceException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      if (mDefinitionFile != null)
        loadDefinition(mapper.readTree(getConfigurationFile(mDefinitionFile)));
      mStarted = true;
      if (mDataFile != null) {
        for (JsonNode node : mapper.readTree(getConfigurationFile(mDataFile)))
          loadItem(node);
      }
      if (mContentFolder != null) {
        GSAItemDescriptor type = descriptor(mContentItemType);
        File[] files = getConfigurationFile(mContentFolder).listFiles();
        Arrays.sort(files);
        for (File file : files) {
          if (!file.isFile())
            continue;
          GSAItem item = new GSAContentItem(this, type, file.getName().replaceFirst("\\.[^.]*$", ""), file);
          item.setPropertyValue("filename", file.getName());
          addItem(item);
        }
      }
    }
    catch (IOException | RepositoryException | ClassNotFoundException e) {
      throw new ServiceException(e);
    }
  }

  private void loadDefinition(JsonNode pDefinition) throws ClassNotFoundException {
    List<String> pending = new ArrayList<>();
    for (Iterator<String> names = pDefinition.path("itemTypes").fieldNames(); names.hasNext(); )
      pending.add(names.next());
    // A type is made once its supertype exists, so that it inherits its properties.
    while (!pending.isEmpty()) {
      for (Iterator<String> names = pending.iterator(); names.hasNext(); ) {
        String name = names.next();
        JsonNode type = pDefinition.path("itemTypes").path(name);
        String superName = type.path("superType").asText(null);
        if (superName != null && !mDescriptors.containsKey(superName))
          continue;
        GSAItemDescriptor descriptor = new GSAItemDescriptor(this, name, mDescriptors.get(superName));
        descriptor.setDisplayName(type.path("displayName").asText(null));
        descriptor.setDescription(type.path("description").asText(null));
        descriptor.setDisplayNameResource(type.path("displayNameResource").asText(null));
        for (Iterator<Map.Entry<String, JsonNode>> properties = type.path("properties").fields(); properties.hasNext(); ) {
          Map.Entry<String, JsonNode> property = properties.next();
          descriptor.addProperty(loadProperty(property.getKey(), property.getValue()));
        }
        if (type.has("displayNameProperty"))
          descriptor.setDisplayNamePropertyName(type.get("displayNameProperty").asText());
        descriptor.setContextMembershipPropertyName(type.path("contextMembershipProperty").asText(null));
        mDescriptors.put(name, descriptor);
        names.remove();
      }
    }
  }

  private RepositoryPropertyDescriptor loadProperty(String pName, JsonNode pDefinition) throws ClassNotFoundException {
    String dataType = pDefinition.path("type").asText("string");
    GSAPropertyDescriptor property = pDefinition.has("derived") ? new atg.repository.dp.DerivedPropertyDescriptor()
        : "enumerated".equals(dataType) ? new EnumPropertyDescriptor()
        : "date".equals(dataType) || "timestamp".equals(dataType) ? new DatePropertyDescriptor()
        : new GSAPropertyDescriptor();
    property.setName(pName);
    property.setDataType(dataType);
    property.setCardinality(pDefinition.path("cardinality").asText(null));
    property.setReferencedType(pDefinition.path("itemType").asText(null));
    property.setReferencedRepositoryPath(pDefinition.path("repository").asText(null));
    property.setDisplayName(pDefinition.path("displayName").asText(null));
    property.setShortDescription(pDefinition.path("description").asText(null));
    property.setQueryable(pDefinition.path("queryable").asBoolean(true));
    property.setRequired(pDefinition.path("required").asBoolean(false));
    property.setWritable(!pDefinition.path("readOnly").asBoolean(false));
    property.setHidden(pDefinition.path("hidden").asBoolean(false));
    if (pDefinition.has("editorClass"))
      property.setPropertyEditorClass(Class.forName(pDefinition.get("editorClass").asText()));
    if (pDefinition.path("derived").has("firstOf")) {
      List<String> names = new ArrayList<>();
      for (JsonNode name : pDefinition.path("derived").path("firstOf"))
        names.add(name.asText());
      property.setDerivedFrom(names);
    }
    if (pDefinition.path("derived").has("notEmpty")) {
      List<String> names = new ArrayList<>();
      for (JsonNode name : pDefinition.path("derived").path("notEmpty"))
        names.add(name.asText());
      property.setDerivedNotEmpty(names);
    }
    // A derived property is read-only unless it says otherwise; a write to it is then kept but not read.
    property.setWritable(property.isWritable() && (!property.isDerived() || pDefinition.has("readOnly")));
    for (JsonNode value : pDefinition.path("values"))
      ((EnumPropertyDescriptor) property).addEnumeratedValue(value.asText(), pDefinition.path("labels").path(value.asText()).asText(null));
    for (Iterator<Map.Entry<String, JsonNode>> attributes = pDefinition.path("attributes").fields(); attributes.hasNext(); ) {
      Map.Entry<String, JsonNode> attribute = attributes.next();
      property.setValue(attribute.getKey(), attribute.getValue().asText());
    }
    property.initTypes();
    if (pDefinition.has("default"))
      property.setDefaultValue(property.toValue(pDefinition.get("default").asText()));
    return property;
  }

  private void loadItem(JsonNode pNode) throws RepositoryException {
    GSAItemDescriptor type = descriptor(pNode.path("$type").asText());
    GSAItem item = new GSAItem(this, type, pNode.path("$id").asText());
    ObjectMapper mapper = new ObjectMapper();
    for (Iterator<Map.Entry<String, JsonNode>> fields = pNode.fields(); fields.hasNext(); ) {
      Map.Entry<String, JsonNode> field = fields.next();
      if (field.getKey().startsWith("$"))
        continue;
      GSAPropertyDescriptor property = (GSAPropertyDescriptor) type.getPropertyDescriptor(field.getKey());
      if (property == null)
        throw new RepositoryException(type + " has no property " + field.getKey());
      item.setPropertyValue(field.getKey(), property.toPropertyValue(mapper.convertValue(field.getValue(), Object.class)));
    }
    addItem(item);
  }

  /** Registers a listener told of the changes of item types once the repository runs. */
  public synchronized void addDynamicTypeChangeListeners(DynamicTypeEventListener pListener) {
    mDynamicTypeListeners.add(pListener);
  }

  synchronized void fireDynamicTypeEvent(DynamicTypeEvent pEvent) {
    if (mStarted) {
      for (DynamicTypeEventListener listener : mDynamicTypeListeners)
        listener.receiveEvent(pEvent);
    }
  }

  private GSAItemDescriptor descriptor(String pName) throws RepositoryException {
    GSAItemDescriptor descriptor = mDescriptors.get(pName);
    if (descriptor == null)
      throw new RepositoryException(mRepositoryName + " has no item type " + pName);
    return descriptor;
  }

  /** The items of a type and its subtypes, in the order they were added. */
  public synchronized List<GSAItem> getItems(GSAItemDescriptor pType) {
    List<GSAItem> items = new ArrayList<>();
    for (GSAItem item : mItems.getOrDefault(pType.getRootDescriptor(), Map.of()).values()) {
      if (item.getGSADescriptor().isTypeOf(pType))
        items.add(item);
    }
    return items;
  }

  @Override
  public synchronized RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor type = descriptor(pDescriptorName);
    GSAItem item = pId == null ? null : mItems.getOrDefault(type.getRootDescriptor(), Map.of()).get(pId);
    return item != null && item.getGSADescriptor().isTypeOf(type) ? item : null;
  }

  @Override
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return mDescriptors.get(pName);
  }

  @Override
  public String[] getItemDescriptorNames() { return mDescriptors.keySet().toArray(new String[0]); }

  @Override
  public RepositoryView getView(String pDescriptorName) throws RepositoryException {
    return descriptor(pDescriptorName).getRepositoryView();
  }

  @Override
  public String getDefaultViewName() {
    return mDescriptors.isEmpty() ? null : mDescriptors.keySet().iterator().next();
  }

  @Override
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return (MutableRepositoryItem) getItem(pId, pDescriptorName);
  }

  /**
   * Ids are counted up from 100001 and skip any already used under the type's root descriptor,
   * unlike the platform, which takes them from its id generator.
   */
  @Override
  public synchronized MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor type = descriptor(pDescriptorName);
    String id;
    do {
      id = String.valueOf(mNextId++);
    } while (mItems.getOrDefault(type.getRootDescriptor(), Map.of()).containsKey(id));
    return new GSAItem(this, type, id);
  }

  @Override
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    return new GSAItem(this, descriptor(pDescriptorName), pId);
  }

  /**
   * The item is stored at once and is seen by every later lookup, with no transaction and no
   * database insert as the platform's GSA repository would make.
   */
  @Override
  public synchronized RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = (GSAItem) pItem;
    Map<String, GSAItem> items = mItems.get(item.getGSADescriptor().getRootDescriptor());
    if (items == null) {
      items = new LinkedHashMap<>();
      mItems.put(item.getGSADescriptor().getRootDescriptor(), items);
    }
    if (items.containsKey(item.getRepositoryId()))
      throw new RepositoryException("An item with id " + item.getRepositoryId() + " exists in " + mRepositoryName);
    items.put(item.getRepositoryId(), item);
    item.setTransient(false);
    return item;
  }

  /**
   * Only checks that the item has been added, since its property values already live on the shared
   * object, whereas the platform writes the changed properties to the database here.
   */
  @Override
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    if (pItem.isTransient())
      throw new RepositoryException("Item " + pItem.getRepositoryId() + " is not in " + mRepositoryName);
  }

  @Override
  public synchronized void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    RepositoryItem item = getItem(pId, pDescriptorName);
    if (item == null)
      throw new RepositoryException("No item " + pId + " of type " + pDescriptorName + " in " + mRepositoryName);
    mItems.get(((GSAItem) item).getGSADescriptor().getRootDescriptor()).remove(pId);
    ((GSAItem) item).setTransient(true);
  }
}
