/*
 * Lets the user pick five chart colours. Each one is shown as a row with a label, a colour swatch
 * and a change button. A press opens a colour chooser seeded with that row's swatch colour. If a
 * colour is chosen, it is stored in the matching Brain field, shown in the swatch, and the chart
 * is asked to refresh when it is a ChartCommon. The Brain fields hold the colours, and the
 * swatches only show copies of them.
 */
package lorsaria.tesoftware.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.view.GUI;

public class ColorConfigurator extends JDialog implements ActionListener{
    GUI gui; Brain brain;
    
    ColorBox background_colorbox, grid_line_colorbox, grid_label_1_colorbox, grid_label_2_colorbox, annotation_colorbox; 
    JButton background_button, grid_line_button, grid_label_1_button, grid_label_2_button, annotation_button;
    
    public ColorConfigurator(GUI gui, Brain brain){
        super(gui.window, "Change Chart Colors", false); this.gui = gui; this.brain = brain;
        // create components
        String[] labels = {"Background", "Grid Line", "Grid Label 1", "Grid Label 2", "Annotations"};
        // labels, colorboxes and buttons must stay in the same order, because index i of each
        // builds one row and each button is paired with its swatch and Brain field by name in
        // actionPerformed.
        ColorBox[] colorboxes = {
            background_colorbox = new ColorBox(brain.graph_background_color),
            grid_line_colorbox = new ColorBox(brain.grid_line_color),
            grid_label_1_colorbox = new ColorBox(brain.grid_label_color_1),
            grid_label_2_colorbox = new ColorBox(brain.grid_label_color_2),
            annotation_colorbox = new ColorBox(brain.annotation_color)
        };
        JButton[] buttons = {
            background_button = new JButton("change..."),
            grid_line_button = new JButton("change..."),
            grid_label_1_button = new JButton("change..."),
            grid_label_2_button = new JButton("change..."),
            annotation_button = new JButton("change...")
        };
        int control_count = labels.length;
        // init layout
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gb;
        setLayout(gb = new GridBagLayout());
        //
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(4, 4, 4, 4);
        // create the GUI elements
        c.gridwidth = 1;
        // Each row puts the label, swatch and button in grid columns 0, 1 and 2, and all three
        // share the one constraints object.
        for(int i=0; i<control_count; i++){
            JLabel lb = new JLabel(labels[i]); c.gridx = 0;
            gb.setConstraints(lb, c); add(lb);
            //
            c.gridx = 1;
            gb.setConstraints(colorboxes[i], c); add(colorboxes[i]);
            //
            c.gridx = 2;
            gb.setConstraints(buttons[i], c); add(buttons[i]);
            buttons[i].addActionListener(this);
        }
        pack();
        // display
        setVisible(true);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Only buttons are acted on; events from any other source are ignored.
        if(!(e.getSource() instanceof JButton)){ return; }
        JButton source = (JButton)e.getSource();
        // All five branches follow the same pattern and differ only in their button, swatch,
        // dialog title and Brain field.
        if(source==background_button){
            Color selected = JColorChooser.showDialog(source, "Background", background_colorbox.getColor());
            // JColorChooser.showDialog returns null on cancel, which leaves the Brain field and
            // the swatch unchanged.
            if(null!=selected){
                brain.graph_background_color = selected;
                background_colorbox.setColor(selected);
                // Only a ChartCommon chart is sent updateColors; any other chart type gets no
                // refresh call from here.
                if(gui.chart instanceof ChartCommon){
                    ((ChartCommon)gui.chart).updateColors();
                }
            }
        }
        if(source==grid_line_button){
            Color selected = JColorChooser.showDialog(source, "Grid Line", grid_line_colorbox.getColor());
            if(null!=selected){
                brain.grid_line_color = selected;
                grid_line_colorbox.setColor(selected);
                if(gui.chart instanceof ChartCommon){
                    ((ChartCommon)gui.chart).updateColors();
                }
            }
        }
        if(source==grid_label_1_button){
            Color selected = JColorChooser.showDialog(source, "Grid Label 1", grid_label_1_colorbox.getColor());
            if(null!=selected){
                brain.grid_label_color_1 = selected;
                grid_label_1_colorbox.setColor(selected);
                if(gui.chart instanceof ChartCommon){
                    ((ChartCommon)gui.chart).updateColors();
                }
            }
        }
        if(source==grid_label_2_button){
            Color selected = JColorChooser.showDialog(source, "Grid Label 2", grid_label_2_colorbox.getColor());
            if(null!=selected){
                brain.grid_label_color_2 = selected;
                grid_label_2_colorbox.setColor(selected);
                if(gui.chart instanceof ChartCommon){
                    ((ChartCommon)gui.chart).updateColors();
                }
            }
        }
        if(source==annotation_button){
            Color selected = JColorChooser.showDialog(source, "Annotations", annotation_colorbox.getColor());
            if(null!=selected){
                brain.annotation_color = selected;
                annotation_colorbox.setColor(selected);
                if(gui.chart instanceof ChartCommon){
                    ((ChartCommon)gui.chart).updateColors();
                }
            }
        }
    }
    
    /**
     * A plain swatch that fills its area with the current colour and draws a black outline.
     */
    private class ColorBox extends JComponent{
        Color c;
        
        public ColorBox(Color c){
            this.c = c;
            setPreferredSize(new Dimension(80, 20));
            // getGraphics returns null until the component can be displayed, so paint returns
            // early here and Swing paints the swatch later.
            paint(getGraphics());
        }
        
        public void setColor(Color c){
            this.c = c;
            paint(getGraphics());
        }
        
        public Color getColor(){
            return this.c;
        }
        
        public void paint(Graphics g){
            Dimension d = getSize();
            // The guard also skips painting while the size is zero, as it is before layout.
            if(null==g || null==d){ return; }
            if(d.width<=0 || d.height<=0){ return; }
            g.setColor(c);
            // Width-1 and height-1 keep the outline inside the bounds; an 80x20 box gets a border
            // covering pixels 0 to 79 by 0 to 19.
            g.fillRect(0, 0, d.width-1, d.height-1);
            g.setColor(Color.black);
            g.drawRect(0, 0, d.width-1, d.height-1);
        }
        
    }

}
