// Stand-in for the host platform's class: the export dialog's tab of a type: its properties and first rows.
package atg.remote.assetmanager.transfer.service;

import atg.beans.DynamicPropertyDescriptor;
import atg.remote.assetmanager.common.service.SecurityUtils;
import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.transfer.model.AssetExport;
import atg.remote.assetmanager.transfer.model.AssetExportProperty;
import atg.remote.assetmanager.transfer.model.AssetExportPropertyInfo;
import atg.remote.assetmanager.transfer.model.AssetExportType;
import atg.remote.assetmanager.transfer.model.PreviewResult;
import atg.remote.assetmanager.transfer.model.TabExportState;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.asset.AssetResolverException;
import atg.web.util.AssetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the exportable, visible, allowed properties of a type, and shows the first rows
 * (<code>maxPreviewRows</code>) an export of chosen assets and properties would write. The
 * engine that writes the file for this tab is <code>exportEngine</code>.
 */
public class PreviewEngine extends ExportEngine {

  private List<String> mAssetTypes = new ArrayList<>();
  private List<String> mForbiddenProperties = new ArrayList<>();
  private int mMaxPreviewRows = 5;
  private ExportEngine mExportEngine;

  /** The types (<code>&lt;repository&gt;:&lt;item type&gt;</code>, subtypes included) this tab serves. */
  public List<String> getAssetTypes() { return mAssetTypes; }
  public void setAssetTypes(List<String> pAssetTypes) { mAssetTypes = pAssetTypes; }
  /** The engine that writes this tab's export file; this engine itself when none is set. */
  public ExportEngine getExportEngine() { return mExportEngine != null ? mExportEngine : this; }
  public void setExportEngine(ExportEngine pExportEngine) { mExportEngine = pExportEngine; }

  /** Whether the tab shows for a type; the base shows it. */
  public boolean showTab(AssetExportType pType, String pTypeName) throws ExportException {
    return true;
  }

  /** The tab's class, label and properties. */
  public void getTypeProperties(AssetExportType pType, TabExportState pTabExportState) throws ExportException {
    pTabExportState.setTabClassName(getTabClassName());
    pTabExportState.setDisplayName(getTabDisplayName());
    pTabExportState.setInfo(getExportProperties(pType));
  }

  /** The properties of the type that may be exported. */
  public List<AssetExportProperty> getExportProperties(AssetExportType pType) throws ExportException {
    List<AssetExportProperty> properties = new ArrayList<>();
    try {
      int colon = pType.getName().lastIndexOf(':');
      RepositoryItemDescriptor type = getRepository(pType.getName().substring(0, colon))
          .getItemDescriptor(pType.getName().substring(colon + 1));
      for (DynamicPropertyDescriptor descriptor : type.getPropertyDescriptors()) {
        if (!TransferUtils.isPropertyExportable(type, descriptor) || isPropertyForbidden(descriptor.getName(), pType.getName())
            || SecurityUtils.isInvisibleProperty(type, descriptor.getName()))
          continue;
        AssetExportProperty property = new AssetExportProperty(
            PropertyDatatypeResolver.resolveStandardPropertyDatatype(descriptor.getPropertyType()), descriptor.getName());
        property.setDisplayName(descriptor.getDisplayName());
        property.setMultiValued(descriptor.isMultiValued());
        properties.add(property);
      }
    }
    catch (RepositoryException | RuntimeException e) {
      throw new ExportException(e);
    }
    return properties;
  }

  /** True for a property this tab never offers. */
  public boolean isPropertyForbidden(String pPropertyName, String pTypeName) throws RepositoryException {
    return mForbiddenProperties.contains(pPropertyName);
  }

  /** A repository by path or name. */
  public Repository getRepository(String pNameOrPath) throws RepositoryException {
    Repository repository = ServiceUtils.getRepositoryFromNameOrPath(pNameOrPath);
    if (repository == null)
      throw new RepositoryException("No repository " + pNameOrPath);
    return repository;
  }

  /** The first rows an export of the assets with the chosen properties (an AssetExportPropertyInfo) would write. */
  public PreviewResult performPreview(String pAssetType, List<String> pAssetURIs, Object pSelectedInfo) throws ExportException {
    if (pAssetURIs == null || pAssetURIs.isEmpty())
      throw new ExportException("No assets to preview");
    List<String> names = pSelectedInfo instanceof AssetExportPropertyInfo
        ? ((AssetExportPropertyInfo) pSelectedInfo).getAssetExportProperties() : new ArrayList<>();
    try {
      initializeContext(pAssetType, names, false, null);
    }
    catch (TransferContextInitializationException e) {
      throw new ExportException(e);
    }
    PreviewResult result = new PreviewResult(pAssetType);
    try {
      for (String uri : pAssetURIs) {
        if (result.getAssets().size() >= mMaxPreviewRows)
          break;
        RepositoryItem item = AssetUtil.getRepositoryItem(uri);
        if (SecurityUtils.isInvisibleItem(item))
          continue;
        AssetExport asset = new AssetExport(uri);
        asset.addProperty(assembleAssetPropertyId(item.getRepositoryId()));
        asset.addAllProperties(assembleHorizontalAssetProperties(item, names));
        result.addAsset(asset);
      }
    }
    catch (AssetResolverException e) {
      throw new ExportException(e);
    }
    return result;
  }

  /** The "ID" cell. */
  public AssetExportProperty assembleAssetPropertyId(String pId) {
    return new AssetExportProperty(PropertyDatatypeResolver.resolveStandardPropertyDatatype(String.class), "ID", pId);
  }

  /** A cell: the property's data type and value as text, cut to the preview field length. */
  public AssetExportProperty assembleAssetProperty(String pPropertyName, Object pValue) throws RepositoryException, ExportException {
    AssetExportProperty property = new AssetExportProperty(getContext().getFormattedPropertyDatatype(pPropertyName), pPropertyName,
        propertyAsString(pValue, pPropertyName, getMaxPreviewFieldLength()));
    property.setDisplayName(getContext().getPropertyDescriptor(pPropertyName).getDisplayName());
    return property;
  }

  /** The cells of the chosen properties of an item (none for no names). */
  public List<AssetExportProperty> assembleHorizontalAssetProperties(RepositoryItem pItem, List<String> pPropertyNames) {
    List<AssetExportProperty> properties = new ArrayList<>();
    if (pPropertyNames == null)
      return properties;
    for (String name : pPropertyNames) {
      try {
        properties.add(assembleAssetProperty(name, ServiceUtils.getPropertyValue(pItem, name)));
      }
      catch (RepositoryException | ExportException e) {
        if (isLoggingError())
          logError(e);
      }
    }
    return properties;
  }
}
