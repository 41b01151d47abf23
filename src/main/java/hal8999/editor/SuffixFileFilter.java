/*
 * Accepts directories, so the chooser can still browse, and any file whose lowercased name ends
 * with the single suffix.
 */
package hal8999.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class SuffixFileFilter extends FileFilter
{
  private String description;
  private String suffix;

  SuffixFileFilter(String description, String suffix)
  {
    this.description = description;
    this.suffix = suffix;
  }

  public final String getDescription()
  {
    return description;
  }

  public final boolean accept(File f)
  {
    if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(suffix))
    {
      return false;
    }

    return true;
  }
}
