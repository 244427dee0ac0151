/*
 * Shows a non-modal dialog for picking a trace, an odd window size and a trim count, then smooths
 * the trace with a trimmed moving mean when Go is pressed. The handler checks the inputs, then
 * builds an output series of zero-valued points of the source's type and overwrites each element
 * in turn. The field out keeps the last result between presses. If the same source is filtered
 * again, that series is cleared and refilled rather than added to the main series box a second
 * time.
 */
package lorsaria.tesoftware.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/*
Curve smoothing - applies a trimmed moving mean to every element of the selected trace
except the first, and shows the result as a new "filtered" series.
*/
public class MeanCalculator extends JDialog implements ActionListener  
{
	SerialInterface si;
	Brain brain;
    GUI gui;
    
    JComboBox series;
	JTextField window,alpha;
    JButton go;
	
	/**
	 * Holds the series from the previous run so that refiltering a trace reuses its existing entry
	 * in the main box.
	 */
	Series out=null;
    
    public MeanCalculator(GUI gui, Brain brain, SerialInterface si)
    {
        super(gui.window,"Curve Smoothing",false);
        this.gui=gui;
        this.brain=brain;
        this.si=si;
        
        GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		this.setLayout(gb=new GridBagLayout());
	    
		c.fill=GridBagConstraints.BOTH;
		c.weightx=1;
		c.insets=new Insets(4,4,4,4);
		
		JLabel lb=new JLabel("Trace");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(lb,c);
		add(lb);
		
	    // Unlike the deviation dialog, every series in gui.data is offered, not just phase-bearing
	    // ones.
	    series=new JComboBox(gui.data.toArray());
	    series.setSelectedItem(gui.seriesbox.getSelectedItem());
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(series,c);
		add(series);
	    
		lb=new JLabel("Window Size");
		c.gridwidth=GridBagConstraints.RELATIVE;
		gb.setConstraints(lb,c);
		add(lb);
		window=new JTextField("5",8);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(window,c);
		add(window);
		
		lb=new JLabel("Trimming");
		c.gridwidth=GridBagConstraints.RELATIVE;
		gb.setConstraints(lb,c);
		add(lb);
		alpha=new JTextField("1",8);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(alpha,c);
		add(alpha);
		
		go=new JButton("Go");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(go,c);
		add(go);
		go.addActionListener(this);
		
		pack();
        Dimension d=getSize();
        d.width=200;
        setPreferredSize(d);
        pack();
        setVisible(true);
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        Series s=(Series)series.getSelectedItem();
        if(s==null)
        {
            JOptionPane.showMessageDialog(gui.window,"Series must be selected","Error",JOptionPane.ERROR_MESSAGE);
            return;    
        }
        
        if(s.isEmpty())
        {
            JOptionPane.showMessageDialog(gui.window,"Series must be non-empty","Error",JOptionPane.ERROR_MESSAGE);
            return;    
        }
        
        int ws=Misc.parseI(window.getText());
        // Accepts odd sizes from 3 to 99, since 100 is even; an odd size keeps the window centred
        // on point i.
        if(ws<3||ws>100||ws%2==0)
        {
            JOptionPane.showMessageDialog(gui.window,"Window Size must be an odd integer between 3 and 100","Error",JOptionPane.ERROR_MESSAGE);
            return;    
        }
        
        int ts=Misc.parseI(alpha.getText());
        // With ws = 5 the trim may be 0 to 2; trimming 2 from each end leaves one sorted value,
        // which makes the filter a running median.
        if(ts<0||ts>(ws-1)/2)
        {
            JOptionPane.showMessageDialog(gui.window,"Trimming must be an integer between 0 and below half the window size","Error",JOptionPane.ERROR_MESSAGE);
            return;    
        }
        
        int size=s.size();
        int elements=s.get(0).getElementNumber();
        
        boolean isnewfiltered=true;
        // The stored result is reused, emptied and refilled in place, only when it is this
        // source's own result.
        if(out!=null && out.name.equals(s.name+" filtered"))
        {
            isnewfiltered=false;
            out.clear();
        }
        if(isnewfiltered) out=new Series(s.name+" filtered");
        
        Class c=s.get(0).getClass();
        // Adds size zero points of the same subtype as the source's first point, so the loops
        // below can write into them with setElement by index.
        for(int i=0;i<size;i++)
        {
	        if(c.equals(DataPoint.Impedance.class))      out.add(new DataPoint.Impedance(0.0,new Complex(0.0)));
	        if(c.equals(DataPoint.Reflection.class))     out.add(new DataPoint.Reflection(0.0,new Complex(0.0)));
	        if(c.equals(DataPoint.Transmission.class))   out.add(new DataPoint.Transmission(0.0,new Complex(0.0)));
	        if(c.equals(DataPoint.SParameters.class))    out.add(new DataPoint.SParameters(0.0,new Complex(0.0),new Complex(0.0),new Complex(0.0),new Complex(0.0)));
	        if(c.equals(DataPoint.Spectrum.class))       out.add(new DataPoint.Spectrum(0.0,0.0));
	        if(c.equals(DataPoint.TDR.class))            out.add(new DataPoint.TDR(0.0,0.0));
	        if(c.equals(DataPoint.Phase.class))          out.add(new DataPoint.Phase(0.0,0.0));
		}
        
        for(int en=1;en<elements;en++)
        {
        	double leftdelta=0,rightdelta=0;
        	// With a single point both deltas stay 0, so values beyond the ends repeat that one
        	// value.
        	if(size>=2)
        	{
        		leftdelta=s.get(1).getElement(en)-s.get(0).getElement(en);
        		rightdelta=s.get(size-1).getElement(en)-s.get(size-2).getElement(en);
        	}
        	
	        //Trimmed mean over a sliding window, extrapolating linearly past both ends
	        for(int i=0;i<size;i++)
	        {
	        	Double[] win=new Double[ws];
	        	int mid=(ws-1)/2;
	        	
	        	for(int j=0;j<ws;j++)
	        	{
	        		// di is the source index for window slot j, centred on i; for example, with ws
	        		// = 5 and i = 0, slots reach di = −2 and −1. If s0 = 1 and leftdelta = 2,
	        		// those slots hold −3 and −1.
	        		int di=i+j-mid;
	        		if(di<0) win[j]=s.get(0).getElement(en)+leftdelta*(di);
	        		else
	        		if(di>=size) win[j]=s.get(size-1).getElement(en)+rightdelta*(di-(size-1));
	        		else win[j]=s.get(di).getElement(en);
	        	}
	        	
	        	// Sorting is needed only for trimming; a plain mean does not depend on order.
	        	if(ts!=0) Arrays.sort(win);
	        	
	        	double sum=0;
	        	// Averages the ws − 2·ts middle values of the sorted window, so ts lowest and ts
	        	// highest are dropped.
	        	for(int j=ts;j<ws-ts;j++) sum+=win[j];
	        	
	        	// Element 0 is copied unchanged from the source, so each smoothed point stays at
	        	// its original position.
	        	out.get(i).setElement(0,s.get(i).getElement(0));
	        	out.get(i).setElement(en,sum/(ws-2*ts));
	        }
        }
        
        // A reused series is already in the box and is only reselected, which refreshes the view
        // without a duplicate entry.
        if(isnewfiltered) gui.seriesbox.addItem(out);
        gui.seriesbox.setSelectedItem(out);
	}
}
