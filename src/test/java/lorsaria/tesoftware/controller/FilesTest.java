/*
 * Drives the File and Table menus as a user would and answers the dialogs they open through
 * Harness. Each test starts from a new temporary directory and an empty document with no filename.
 * It adds seven traces of one point kind each and checks that saving, opening, appending and the
 * table views bring back their names, points and per-trace flags. Items that open a modal dialog
 * are clicked without waiting, and the dialog is then answered from the test thread.
 */
package lorsaria.tesoftware.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.QuotedFieldTokenizer;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

/** File menu (New, Open, Append, Save, Save As) and the Table menu. */
public class FilesTest {

    static Brain brain;
    static GUI gui;
    File dir;

    @BeforeClass
    public static void start() {
        brain = new Brain();
        gui = brain.gui;
        brain.postInit();
    }

    @Before
    public void clear() throws Exception {
        // Each test gets a new temporary directory, so names such as a.csv never meet a file left
        // by an earlier test.
        dir = Files.createTempDirectory("files").toFile();
        Harness.press(gui.menu_new);
        // New empties the traces, and clearing the filename makes the next Save open a chooser
        // instead of writing to the previous test's file.
        gui.filename = null;
    }

    /**
     * Builds one point of each kind, with values exact in binary (1.5, -2.25, -0.125, 0.5, -40.25,
     * 0.75, 12.5), so writing and reading give the same file string.
     */
    static List<DataPoint> points() {
        List<DataPoint> p = new ArrayList<>();
        Complex a = new Complex(1.5, -2.25), b = new Complex(-0.125, 0.5);
        p.add(new DataPoint.Impedance(1.5, a));
        p.add(new DataPoint.Reflection(2.5, b));
        p.add(new DataPoint.Transmission(3.5, a));
        p.add(new DataPoint.SParameters(4.5, a, b, b, a));
        p.add(new DataPoint.Spectrum(5.5, -40.25));
        p.add(new DataPoint.TDR(6.5, 0.75));
        p.add(new DataPoint.Phase(7.5, 12.5));
        return p;
    }

    /**
     * Each trace holds its point twice. Trace 1 is hidden and trace 2 carries a calibration type,
     * so their header lines are written and read as well; gui.data is expected to list the traces
     * in the order they were added.
     */
    void addTraces() throws Exception {
        List<DataPoint> p = points();
        for (int i = 0; i < p.size(); i++) {
            Series s = new Series("trace " + i);
            s.add(p.get(i));
            s.add(p.get(i));
            Harness.edt(() -> gui.seriesbox.addItem(s));
        }
        gui.data.get(1).display = false;
        gui.data.get(2).caltype = "SOLT";
    }

    void save(File f) throws Exception {
        // Save opens a chooser and would block, so it is clicked without waiting; the wait then
        // holds until the file exists and the title begins with its name and " - ".
        Harness.click(gui.menu_save);
        Harness.choose(f);
        assertTrue(Harness.waitFor(() -> gui.filename != null && new File(gui.filename).exists()
                && gui.window.getTitle().startsWith(new File(gui.filename).getName() + " - "), 5000));
    }

    void open(JMenuItem item, File f) throws Exception {
        int before = gui.data.size();
        Harness.click(item);
        Harness.choose(f);
        // Loading can finish after the chooser closes. The wait ends once the count changes, but
        // it ends at once whenever the list is empty, for example when opening into an empty
        // document, and the 300 ms pause then gives the read time to finish.
        assertTrue(Harness.waitFor(() -> gui.data.size() != before || gui.data.isEmpty(), 5000));
        Thread.sleep(300);
    }

    /**
     * Compares the seven traces from index from with points(). It checks names, two points each,
     * the second point's file string, and the hidden and SOLT flags that addTraces set.
     */
    void assertTraces(int from) {
        List<DataPoint> p = points();
        for (int i = 0; i < p.size(); i++) {
            Series s = gui.data.get(from + i);
            assertEquals("trace " + i, s.name);
            assertEquals(2, s.size());
            assertEquals(p.get(i).toFileString(), s.get(1).toFileString());
        }
        assertTrue(!gui.data.get(from + 1).display);
        assertEquals("SOLT", gui.data.get(from + 2).caltype);
    }

    @Test
    public void saveThenOpenGivesTheTracesBack() throws Exception {
        // The test runs twice, with Quoted off and then on. The option is pressed only when it
        // differs, and the press after the loop turns it off again.
        for (boolean quoted : new boolean[] {false, true}) {
            if (quoted != gui.menu_quoted.isSelected()) Harness.press(gui.menu_quoted);
            // clear() runs again so each pass begins with an empty document and no filename.
            clear();
            addTraces();
            File f = new File(dir, "round");
            save(f);
            // The chooser was given a name without an extension, and Save is expected to add .csv.
            File saved = new File(f.getPath() + ".csv");
            // The frequency 1.5, written with six decimals, appears in quotes only in quoted mode.
            assertEquals(quoted, new String(Files.readAllBytes(saved.toPath())).contains("\"1.500000\""));
            Harness.press(gui.menu_new);
            assertEquals(0, gui.data.size());
            open(gui.menu_open, saved);
            assertEquals(7, gui.data.size());
            assertTraces(0);
        }
        Harness.press(gui.menu_quoted);
    }

    @Test
    public void appendAddsToTheLoadedTraces() throws Exception {
        addTraces();
        File f = new File(dir, "a.csv");
        save(f);
        open(gui.menu_append, f);
        // Append keeps the seven loaded traces and adds the file's seven after them, so the copies
        // sit at indices 7 to 13.
        assertEquals(14, gui.data.size());
        assertTraces(7);
    }

    @Test
    public void saveAsAsksBeforeOverwriting() throws Exception {
        addTraces();
        File f = new File(dir, "b.csv");
        save(f);
        Harness.click(gui.menu_saveas);
        Harness.choose(f);
        // Choosing the file Save just wrote makes Save As ask before overwriting, and answering No
        // keeps the file.
        assertEquals("Do you want to overwrite this file?", Harness.answer(JOptionPane.NO_OPTION));
        // Closing the question keeps the file as well.
        byte[] kept = Files.readAllBytes(f.toPath());
        // The extra trace makes a new save differ from the kept bytes, so an unchanged file shows
        // that closing the question wrote nothing.
        Harness.edt(() -> gui.seriesbox.addItem(new Series("extra")));
        Harness.click(gui.menu_save);
        Harness.answer(JOptionPane.CLOSED_OPTION);
        Thread.sleep(300);
        assertEquals(new String(kept), new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void aFailedSaveIsReported() throws Exception {
        addTraces();
        File full = new File(dir, "full.csv"); // a disk with no room left
        // On Linux every write to /dev/full fails with no space left, so the save through this
        // link fails.
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        gui.filename = full.getPath();
        Harness.click(gui.menu_save);
        // Saving to an existing filename asks first, and Yes lets the write reach the failing
        // device.
        Harness.answer(JOptionPane.YES_OPTION);
        assertEquals("Could not save the file", Harness.answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void headersBeforeTheirTraceAreSkippedAndBrokenFilesReported() throws Exception {
        File f = new File(dir, "order.csv");
        // The three headers before new_trace have no trace yet and are expected to be skipped. The
        // bad colour after the first point is expected to end the read with an error, so the 2.0
        // line is never added.
        try (PrintStream ps = new PrintStream(f)) {
            ps.println("#: trace_color = 0xFF0000");
            ps.println("#: invisible");
            ps.println("#: new_annotation = 0,0,1.0,2.0,\"no translator\"");
            ps.println("#: new_trace = kept");
            ps.println("1.0,50,90");
            ps.println("#: trace_color = not a colour");
            ps.println("2.0,50,90");
        }
        open(gui.menu_open, f);
        assertEquals("Could not read the whole file", Harness.answer(JOptionPane.OK_OPTION));
        assertEquals(1, gui.data.size());
        Series s = gui.data.get(0);
        assertEquals("kept", s.name);
        assertEquals(1, s.size());
        // invisible came before the trace, so it was not applied.
        assertTrue(s.display);
    }

    @Test
    public void fieldsAreCountedAsTheyAreRead() {
        // A trailing comma adds no empty field, and the quoted field keeps its quotes. countTokens
        // falls as tokens are taken, and nextToken gives null once none are left.
        QuotedFieldTokenizer t = new QuotedFieldTokenizer("1,\"a,b\",");
        assertEquals(2, t.countTokens());
        assertEquals("1", t.nextToken());
        assertEquals("\"a,b\"", t.nextToken());
        assertEquals(0, t.countTokens());
        assertNull(t.nextToken());
    }

    @Test
    public void malformedLinesAreSkipped() throws Exception {
        File f = new File(dir, "bad.csv");
        try (PrintStream ps = new PrintStream(f)) {
            ps.println("#: new_trace = old");
            ps.println("1.0,50,90");           // no data_type: magnitude, angle in degrees
            ps.println("not,a,number");
            ps.println("#: data_type = Reflection");
            ps.println("2.0,0.5");              // too few fields
            ps.println("3.0,0.5,-0.5");
        }
        open(gui.menu_open, f);
        Series s = gui.data.get(0);
        // The non-numeric line and the two-field line are dropped, leaving the points at 1.0 and
        // 3.0.
        assertEquals(2, s.size());
        DataPoint.Impedance z = (DataPoint.Impedance) s.get(0);
        // Magnitude 50 at 90 degrees converts to 0 + 50j.
        assertEquals(0, z.z.r, 1e-9);
        assertEquals(50, z.z.i, 1e-9);
        assertTrue(s.get(1) instanceof DataPoint.Reflection);
    }

    @Test
    public void everyTableViewShowsTheTrace() throws Exception {
        addTraces();
        // For each trace, every Table item the menu enables is pressed. Its view is expected to
        // show one leading column plus cnum times rnum values, both points as rows, and no null
        // cell in the second row.
        for (int i = 0; i < gui.data.size(); i++) {
            Series shown = gui.data.get(i);
            Harness.edt(() -> {
                gui.seriesbox.setSelectedItem(shown);
                // The Table menu's enabled items are refreshed for the newly selected trace, since
                // disabled items are skipped below.
                brain.updateDropDownMenus();
            });
            for (int j = 0; j < gui.tablemenu.getItemCount(); j++) {
                JMenuItem item = gui.tablemenu.getItem(j);
                if (!item.isEnabled()) continue;
                Harness.press(item);
                Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
                assertEquals(item.getText(), tr.title());
                assertEquals(1 + tr.cnum() * tr.rnum(), gui.table.getColumnCount());
                assertEquals(2, gui.table.getRowCount());
                for (int c = 0; c < gui.table.getColumnCount(); c++)
                    assertTrue(gui.table.getValueAt(1, c) != null);
            }
        }
    }
}
