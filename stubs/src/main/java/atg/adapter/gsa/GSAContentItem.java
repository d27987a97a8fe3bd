// Stand-in for the host platform's class: an item whose content is a file.
package atg.adapter.gsa;

import atg.repository.content.ContentRepositoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An item made from a file of the repository's content folder; its default content is the file. */
public class GSAContentItem extends GSAItem implements ContentRepositoryItem {

  private final File mFile;

  public GSAContentItem(GSARepository pRepository, GSAItemDescriptor pDescriptor, String pId, File pFile) {
    super(pRepository, pDescriptor, pId);
    mFile = pFile;
  }

  @Override
  public InputStream getContentByKey(String pKey) throws IOException {
    return "default".equals(pKey) ? new FileInputStream(mFile) : null;
  }
}
