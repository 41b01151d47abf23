/*
 * Accepts directories and any file whose lowercased name ends with one of a list of suffixes; the
 * description and the list may start null and be filled in later by applyDefaults.
 */
package hal8999.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter
{
  private String description;
  private String[] extensions;

  ExtensionFileFilter(String description, String[] extensions)
  {
    this.description = description;
    this.extensions = extensions;
  }

  /**
   * Fills only fields that are still null, so values given to the constructor win over these
   * defaults.
   */
  public final void applyDefaults(String description, String[] extensions)
  {
    if (this.description == null)
    {
      this.description = description;
    }

    if (this.extensions == null)
    {
      this.extensions = extensions;
    }
  }

  public final String getDescription()
  {
    return description;
  }

  public final boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return true;
    }

    String filename = f.getName().toLowerCase();

    for (int i = 0; i < extensions.length; i++)
    {
      if (filename.endsWith(extensions[i]))
      {
        return true;
      }
    }

    return false;
  }
}
