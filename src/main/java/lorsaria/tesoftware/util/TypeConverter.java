/*
 * Non-modal dialog that turns an impedance trace into a reflection trace, or the reverse, using a
 * reference impedance typed by the user. The trace list holds only the non-empty series from
 * gui.data whose first point is an impedance or reflection point. Picking a trace refreshes the
 * source and result type labels. Convert validates z0 and the selection, builds a new Series point
 * by point, and adds it to the main window's series selector as the selected item.
 */
package lorsaria.tesoftware.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class TypeConverter
  extends JDialog
  implements ActionListener
{
  SerialInterface si;
  Brain brain;
  GUI gui;
  JComboBox series;
  JLabel    series_type;
  JLabel    result_type;
  JTextField conversion_z0;
  JButton convert_button;
  Series out = null;
  
  public TypeConverter(GUI gui, Brain brain, SerialInterface si)
  {
    super(gui.window, "Type Converter", false);
    this.gui = gui;
    this.brain = brain;
    this.si = si;
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout gb;
    setLayout(gb = new GridBagLayout());
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.insets = new Insets(4,4,4,4);
    JLabel lb = new JLabel("Trace");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    series = new JComboBox();
    series.setSelectedItem(null);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(series,c);
    add(series);
    lb = new JLabel("Type");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    series_type = new JLabel("None Selected");
    series_type.setEnabled(false);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(series_type,c);
    add(series_type);
    lb = new JLabel("Result Type");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    result_type = new JLabel("None Selected");
    result_type.setEnabled(false);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(result_type,c);
    add(result_type);
    lb = new JLabel("Current Z0");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    // The field starts with the main window's current Z0 text as a separate field, so edits here
    // are read only by this dialog.
    conversion_z0 = new JTextField(gui.z0.getText(), 8);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(conversion_z0,c);
    add(conversion_z0);
    convert_button = new JButton("Convert");
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(convert_button,c);
    add(convert_button);
    pack();
    Dimension d = getSize();
    d.width = 200;
    setPreferredSize(d);
    pack();
    setVisible(true);
    // The listeners are attached before fillSeries. When the first item is added, JComboBox
    // selects it automatically and fires an action event, which fills in the type labels.
    series.addActionListener(this);
    convert_button.addActionListener(this);
    fillSeries();
  }
  
  
  private void fillSeries()
  {
    Object selected = gui.seriesbox.getSelectedItem();
    for (Series s: gui.data)
    {
      // Empty series are skipped because the kind of a series is judged from point 0 alone.
      if (s.isEmpty())
        continue;
      if (s.get(0) instanceof DataPoint.Impedance)
        series.addItem(s);
      if (s.get(0) instanceof DataPoint.Reflection)
        series.addItem(s);
      // Preselects the trace already chosen in the main window's selector.
      if (s == selected)
        series.setSelectedItem(s);
    }
  }
  
  
  private void updateSeriesTypeDisplay()
  {
    Object o = series.getSelectedItem();
    if ( ! (o instanceof Series))
    {
      series_type.setText("None Selected");
      series_type.setEnabled(false);
      result_type.setText("None Selected");
      result_type.setEnabled(false);
      return;
    }
    String series_type_name = ((Series)o).getTypeName();
    series_type.setText(series_type_name);
    series_type.setEnabled(true);
    // Each type name maps to the other; any other name shows Unknown.
    if (series_type_name.equals("Reflection"))
      result_type.setText("Impedance");
    else
      if (series_type_name.equals("Impedance"))
        result_type.setText("Reflection");
      else
        result_type.setText("Unknown");
    result_type.setEnabled(true);
  }
  
  private void performConversion()
  {
    double z0 = Misc.parseD(conversion_z0.getText());
    // z0 is accepted from 1.0 to 1000 inclusive. NaN fails both comparisons, so it needs its own
    // test.
    if (1.0  > z0 ||
        1000 < z0 ||
        Double.isNaN(z0))
    {
      JOptionPane.showMessageDialog(gui.window,
                                    "z0 must be a valid number" +
                                    " between 1.0 and 1000.0",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    Series s = (Series)series.getSelectedItem();
    // A null selection fails the instanceof test and reaches this error.
    if ( ! (s instanceof Series))
    {
      JOptionPane.showMessageDialog(gui.window,
                                    "A trace must be selected",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    Series sn = new Series(s.name + " converted");
    // Each point is converted according to its own type, so a mixed series gives a mixed result,
    // and points of any other type are dropped.
    for (DataPoint dp : s)
    {
      if (dp instanceof DataPoint.Impedance)
      {
        Complex z = ((DataPoint.Impedance)dp).z;
        double f = ((DataPoint.Impedance)dp).f;
        // The reflection coefficient is (z - z0)/(z + z0); for example, z = 100 and z0 = 50 give
        // 50/150 = 0.333.
        Complex g = z.sub(z0).div(z.add(z0));
        sn.add(new DataPoint.Reflection(f,g));
      }
      if (dp instanceof DataPoint.Reflection)
      {
        Complex g = ((DataPoint.Reflection)dp).g;
        double  f = ((DataPoint.Reflection)dp).f;
        Complex z = g.add(1.0).div(Complex.u.sub(g)).mul(z0);
        sn.add(new DataPoint.Impedance(f,z));
      }
    }
    // The new series is named after the source plus " converted" and becomes the main selector's
    // current item.
    gui.seriesbox.addItem(sn);
    gui.seriesbox.setSelectedItem(sn);
  }
  
  
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // The combo box and the Convert button are the only sources registered with this listener.
    if (source == series)
      updateSeriesTypeDisplay();
    if (source == convert_button)
      performConversion();
  }
}
