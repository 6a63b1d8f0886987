// Stand-in for the library class d.b.a.a.d_2: one CSV row, over FastCSV's CsvRow.
package d.b.a.a;

import de.siegmar.fastcsv.reader.CsvRow;

public class d_2 {

    private final CsvRow row;

    d_2(CsvRow row) {
        this.row = row;
    }

    /** The field under the given header name. */
    public String a(String name) {
        return row.getField(name);
    }
}
