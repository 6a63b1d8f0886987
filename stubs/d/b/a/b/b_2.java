// Stand-in for the library class d.b.a.b.b_2: a CSV writer over FastCSV's CsvWriter.
package d.b.a.b;

import de.siegmar.fastcsv.writer.CsvWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class b_2 {

    /** Writes the rows and closes the writer. */
    public void a(Writer writer, Collection<String[]> rows) throws IOException {
        new CsvWriter().write(writer, rows);
    }
}
