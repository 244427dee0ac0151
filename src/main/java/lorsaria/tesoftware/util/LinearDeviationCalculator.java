/*
 * Builds a non-modal dialog that fits a straight line to a trace's phase against frequency and
 * then plots how far the measured phase strays from that line. The constructor fills a trace list
 * with series whose first point is a Transmission, Reflection or Impedance point, and wires three
 * controls to actionPerformed. "Calculate Slope" fills the slope and offset fields from a
 * least-squares fit. Switching the unit box converts the slope text in place. "Calculate
 * Deviation" reads both fields back, whichever way they were set, and adds a new Phase series to
 * the main GUI's series box.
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

public class LinearDeviationCalculator extends JDialog implements ActionListener  
{
	SerialInterface si;
	Brain brain;
    GUI gui;
    
    JComboBox series,slopeunit;
	JTextField slope,offset;
	JButton fit,go;
	
	Series out=null;
    
    public LinearDeviationCalculator(GUI gui, Brain brain, SerialInterface si)
    {
        super(gui.window,"Deviation From Linear Phase",false);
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
		
	    // Only series whose first point yields a phase through getP are offered, and the main
	    // window's current trace is preselected only if it passed this filter; otherwise the box
	    // keeps its default selection.
	    series=new JComboBox(new Series[]{});
	    boolean selectediscompat=false;
		for(int i=0;i<gui.data.size();i++) 
		{
		    Series s=gui.data.get(i);
		    DataPoint dp=s.get(0);
		    if(dp!=null &&(dp instanceof DataPoint.Transmission ||dp instanceof DataPoint.Reflection ||dp instanceof DataPoint.Impedance)) 
		    {
		        series.addItem(s);
		        if(s==gui.seriesbox.getSelectedItem()) selectediscompat=true;
		    }
		}
		if(selectediscompat) series.setSelectedItem(gui.seriesbox.getSelectedItem());
		
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(series,c);
		add(series);
	    
		fit=new JButton("Calculate Slope");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(fit,c);
		add(fit);
		fit.addActionListener(this);
		
		lb=new JLabel("Delay / Slope");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(lb,c);
		add(lb);
		
		slope=new JTextField("0.00",8);
		// RELATIVE makes this field the second-to-last cell of its row, so the unit box or label
		// added next with REMAINDER shares the row.
		c.gridwidth=GridBagConstraints.RELATIVE;
		gb.setConstraints(slope,c);
		add(slope);
		
		slopeunit=new JComboBox(new String[]{"ns","\u00B0/MHz"});
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(slopeunit,c);
		add(slopeunit);
		slopeunit.addActionListener(this);
		
		lb=new JLabel("Offset");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(lb,c);
		add(lb);
		
		offset=new JTextField("0.00",8);
		c.gridwidth=GridBagConstraints.RELATIVE;
		gb.setConstraints(offset,c);
		add(offset);
		
		lb=new JLabel("degrees");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(lb,c);
		add(lb);
		
		go=new JButton("Calculate Deviation");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gb.setConstraints(go,c);
		add(go);
		go.addActionListener(this);
		
		// The first pack measures the natural height; the width is then forced to 200 and the
		// dialog is packed again before it is shown.
		pack();
        Dimension d=getSize();
        d.width=200;
        setPreferredSize(d);
        pack();
        setVisible(true);
    }
    
    /**
     * Each source is tested separately, so one event runs at most one branch: fit, unit change or
     * go.
     */
    public void actionPerformed(ActionEvent e) 
    {
	    Object o=e.getSource();
	    
	    if(o==fit)
	    {
	        Series s=(Series)series.getSelectedItem();
	        if(s==null) return;
	        // The fit needs at least two points to define a line.
	        if(s.size() < 2)
	        {
	            JOptionPane.showMessageDialog(gui.window,"Series must have 2 or more elements","Error",JOptionPane.ERROR_MESSAGE);
	            return;    
	        }
	        
	        //Least-squares linear fit of the unwrapped phase against frequency
		    double oldp=getP(s.get(0))/(2*Math.PI);
		    double fsum=0,f2sum=0,psum=0,fpsum=0;
		    for(int j=0;j<s.size();j++)
		    {
		        DataPoint dp=s.get(j);
		        double f=getF(dp);
		        //Unwrap: shift p by multiples of 2.pi so it stays within pi of the previous point
		        double p=getP(dp);
		        while(p-oldp>Math.PI) p-=2*Math.PI;
		        while(p-oldp<-Math.PI) p+=2*Math.PI;
		        psum+=p;
		        fsum+=f;
		        fpsum+=f*p;
		        f2sum+=f*f;
		        oldp=p;
		    }
		    // These are the closed-form normal equations for p ≈ c + m·f over n points: D is
		    // 1/(nΣf² − (Σf)²), c the intercept in radians and m the slope in radians per MHz.
		    double D=1/(s.size()*f2sum-fsum*fsum);
		    double c=D*(f2sum*psum   -fsum*fpsum);
	        double m=D*(s.size()*fpsum-fsum*psum);
	        //Normalise for phase plots
	        m/=2*Math.PI;
	        c/=2*Math.PI;
	        //Don't forget that X (f) is in MHz at this stage
	        
	        if(((String)slopeunit.getSelectedItem()).equals("ns"))
	        {
		        // A delay τ ns gives a slope of −τ/1000 cycles per MHz, hence the sign flip and
		        // ×1000; for example m = −0.002 cycles/MHz shows as 2 ns, or −0.72 °/MHz in the
		        // other unit.
		        slope.setText(String.format("%.7f", -m*1000));
		    }
		    else
		    {
	            slope.setText(String.format("%.7f", m*360));
	        }
	        offset.setText(String.format("%.7f", c*360));
	    }
	    if(o==slopeunit)
	    {
	        // The box already shows the new unit, so the text still holds a value in the old unit
	        // and is converted to the selected one.
	        double sl=Misc.parseD(slope.getText());
	        if(Double.isNaN(sl)) return;
		    // °/MHz to ns multiplies by −1/0.36 = −25/9; ns to °/MHz multiplies by −0.36, so 2 ns
		    // becomes −0.72 °/MHz.
		    if(((String)slopeunit.getSelectedItem()).equals("ns")) slope.setText(String.format("%.7f",sl*(-25d/9)));
	        else                                                   slope.setText(String.format("%.7f",sl*-0.36));
	    }
		if(o==go)
        {
            double c=Misc.parseD(offset.getText());
		    double m=Misc.parseD(slope.getText());
		    if(Double.isNaN(c) || Double.isNaN(m))
		    {
		        JOptionPane.showMessageDialog(gui.window,"Invalid numbers","Error",JOptionPane.ERROR_MESSAGE);
		        return;
		    }
		    // The deviation step works in degrees and °/MHz, so a delay in ns is converted first,
		    // using the same factor as the unit switch.
		    if(((String)slopeunit.getSelectedItem()).equals("ns")) m*=-0.36;
		    
		    Series s=(Series)series.getSelectedItem();
		    if(s==null) return;
            Series rv=new Series(s.name+" lin. ph. dev.");
            for(int i=0;i<s.size();i++)
            {
                double f=getF(s.get(i));
                // The phase is converted from radians to degrees so it can be compared with the
                // degree-based line; for example, at f = 10 MHz, 30° with c = 5 and m = 2 leaves
                // 30 − 25 = 5°.
                double p=getP(s.get(i))*180/Math.PI;
                p-=c+m*f;
                //Wrap the deviation into -180..180 degrees
                while(p > 180) p-=360;
                while(p < -180) p+=360;
                rv.add(new DataPoint.Phase(f, p));
            }
            // Every press adds another series to the main box and selects it, so repeated runs
            // accumulate entries.
            gui.seriesbox.addItem(rv);
            gui.seriesbox.setSelectedItem(rv);
        }
	}
	
	/**
	 * Returns the phase in radians of the point's complex value; an impedance is first divided by
	 * brain.z0 and passed through Misc.ZtoG before its argument is taken. Any other type gives
	 * NaN.
	 */
	private double getP(DataPoint dp)
	{
		if(dp instanceof DataPoint.Transmission) return ((DataPoint.Transmission)dp).t.arg();
		if(dp instanceof DataPoint.Reflection)   return ((DataPoint.Reflection)dp).g.arg();
		if(dp instanceof DataPoint.Impedance)    return Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0)).arg();
		return Double.NaN;
	}
	
	/**
	 * Reads the frequency from the same three point types as getP, in MHz as the fit assumes, and
	 * NaN for others.
	 */
	private double getF(DataPoint dp)
	{
		if(dp instanceof DataPoint.Transmission) return ((DataPoint.Transmission)dp).f;
		if(dp instanceof DataPoint.Reflection)   return ((DataPoint.Reflection)dp).f;
		if(dp instanceof DataPoint.Impedance)    return ((DataPoint.Impedance)dp).f;
		return Double.NaN;
	}
}
