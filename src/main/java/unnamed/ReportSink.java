/*
 * ReportSink is a report output that can be switched on or off and accepts text and work rows.
 */
package unnamed;

import androidx.work.impl.model.WorkSpec;

public interface ReportSink {

    public boolean isEnabled();

    public void append(String text);

    public void addItems(WorkSpec... rows);
}
