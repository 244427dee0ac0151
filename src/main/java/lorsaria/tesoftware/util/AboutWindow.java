/*
 * Builds and immediately shows a fixed-size, non-modal About dialog owned by the GUI's window. It
 * uses GridBagLayout: a header row holds an image label beside a nested panel containing the
 * vendor name and link. Label/value rows follow for title, version, date, support and download.
 * One GridBagConstraints object is mutated between adds, so each component gets whatever gridwidth
 * and insets were set just before it. Links are an inner label type that opens the mail client or
 * browser on click and underlines itself on hover.
 */
package lorsaria.tesoftware.util;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.view.GUI;

public class AboutWindow extends JDialog {

    Brain brain;
    GUI gui;
    Image graphic = null;
    String version = "20.0";
    String date = "Oct 2020";

    public AboutWindow(GUI g, Brain b) {
        // Passing false makes the dialog non-modal, so the setVisible call at the end of this
        // constructor returns at once instead of blocking the caller.
        super(g.window, "About", false);
        gui = g;
        brain = b;
        try {
            // A failed read is reported on stderr and leaves graphic null, so the rest of the
            // dialog is still built.
            graphic = ImageIO.read(new File(brain.basedir + "about-graphic.png"));
        } catch (IOException ex) {
            System.err.println("Couldn't load about-graphic.png");
            graphic = null;
        }
        setResizable(false);
        Font font = new Font("Dialog", Font.PLAIN, 18);
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gb;
        setLayout(gb = new GridBagLayout());
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.insets = new Insets(4, 4, 4, 4);
        // REMAINDER ends the row after each component, so the vendor name and its link stack
        // vertically inside the header panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
        // company & logo
        JPanel comhead;
        GridBagLayout gb2;
        comhead = new JPanel(gb2 = new GridBagLayout());
        JLabel l;
        l = new JLabel("Example Instruments");
        l.setFont(font);
        // GridBagLayout.setConstraints stores a copy of c, so the later changes to c's insets and
        // gridwidth do not move components already added.
        gb2.setConstraints(l, c);
        comhead.add(l);
        l = new Hyperlink("www.vendor.example");
        l.setFont(font);
        gb2.setConstraints(l, c);
        comhead.add(l);
        c.insets = new Insets(10, 10, 10, 10);
        // RELATIVE places the image in the next-to-last cell of the header row; the header panel
        // then takes REMAINDER and closes that row.
        c.gridwidth = GridBagConstraints.RELATIVE;

        l = new JLabel(new ImageIcon(brain.basedir + "about-graphic.png"));

        l.setHorizontalAlignment(JLabel.LEFT);
        gb.setConstraints(l, c);
        add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(comhead, c);
        add(comhead);
        // title
        c.insets = new Insets(0, 10, 10, 10);
        l = new JLabel("TE series Analyser Software");
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        // This smaller font applies to every row after the title.
        font = new Font("Dialog", Font.PLAIN, 14);
        // version
        c.gridwidth = GridBagConstraints.RELATIVE;
        l = new JLabel("Version:");
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        l = new JLabel(version);
        // fill is BOTH, so the label stretches across its cell and right alignment pushes the text
        // to the dialog's right edge.
        l.setHorizontalAlignment(JLabel.RIGHT);
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        //date
        c.gridwidth = GridBagConstraints.RELATIVE;
        l = new JLabel("Date:");
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        l = new JLabel(date);
        l.setHorizontalAlignment(JLabel.RIGHT);

        l.setFont(font);
        gb.setConstraints(l, c);
        add(l); // email
        c.gridwidth = GridBagConstraints.RELATIVE;
        l = new JLabel("For Support:");
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        l = new Hyperlink("support@vendor.example");
        l.setHorizontalAlignment(JLabel.RIGHT);
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);

        c.gridwidth = GridBagConstraints.RELATIVE;
        l = new JLabel("For specs and download:");
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        l = new Hyperlink("www.product-info.example");
        l.setHorizontalAlignment(JLabel.RIGHT);
        l.setFont(font);
        gb.setConstraints(l, c);
        add(l);

        // pack!
        pack();
        // Constructing the object is enough to show the dialog; pack has already sized it to the
        // components.
        setVisible(true);

    }

    /**
     * A blue label that stores its target and acts as its own mouse listener; only click, enter
     * and exit do anything.
     */
    private class Hyperlink extends JLabel implements MouseListener {

        String uri;

        public Hyperlink(String uri) {
            super(uri);
            this.uri = uri;
            setForeground(Color.blue);
            addMouseListener(this);
        }

        public Hyperlink(String text, String uri) {
            super(text);
            this.uri = uri;
            setForeground(Color.blue);
            addMouseListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            try {
                if (uri.contains("@")) {
                    Desktop.getDesktop().mail(new URI("mailto:" + uri));
                } else {
                    Desktop.getDesktop().browse(new URI(uri.contains("://") ? uri : "http://" + uri));
                }
            } catch (Throwable ex) {
                // Any failure, such as a malformed URI, an unsupported desktop action or an I/O
                // error, is only logged; the user sees nothing.
                Logger.getLogger(AboutWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // add underline
            Map<TextAttribute, Integer> attributes = new HashMap<>();
            // deriveFont keeps the current size and style and only adds the underline.
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            this.setFont(getFont().deriveFont(attributes));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            //remove underline
            Map<TextAttribute, Integer> attributes = new HashMap<>();
            // An underline value of -1 means no underline, which undoes the hover effect applied
            // on entry.
            attributes.put(TextAttribute.UNDERLINE, -1);
            this.setFont(getFont().deriveFont(attributes));
        }

    }
}
