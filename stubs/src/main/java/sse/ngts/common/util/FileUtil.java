// Stand-in for the outside utility library: replacement written for this project.
package sse.ngts.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FileUtil {
  /** Writes a line per row, its fields joined by '|', a null field empty. */
  public static void write(List<List<?>> rows, String file, boolean append) throws IOException {
    File parent = new File(file).getAbsoluteFile().getParentFile();
    parent.mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
      for (List<?> row : rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
          sb.append(i > 0 ? "|" : "").append(row.get(i) == null ? "" : row.get(i));
        }
        w.write(sb.append(System.lineSeparator()).toString());
      }
    }
  }
}
