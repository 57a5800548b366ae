package hep.wired.jprocman;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Simulates a process calling JPMNotify
 */
public class JPMNotifySimulator extends JPanel
                       implements ActionListener {
    protected JButton b1 = new JButton("ready");
    protected JButton b2;
    protected JButton b3;

    public JPMNotifySimulator() {
        //Set the action command of the "ready" button.
        b1.setActionCommand("ready");

        //Create a second button with text "busy".
        b2 = new JButton("busy");
        b2.setActionCommand("busy");

        //Create a third button with text "irrelevant".
        b3 = new JButton("irrelevant");
        b3.setActionCommand("irrelevant");

        //Add the buttons to this container.
        add(b1);
        add(b2);
        add(b3);

        //Register an action listener for all three buttons.
        b1.addActionListener(this);
        b2.addActionListener(this);
        b3.addActionListener(this);
    }

    /**
     * Each button prints one line to standard output, as a managed process would. The first two
     * lines are in the JPMNotify status form. The third does not start with JPMNotify.
     */
    public void actionPerformed(ActionEvent e) {
        //Respond by printing to standard output depending on which button was pressed.
        if (e.getActionCommand().equals("ready"))
          System.out.println("JPMNotify setStatus( ready : simulating process ready)");

        if (e.getActionCommand().equals("busy"))
          System.out.println("JPMNotify setStatus( busy : simulating process busy)");

        if (e.getActionCommand().equals("irrelevant"))
          System.out.println("irrelevant output to be ignored by JavaProcMan");

    }

    public static void main(String[] args) {

        //Create a JFrame
        JFrame frame = new JFrame("JPMNotify Simulator");
        frame.addWindowListener(new WindowAdapter() {
        // Closing the window exits the JVM, which ends the simulated process.
        public void windowClosing(WindowEvent e) {System.exit(0);}
        });

        //Add content to the window.
        frame.getContentPane().add(new JPMNotifySimulator(), BorderLayout.CENTER);

        frame.pack();
        frame.setVisible(true);
    }
}
