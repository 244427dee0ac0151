/*
 * Non-modal dialog that lists every series in gui.data as one editable row: name, type, colour
 * swatch, colour button, visibility box and delete button. updateDialog builds seven parallel
 * arrays indexed by row, so index i in each array refers to the same series, and traces[i] holds
 * that series. One actionPerformed handles every control. It matches the event source by identity,
 * writes the change straight into the Series fields, and then refreshes the main table model and
 * chart. After deletions, only indices below trace_count are live.
 */
package lorsaria.tesoftware.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.TranslatedTableModel;
import lorsaria.tesoftware.view.GUI;

public class TraceConfigurator
    extends JDialog
    implements ActionListener
{
  GUI gui;
  Brain brain;
  JButton default_colors;
  JButton make_all_invisible;
  JButton make_all_visible;
  JPanel trace_config_panel;
  JTextField  trace_name[];
  JLabel      trace_type[];
  ColorBox    trace_color[];
  JButton     change_color[];
  JButton     delete_trace[];
  JCheckBox   trace_visibility[];
  Series traces[];
  /**
   * Number of live rows. The arrays keep their original length after a delete, so only indices
   * below this count are valid.
   */
  int trace_count;

  public TraceConfigurator(GUI gui, Brain brain)
  {
    // The dialog is a non-modal child of the main window, so the main view stays usable while it
    // is open.
    super(gui.window, "Trace Configuration", false);
    this.gui = gui;
    this.brain = brain;
    updateDialog();
  }

  public void updateDialog()
  {
    Series s;

    // The array sizes are fixed from the series list at this moment, so a series added later gets
    // no row until updateDialog runs again.
    trace_count = gui.data.size();

    traces           = new Series[trace_count];
    trace_name       = new JTextField[trace_count];
    trace_type       = new JLabel[trace_count];
    trace_color      = new ColorBox[trace_count];
    change_color     = new JButton[trace_count];
    trace_visibility = new JCheckBox[trace_count];
    delete_trace     = new JButton[trace_count];
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout gb;
    setLayout(gb = new GridBagLayout());
    c.fill       = GridBagConstraints.HORIZONTAL;
    c.weightx    = 1.0;
    c.insets     = new Insets(4, 4, 4, 4);
    c.gridwidth  = 1;
    // The three bulk buttons share the top grid row, in columns 0 to 2.
    default_colors     = handle(new JButton("Set All Default Colors"));
    make_all_visible   = handle(new JButton("Set All Visible"));
    make_all_invisible = handle(new JButton("Set All Invisible"));
    c.gridx = 0;
    gb.setConstraints(default_colors, c);
    add(default_colors);
    c.gridx = 1;
    gb.setConstraints(make_all_visible, c);
    add(make_all_visible);
    c.gridx = 2;
    gb.setConstraints(make_all_invisible, c);
    add(make_all_invisible);
    trace_config_panel = new JPanel();
    // Placing the row panel at NORTH of a BorderLayout keeps the rows at their preferred height at
    // the top, instead of spreading them over the scroll viewport.
    JPanel config_aligner = new JPanel(new BorderLayout());
    config_aligner.add(trace_config_panel, BorderLayout.NORTH);
    JScrollPane trace_config_scroller =
        new JScrollPane(config_aligner,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    c.gridx      = 0;
    // REMAINDER makes the scroller span the full width below the three buttons.
    c.gridwidth  = GridBagConstraints.REMAINDER;
    gb.setConstraints(trace_config_scroller, c);
    add(trace_config_scroller);
    trace_config_scroller.setPreferredSize(new Dimension(500, 500));
    // The inner panel gets fresh constraints and its own layout, so the row settings do not carry
    // over from the outer layout.
    c = new GridBagConstraints();
    trace_config_panel.setLayout(gb = new GridBagLayout());
    c.fill       = GridBagConstraints.HORIZONTAL;
    c.weightx    = 1.0;
    c.insets     = new Insets(4, 4, 4, 4);
    c.gridwidth  = 1;
    for (int i = 0; i < trace_count; i++)
    {
      s = gui.data.get(i);
      traces[i]           = s;
      trace_name[i]       = handle(new JTextField(s.name));
      trace_type[i]       = new JLabel(s.getTypeName());
      trace_color[i]      = new ColorBox(s.color);
      change_color[i]     = handle(new JButton("change..."));
      trace_visibility[i] = handle(new JCheckBox("Visible",
                                                 s.display));
      delete_trace[i]     = handle(new JButton("Delete"));
      c.gridx = 0;
      gb.setConstraints(trace_name[i], c);
      trace_config_panel.add(trace_name[i]);
      c.gridx = 1;
      gb.setConstraints(trace_type[i], c);
      trace_config_panel.add(trace_type[i]);
      c.gridx = 2;
      gb.setConstraints(trace_color[i], c);
      trace_config_panel.add(trace_color[i]);
      c.gridx = 3;
      gb.setConstraints(change_color[i], c);
      trace_config_panel.add(change_color[i]);
      c.gridx = 4;
      gb.setConstraints(trace_visibility[i], c);
      trace_config_panel.add(trace_visibility[i]);
      c.gridx = 5;
      gb.setConstraints(delete_trace[i], c);
      trace_config_panel.add(delete_trace[i]);
    }
    // The first pack lays out the rows at their natural size, so the panel's real size can be read
    // below.
    pack();
    Dimension d = trace_config_panel.getSize();
    // The height is capped at 500 px so long lists scroll; a panel 900 px tall is shown 500 px
    // tall with a scrollbar.
    if (d.height > 500)
      d.height = 500;
    // The width gets a 30 px margin over the rows' own width, and the second pack applies the new
    // preferred size.
    d.width += 30;
    trace_config_scroller.setPreferredSize(d);
    pack();
    setVisible(true);
  }


  /**
   * The bulk buttons are handled first and return early; any other source is looked up among the
   * row controls.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    int i;

    if (source == default_colors)
    {
      for (i = 0; i < trace_count; i++)
      {
        // Colours cycle through brain.series_colors by row index: with three colours, row 3 gets
        // colour 0 and row 4 gets colour 1.
        traces[i].color = brain.series_colors[i % brain.series_colors.length];
        trace_color[i].setColor(traces[i].color);
      }
      ((TranslatedTableModel)gui.table.getModel()).fireTableDataChanged();
      ((ChartCommon)gui.chart).update();
      return;

    } else if (source == make_all_visible)
    {
      for (i = 0; i < trace_count; i++)
      {
        traces[i].display = true;
        trace_visibility[i].setSelected(true);
      }
      // Every trace now shares one visibility state, so the main window's visibility check box is
      // set to match it.
      gui.displayseries.setSelected(true);
      ((ChartCommon)gui.chart).update();
      return;

    } else if (source == make_all_invisible)
    {
      for (i = 0; i < trace_count; i++)
      {
        traces[i].display = false;
        trace_visibility[i].setSelected(false);
      }
      gui.displayseries.setSelected(false);
      ((ChartCommon)gui.chart).update();
      return;

    }
    // These codes say which kind of row control fired; a source_type of -1 means nothing has
    // matched yet.
    final int NAME = 0;
    final int COLOR = 1;
    final int VISIBILITY = 2;
    final int DELETE = 3;
    int source_type = -1;
    int trace_index = -1;

    // This is an identity search over the live rows, and the first match fixes both the kind and
    // the row. If nothing matches, the switch does nothing, but the refresh at the end still runs.
    for (i = 0; i < trace_count; i++)
    {
      if (source == trace_name[i]) source_type = NAME;
      if (source == change_color[i]) source_type = COLOR;
      if (source == trace_visibility[i]) source_type = VISIBILITY;
      if (source == delete_trace[i]) source_type = DELETE;
      if (-1 != source_type)
      {
        trace_index = i;
        break;
      }
    }

    switch (source_type)
    {
      // A text field fires its action event on Enter, so a rename takes effect then, not on each
      // keystroke.
      case NAME:
        traces[trace_index].name = trace_name[trace_index].getText();
        break;

      case COLOR:
        // showDialog blocks until it is closed and returns null on cancel, which leaves the colour
        // unchanged.
        Color selected = JColorChooser.showDialog((JComponent)source, 
                                                  "Choose Trace Color", 
                                                  traces[trace_index].color);
        if (null != selected)
        {
          traces[trace_index].color = selected;
          trace_color[trace_index].setColor(selected);
        }
        break;

      case VISIBILITY:
        boolean visibility = trace_visibility[trace_index].isSelected();
        traces[trace_index].display = visibility;
        // The main window's visibility box shows only the trace selected there, so it is updated
        // only when that trace changes.
        if (gui.seriesbox.getSelectedItem() == traces[trace_index])
          gui.displayseries.setSelected(visibility);
        break;

      case DELETE:
        // All six widgets of the row leave the panel before the arrays close the gap.
        trace_config_panel.remove(trace_name[trace_index]);
        trace_config_panel.remove(trace_type[trace_index]);
        trace_config_panel.remove(trace_color[trace_index]);
        trace_config_panel.remove(change_color[trace_index]);
        trace_config_panel.remove(trace_visibility[trace_index]);
        trace_config_panel.remove(delete_trace[trace_index]);
        // Every later row shifts down one slot so the indices stay dense. The last old slot keeps
        // a stale duplicate, which the reduced trace_count then excludes.
        for (i = trace_index; i < trace_count - 1; i++)
        {
          trace_name[i] = trace_name[i + 1];
          trace_type[i] = trace_type[i + 1];
          trace_color[i] = trace_color[i + 1];
          change_color[i] = change_color[i + 1];
          trace_visibility[i] = trace_visibility[i + 1];
          delete_trace[i] = delete_trace[i + 1];
          traces[i] = traces[i + 1];
        }

        // Removing by index relies on row i being item i of gui.seriesbox.
        gui.seriesbox.removeItemAt(trace_index);

        trace_count--;
        // pack lays the dialog out again so the space of the removed row is released.
        pack();
        break;
    }
    ((TranslatedTableModel)gui.table.getModel()).fireTableDataChanged();
    ((ChartCommon)gui.chart).update();
  }


////////////////////////////////////////////////////////////////////////////
//                                                                        //
// ColorBox Component Class                                               //
//                                                                        //
////////////////////////////////////////////////////////////////////////////

  private class ColorBox
      extends JComponent
  {
    /**
     * Swatch colour, drawn on every paint.
     */
    Color c;

    public ColorBox(Color c)
    {
      this.c = c;
      setPreferredSize(new Dimension(80, 20));
      // Before the box is displayed, getGraphics may return null, and paint then returns without
      // drawing.
      paint(getGraphics());
    }

    public void setColor(Color c)
    {
      this.c = c;
      // Repaints at once through getGraphics instead of waiting for a repaint request.
      paint(getGraphics());
    }

    public Color getColor()
    {
      return c;
    }

    public void paint(Graphics g)
    {
      Dimension d = getSize();
      if (null == g || null == d) return;
      // The size is zero before layout, and nothing is drawn then.
      if (d.width <= 0 || d.height <= 0) return;
      g.setColor(c);
      // Both the fill and the outline use width-1 and height-1, so the black border stays inside
      // the component: an 80x20 box gets a rectangle from 0,0 to 79,19.
      g.fillRect(0, 0, d.width - 1, d.height - 1);
      g.setColor(Color.black);
      g.drawRect(0, 0, d.width - 1, d.height - 1);
    }
  }


  /**
   * Registers this dialog as the action listener of a text field, check box or button and returns
   * the argument with its own type, so a widget can be created and wired in one expression. Any
   * other type passes through without a listener.
   */
  private final <T>T handle(T c)
  {
    if (c instanceof JTextField)
      ((JTextField)c).addActionListener(this);
    if (c instanceof JCheckBox)
      ((JCheckBox)c).addActionListener(this);
    if (c instanceof JButton)
      ((JButton)c).addActionListener(this);
    return c;
  }
}
