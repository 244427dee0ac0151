/*
 * Reads and writes the program's CSV files, which hold traces, per-trace settings, line impedance
 * and velocity factor, chart annotations, and which table, chart and trace are selected. save
 * writes "#:" key-value header lines, each trace's data rows, then annotations and selections.
 * open reads the file line by line and expands single-character short headers into the same
 * key-value form. The latest new_trace and data_type lines decide which series gets each data row
 * and how the row is parsed. Both methods share state with Brain (z0, vf, lastopened, translators)
 * and GUI (data list, series box, filename). Order in the file matters: data rows belong to the
 * last trace declared before them, and annotation lines go to the translator named by the last
 * annotate_translator line.
 */
package lorsaria.tesoftware.io;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.SeriesBoxModel;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.QuotedFieldTokenizer;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class FileInterface
{
	/**
	 * GUI whose data list, series box, chart, impedance field and filename both open and save read
	 * and update.
	 */
	GUI gui;
	/**
	 * Supplies z0, vf, the last opened file and the translators whose annotations and selections
	 * are saved and restored.
	 */
	Brain brain;
        
        
        /*
        Prototype instances, matched by class name against the file's data_type
        and used to dispatch requests to parseFileString.
        */
        DataPoint parsers[] = new DataPoint[] 
        {
            new DataPoint.Impedance(0.0,Complex.z),
            new DataPoint.Reflection(0.0,Complex.z),
            new DataPoint.Transmission(0.0,Complex.z),
            new DataPoint.SParameters(0.0,Complex.z,Complex.z,Complex.z,Complex.z),
            new DataPoint.Spectrum(0.0,0.0),
            new DataPoint.TDR(0.0,0.0),
            new DataPoint.Phase(0.0,0.0),
        };

	public FileInterface(GUI g,Brain b)
	{
		gui = g;
		brain = b;
	}

	/**
	 * Reads traces, settings and annotations from a CSV file chosen by the user.
	 * 
	 * @param isreplace if true, the current traces are cleared and the saved
	 *                  table, chart and trace selections are restored.
	 */
	public void open(boolean isreplace)
	{
		// The chooser starts at the last file opened or saved, because both open and save update
		// brain.lastopened.
		JFileChooser fc = new JFileChooser(brain.lastopened);
		FileNameExtensionFilter fcfilter;
		fcfilter = new FileNameExtensionFilter("comma separated variables (*.csv)", "csv");
		fc.setFileFilter(fcfilter);

		// Any chooser result other than APPROVE_OPTION, such as cancel, returns before anything is
		// cleared.
		if (JFileChooser.APPROVE_OPTION != fc.showOpenDialog(gui.window)) return;

                
                // Stays null until a data_type header names one of the prototypes; while it is
                // null, data rows are read in the three-column polar form below.
                DataPoint dp_parser = null;

		// Annotations are cleared even when appending with isreplace false, so a merge still drops
		// the existing annotations.
		brain.clearAllAnnotations();
		BufferedReader br = null;
		try
		{
			File f = fc.getSelectedFile();
			brain.lastopened = f;
			br = new BufferedReader(new FileReader(f));
			if(isreplace)
			{
				// Replacing drops every loaded trace and the selection before reading; otherwise
				// the file's traces are appended to the ones already shown.
				gui.data.clear();
				gui.seriesbox.setSelectedItem(null);
			}
			// series is the trace that data rows are appended to, and tr is the translator that
			// new_annotation lines go to; each changes only when its header line is seen.
			Series series = null;
		        Translator tr = null;
			String line;
			while (null != (line = br.readLine()))
			{
                            // short-form header lines are rewritten to the "#: name = value" form
                            if( line.startsWith("#") && line.length() > 1 && "@$^%~&*".indexOf(line.charAt(1))>=0 )
                            {
                                // Everything after the marker character is the value, so "#$Trace
                                // 2" becomes "#: selected_trace = Trace 2".
                                String value = line.substring(2);

                                switch( line.charAt(1))
                                {
                                        case '@':
                                                line = "#: selected_table = "+value; 
                                                break;
                                        case '$':
                                                line = "#: selected_trace = "+value; 
                                                break;
                                        case '~':
                                                line = "#: cal_type = "+value;
                                                break;
                                        case '%':
                                                line = "#: new_trace = "+value;    
                                                break;
                                        case '^':
                                                line = "#: data_type = "+value;
                                                break;
                                        case '&':
                                                // The '&' form carries two fields, impedance then
                                                // velocity factor, and sets them directly; the line
                                                // keeps its "#&" start, so it then falls into the
                                                // plain comment branch below.
                                                QuotedFieldTokenizer qft 
                                                        = new QuotedFieldTokenizer(value);
                                                brain.z0 = Misc.parseD(qft.nextToken());
                                                brain.vf = Misc.parseD(qft.nextToken());
                                                break;
                                        case '*':
                                                line = "#: invisible";
                                                break;                                            
                                }
                            }

                            if( line.startsWith("#:") ) 
                            {
                                    // Without '=', the whole remainder is the variable name and
                                    // value stays empty; this is how the bare "#: invisible" flag
                                    // is read. For "#: velocity_factor = 0.66", variable is
                                    // "velocity_factor" and value is "0.66".
                                    int eq_index = line.indexOf('=');
                                    String variable = "";
                                    String value ="";
                                    if(eq_index>= 0)
                                    {
                                            variable = line.substring(2,eq_index).trim();
                                            value = line.substring(eq_index+1).trim();
                                    }
                                    else
                                    {
                                        variable = line.substring(2).trim();    
                                    }

                                    // Table, chart and trace selections are applied only when
                                    // replacing, so an appended file keeps the current view.
                                    if(variable.equals("selected_chart"))
                                    {
                                            if(isreplace) brain.setChartTranslator(value);
                                    }
                                    if(variable.equals("selected_table"))
                                    {
                                            if(isreplace) brain.setTableTranslator(value);
                                    }
                                    if(variable.equals("selected_trace"))
                                    {
                                            if(isreplace)
                                            {
                                                    // Selects the series box item whose text equals the
                                                    // saved name; if several items match, the last one
                                                    // wins.
                                                    for (int i = 0; i < gui.seriesbox.getItemCount(); i++) 
                                                    {
                                                        Object item = gui.seriesbox.getItemAt(i);
                                                        if (value.compareTo(item.toString()) == 0) 
                                                        {
                                                            gui.seriesbox.setSelectedItem(item);
                                                        }
                                                    }
                                            }
                                    }
                                    if(variable.equals("data_type"))
                                    {
                                        System.err.println( "setting type: "+value);   
                                        // The value is a class simple name such as "Reflection",
                                        // compared with each prototype's class; an unknown name
                                        // keeps the previous parser, and the parser also carries
                                        // over to later traces that have no data_type line.
                                        for(int i=0; i<parsers.length; i++)
                                        {
                                            if(value.equals(
                                                        parsers[i].getClass().getSimpleName()))
                                            {
                                                dp_parser = parsers[i];
                                                break;
                                            }
                                        }
                                    }
                                    if(variable.equals("new_trace"))
                                    {
                                            // The new trace becomes the target for the data rows
                                            // that follow and gets an automatic color, which a
                                            // later trace_color line can replace.
                                            gui.data.add(series = new Series(value));
                                            series.color = brain.automaticSeriesColorSelect();
                                    }
                                    if(variable.equals("trace_color"))
                                    {
                                            // Color.decode accepts hex forms such as "#FF0000" or
                                            // "0xFF0000".
                                            if (series != null) series.color = Color.decode(value);
                                    }
                                    if(variable.equals("cal_type") && series != null)
                                    {
                                            series.caltype = value;
                                    }
                                    if(variable.equals("characteristic_impedance"))
                                    {
                                            brain.z0 = Misc.parseD(value);
                                            // The GUI impedance field shows the value with one
                                            // decimal, so 50 is shown as "50.0".
                                            gui.z0.setText( String.format("%.1f", brain.z0));
                                    }
                                    if(variable.equals("velocity_factor"))
                                    {
                                        brain.vf = Misc.parseD(value);
                                    }
                                    if(variable.equals("invisible") && series != null)
                                    {
                                            series.display=false;
                                    }
                                    if(variable.equals("annotate_translator"))
                                    {
                                            tr = brain.getChartTranslatorByName(value);
                                    }
                                    if(variable.equals("new_annotation"))
                                    {
                                            QuotedFieldTokenizer qft 
                                                            = new QuotedFieldTokenizer(value);
                                            // An annotation line needs exactly five fields: cn,
                                            // selecter state, domain value, range value and label,
                                            // the layout save writes; a line with any other count,
                                            // or with no known translator before it, is skipped.
                                            if(qft.countTokens() != 5 || tr == null) continue;

                                            int cn = Misc.parseI(qft.nextToken());
                                            int selecter_state = Misc.parseI(qft.nextToken());
                                            double domain_value = Misc.parseD(qft.nextToken());
                                            double range_value = Misc.parseD(qft.nextToken());
                                            String label = qft.nextToken();
                                            // The label can still carry its surrounding quotes
                                            // after tokenizing, so each end is stripped on its own
                                            // and "\"Peak\"" becomes "Peak".
                                            if(label.endsWith("\"")) 
                                            {
                                                    label = label.substring(0,label.length()-1);
                                            }
                                            if(label.startsWith("\"")) 
                                            {
                                                    label = label.substring(1);
                                            }  
                                            tr.addAnnotation(cn, selecter_state, domain_value, range_value, label);
                                    }

                            }
                            else if (line.startsWith("#"))
                            {
                                  // a comment

                            }
                            else // Must be data.
                            {
                                    // Data rows that come before any new_trace line go into a
                                    // trace named "?".
                                    if (series == null)
                                    {
                                        gui.data.add(series = new Series("?"));
                                        series.color = brain.automaticSeriesColorSelect();
                                    }
                                                                        
                                    // without a data_type, lines are frequency, magnitude, angle in degrees
                                    if (dp_parser == null)
                                    {
                                        QuotedFieldTokenizer tok= new QuotedFieldTokenizer(line);

                                            // Rows that do not have exactly three fields, or that
                                            // have any NaN field, are dropped without notice.
                                            if (3 == tok.countTokens())
                                            {
                                                    double freq = Misc.parseD(tok.nextToken());
                                                    double mag = Misc.parseD(tok.nextToken());
                                                    double angle = Misc.parseD(tok.nextToken());

                                                    if(!Double.isNaN(freq) 
                                                     && !Double.isNaN(mag) 
                                                     && !Double.isNaN(angle))
                                                    {
                                                            // 90 degrees becomes about 1.5708 radians.
                                                            Complex z = Complex.pol(mag,angle*(Math.PI/180));
                                                            series.add(new DataPoint.Impedance(freq,z));
                                                    }
                                            }

                                    }
                                    else
                                    {
                                            // The prototype parses the row into a new point; a
                                            // null result means the row is skipped.
                                            DataPoint dp = dp_parser.parseFileString(line);
                                            if (null != dp) series.add(dp);
                                    }
                            }

			}
			br.close();
			if(isreplace)
			{
				// Only a replacing open makes this file the current document, so a later plain
				// save writes to it; appending leaves the current name and title as they are.
				gui.filename = f.getPath();
				brain.changetitle(f.getName());
			}
			((SeriesBoxModel)gui.seriesbox.getModel()).extFireAllChanged();
			((ChartCommon)gui.chart).update();
		} catch (Throwable ex)
		{
			// Any Throwable raised while reading is logged and the rest of the file is skipped;
			// traces already read stay in gui.data and are shown, and the user is told.
			Logger.getLogger(FileInterface.class.getName()).log(Level.SEVERE, null, ex);
			try { if (br != null) br.close(); } catch (IOException e) { }
			((SeriesBoxModel)gui.seriesbox.getModel()).extFireAllChanged();
			((ChartCommon)gui.chart).update();
			JOptionPane.showMessageDialog(gui.window, "Could not read the whole file", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes every trace, annotation and selection as CSV; every header key written here is one
	 * that open handles, and issaveas forces the chooser even when a filename is already set.
	 */
	public void save(boolean issaveas)
	{
		if (issaveas || gui.filename == null) // save as, or no filename yet
		{
			JFileChooser fc = new JFileChooser(brain.lastopened);
			FileNameExtensionFilter fcfilter;
			fcfilter = new FileNameExtensionFilter("comma separated variables (*.csv)", "csv");
			fc.setFileFilter(fcfilter);

			if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(gui.window)) return;

			gui.filename = fc.getSelectedFile().getPath();
			brain.lastopened = fc.getSelectedFile();

			// Appends ".csv" unless the name already ends in lower-case or upper-case ".csv", so
			// "run1" becomes "run1.csv", while "run1.Csv" gets a second extension.
			if (gui.filename.endsWith(".csv") || gui.filename.endsWith(".CSV"))
			{
				// do nothing
			} else gui.filename += ".csv";
		}

		File f = new File(gui.filename);
		// The overwrite prompt also appears on a plain save to the current file; answering No or
		// closing the dialog cancels.
		if (f.exists())
		{
			int response = JOptionPane.showConfirmDialog(gui.window, "Do you want to overwrite this file?", "Overwrite", JOptionPane.YES_NO_OPTION);
			if (response != JOptionPane.YES_OPTION) return;
		}

		// The title is changed before writing, so it shows the new name even if writing then
		// fails.
		brain.changetitle(f.getName());

		PrintStream ps = null;
		try
		{
			ps = new PrintStream(f);
			ps.println("# All data is saved in rectangular format");
			ps.println("# Each line has the form {frequency/time},data");
			// With use_quoted_fields the number is wrapped in quotes; %f always writes six
			// decimals, so 50 is written as 50.000000.
			ps.println(String.format(brain.use_quoted_fields?
                            "#: characteristic_impedance = \"%f\""
                            :"#: characteristic_impedance = %f",
                                    brain.z0));
			ps.println(String.format(brain.use_quoted_fields?"#: velocity_factor = \"%f\""
                            :"#: velocity_factor = %f",
                                    brain.vf));
			for (int j = 0; j < gui.data.size(); j++)
			{
				Series series = gui.data.get(j);
				ps.println("#: new_trace = " + series.name.trim());
                                    ps.println("#: trace_color = " + Misc.colorNameHex(series.color));

                                    // data_type comes from the first point's class only; an empty
                                    // series writes no data_type, so open keeps whatever parser
                                    // the previous trace set.
                                    if(series.size() >= 1)
                                    {
                                        ps.println("#: data_type = "+
                                                    series.get(0).getClass().getSimpleName());
                                    }

                                    if(!series.display) ps.println("#: invisible");
                                    if (series.caltype != null) ps.println("#: cal_type = " + series.caltype.trim());

				for (int i = 0; i < series.size(); i++)
				{
					String line = series.get(i).toFileString();
					// Without quoted fields, every double quote is removed from the row, including
					// any that sits inside a value.
					if(!brain.use_quoted_fields) line = line.replace("\"","");
					ps.println(line);
				}
			}

                        // save annotations translator by translator, in a fixed order
			for (int i = 0; i < brain.with_freq_translators.length; i++)
			{
				// Each translator that has annotations gets an annotate_translator line first;
				// open looks that name up with getChartTranslatorByName, so the new_annotation
				// lines that follow go to it.
				Translator tr = brain.with_freq_translators[i];
				if (0 != tr.countAnnotations())
				{
					ps.println("#: annotate_translator = " + tr.getReferenceName());
					// Walks every pair of cn and selecter state and writes five comma-separated
					// fields per annotation, with the label in quotes, matching open's five-token
					// check.
					for (int cn = 0; cn < tr.cnum(); cn++)
					{
						for (int selecter_state=0;selecter_state<tr.getSelecterStateCount();++selecter_state)
						{
							Translator.Annotation aa[] = tr.getAnnotations(cn,selecter_state);
							if (0 != aa.length)
							{
								for (int j = 0; j < aa.length; j++)
								{
									Translator.Annotation a = aa[j];
									ps.println("#: new_annotation = "
									 + cn + "," + selecter_state + ","
									 + a.domain_value + "," + a.range_value + ",\"" + a.label + "\"");
								}
							}
						}
					}
				}
			}
			// Translators without a frequency axis are written in the same way, after those with
			// one.
			for (int i = 0; i < brain.without_freq_translators.length; i++)
			{
				Translator tr = brain.without_freq_translators[i];
				if (0 != tr.countAnnotations())
				{
					ps.println("#: annotate_translator = " + tr.getReferenceName());
					for (int cn = 0; cn < tr.cnum(); cn++)
					{
						for (int selecter_state=0;selecter_state<tr.getSelecterStateCount();++selecter_state)
						{
							Translator.Annotation aa[] = tr.getAnnotations(cn,selecter_state);
							if (0 != aa.length)
							{
								for (int j = 0; j < aa.length; j++)
								{
									Translator.Annotation a = aa[j];
									ps.println("#: new_annotation = "
									 + cn + "," + selecter_state + ","
									 + a.domain_value + "," + a.range_value + ",\"" + a.label + "\"");
								}
							}
						}
					}
				}
			}
                    
                        // Selections are written last, so that when the file is opened the traces
                        // they refer to already exist in the series box.
                        ps.println("#: selected_table = " + ((Translator) gui.tabledisplay.getSelectedItem()).getReferenceName());
			ps.println("#: selected_chart = " + ((Translator) gui.chartdisplay.getSelectedItem()).getReferenceName());
			if (gui.seriesbox.getSelectedItem() != null) ps.println("#: selected_trace = " + gui.seriesbox.getSelectedItem().toString());
			ps.close();
			// PrintStream keeps write errors to itself until asked.
			if (ps.checkError()) throw new IOException("Could not write " + f);
		} catch (Throwable ex)
		{
			// Write errors are logged and shown; the file may be left partly written.
			Logger.getLogger(FileInterface.class.getName()).log(Level.SEVERE, null, ex);
			if (ps != null) ps.close();
			JOptionPane.showMessageDialog(gui.window, "Could not save the file", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
