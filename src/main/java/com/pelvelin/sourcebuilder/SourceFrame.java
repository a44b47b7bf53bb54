package com.pelvelin.sourcebuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.CommonMethods;
import unity.mapping.DatabaseMapping;
import unity.mapping.Driver;

public class SourceFrame extends JDialog{

	private static final long serialVersionUID = 1L;
	private static int FrameWidth  = 750;
	private static int FrameHeight = 550;
	private static String addFailedMessage = "ERROR encountered.  Add data source failed.";
	private static String addSuccessMessage = "SUCCESS.  Data source successfully added.";

	private JTextField txtSources;
	private JTextField txtName;
	private JTextField txtURL;
	private JTextField txtDriver;
	private JTextField txtXSpec;
	private JTextField txtUserId;
	private JTextField txtPassword;
	private JTextField txtSchema;

	private JList lstSourceType;
	private JTextArea txtMessages;
	private JButton btnXSpecBrowse;
	private JButton btnExit;
	private JButton btnAdd;

	private static int fieldSize = 55;

	private String startDirectory = null;
	private String sourcesFileName = "";
	private Source[] sources;

	/** This is a reference to the main window so it can reinitialize after adding a new source */
	private SourceBuilder sourceBuilder;

	/**
	 * Construct a SourceFrame to manage data source information.
	 * It is the JDialog used by the SourceBuilder.
	 * 
	 * @param parent Main application, SourceBuilder. Used so this frame can reinitialize source information when modifications are made to the sources file.
	 */
	public SourceFrame(SourceBuilder parent) {
		super(parent);
		this.sourceBuilder = parent;
		this.setSize(FrameWidth, FrameHeight);
		this.setTitle("Source Connection Setup");
		// Closing only hides the dialog, as the Exit button does. The same instance and its field
		// contents are kept for the next showing.
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.setLocationRelativeTo(this.getRootPane());   // Centers frame on the monitor
		// Being modal, setVisible(true) blocks the caller until the dialog is hidden.
		this.setModal(true);   // Appears as modal, blocking input to the other windows while shown.
		
		startDirectory = System.getProperty("user.dir");
		// initSources must run before initialize, because the source type list is built from the
		// sources array. startDirectory must also be set first, since initialize calls equals on
		// it.
		initSources();
		initialize();
	}

	
	/**
	 * Sets the sources file used by this frame.
	 * 
	 * @param fileName File path for the sources.xml file.
	 */
	public void setSourcesFile(String fileName) {
		// This must be called after construction, because txtSources is created in initialize.
		sourcesFileName = fileName;
		txtSources.setText(sourcesFileName);

		File f = new File(sourcesFileName);
		startDirectory = f.getParent();
		// getParent returns null for a bare file name such as "sources.xml". The empty string
		// keeps the equals checks in the listeners from throwing, and makes suggested schema names
		// come out with no directory prefix.
		if(startDirectory == null) {
			startDirectory = "";
		}
	}

	
	/**
	 * Initializes the components of the entire frame.
	 *
	 */
	private void initialize() {
		FlowLayout flowLeft = new FlowLayout();             // Used for aligning labels left
		flowLeft.setAlignment(FlowLayout.LEFT);
		FlowLayout driverLayout = new FlowLayout();         // Used for aligning the label and field on one line, left adjusted
		driverLayout.setAlignment(FlowLayout.LEFT);
		FlowLayout fieldLayout = new FlowLayout();          // Used for aligning the label and field on one line, left adjusted
		fieldLayout.setAlignment(FlowLayout.LEFT);
		FlowLayout nameLayout = new FlowLayout();           // Used for aligning the label and field on one line, left adjusted
		nameLayout.setAlignment(FlowLayout.LEFT);
		// There are eight rows: seven label-and-field lines plus the Add Source button.
		GridLayout layout = new GridLayout(8,1);               // Used for stacking the several lines of name and textBox
		layout.setHgap(5);

		Font lblFont  = new java.awt.Font("DialogInput", Font.BOLD, 12);
		Font lstFont  = new java.awt.Font("SansSerif", Font.PLAIN, 12);
		Font txFont   = new java.awt.Font("SansSerif", Font.PLAIN, 11);
		// This constrains for width of the sources panel
		GridBagConstraints consS = new GridBagConstraints(
		   0,                                                  // Grid x coord
		   0,                                                  // Grid y coord
		   1,                                                  // Grid width
		   1,                                                  // Grid height
		   0.0,                                                // Weight x
		   0.0,                                                // Weight y
		   GridBagConstraints.SOUTH,                           // Anchor
		   GridBagConstraints.HORIZONTAL,                      // FILL
		   new java.awt.Insets(0,0,2,0),                      // Insets, top, left, bottom, right
		   185,                                                // Pad x
		   79);                                                // Pad y

		// Only the vertical pad is reset. The ipadx of 185 from the constructor call still applies
		// to the sources panel.
		consS.ipady = 0;                                        // Reset the pady
		consS.gridwidth = 1;
		consS.gridheight = 1;
		consS.anchor = GridBagConstraints.CENTER;

		GridBagConstraints consM = new GridBagConstraints();
		consM.insets = new java.awt.Insets(2,0,1,0);
		consM.gridy = 2;
		consM.ipadx  = 700;
		consM.ipady = 250;
		consM.fill   = GridBagConstraints.BOTH;
		consM.gridheight = 1;
		consM.anchor   = GridBagConstraints.CENTER;
		consM.gridx  = 0;

		GridBagConstraints consAdd = new GridBagConstraints();
		consAdd.insets = new java.awt.Insets(2,0,2,0);
		consAdd.gridy = 1;
		consAdd.ipadx  = 10;
		consAdd.ipady = 0;
		consAdd.anchor   = GridBagConstraints.WEST;
		consAdd.fill   = GridBagConstraints.HORIZONTAL;
		consAdd.gridx  = 0;

		GridBagConstraints consAdd2 = new GridBagConstraints();
		consAdd2.insets = new java.awt.Insets(0,0,2,0);
		consAdd2.gridy = 0;
		consAdd2.ipadx  = 185;
		consAdd2.ipady = 79;
		consAdd2.gridwidth = 1;
	  	consAdd2.fill = GridBagConstraints.HORIZONTAL;
		consAdd2.gridx  = 0;

		// Setup the source panel
		FlowLayout sourcesLayoutM = new FlowLayout();
		sourcesLayoutM.setAlignment(FlowLayout.LEFT);
		JPanel jpnMain = new JPanel();
		jpnMain.setLayout(new GridBagLayout());
		JPanel jpnSources = new JPanel();
		jpnSources.setLayout(sourcesLayoutM);
		jpnSources.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		txtSources = new JTextField(40);
		String filename;
		if(startDirectory.equals("")) {
			filename = "sources.xml";
		}
		else {
			filename = startDirectory + System.getProperty("file.separator") + "sources.xml";
		}
		txtSources.setText(filename);
		// The sources path can be changed only through setSourcesFile, not typed by the user.
		txtSources.setEditable(false);
		JLabel lblSources = new JLabel("Sources file:");
		jpnSources.add(lblSources, null);
		jpnSources.add(txtSources);

		btnExit = new JButton("Exit");
		btnExit.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SourceFrame.this.setVisible(false);
				}
			}
		);

		jpnSources.add(btnExit);


		// Start
		JPanel jpnAdd = new JPanel();
		jpnAdd.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		// Source Panel
		JPanel jpnSource = new JPanel();
		jpnAdd.setLayout(new BoxLayout(jpnAdd, BoxLayout.X_AXIS));
		jpnSource.setLayout(new BoxLayout(jpnSource, BoxLayout.PAGE_AXIS));

		// Create list of default source types
		lstSourceType = new JList(sources);
		lstSourceType.setFont(lstFont);
		lstSourceType.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		lstSourceType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JLabel lbl = new JLabel("Source Type");
		lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		lstSourceType.setAlignmentX(Component.LEFT_ALIGNMENT);
		lstSourceType.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					int idx = lstSourceType.getSelectedIndex();
					// getSelectedIndex returns -1 when the selection is cleared, and indexing
					// sources with that would throw.
					if(idx < 0) {
						return;
					}
					// The index is valid for sources only because the list was built from this
					// same array.
					txtURL.setText(sources[idx].defaultURL);
					txtDriver.setText(sources[idx].driverName);
					txtURL.repaint();
					txtDriver.repaint();
				}
			}
		);

		jpnSource.add(lbl);
		jpnSource.add(lstSourceType);
		jpnAdd.add(jpnSource);

		// Connect Panel
		JPanel jpnConnect = new JPanel();
		JPanel jpnLabel = new JPanel();
		lbl = new JLabel("Name:       ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(nameLayout);
		jpnLabel.add(lbl, null);
		jpnConnect.setLayout(layout);
		txtName = new JTextField(fieldSize);
		txtName.setFont(txFont);
		jpnLabel.add(txtName);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("URL:        ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(fieldLayout);
		jpnLabel.add(lbl, null);
		txtURL = new JTextField(fieldSize);
		txtURL.setFont(txFont);
		jpnLabel.add(txtURL);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("User:       ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(fieldLayout);
		jpnLabel.add(lbl, null);
		txtUserId = new JTextField(fieldSize);
		txtUserId.setFont(txFont);
		jpnLabel.add(txtUserId);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("Password:   ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(fieldLayout);
		jpnLabel.add(lbl, null);
		txtPassword = new JTextField(fieldSize);
		txtPassword.setFont(txFont);
		jpnLabel.add(txtPassword);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("Schema:     ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(fieldLayout);
		jpnLabel.add(lbl, null);
		txtSchema = new JTextField(fieldSize);
		txtSchema.setFont(txFont);
		jpnLabel.add(txtSchema);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("Driver:     ");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(driverLayout);
		jpnLabel.add(lbl, null);
		txtDriver = new JTextField(fieldSize);
		txtDriver.setFont(txFont);
		jpnLabel.add(txtDriver);
		jpnConnect.add(jpnLabel);

		jpnLabel = new JPanel();
		lbl = new JLabel("Schema file:");
		lbl.setFont(lblFont);
		jpnLabel.setLayout(flowLeft);
		jpnLabel.add(lbl, null);
		// The field is two columns narrower than the others to leave room for the browse button on
		// the same line.
		txtXSpec = new JTextField(fieldSize - 2);
		txtXSpec.setFont(txFont);
		jpnLabel.add(txtXSpec);
		btnXSpecBrowse = new JButton("...");
		btnXSpecBrowse.setFont(txFont);
		btnXSpecBrowse.setPreferredSize(new Dimension(18, 18));
		btnXSpecBrowse.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File f = getFile(txtXSpec.getText());
					if(f != null) {
						txtXSpec.setText(f.getPath());
					}
				}
			}
		);
		jpnLabel.add(btnXSpecBrowse);
		jpnConnect.add(jpnLabel);

		// Suggest a schema file name based on the source name
		txtName.getDocument().addDocumentListener(
			new DocumentListener() {
				// All three callbacks apply the same rule. Any edit to the name overwrites the
				// schema file field, including a path chosen with the browse button. Clearing the
				// name leaves the last suggestion in place.
				public void changedUpdate(DocumentEvent e) {
					if(txtName.getText().length() > 0) {
						if(startDirectory.equals("")) {
							txtXSpec.setText(txtName.getText() + ".xml");
						}
						else {
							txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
						}
					}
				}

				public void removeUpdate(DocumentEvent e) {
					if(txtName.getText().length() > 0) {
						if(startDirectory.equals("")) {
							txtXSpec.setText(txtName.getText() + ".xml");
						}
						else {
							txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
						}
					}
				}

				public void insertUpdate(DocumentEvent e) {
					if(txtName.getText().length() > 0) {
						if(startDirectory.equals("")) {
							txtXSpec.setText(txtName.getText() + ".xml");
						}
						else {
							txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
						}
					}
				}
			}
		);

		btnAdd = new JButton("Add Source");
		btnAdd.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checks run in a fixed order: name, then schema file, then driver and URL
					// together. The add starts only when all four fields are non-empty.
					if(txtName.getText().length() == 0) {
						JOptionPane.showMessageDialog(SourceFrame.this, "Data source must have a unique name. ", "Add Source Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if(txtXSpec.getText().length() == 0) {
						JOptionPane.showMessageDialog(SourceFrame.this, "Data source must have a schema file location. ", "Add Source Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if(txtDriver.getText().length() != 0 && txtURL.getText().length() != 0) {
						doAdd();
						return;
					}
					JOptionPane.showMessageDialog(SourceFrame.this, "Data source must have a URL and a JDBC driver name. ", "Add Source Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		);
		jpnConnect.add(btnAdd);
		jpnAdd.add(jpnConnect);

		// Message Panel
		JPanel jpnMessages = new JPanel();
		jpnMessages.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		txtMessages = new JTextArea(12, 60);
		txtMessages.setText("");
		JScrollPane scrollPane = new JScrollPane(txtMessages);
		scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		jpnMessages.add(scrollPane, BorderLayout.CENTER);

		this.setContentPane(jpnMain);
		jpnMain.add(jpnSources, consS);
		jpnMain.add(jpnAdd, consAdd);
		jpnMain.add(jpnMessages, consM);
		jpnAdd.setFont(new Font("Dialog", Font.ITALIC, 12));
		jpnConnect.setFont(new Font("Dialog", Font.ITALIC, 12));
	}

	
	/**
	 * Class used for storing a data source name, driver class, and URL
	 * information.
	 *
	 */
	private class Source {
		
		/**
		 * Driver class for the data source.
		 */
		public String driverName;
		
		/**
		 * Name of the source.
		 */
		public String sourceName;
		
		/**
		 * URL for connecting to the data source.
		 */
		public String defaultURL;
		
		/**
		 * Construct source.
		 * 
		 * @param driverClass Driver class for the data source.
		 * @param name Name of the source.
		 * @param url URL for connecting to the data source.
		 */
		public Source(String driverClass, String name, String url) {
			this.driverName = driverClass;
			this.sourceName = name;
			this.defaultURL = url;
		}

		
		/**
		 * Returns the string representation of the data source.
		 * 
		 * @return Name of the data source.
		 */
		public String toString() {
			return sourceName;
		}
	}

	
	/**
	 * Initializes the source list from the known drivers.
	 */
	private void initSources() {
		Map<String,Driver> drivers = DatabaseMapping.getDrivers();
		// The array is sized from the driver map and filled in the map's iteration order. List
		// index i therefore always refers to sources[i].
		sources = new Source[drivers.size()];
		int i = 0;
		Iterator<Map.Entry<String, Driver>> it = drivers.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Driver> entry = it.next();
			Driver driver = entry.getValue();
			sources[i] = new Source(driver.getClassName(), driver.getName(), driver.getUrl());
			i++;
		}
	}

	private File lastDirectory = null;

	
	/**
	 * Limits selection to xml files only.
	 *
	 */
	private class XMLFileFilter extends FileFilter {
		public boolean accept(File f) {
			if(f != null) {
				// Directories are accepted so the chooser can still navigate into folders.
				if(f.isDirectory()) {
					return true;
				}
				String extension = getExtension(f);
				if(extension != null && extension.toLowerCase().equals("xml")) {
					return true;
				}
			}
			return false;
		}
		
		public String getDescription() {
			return "XML Files";
		}

		
		public String getExtension(File f) {
			if(f != null) {
				String filename = f.getName();
				int i = filename.lastIndexOf('.');
				// i > 0 rejects names that start with the dot, such as ".xml". The upper bound
				// rejects a trailing dot. For "a.XML", i is 1 and the result is "xml".
				if((i>0) && (i<(filename.length()-1))) {
					return filename.substring(i+1).toLowerCase();
				}
			}
			return null;
		}
	}

	
	/**
	 * Show selection dialog so user can choose a file.
	 * 
	 * @param orgFile Default name of file.
	 * @return Selected file.
	 */
	private File getFile(String orgFile) {
		JFileChooser chooser;
		if(orgFile == null || orgFile.equals("")) {
			chooser = new JFileChooser();
			if(lastDirectory != null) {
				chooser.setCurrentDirectory(lastDirectory);
			}
			else {
				chooser.setCurrentDirectory(new File(startDirectory));
			}
		}
		else {
			File startFile = new File(orgFile);
			// With a current value, the chooser opens at that path and pre-selects it. Otherwise
			// it opens at the last used directory, falling back to startDirectory.
			chooser = new JFileChooser(startFile);
			chooser.setSelectedFile(startFile);
		}
		chooser.setDialogTitle("Select Save File");
		chooser.setFileFilter(new XMLFileFilter());
		if(chooser.showSaveDialog(new JFrame()) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			// Approving a directory counts as no selection, and lastDirectory is left unchanged.
			if(f.isDirectory()) {
				return null;
			}
			lastDirectory = chooser.getCurrentDirectory();
			return f;
		}
		return null;
	}
	
	
	/**
	 * Threaded class for connecting to a data source and extracting
	 * schema information.
	 *
	 */
	private class ExtractThread extends Thread {
		public ExtractThread() {}
		public void run() {threadDoAdd();}
	}

	
	/**
	 * Thread wrapper to the actual threadDoAdd method.
	 * Runs the add in a separate thread so the dialog can show
	 * the wait cursor while the source is being added.
	 * 
	 */
	private void doAdd() {
		// The add runs on its own thread so the button handler returns at once. This lets the wait
		// cursor and progress messages appear while the connection and extraction run. The button
		// stays disabled until the add ends, so two adds never rewrite the sources file together.
		btnAdd.setEnabled(false);
		new ExtractThread().start();
	}

	
	/**
	 * Extracts database schema information, saves it as an XML file and adds the source to the sources file.
	 *
	 */
	private void threadDoAdd() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		txtMessages.setText("");
		txtMessages.append("Preparing to add data source...\n");
		String sourceFileName = txtSources.getText();
	    String xspecFileName = txtXSpec.getText();

		Connection con = null;
		Connection con2 = null;

		String driverName = txtDriver.getText();
		String url        = txtURL.getText();

		try {
			txtMessages.append("Registering driver: " + driverName + "\n");
			Class.forName(driverName);
			txtMessages.append("Driver successfully registered.\n");
			
			
			txtMessages.append("Connecting to database...\n");

			  // Both connections are opened before any extraction or file output. A bad URL,
			  // driver or login therefore fails with an SQLException before anything is written.
			  // With no user id, only the URL is passed.
			  if(txtUserId.getText() == null || txtUserId.getText().equals("")) {
			     con  = java.sql.DriverManager.getConnection(url);
			     con2 = java.sql.DriverManager.getConnection(url);
			  }
			  else {
			     con  = java.sql.DriverManager.getConnection(url, txtUserId.getText(), txtPassword.getText());
			     con2 = java.sql.DriverManager.getConnection(url, txtUserId.getText(), txtPassword.getText());
			  }
			
			txtMessages.append("Connection established to database.\n");

			// Now extract the schema information from the database
			AnnotatedExtractor extractor = new AnnotatedExtractor();
			
			extractor.setOutputArea(txtMessages);
			
			txtMessages.append("Extracting schema information.");
			
			String dbName = txtName.getText();
			String schemaName = txtSchema.getText();
			if(dbName.equals("")) {
				dbName = null;
			}
			if(schemaName.equals("")) {
				schemaName = null;
			}
			AnnotatedSourceDatabase db = extractor.extract(driverName, url, txtUserId.getText(), txtPassword.getText(), null, dbName, schemaName);
			// Credentials are stored on the extracted database only when a user id was entered,
			// following the same rule as the connect step.
			if(txtUserId.getText() != null && !txtUserId.getText().equals("")) {
				db.setUserId(txtUserId.getText());
				db.setPassword(txtPassword.getText());
			}

			if(dbName != null && !dbName.equals("")) {
				extractor.setDatabaseName(dbName);
			}
			
			txtMessages.append("Writing information into XML file.\n");
			
			// Export the database source xml file
			File xSpec = new File(xspecFileName);
			// The schema file is written before the sources file is touched. If updating the
			// sources file then fails, the schema file is left on disk with no entry pointing to
			// it.
			extractor.exportXML(xSpec);

			// Now update the sources.xml file
			txtMessages.append("Updating sources file.\n");
			File sourceFile = new File(sourceFileName);
			ArrayList<String> lines = new ArrayList<String>(200);
			FileWriter writer = null;
			// Both branches leave the writer just inside the SOURCES root. The block written after
			// this branch, and its closing tag, are the same whether the file is new or existing.
			if(sourceFile.exists()) {
				FileReader reader = new FileReader(sourceFileName);
				BufferedReader breader = new BufferedReader(reader);
				String line = breader.readLine();
				while(line != null) {
					lines.add(line);
					line = breader.readLine();
				}
				breader.close();
				reader.close();
				// The reader is fully drained and closed before this FileWriter opens, because
				// opening it truncates the file. Writing while still reading would lose the
				// existing entries.
				writer = new FileWriter(sourceFile);
				// Rewrite all but the last line so the new entry goes before the closing tag
				for(int i=0; i<lines.size()-1; i++) {
					writer.write(lines.get(i) + "\n");
				}
			}
			else {
				txtMessages.append("Creating new sources file.\n");
				writer = new FileWriter(sourceFile);
				writer.write("<SOURCES>\n");
			}
			writer.write("\t<DATABASE>\n");
			writer.write("\t\t<URL>" + CommonMethods.exportString(url) + "</URL>\n");
			// USER and PASSWORD elements are written only when a user id was entered, matching the
			// branch used to connect.
			if(txtUserId.getText() != null && !txtUserId.getText().equals("")) {
			    writer.write("\t\t<USER>" + CommonMethods.exportString(txtUserId.getText()) + "</USER>\n");
			    writer.write("\t\t<PASSWORD>" + CommonMethods.exportString(txtPassword.getText()) + "</PASSWORD>\n");
			}
			writer.write("\t\t<DRIVER>" + CommonMethods.exportString(driverName) + "</DRIVER>\n");
			writer.write("\t\t<XSPEC>" + CommonMethods.exportString(xspecFileName) + "</XSPEC>\n");
			writer.write("\t</DATABASE>\n");
			writer.write("</SOURCES>\n");
			writer.close();


			txtMessages.append(addSuccessMessage);
			// The main window is reinitialized only after the sources file has been closed
			// successfully. Every failure path falls to a catch and skips this.
			sourceBuilder.reInit(sourceBuilder.getUrlUnity());
		}
		catch(ClassNotFoundException ce) {
			txtMessages.append("ClassNotFoundException for Driver: " + ce.getMessage() + "\n");
			txtMessages.append("Make sure driver is in your classpath.\n");
			txtMessages.append(addFailedMessage);
		}
		catch(SQLException sqlEx) {
			txtMessages.append("SQLException during extract: " + sqlEx.getMessage() + "\n");
			txtMessages.append(addFailedMessage);
		}
		catch(IOException ex) {
			txtMessages.append("IOException during extract: " + ex.getMessage() + "\n");
			txtMessages.append(addFailedMessage);
		}
		finally {
			// Clean up database connection
			setCursor(null);
			btnAdd.setEnabled(true);
			// A failing close is swallowed here, so an error on the first connection does not skip
			// closing the second.
			if(con != null) try { con.close(); } catch (SQLException e) { }
			if(con2 != null) try { con2.close(); } catch (SQLException e) { }
		}
	}

	
}
