// Stand-in for the host platform's class: a file of a virtual file system.
package atg.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file or folder, here one on disk. */
public class VirtualFile {

  private final File mFile;

  public VirtualFile(File pFile) {
    mFile = pFile;
  }

  public String getName() { return mFile.getName(); }
  public boolean isDirectory() { return mFile.isDirectory(); }
  public InputStream getInputStream() throws IOException { return new FileInputStream(mFile); }
}
