package atg.remote.assetmanager.browse.service;

import atg.remote.assetmanager.common.service.ServiceUtils;
import atg.remote.assetmanager.editor.model.TypeDescriptor;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.content.ContentRepositoryItem;
import atg.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Static helpers that filter browse results by reading each content group's properties content.
 */
public class ContentGroupUtils 
{
	public static String CLASS_VERSION =
			  "$Id: //product/DCS-UI/version/11.2/src/classes/atg/remote/assetmanager/browse/service/ContentGroupUtils.java#3 $$Change: 1174377 $";
	

	private static String EMPTY_STRING = "";
  
	private static final String REPOSITORY_VIEW_NAME_KEY = "repositoryViewName";
	private static final String REPOSITORY_KEY = "repository";
	
	/**
	 * Returns the part of the passed in List that starts at pStartIndex and holds at most pCount
	 * items. A negative count takes the rest of the List.
	 */
	public static <T> List<T> getPage(List<T> pList, int pStartIndex, int pCount) {
		int fromIndex = Math.min(pStartIndex, pList.size());
		int toIndex = (pCount < 0) ? pList.size()
				: fromIndex + Math.min(pCount, pList.size() - fromIndex);
		return pList.subList(fromIndex, toIndex);
	}

	/**
	 * Returns a List containing all non-content items of the passed in List and the content group
	 * items whose type matches one of the filter types or is a sub-type of one.
	 */
	@SuppressWarnings("deprecation")
	public static List<RepositoryItem> filterContentGroupList(List<RepositoryItem> pList, List<String> pFilterTypes)
			throws RepositoryException, IOException {
		// A null filter means no filtering, and the same list instance comes back rather than a
		// copy. An empty filter list instead drops every content item while keeping all other
		// items.
		if (pFilterTypes == null) {
			return pList;
		}

		List<RepositoryItem> returnList = new ArrayList<RepositoryItem>();

		ContentRepositoryItem item = null;
		Properties properties = null;
		InputStream inputStream = null;

		for (RepositoryItem item1 : pList) {

			// Only content items carry a properties body. Everything else is kept as is.
			if (item1 instanceof ContentRepositoryItem) {
				
				item = (ContentRepositoryItem) item1;
				// The "default" content is loaded as properties. repositoryViewName holds the
				// group's type and repository holds its repository path.
				inputStream = item.getContentByKey("default");
				try {
				properties = new Properties();
				properties.load(inputStream);
				
				String repositoryViewName =
					properties.getProperty(REPOSITORY_VIEW_NAME_KEY);		
				
				String repositoryPath = properties.getProperty(REPOSITORY_KEY);

				for (int i = 0; i < pFilterTypes.size(); i++) {
					// A direct match ignores case, while the sub-type check below compares
					// exactly. The first match adds the item once and stops.
					if (repositoryViewName != null && repositoryViewName.equalsIgnoreCase(pFilterTypes.get(i))) {
						returnList.add(item);
						break;
					} else if (isSubTypeContentGroup(repositoryPath,
							pFilterTypes.get(i), repositoryViewName)) {
						returnList.add(item);
						break;
					} 
				}

				} finally {
				inputStream.close();
				}

			} else {
				returnList.add(item1);
			}
		}

		return returnList;
	}
	
	/**
	 * Returns a List containing all directories of the passed in List and the files
	 * whose repository view name matches one of the filter types.
	 */
	public static List<VirtualFile> filterContentGroupVirtualFileList(List<VirtualFile> pList, List<String> pFilterTypes) throws IOException {
		// Same null rule as the list above. Files need only a case-insensitive view name match.
		if (pFilterTypes == null) {
			return pList;
		}

		String name = EMPTY_STRING;
		Properties properties = null;
		InputStream inputStream = null;

		List<VirtualFile> returnList = new ArrayList<VirtualFile>();
		
			for (VirtualFile file : pList) {
				name = file.getName();

				// don't do this for directories
				if (file.isDirectory()) {
					returnList.add(file);
				} else {
					
			  // The finally block closes the stream even when loading or matching throws.
			  try {

				inputStream = file.getInputStream();
				properties = new Properties();
				properties.load(inputStream);
				
				String repositoryViewName =
					properties.getProperty(REPOSITORY_VIEW_NAME_KEY);		
				
				String repositoryPath = properties.getProperty(REPOSITORY_KEY);
				

					for (int i = 0; i < pFilterTypes.size(); i++) {
						if (repositoryViewName != null && repositoryViewName.equalsIgnoreCase(pFilterTypes.get(i))) {
							returnList.add(file);
							break;
						} 
					}

				} finally {
				 if (inputStream != null) {
				  inputStream.close();
				 }
			}
		}

	}
		return returnList;
	}
	
	
	/**
	 * Return true or false depending on whether or not the AssetType name is a sub-type of the content group type
	 * @throws RepositoryException 
	 */
	public static boolean isSubTypeContentGroup(String pRepositoryPath, String pBaseAssetType, String pContentGroupType) throws RepositoryException {
		// Any null or blank argument yields no match rather than an exception.
		if ((null == pRepositoryPath) || EMPTY_STRING.equals(pRepositoryPath.trim()) || (null == pBaseAssetType) || EMPTY_STRING.equals(pBaseAssetType.trim()) || (null == pContentGroupType) || EMPTY_STRING.equals(pContentGroupType.trim())) {
			return false;
		}
		
		// For example, path "/a/Repo" with base type "sku" gives "/a/Repo:sku".
		String assetPath = pRepositoryPath + ":" + pBaseAssetType;
		
		// True only when the content group type exactly equals one of the item types returned for
		// the base type.
		List<TypeDescriptor> assetSubTypes = ServiceUtils.getSubTypeNamesForFullType(assetPath, true);
		for (TypeDescriptor assetTypeDescriptor: assetSubTypes) {
			String assetType = assetTypeDescriptor.getItemType();
			if (null != assetType && assetType.equals(pContentGroupType)) {
				// short cut out of the loop if we find one
				return true;
			}
		}
		
		return false;
	}

}
