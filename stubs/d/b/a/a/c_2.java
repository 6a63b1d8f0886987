// Stand-in for the library class d.b.a.a.c_2: a CSV reader over FastCSV's CsvReader.
package d.b.a.a;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;

import java.io.IOException;
import java.io.Reader;

public class c_2 {

    /** The first row is a header. */
    public boolean c;

    /** Reads all rows; null when there are none. */
    public a_2 a(Reader reader) throws IOException {
        CsvReader csvReader = new CsvReader();
        csvReader.setContainsHeader(c);
        CsvContainer container = csvReader.read(reader);
        return container == null ? null : new a_2(container);
    }
}
