/*
 * A modal dialog that asks for the path of a source group file, either typed into a text field or
 * picked with a file chooser opened from the "..." button. One inner listener class serves the
 * text field, the browse button and the OK button, and tells them apart by the event source.
 * Choosing a file in the chooser copies its path into the field. Pressing OK, or Enter in the
 * field, hides the dialog and stores the field text, which a caller can then read through
 * getFileName.
 */
package com.pelvelin.sourcebuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SourceGroupFrame extends JDialog
{
  private static final long serialVersionUID = 1L;

  //Size.
  private static int FrameWidth = 700;
  private static int FrameHeight = 200;
	
  //Data components.
  private JTextField txtFileName;
  private JButton btnFile;
  private JButton btnOK;
  private final JFileChooser fc;
  
  private String fileName;
  private String startDirectory;

  public SourceGroupFrame(JFrame parent)
  {
    super(parent);
	
    //Set title etc.
    setSize(FrameWidth, FrameHeight);
    setTitle("Source Group");
    setModal(true);
    // This runs before the dialog is shown, so its own root pane is not yet on screen, and Swing
    // then centres the window on the screen.
    setLocationRelativeTo(getRootPane());
	
    //Create content pane.
    Container contentPane = getContentPane();
    JPanel panel = new JPanel();

    //Fields for file name.
    panel.setLayout(new GridLayout(3,1));
    panel.add(new JLabel("Source Group Configuration", JLabel.CENTER));

    JPanel rowPanel = new JPanel();
    rowPanel.add(new JLabel("File name: "));
    txtFileName = new JTextField(50);
    // Enter in the text field fires an action event, which the listener handles the same way as a
    // click on OK.
    txtFileName.addActionListener(new ButtonListener());
    rowPanel.add(txtFileName);
    btnFile = new JButton("...");
    btnFile.addActionListener(new ButtonListener());
    rowPanel.add(btnFile);
    panel.add(rowPanel);

    //OK button.
    rowPanel = new JPanel();
    btnOK = new JButton("OK");
    btnOK.addActionListener(new ButtonListener());
    rowPanel.add(btnOK);
    panel.add(rowPanel);

    //Add panel to the content pane.
    contentPane.add(panel, BorderLayout.CENTER);
    
    // for proper window closing
    
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

    setBackground(Color.blue);
    
    // The chooser opens in the working directory of the running JVM.
    startDirectory = System.getProperty("user.dir");

    fc = new JFileChooser(startDirectory);
    fc.setDialogTitle("Select a Source Group File");

  }
  
  /**
   * A separate instance of this class is attached to each of the three components, but they all
   * share the dialog's fields through the outer instance.
   */
  private class ButtonListener implements ActionListener
  {
	public void actionPerformed(ActionEvent event)
	{
	  Object source = event.getSource();
	  if (source == btnFile)  // search for ...
	  {
		// The approve button is labelled "OK". Cancelling or closing the chooser leaves both the
		// field text and fileName unchanged.
		int returnVal = fc.showDialog(SourceGroupFrame.this, "OK");
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
		  fileName = fc.getSelectedFile().getPath();
		  txtFileName.setText(fileName);
		  txtFileName.requestFocusInWindow();
		}
	  }
      else if ((source == btnOK) || (source == txtFileName))  // or just do file name
      {
    	// Both steps run inside the same event, so fileName holds the field text by the time this
    	// handler returns, even though the dialog is already hidden.
    	setVisible(false);
        fileName = txtFileName.getText();       
      }
	}
  }

  /**
   * This is null until a file is chosen, OK is pressed or setFileName is called, because fileName
   * has no initial value.
   */
  public String getFileName()
  {
	return fileName;
  }
  
  /**
   * This sets only the stored value, not the text field, so a later OK replaces it with whatever
   * the field then holds.
   */
  public void setFileName(String fileName)
  {
	this.fileName = fileName;
  }
}
