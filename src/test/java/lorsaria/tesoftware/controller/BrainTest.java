/*
 * Starts one program with no analyser attached and checks its idle state. It then gives the
 * program a hand-made three-point trace and checks that the table's copy menu and the Difference
 * combo both see it. Both tests share the static Brain.
 */
package lorsaria.tesoftware.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.model.TableCopyMenu;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;

/** The program starts without a unit; the table copy and the Difference combo work on its traces. */
public class BrainTest {

    static Brain brain;

    @BeforeClass
    public static void start() {
        brain = new Brain();
        // The tests read brain.gui only after construction and postInit have both run.
        brain.postInit();
    }

    @Test
    public void startsWithoutUnit() {
        assertTrue(brain.gui.window.isVisible());
        assertEquals("no unit detected", brain.gui.connectionstatus.getText());
        assertTrue(!brain.gui.go.isEnabled());
    }

    @Test
    public void tableCopyAndDifferenceShowTheTraces() throws Exception {
        Series s = new Series("load");
        for (int i = 1; i <= 3; i++)
            s.add(new DataPoint.Impedance(i, new Complex(10 * i, -i)));
        // Each change runs on the event thread and waits. This way the table has been rebuilt for
        // the selected trace and view 0 before rows 1 and 2 of column 0 are selected.
        Harness.edt(() -> brain.gui.seriesbox.addItem(s));
        Harness.edt(() -> brain.gui.seriesbox.setSelectedItem(s));
        Harness.edt(() -> brain.gui.tabledisplay.setSelectedIndex(0));
        Harness.edt(() -> brain.gui.table.setRowSelectionInterval(1, 2));
        Harness.edt(() -> brain.gui.table.setColumnSelectionInterval(0, 0));

        // The copy handler is found among the table's mouse listeners and called with a null
        // event, which actionPerformed never reads, so no popup has to be shown.
        for (MouseListener l : brain.gui.table.getMouseListeners())
            if (l instanceof TableCopyMenu)
                ((TableCopyMenu) l).actionPerformed(null);
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(brain.gui.table.getValueAt(1, 0).toString().trim() + "\n"
                + brain.gui.table.getValueAt(2, 0).toString().trim() + "\n", copied);
        // Row 1 is the point added with frequency 2, so the first column is expected to begin with
        // 2.0.
        assertTrue(copied.startsWith("2.0"));

        // Two entries are expected, the leading empty slot and this trace, so item 1 is a Series
        // and the renderer shows its name rather than None.
        assertEquals(2, brain.gui.diffsel.getItemCount());
        JLabel shown = (JLabel) brain.gui.diffsel.getRenderer().getListCellRendererComponent(
                new javax.swing.JList(), brain.gui.diffsel.getItemAt(1), 1, false, false);
        assertEquals("load", shown.getText());
    }
}
