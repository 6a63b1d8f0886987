// Stand-in for the library class d.b.a.a.a_2: the rows a CSV reader read, over FastCSV's
// CsvContainer.
package d.b.a.a;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvRow;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** The rows, header excluded. */
    public final List<d_2> a = new ArrayList<>();

    a_2(CsvContainer container) {
        for (CsvRow row : container.getRows()) {
            a.add(new d_2(row));
        }
    }

    /** The row count. */
    public int a() {
        return a.size();
    }
}
