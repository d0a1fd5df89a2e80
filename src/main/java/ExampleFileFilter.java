/*
 * Filters a Swing file chooser by extension. addExtension stores lower-cased extensions, accept
 * lets every folder through and compares the text after a file's last dot against the stored
 * extensions regardless of case, and getDescription shows the description followed by the list of
 * patterns.
 */
import java.io.File;
import java.util.Vector;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders and files with one of its extensions, in any case.
 */
public class ExampleFileFilter extends FileFilter {
  private Vector extensions = new Vector();
  private String description = "";

  public void addExtension(String ext) {
    extensions.add(ext.toLowerCase());
  }

  public void setDescription(String d) {
    description = d;
  }

  public boolean accept(File f) {
    if (f.isDirectory()) return true;
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // A name with no dot is refused, and "a.tar.gz" is tested only as "gz".
    return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
  }

  public String getDescription() {
    // For example, description "Movies" with extension "amv" gives "Movies (*.amv)".
    StringBuffer sb = new StringBuffer(description).append(" (");
    for (int i = 0; i < extensions.size(); i++) {
      if (i > 0) sb.append(", ");
      sb.append("*.").append(extensions.get(i));
    }
    return sb.append(")").toString();
  }
}
