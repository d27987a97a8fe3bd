// Stand-in for the host platform's class: the property service of repository item properties.
package atg.remote.assetmanager.editor.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.multisite.SiteManager;
import atg.nucleus.GenericService;
import atg.remote.assetmanager.AssetManagerResources;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.CollectionEditorReturnState;
import atg.remote.assetmanager.editor.model.CollectionPropertyColumnState;
import atg.remote.assetmanager.editor.model.CollectionPropertyState;
import atg.remote.assetmanager.editor.model.PropertyDescriptorState;
import atg.remote.assetmanager.editor.model.PropertyState;
import atg.remote.assetmanager.editor.model.PropertyUpdate;
import atg.remote.assetmanager.editor.model.ReferenceCollectionPropertyDescriptorState;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.asset.AssetResolverException;
import atg.web.service.IconRegistry;
import atg.web.viewmapping.MappedPropertyView;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shows a property's value (the default for a new asset), converts the client's values to the
 * property's type, checks them and writes them under the update's property name. A multi-valued
 * property keeps its working values in a CollectionPropertyServiceInfo of the editor, which an
 * update with no value or their count stores; one of items shows a page of rows, one per item.
 * A new item takes the id of a <code>$id</code> update.
 */
public class RepositoryAssetPropertyServiceImpl extends GenericService implements AssetPropertyService {

  /** The name of the single column of a collection of plain values. */
  public static final String VALUE_COLUMN = "value";

  /** The name of the id in the updates of a new item. */
  private static final String ID_PROPERTY = "$id";

  /** The column types: the item's id, its display name, one of its properties. */
  public static final int COLUMN_ID = 3;
  public static final int COLUMN_DISPLAY_NAME = 4;
  public static final int COLUMN_SUB_PROPERTY = 5;

  private SiteManager mSiteManager;
  private IconRegistry mIconRegistry;
  private int mPageSize = 10;

  public SiteManager getSiteManager() { return mSiteManager; }
  public void setSiteManager(SiteManager pSiteManager) { mSiteManager = pSiteManager; }
  public IconRegistry getIconRegistry() { return mIconRegistry; }
  public void setIconRegistry(IconRegistry pIconRegistry) { mIconRegistry = pIconRegistry; }
  /** The rows of a collection property shown at once. */
  public int getPageSize() { return mPageSize; }
  public void setPageSize(int pPageSize) { mPageSize = pPageSize; }

  private static RepositoryItem assetItem(AssetEditorInfo pEditorInfo) {
    return pEditorInfo.getAssetWrapper() == null ? null : ServiceUtils.getAssetRepositoryItem(pEditorInfo.getAssetWrapper());
  }

  private static boolean isItemCollection(DynamicPropertyDescriptor pDescriptor) {
    return pDescriptor.isMultiValued() && pDescriptor.getComponentPropertyType() != null
        && RepositoryItem.class.isAssignableFrom(pDescriptor.getComponentPropertyType());
  }

  @Override
  public PropertyState createPropertyState(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDescriptor,
                                           MappedPropertyView pMappedPropertyView) {
    if (pDescriptor == null)
      return null;
    PropertyDescriptorState descriptor = createPropertyDescriptorState(pEditorInfo, pDescriptor, pMappedPropertyView);
    Object value;
    try {
      value = pEditorInfo.getAssetWrapper() != null
          ? retrievePropertyValue(assetItem(pEditorInfo), pDescriptor.getName(), pDescriptor, descriptor)
          : ServiceUtils.getDefaultValue(ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(),
              pEditorInfo.getAssetType()), pDescriptor.getName());
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
      return null;
    }
    if (!pDescriptor.isMultiValued()) {
      PropertyState state = new PropertyState();
      state.setDescriptor(descriptor);
      state.setValue(value);
      return state;
    }
    CollectionPropertyServiceInfo info = new CollectionPropertyServiceInfo();
    info.pageSize = getPageSize();
    info.propertyValue = new ArrayList<>(value instanceof Map ? ((Map<?, ?>) value).values()
        : value instanceof Collection ? (Collection<?>) value
        : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : new ArrayList<>());
    if (descriptor instanceof ReferenceCollectionPropertyDescriptorState) {
      info.collectionDescriptorInfo = (ReferenceCollectionPropertyDescriptorState) descriptor;
      info.columnInfo = info.collectionDescriptorInfo.getColumns();
    }
    else {
      CollectionPropertyColumnState column = new CollectionPropertyColumnState();
      column.setPropertyName(VALUE_COLUMN);
      column.setDisplayName(descriptor.getDisplayName());
      info.columnInfo = new ArrayList<>(List.of(column));
    }
    pEditorInfo.getAssetPropertyServiceData().put(pDescriptor.getName(), info);
    CollectionPropertyState state = new CollectionPropertyState();
    state.setDescriptor(descriptor);
    state.setSize(info.propertyValue.size());
    state.setValue(info.propertyValue.isEmpty() ? null : rows(pEditorInfo, pDescriptor.getName(), info, 0, info.pageSize));
    return state;
  }

  /** The rows [start, start + count) of a collection property. */
  private List<Object> rows(AssetEditorInfo pEditorInfo, String pPropertyName, CollectionPropertyServiceInfo pInfo,
                            int pStart, int pCount) {
    List<Object> rows = new ArrayList<>();
    int end = pCount < 0 ? pInfo.propertyValue.size() : Math.min(pInfo.propertyValue.size(), pStart + pCount);
    for (int i = Math.max(0, pStart); i < end; i++)
      rows.add(createElementState(pEditorInfo, pPropertyName, pInfo.columnInfo, i, pInfo.propertyValue.get(i), null));
    return rows;
  }

  protected PropertyDescriptorState createPropertyDescriptorState(AssetEditorInfo pEditorInfo,
                                                                  DynamicPropertyDescriptor pDescriptor,
                                                                  MappedPropertyView pMappedPropertyView) {
    PropertyDescriptorState state;
    if (isItemCollection(pDescriptor)) {
      ReferenceCollectionPropertyDescriptorState collection = new ReferenceCollectionPropertyDescriptorState();
      RepositoryItemDescriptor itemType = (RepositoryItemDescriptor) ServiceUtils.getPropertyBeanInfo(pDescriptor);
      collection.setRepositoryPath(ServiceUtils.getRepositoryPath(itemType.getRepository()));
      collection.setItemType(itemType.getItemDescriptorName());
      collection.setIsSet(Set.class.isAssignableFrom(pDescriptor.getPropertyType()));
      collection.setProhibitDuplicates(collection.getIsSet());
      collection.setSubTypes(ServiceUtils.getSubTypes(itemType, true));
      collection.setPageSize(getPageSize());
      CollectionPropertyColumnState column = new CollectionPropertyColumnState();
      column.setPropertyName("displayName");
      column.setDisplayName(AssetManagerResources.format("assetEditor.nameColumn", null));
      column.setType(COLUMN_DISPLAY_NAME);
      collection.getColumns().add(column);
      state = collection;
    }
    else
      state = new PropertyDescriptorState();
    state.setPropertyName(pDescriptor.getName());
    state.setDisplayName(pDescriptor.getDisplayName());
    state.setTypeName(pDescriptor.getPropertyType().getName());
    state.setMultiValued(pDescriptor.isMultiValued());
    if (pDescriptor instanceof RepositoryPropertyDescriptor) {
      RepositoryPropertyDescriptor property = (RepositoryPropertyDescriptor) pDescriptor;
      state.setRequired(property.isRequired());
      state.setReadOnly(!property.isWritable());
      state.setContextHelp(getContextHelp(pDescriptor.getName(), property, pMappedPropertyView, null));
    }
    if (pEditorInfo.getAssetWrapper() != null && (SecurityUtils.isReadonlyAsset(pEditorInfo.getAssetWrapper())
        || SecurityUtils.isReadonlyProperty(pEditorInfo.getAssetWrapper(), pDescriptor.getName())))
      state.setReadOnly(true);
    return state;
  }

  /** The item's value of the property. */
  protected Object retrievePropertyValue(RepositoryItem pItem, String pPropertyName, DynamicPropertyDescriptor pDescriptor,
                                         PropertyDescriptorState pDescriptorState) throws RepositoryException {
    return pItem.getPropertyValue(pPropertyName);
  }

  /** The value of a sub-property column for a row's item. */
  protected Object getSubPropertyColumnValue(RepositoryItem pItem, CollectionPropertyColumnState pColumn) {
    return pItem.getPropertyValue(pColumn.getSubPropertyName());
  }

  /**
   * One grid row: the item's id and URI and a value a column (by the column's type: its id, its
   * display name, or its sub-property); a plain value under its single column.
   */
  protected Map createElementState(AssetEditorInfo pEditorInfo, String pPropertyName,
                                   List<CollectionPropertyColumnState> pColumns, int pIndex, Object pValue, Object pKey) {
    Map<String, Object> row = new LinkedHashMap<>();
    if (!(pValue instanceof RepositoryItem)) {
      row.put(pColumns.isEmpty() ? VALUE_COLUMN : pColumns.get(0).getPropertyName(), pValue);
      return row;
    }
    RepositoryItem item = (RepositoryItem) pValue;
    row.put("id", item.getRepositoryId());
    try {
      row.put("uri", atg.service.asset.AssetUtils.createAssetURI(item));
    }
    catch (AssetResolverException e) {
      row.put("uri", null);
    }
    for (CollectionPropertyColumnState column : pColumns)
      row.put(column.getPropertyName(), column.getType() == COLUMN_ID ? item.getRepositoryId()
          : column.getType() == COLUMN_DISPLAY_NAME || column.getSubPropertyName() == null ? item.getItemDisplayName()
          : getSubPropertyColumnValue(item, column));
    return row;
  }

  /**
   * Inserts the items of one URI or of several (a String[]) into the working values at an index
   * (-1: at the end), and gives back the visible rows.
   */
  public CollectionEditorReturnState addCollectionPropertyValue(AssetEditorInfo pEditorInfo, String pPropertyName,
                                                                int pIndex, String pMapKey, Object pValue,
                                                                boolean pIsCreate, int pFirstVisibleIndex,
                                                                int pNumVisibleRows) {
    CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(pPropertyName);
    String[] uris = pValue instanceof String[] ? (String[]) pValue : new String[] {(String) pValue};
    int index = pIndex < 0 || pIndex > info.propertyValue.size() ? info.propertyValue.size() : pIndex;
    for (String uri : uris) {
      try {
        RepositoryItem item = ServiceUtils.getAssetRepositoryItem(ServiceUtils.getAsset(uri));
        if (info.collectionDescriptorInfo != null && info.collectionDescriptorInfo.isProhibitDuplicates()
            && info.propertyValue.contains(item))
          continue;
        info.propertyValue.add(index++, item);
      }
      catch (AssetResolverException e) {
        pEditorInfo.getAssetService().addError(pPropertyName, e.getMessage());
      }
    }
    CollectionEditorReturnState state = new CollectionEditorReturnState();
    state.setRows(rows(pEditorInfo, pPropertyName, info, pFirstVisibleIndex, pNumVisibleRows));
    state.setSize(info.propertyValue.size());
    return state;
  }

  /** Whether the value at the index may leave the collection; the base allows it. */
  protected boolean validateItemRemovalFromCollection(AssetEditorInfo pEditorInfo, CollectionPropertyServiceInfo pInfo,
                                                      int pIndex) {
    return true;
  }

  /** Removes the value at an index of the working values, when allowed, and gives back the visible rows. */
  public CollectionEditorReturnState removeCollectionPropertyValue(AssetEditorInfo pEditorInfo, String pPropertyName,
                                                                   int pIndex, int pFirstVisibleIndex, int pNumVisibleRows) {
    CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(pPropertyName);
    if (validateItemRemovalFromCollection(pEditorInfo, info, pIndex))
      info.propertyValue.remove(pIndex);
    CollectionEditorReturnState state = new CollectionEditorReturnState();
    state.setRows(rows(pEditorInfo, pPropertyName, info, pFirstVisibleIndex, pNumVisibleRows));
    state.setSize(info.propertyValue.size());
    return state;
  }

  protected DynamicPropertyDescriptor getPropertyDescriptor(AssetEditorInfo pEditorInfo, RepositoryItemDescriptor pType,
                                                            String pPropertyName) throws RepositoryException {
    DynamicPropertyDescriptor descriptor = pType.getPropertyDescriptor(pPropertyName);
    if (descriptor == null)
      throw new RepositoryException("No property " + pPropertyName + " in " + pType.getItemDescriptorName());
    return descriptor;
  }

  /** The item to change: the new transient item, or the stored item fetched for update. */
  protected Object getAssetForUpdate(AssetEditorInfo pEditorInfo) {
    RepositoryItem item = assetItem(pEditorInfo);
    if (item == null || item.isTransient())
      return item;
    try {
      return ((MutableRepository) item.getRepository()).getItemForUpdate(item.getRepositoryId(),
          item.getItemDescriptor().getItemDescriptorName());
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
      return item;
    }
  }

  /** A name of a value class for messages, e.g. "number". */
  public String getUserFriendlyTypeName(Class pClass) {
    return AssetManagerResources.format("assetEditor.typeName." + pClass.getSimpleName(), null);
  }

  /** The help text of a property: its description. */
  protected String getContextHelp(String pPropertyName, RepositoryPropertyDescriptor pDescriptor,
                                  MappedPropertyView pMappedPropertyView, Object pCurrentValue) {
    return pDescriptor == null ? null : pDescriptor.getShortDescription();
  }

  /** The property type of an update's property on the edited asset. */
  private DynamicPropertyDescriptor descriptor(AssetEditorInfo pEditorInfo, String pPropertyName) throws RepositoryException {
    return getPropertyDescriptor(pEditorInfo, ServiceUtils.getItemDescriptor(pEditorInfo.getAssetContainerPath(),
        pEditorInfo.getAssetType()), pPropertyName);
  }

  /**
   * The value to store for an update: converted, or the working values of a collection when the
   * update gives none or their count.
   */
  private Object newValue(AssetEditorInfo pEditorInfo, DynamicPropertyDescriptor pDescriptor, PropertyUpdate pUpdate) {
    CollectionPropertyServiceInfo info = (CollectionPropertyServiceInfo) pEditorInfo.getAssetPropertyServiceData().get(pUpdate.getPropertyName());
    if (!pDescriptor.isMultiValued() || info == null
        || (pUpdate.getPropertyValue() != null && !(pUpdate.getPropertyValue() instanceof Number)))
      return convertValue(pUpdate.getPropertyValue(), pDescriptor.getPropertyType());
    return convertValue(info.propertyValue, pDescriptor.getPropertyType());
  }

  /** Checks that the value converts to the property's type and that the property may be written. */
  @Override
  public void validatePropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
    if (ID_PROPERTY.equals(pUpdate.getPropertyName())) {
      validateId(pEditorInfo, pUpdate);
      return;
    }
    try {
      DynamicPropertyDescriptor descriptor = descriptor(pEditorInfo, pUpdate.getPropertyName());
      if (descriptor instanceof RepositoryPropertyDescriptor && !((RepositoryPropertyDescriptor) descriptor).isWritable()) {
        pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(),
            AssetManagerResources.format("assetEditor.readOnlyProperty", descriptor.getDisplayName(), null));
        return;
      }
      try {
        // A map for a property of another type is a composite editor's value, for its service to check.
        if (!(pUpdate.getPropertyValue() instanceof Map) || Map.class.isAssignableFrom(descriptor.getPropertyType()))
          newValue(pEditorInfo, descriptor, pUpdate);
      }
      catch (IllegalArgumentException e) {
        pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), descriptor.getDisplayName(),
            AssetManagerResources.format("assetEditor.invalidValue", descriptor.getDisplayName(),
                getUserFriendlyTypeName(descriptor.isMultiValued() ? descriptor.getComponentPropertyType()
                    : descriptor.getPropertyType()), null));
        return;
      }
      validateItemPropertyUpdate(pEditorInfo, assetItem(pEditorInfo), pUpdate);
    }
    catch (RepositoryException e) {
      pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), e.getMessage());
    }
  }

  /** The id of an update, trimmed; empty for none. */
  private static String id(PropertyUpdate pUpdate) {
    return pUpdate.getPropertyValue() == null ? "" : pUpdate.getPropertyValue().toString().trim();
  }

  /** Only a new item takes an id, which must be given and must not be another item's of its type. */
  private void validateId(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
    RepositoryItem item = assetItem(pEditorInfo);
    AssetService service = pEditorInfo.getAssetService();
    try {
      if (item == null || !item.isTransient())
        service.addError(ID_PROPERTY, AssetManagerResources.format("assetEditor.readOnlyProperty",
            AssetManagerResources.format("assetEditor.idLabel", null), null));
      else if (id(pUpdate).isEmpty())
        service.addError(ID_PROPERTY, AssetManagerResources.format("assetEditor.emptyId", null));
      else if (item.getRepository().getItem(id(pUpdate), pEditorInfo.getAssetType()) != null)
        service.addError(ID_PROPERTY, AssetManagerResources.format("assetEditor.takenId", id(pUpdate), null));
    }
    catch (RepositoryException e) {
      service.addError(ID_PROPERTY, e.getMessage());
    }
  }

  /** Rules of the item on the new value; the base has none. */
  protected void validateItemPropertyUpdate(AssetEditorInfo pEditorInfo, RepositoryItem pItem, PropertyUpdate pUpdate) {
  }

  @Override
  public boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
    return isModifiedPropertyUpdate(pEditorInfo, assetItem(pEditorInfo), pUpdate);
  }

  /** True when the new value differs from the item's (a value that does not convert counts as a change). */
  protected boolean isModifiedPropertyUpdate(AssetEditorInfo pEditorInfo, RepositoryItem pItem, PropertyUpdate pUpdate) {
    if (ID_PROPERTY.equals(pUpdate.getPropertyName()))
      return pItem == null || !id(pUpdate).equals(pItem.getRepositoryId());
    try {
      Object value = newValue(pEditorInfo, descriptor(pEditorInfo, pUpdate.getPropertyName()), pUpdate);
      return pItem == null || pItem.isTransient() || !Objects.equals(value, pItem.getPropertyValue(pUpdate.getPropertyName()));
    }
    catch (RepositoryException | IllegalArgumentException e) {
      return true;
    }
  }

  @Override
  public void applyPropertyUpdate(AssetEditorInfo pEditorInfo, PropertyUpdate pUpdate) {
    if (ID_PROPERTY.equals(pUpdate.getPropertyName())) {
      ((atg.adapter.gsa.GSAItem) getAssetForUpdate(pEditorInfo)).setRepositoryId(id(pUpdate));
      return;
    }
    try {
      Object value = newValue(pEditorInfo, descriptor(pEditorInfo, pUpdate.getPropertyName()), pUpdate);
      ((atg.repository.MutableRepositoryItem) getAssetForUpdate(pEditorInfo)).setPropertyValue(pUpdate.getPropertyName(), value);
    }
    catch (RepositoryException | IllegalArgumentException e) {
      pEditorInfo.getAssetService().addError(pUpdate.getPropertyName(), e.getMessage());
    }
  }

  /**
   * A client value as a value of the class: text, numbers and booleans convert to each other,
   * text and numbers (milliseconds) to dates, asset URIs to items, collections and arrays
   * element by element. IllegalArgumentException when it does not convert.
   */
  protected Object convertValue(Object pValue, Class pClass) {
    if (pValue == null || pClass == null || pClass == Object.class)
      return pValue;
    if (Collection.class.isAssignableFrom(pClass) || pClass.isArray()) {
      Collection<?> values = pValue instanceof Collection ? (Collection<?>) pValue
          : pValue instanceof Object[] ? java.util.Arrays.asList((Object[]) pValue) : List.of(pValue);
      Class element = pClass.isArray() ? pClass.getComponentType() : Object.class;
      Collection<Object> converted = Set.class.isAssignableFrom(pClass) ? new LinkedHashSet<>() : new ArrayList<>();
      for (Object value : values)
        converted.add(value instanceof String && ((String) value).startsWith(atg.service.asset.AssetUtils.URI_PREFIX)
            ? convertValue(value, RepositoryItem.class) : convertValue(value, element));
      if (!pClass.isArray())
        return converted;
      Object array = Array.newInstance(element, converted.size());
      int i = 0;
      for (Object value : converted)
        Array.set(array, i++, value);
      return array;
    }
    if (Date.class.isAssignableFrom(pClass) && pValue instanceof Date)
      return pValue instanceof Timestamp ? pValue : new Timestamp(((Date) pValue).getTime());
    if (pClass.isInstance(pValue))
      return pValue;
    try {
      String text = pValue.toString().trim();
      if (RepositoryItem.class.isAssignableFrom(pClass))
        return ServiceUtils.getAssetRepositoryItem(ServiceUtils.getAsset(text));
      if (Date.class.isAssignableFrom(pClass))
        return pValue instanceof Number ? new Timestamp(((Number) pValue).longValue())
            : Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
      if (pClass == Boolean.class || pClass == boolean.class) {
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
          throw new IllegalArgumentException(text);
        return Boolean.valueOf(text);
      }
      if (pClass == String.class)
        return text;
      BigDecimal number = new BigDecimal(text);
      if (pClass == Integer.class || pClass == int.class) return number.intValueExact();
      if (pClass == Long.class || pClass == long.class) return number.longValueExact();
      if (pClass == Short.class || pClass == short.class) return number.shortValueExact();
      if (pClass == Double.class || pClass == double.class) return number.doubleValue();
      if (pClass == Float.class || pClass == float.class) return number.floatValue();
    }
    catch (AssetResolverException | ArithmeticException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Cannot convert " + pValue + " to " + pClass.getSimpleName(), e);
    }
    throw new IllegalArgumentException("Cannot convert " + pValue + " to " + pClass.getSimpleName());
  }
}
