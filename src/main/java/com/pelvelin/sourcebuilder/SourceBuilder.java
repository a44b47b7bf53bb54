package com.pelvelin.sourcebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Swing application for building Unity source groups and running queries against them.
 */
public class SourceBuilder extends JFrame 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Initial frame size in pixels, applied in main.
     */
    private static int FrameWidth = 800, FrameHeight = 600;
    private static String baseUnityURL = "jdbc:unity://";
        
    /**
     * Both stay null until the first reInit builds them from a loaded model.
     */
    private ViewTree schemaTree; // see inner class
    private DataTable dataTable; // see inner class


    /* Panels */
    private JTextArea queryBox, messageBox;
    private JButton execButton, clearButton;
    
    /**
     * Replaced on every updateDataModel call, so anything bound to the previous model, such as the
     * old DataTable, must be rebuilt; reInit does this.
     */
    private MyDataModel dataSource;
    /**
     * True while a QueryThread runs. The thread sets it itself, and it is cleared either by that
     * thread or by a STOP click.
     */
    private boolean queryExecuting;
    private QueryThread queryThread;
    
    /**
     * An empty urlUnity means no connection is opened. sourceFileName is null until a group is
     * chosen and "" after a demo source is loaded.
     */
    private String urlUnity = "", sourceFileName = null;
      
    /* Misc. */
    private static JScrollPane treeView;
    private JSplitPane splitPane;
    private JScrollPane dataView;
    private Border boxBorder;
    private JPanel dataPanel;
    private SourceGroupFrame sourceGroupFrame;
    private SourceFrame sourceFrame;
    
    private Menu menu;
    /**
     * Set by the tree listener and read by the popup to choose which remove items to show.
     */
    private DefaultMutableTreeNode lastSelectedNode = null;
    /**
     * False until reInit resolves a spec outside a jar; every edit action checks it before
     * changing the spec.
     */
    private boolean canUpdate = false;
    
    public boolean isExecuting() { return queryExecuting; }
    public String getDirectory() { return sourceFileName; }

    public static void main(String[] args) throws IOException {
    	
        SourceBuilder sb = new SourceBuilder("");
        sb.setSize(FrameWidth, FrameHeight);
        sb.setTitle("PelveLin Source Builder and Query Application");
        sb.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        sb.setBackground(Color.blue);
        sb.setLocationRelativeTo(sb.getRootPane());
        
        // re-usable frames
        sb.sourceGroupFrame = new SourceGroupFrame(sb);
        // Both helper frames take this window, so they are made after the constructor returns and
        // are reused for each menu action.
        sb.sourceFrame = new SourceFrame(sb);
        
        sb.setVisible(true);
        sb.focusQueryBox();
    }

    /**
     * Lays out the tree on the left of a split pane and the query box, buttons, messages and
     * results on the right. It then builds an initial model, which opens no connection because
     * urlUnity is still empty.
     */
    public SourceBuilder(String xspec) throws IOException
    {
        addWindowListener(new WindowCloser());
        addMouseListener(new PopupListener());
        
        Container contentPane = getContentPane();

        // style stuff
        boxBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Font myFont = new Font("SansSerif", Font.PLAIN, 12);
        
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        


        //make the query box and the clear button
        rightPanel.add(new JLabel("Query: ", SwingConstants.LEFT));
        queryBox = new JTextArea(5, 60);
        queryBox.setLineWrap(true);
        queryBox.setBorder(boxBorder);
        queryBox.setFont(myFont);
        queryBox.setText("");
        queryBox.setCaretPosition(0); // prevent auto scrolling
        queryBox.addMouseListener(new PopupListener());
        rightPanel.add(queryBox);
        clearButton = new JButton("Clear");

        //make the execute button
        execButton = new JButton("EXECUTE");
        execButton.setForeground(Color.green);
        // Both buttons get a ButtonListener, which tells them apart by event source.
        execButton.addActionListener(new ButtonListener());
        clearButton.addActionListener(new ButtonListener());
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(execButton);
        buttonPanel.add(clearButton);
        
        
        rightPanel.add(buttonPanel);

        //prepare output areas
        rightPanel.add(new JLabel("Messages:"));
        messageBox = new JTextArea(6, 50);
        messageBox.setLineWrap(true);
        messageBox.setEditable(false);
        messageBox.setBorder(boxBorder);
        messageBox.setFont(myFont);
        rightPanel.add(messageBox);
        
        dataPanel = new JPanel();
        dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.Y_AXIS));
        
        // create query result table and display
        dataPanel.add(new JLabel("Results: "));
        
        // dataTable is still null here, so the results pane starts empty until reInit swaps in a
        // real table.
        dataView = new JScrollPane(dataTable);
        dataView.setBorder(boxBorder);
        
        dataPanel.add(dataView);
        
        rightPanel.add(dataPanel);
        
        // schemaTree is also still null, so the left pane starts empty.
        treeView = new JScrollPane(schemaTree);
        
        // create a split pane so the user can adjust the window
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(treeView);
        splitPane.setRightComponent(rightPanel);
        // Gives the tree 225 pixels; reInit sets the same width again after swapping the tree.
        splitPane.setDividerLocation(225);
        
        contentPane.add(splitPane);
        
        queryExecuting = false;
        
        updateDataModel();
        
        menu = new Menu();
        setJMenuBar(menu);
    }
    
    /**
     * Only stores the URL; updateDataModel or reInit must run before the new URL is connected.
     */
    public void setUnityURL(String url){
    	this.urlUnity = url;
    }
    
    /**
     * Clears both text areas and builds a fresh model, connecting only when urlUnity is non-empty.
     * A failed connect leaves the new, unconnected model in place and shows the SQLException in
     * the message box.
     */
    public void updateDataModel(){
    	try{
    		messageBox.setText("");
    		queryBox.setText("");
    	
    		// The replaced model's connection is closed, as on exit.
    		if(dataSource != null)
    			dataSource.closeDBConnection();
    		dataSource = new MyDataModel();
    		
    		if(!urlUnity.equals("")){
		    	dataSource.makeDBConnection(urlUnity);
    		}
    	} catch(SQLException e){
    		messageBox.setText("ERROR on connection setup: " + e);
    	}
    }
    
    
    /**
     * Points the window at a new spec URL and rebuilds the model, tree and result table from it; a
     * null or empty URL returns at once and leaves everything unchanged.
     */
    public void reInit(String url) throws IOException {
    	if((url == null) || url.equals("")){
    		return;
    	}
    	url = url.substring(url.toLowerCase().indexOf(baseUnityURL)+SourceBuilder.baseUnityURL.length());
    	int queryStart = url.indexOf("?");
    	
    	// Only a '?' after the first character cuts the string; in the example it sits at index
    	// 24, leaving "test/xspec/UnityDemo.xml".
    	if(queryStart > 0){
    		url = url.substring(0,queryStart);
    	}
    	
    	// The resolved path is tested for "jar:" below; a spec read from inside a jar is treated
    	// as read-only.
    	String sourcesPath = FileManager.getXMLFile(url);
    	
		// If the xspec file is inside a JAR then updates are not allowed.
    	// The ".xml" ending of the file name is replaced by "JAR.xml", unless the name already ends
    	// in "JAR.xml" (Refresh).
		
    	if(sourcesPath.contains("jar:")){
    		// Example: a path ending "UnityDemo.xml" drops 4 characters and becomes
    		// "UnityDemoJAR.xml". On Refresh the URL already ends "UnityDemoJAR.xml", so 7
    		// characters are dropped and the same name is rebuilt, and the suffix never stacks.
    		sourcesPath = sourcesPath.substring(0,sourcesPath.length()-(sourcesPath.endsWith("JAR.xml") ? 7 : 4));
    		sourcesPath = sourcesPath + "JAR.xml";
    		canUpdate = false;
    	} else {
    		canUpdate = true;
    	}
    	
    	// A path without the lower-case prefix gets it added and debug=true appended as the URL
    	// query.
    	if(sourcesPath.indexOf(baseUnityURL)<0){
    		sourcesPath = baseUnityURL + sourcesPath + "?debug=true";
    	}
           
    	setUnityURL(sourcesPath);
    	
    	// The tree and table built below read dataSource, so the model must be replaced first.
    	updateDataModel();
    	
	    schemaTree = buildTree();
	    
	    // On the first call there is no old table or results pane to remove.
	    if(dataTable != null){
	    	dataView.remove(dataTable);
		    dataPanel.remove(dataView);
	    }
	    
        // The new table is bound to the model just created; the old table still refers to the
        // replaced model.
        dataTable = new DataTable(dataSource);
        dataView = new JScrollPane(dataTable);
        dataView.setBorder(boxBorder);
        dataPanel.add(dataView);
        
	    // The old tree pane is removed before the new one is set, so the split pane holds only the
	    // new tree.
	    splitPane.remove(treeView);
	    treeView = new JScrollPane(schemaTree);
	    splitPane.setLeftComponent(treeView);
	    splitPane.setDividerLocation(225);
    }

    public void focusQueryBox(){
    }
    
    /**
     * Closes the current model's connection before exiting the JVM when the window is closed.
     */
    private class WindowCloser extends WindowAdapter
    {
        public void windowClosing(WindowEvent event) {
            dataSource.closeDBConnection();
            System.exit(0);
        }
    }
    
    /**
     * Turns the model's metadata into a four-level tree of root, database, table and field, in
     * each map's iteration order. A null database list gives a tree holding only the root. Every
     * database, table and field must be the annotated subclass, or the casts throw
     * ClassCastException.
     */
    private ViewTree buildTree(){
    	DefaultMutableTreeNode root = new DefaultMutableTreeNode("Databases");
    	    	
    	ArrayList<SourceDatabase> dbs = dataSource.getDatabases();
    	
    	if(dbs != null){
    		
    		for(int i=0;i<dbs.size();i++){
    			AnnotatedSourceDatabase asd = (AnnotatedSourceDatabase) dbs.get(i);
    			
    			DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(asd.getDatabaseName());
    			root.add(dbNode);
    			
    			Iterator<SourceTable> tables = asd.getSourceTables().values().iterator();
    			
    			while(tables.hasNext()){
    				AnnotatedSourceTable ast = (AnnotatedSourceTable) tables.next();
    				DefaultMutableTreeNode tblNode = new DefaultMutableTreeNode(ast.getTableName());
    				dbNode.add(tblNode);
    				
    				Iterator<SourceField> fields = ast.getSourceFields().values().iterator();
    				
    				while(fields.hasNext()){
    					AnnotatedSourceField asf = (AnnotatedSourceField) fields.next();
    					DefaultMutableTreeNode fldNode = new DefaultMutableTreeNode(asf.getName());
    					tblNode.add(fldNode);
    				}
    			}
    		}
    		
    	}
    	return new ViewTree(root);
    }

    
    
    /**
     * Draws a multi-valued cell as a combo box of its values. The box shows the first value, since
     * a JComboBox built from an array selects its first item.
     */
    public class MyComboBoxRenderer extends JComboBox implements TableCellRenderer {
    	private static final long serialVersionUID = 1L;
     
        public MyComboBoxRenderer(ArrayList<Object> values) {       
        	super(values.toArray());
        }
     
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            // The same component is returned for the cell, so its colours are set on every call.
            // Unselected multi-valued cells are drawn in blue to set them apart.
            if (isSelected) {
            	setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } 
            else {
                setForeground(Color.blue);
                setBackground(table.getBackground());
            }
            
            return this;
        }
      }
     
    /**
     * A DefaultCellEditor over a combo box takes the chosen item as the cell's edit value.
     */
    public class MyComboBoxEditor extends DefaultCellEditor {
    	private static final long serialVersionUID = 1L;
    	
        public MyComboBoxEditor(JComboBox cb) {
            super(cb);
        }
    }

    /**
     * Result grid over one MyDataModel. It keeps its own reference to the model for the per-cell
     * value checks and for header sorting.
     */
    private class DataTable extends JTable
    {
		private static final long serialVersionUID = 1L;
		MyDataModel dataModel;
        

		public DataTable(MyDataModel dm)
        {
            super(dm);
        	
            
            //handle column clicking
            JTableHeader header = getTableHeader();
            // Clicks on the header sort the model; see HeaderSortListener.
            header.addMouseListener(new HeaderSortListener());
            
            //keep the model and set row heights
            dataModel = dm;
            setRowHeight(20);
        }
               
        /**
         * getColumnIndexAtX gives -1 for a click past the last column, which is ignored. Requiring
         * a click count of 1 means the second click of a double-click does not sort again.
         */
        private class HeaderSortListener extends MouseAdapter
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = getColumnModel();
                int column = columnModel.getColumnIndexAtX(e.getX());
                
                // TODO: add control for ascending, descending
                if ((e.getClickCount() == 1) && (column != -1))
                    dataModel.sortColumn(column);
            }
        }
        
        /*
         * Multi-valued attributes (the result of the MERGE and MATCH operator) are rendered and edited
         * as drop-down lists to select one of the values.
         */
        public TableCellRenderer getCellRenderer(int row, int column) {
	    	// A list value gets a new renderer on every call. The test uses the exact class, so a
	    	// subclass of ArrayList falls through to the default renderer.
	    	Object obj = dataModel.getValueAt(row, column);
	    
	    	if (obj == null){
	    		return super.getCellRenderer(row, column);
	    	}
	    	
	    	else if (obj.getClass() == ArrayList.class) {
	    		return new MyComboBoxRenderer((ArrayList)obj);
	    	}
	    	else {
	    		try {
	    			return super.getCellRenderer(row, column); // invoke superclass comp each row
	    		} 
	    		catch (Exception e) {
	    			// Any exception from the default lookup yields a null renderer.
	    			return null;
	    		}
	    	}
        }
       

        
        @SuppressWarnings({ "unchecked", "rawtypes" })
		public TableCellEditor getCellEditor(int row, int column) {
	    	// Each edit of a list cell gets a fresh combo box holding that cell's values, styled
	    	// to match the renderer's unselected look.
	    	Object obj = dataModel.getValueAt(row, column);
	    
	    	if (obj == null){
	    		return super.getCellEditor(row, column);
	    	}
	    	
	    	else if (obj.getClass() == ArrayList.class) {
	    		JComboBox cb = new JComboBox(((ArrayList)obj).toArray());
	    		cb.setForeground(Color.blue);
	    		cb.setBackground(Color.white);
	    		return new MyComboBoxEditor(cb);
	    	}
	    	else {
	    		return super.getCellEditor(row, column); // invoke superclass comp each row
	    	}    	
        }
    }

    /**
     * Single-selection schema tree. Selecting a table or field writes its dotted name into the
     * query box, and the last selected text is kept for the remove actions.
     */
    private class ViewTree extends JTree
    {
		private static final long serialVersionUID = 1L;
		private String lastSelectedText = null;
        
        public ViewTree(DefaultMutableTreeNode parent)
        {
            super(parent);
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            addTreeSelectionListener(new MyTreeListener());
            setRootVisible(true);
            expandTree();
            
            // Right-clicks on the tree open the same popup menu as the rest of the window.
            addMouseListener(new PopupListener());
        }
        
        /* Expands the database nodes so their table names are visible */
        public void expandTree(){
        	// children() yields TreeNode objects, so the raw cast is needed. Only the root's
        	// direct children, the databases, are expanded, which leaves every table's fields
        	// collapsed.
        	Enumeration<DefaultMutableTreeNode> e = (Enumeration)((DefaultMutableTreeNode)this.getModel().getRoot()).children();

        	while (e.hasMoreElements()) {
        	    TreePath t = new TreePath(e.nextElement().getPath());
        	    setExpandedState(t,true);
        	}
        	
        }   
                
        private class MyTreeListener implements TreeSelectionListener
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode)getLastSelectedPathComponent();

                // The selection can become empty, for example when it is cleared; then nothing
                // changes.
                if (node == null) return;
                
                // Set before the depth test, so the popup also reflects a selected database or the
                // root.
                lastSelectedNode = node;
                
                // object stored in that node
                lastSelectedText = node.toString();
                
                /* Tree levels: 0: databases, 1: database name, 2: table name, 3: column name.
                 * Nodes whose subtree is deeper than 1 are not inserted into the query box;
                 * otherwise the full dotted path of the node is inserted.
                 * */
                if (node.getDepth()>1) return;
                
                // Example: a field node l_partkey under table Lineitem under OrderDB gives
                // "l_partkey", then "Lineitem.l_partkey", then "OrderDB.Lineitem.l_partkey".
                String path = node.toString();
                node = (DefaultMutableTreeNode) node.getParent();
                
                
                // Stops at the root's child, so the root label "Databases" never enters the path.
                while(node != null && node.getParent() != null){
                  	path = node.toString() + "." + path;
                  	node = (DefaultMutableTreeNode) node.getParent();
                }
                	
                	// Inserted at the caret with a trailing space, so clicking two fields in a row
                	// gives "A.b.c A.b.d ".
                	queryBox.insert(path + " ", queryBox.getCaretPosition());
                	focusQueryBox();
                	// The remove actions read this value. A table gives "OrderDB.Lineitem", while
                	// a database with tables keeps only its own name from above.
                	lastSelectedText = path;
            }
        }
        
        /* getSelectedText
         * @return The last selected in the schema editor text */
        public String getSelectedText(){
        	return lastSelectedText;
        }
    }
    
   /**
    * Runs one statement off the event thread and reports progress and timing into the message box.
    */
   private class QueryThread extends Thread {
	   
	   private String query;
	   
	   public QueryThread(String qry){
		   query = qry;
	   }
	   
	   public void run() {
		   // The flag becomes true only once the thread starts, not when EXECUTE is clicked.
		   queryExecuting = true;
	       long startTime = System.currentTimeMillis();
	       
		   // Example: "  Select x FROM t" trims and lower-cases to a leading "select" and is run
		   // as a query. "INSERT ...", or anything not starting with select, goes to the update
		   // branch.
		   if(query.toLowerCase().trim().startsWith("select")) {	   
			   dataSource.doQuery(query, startTime, messageBox, SourceBuilder.this);
			   long endTime = System.currentTimeMillis();
			   // The row count is read after doQuery returns, so it counts the rows the model
			   // holds at that point.
			   messageBox.append("Number of results: " + dataSource.getRowCount() + "\n");
			   messageBox.append("Query complete.\n");
			   // Measured from the moment before the statement started, so it includes result
			   // fetching and message output.
			   long execTime = (endTime-startTime);
			   messageBox.append("Query Exection time is " 
				    + execTime + " ms.");
		   }
		   else {
			   dataSource.doExecuteUpdate(query, startTime, messageBox);
			   long endTime = System.currentTimeMillis();
			   messageBox.append("Execution complete.\n");
			   long execTime = (endTime-startTime);
			   messageBox.append("Execution time is " 
				   + execTime + " ms.");
		   }
		   
		   // Resetting the flag and button here returns the EXECUTE button to its start state when
		   // the query ends on its own, and enables it again after a STOP.
		   queryExecuting = false;
		   execButton.setText("EXECUTE");
		   execButton.setForeground(Color.green);
		   execButton.setEnabled(true);
	   }
   }
    
    /**
     * The EXECUTE button toggles between starting a QueryThread and stopping the running one;
     * Clear empties both text areas.
     */
    private class ButtonListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();
            
            if (source == execButton) {
                if(queryExecuting) {
                	// The query thread stops at its next row. Until it ends the button stays
                	// disabled, so no second query runs beside it on the same model.
                	messageBox.setText("User stopped query.\n");
                	execButton.setText("EXECUTE");
             	    execButton.setForeground(Color.green);
             	    execButton.setEnabled(false);
                	queryExecuting = false;
                }
                else {
                	messageBox.setText("Executing query...\n");
             	    execButton.setText("STOP");
             	   execButton.setForeground(Color.red);
             	    // The query text is read at click time, so later edits in the box do not
             	    // affect the running statement.
             	    queryThread = new QueryThread(queryBox.getText());
             	    queryThread.start();
                }
                // The button's text and colour change on both paths, so it is repainted here.
                execButton.repaint();

            }
             else if (source == clearButton) {
                // Clear leaves the result table untouched.
                messageBox.setText("");            	
                queryBox.setText("");
                focusQueryBox();
            }
        }
    }
   
    /**
     * Checks both press and release, because platforms differ in which of the two events is the
     * popup trigger.
     */
    private class PopupListener extends MouseAdapter {
    	public void mousePressed(MouseEvent e) {
    		maybeShowPopup(e);
    	}

    	public void mouseReleased(MouseEvent e) {
    		maybeShowPopup(e);
    	}
    	
    	private void maybeShowPopup(MouseEvent e) {			
    		if (e.isPopupTrigger()) {
    			menu.popup(e);
    		}
    	}
    }
    
    
	/**
	 * Holds the menu bar and the context popup. All items share one MenuListener that dispatches
	 * on the item's text, so each label doubles as its command and as a map key.
	 */
	private class Menu extends JMenuBar
	{
		private static final long serialVersionUID = 1L;
		private JPopupMenu popupMenu;
		private JMenuItem addSource, removeSource, removeTable, removeField, mnuRefresh;
		
		/**
		 * These texts must match the strings MenuListener compares against.
		 */
		String[] fileItems     = {"New Source Group", "Load Source Group", "New Source", "Remove Source", "Remove Table", "Refresh", "Exit"};
		/**
		 * menuLabel, queries, english and sources are parallel by index. The constructor walks
		 * menuLabel's length, so the other three need at least that many entries.
		 */
		String[] menuLabel     = {"Cross-Database Join Test", "ORDER BY Test", "Optimizer Test (Distributed Join)", "Expression Test", "GROUP BY test",
				"Performance Benchmark Test","MERGE and MATCH Test"};
		String[] queries      =  {
				"SELECT L.l_extendedprice, P.p_retailprice, L.l_partkey\n FROM OrderDB.Lineitem L, PartDB.Part P\n WHERE P.p_partkey = L.l_partkey AND L.l_partkey < 10;",
				"SELECT PartDB.Part.p_name, OrderDB.LineItem.l_orderkey\n FROM PartDB.Part, OrderDB.Lineitem\n WHERE PartDB.Part.p_partkey = OrderDB.Lineitem.l_partkey AND OrderDB.Lineitem.l_linenumber > 6\n ORDER BY PartDB.Part.p_name;", 
				"SELECT P.p_name, L.l_orderkey, S.s_name\n FROM PartDB.PART P, OrderDB.LINEITEM L, PartDB.SUPPLIER S\n WHERE S.s_suppkey = 3 AND P.p_partkey = L.l_partkey AND S.s_suppkey = L.l_suppkey;",
				"SELECT N.N_nationkey+5 AS MyAttrName\n FROM orderDB.nation as N, partDB.region as R\n WHERE N.n_nationkey +10 < 20 and R.r_regionkey = N.n_regionkey;",
				"SELECT COUNT(N.n_nationkey)\n FROM orderDB.nation N, partDB.region R\n WHERE R.r_regionkey = N.n_regionkey\n GROUP BY N.n_regionkey;",
				"SELECT L.L_ExtendedPrice, P.p_retailprice, L.l_partkey\n FROM OrderDB.LINEITEM L, PartDB.Part P, OrderDB.Orders O\n WHERE P.p_partkey = L.l_partkey and L.l_orderkey = O.o_orderkey and L.l_orderkey < 1000000;",
				"SELECT N.n_nationkey, N.n_regionkey, N.n_name FROM OrderDB.Nation as N\n MERGE ON Q1.C1=Q2.C2 EXTRACT ALL GROUPREF(Q1.C2*3,Q2.C1+5) AS M\n SELECT N.n_regionkey, N.n_nationkey AS N2 FROM PartDB.Nation as N; "
			};
		String[] english = {
				"A Unity test containing a large client-side join.",
				"This query demonstrates the capability to order the results of a query on the client-side.",
				"Demonstrates Optimizer Selecting a Distributed Query and Pushing Selection Down to Source.\n" +
				"Pushing down the selection S.s_suppkey = 3 allows the system to execute the joins of\n SUPPLIER, LINEITEM, and PART in a staged fashion.\n" + 
				"This increases performance as the entire LINEITEM or PART table does not have to be retrieved from the source.\n" +
				"This results in up to 10 times speed improvement!",
				"Shows expressions in SELECT clause executed on client-side.",
				"Shows GROUP BY clause executed on client-side.",
				"Performance test requiring large client-side joins on 100 MB TPC-H database.\n" +
				"Shows benefit of early response of Early Hash Join compared to standard hybrid hash join.",
				"Shows MERGE operator to relate attributes across data sources.\nNote the values in blue (pop-down lists) show attributes that have different values between sources."
			};
		String[] sources = {
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml",
				"jdbc:Unity://test/xspec/UnityDemo.xml"
			};
		/**
		 * Parallel pair: a Sources menu label and the spec URL it loads.
		 */
		String[] menuSource    =  {"Unity Demo"};
		String[] menuSources   =  {"jdbc:Unity://test/xspec/UnityDemo.xml"};

		/**
		 * Maps keyed by menu text. If a label appeared twice, the later entry would replace the
		 * earlier one.
		 */
		HashMap<String, String> query          = new HashMap<String, String>();
		HashMap<String, String> eng            = new HashMap<String, String>();
		HashMap<String, String> source         = new HashMap<String, String>();
		HashMap<String, String> integrations   = new HashMap<String, String>();		

		public Menu() {
			JMenu fileMenu      = new JMenu("File");
			JMenu demoMenu      = new JMenu("Demonstration");
			JMenu queryMenu     = new JMenu("Queries");
			JMenu sourceMenu    = new JMenu("Sources");
			
			for(int i=0;i<menuSource.length;i++){
				integrations.put(menuSource[i],menuSources[i]);
			}
			
			for(int i=0;i<menuLabel.length;i++){
				query.put(menuLabel[i],queries[i]);
				eng.put(menuLabel[i],english[i]);
				source.put(menuLabel[i], sources[i]);
			}
			
			ActionListener menuListener = new MenuListener();

			for (int i=0;i<fileItems.length;i++) {
				JMenuItem item = new JMenuItem(fileItems[i]);
				item.addActionListener(menuListener);
				fileMenu.add(item);
			}

			for (int i=0;i<menuLabel.length;i++) {
				JMenuItem item = new JMenuItem(menuLabel[i]);
				item.addActionListener(menuListener);
				queryMenu.add(item);
			}
			
			for (int i=0;i<menuSource.length;i++) {
				JMenuItem item = new JMenuItem(menuSource[i]);
				item.addActionListener(menuListener);
				sourceMenu.add(item);
			}

			demoMenu.add(queryMenu);
			demoMenu.add(sourceMenu);
			add(fileMenu);
			add(demoMenu);
			
			// Popup menu
			popupMenu	= new JPopupMenu();
			addSource	= new JMenuItem("Add Source");
			addSource.addActionListener(menuListener);
			popupMenu.add(addSource);
			removeSource = new JMenuItem("Remove Source");
			removeSource.addActionListener(menuListener);
			popupMenu.add(removeSource);
			removeTable	= new JMenuItem("Remove Table");
			removeTable.addActionListener(menuListener);
			popupMenu.add(removeTable);
			removeField	= new JMenuItem("Remove Field");
			removeField.addActionListener(menuListener);
			popupMenu.add(removeField);
			mnuRefresh = new JMenuItem("Refresh");
			mnuRefresh.addActionListener(menuListener);
			popupMenu.add(mnuRefresh);
		}
		
		/**
		 * Nothing selected, or the root, shows only Add Source and Refresh. Each deeper level adds
		 * 25 pixels of height, from 50 up to 125. A node deeper than level 3 shows no popup.
		 */
		public void popup(MouseEvent e)
		{
			// 1 is source, 2 is table, 3 is field
			// the items shown depend on the last selected tree node
			if (lastSelectedNode == null || lastSelectedNode.getLevel() == 0) {
				removeSource.setVisible(false);
				removeTable.setVisible(false);
				removeField.setVisible(false);
				
				popupMenu.setPopupSize(200, 50);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
			else if (lastSelectedNode.getLevel() == 1) {
				removeSource.setVisible(true);
				removeTable.setVisible(false);
				removeField.setVisible(false);
				
				popupMenu.setPopupSize(200, 75);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());				
			} 
			else if (lastSelectedNode.getLevel() == 2) {
				removeTable.setVisible(true);
				removeField.setVisible(false);
				
				popupMenu.setPopupSize(200, 100);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());				
			}
			else if (lastSelectedNode.getLevel() == 3) {
				removeTable.setVisible(true);
				removeField.setVisible(true);
				
				popupMenu.setPopupSize(200, 125);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());				
			}
	    		
		}

		/**
		 * The order of tests matters. Remove Source, Remove Table and Refresh match by text for
		 * both bar and popup items. Add Source and Remove Field exist only in the popup and are
		 * matched by item identity. Anything left is looked up as a demo source or demo query.
		 */
		private class MenuListener implements ActionListener {
			public void actionPerformed(ActionEvent event)
			{
				String command = event.getActionCommand();
				Object item = event.getSource();
				
				try {
					if (command.equals("Exit")){
						System.exit(0);
						return;
					} else if ( command.equals("New Source Group")){
						// The file name is read once setVisible returns. Null, or the name of the
						// current group, leaves everything unchanged.
						sourceGroupFrame.setVisible(true);
						String fileName = sourceGroupFrame.getFileName();
						
						if ((fileName != null) && !fileName.equals(sourceFileName)) {
							// The empty group is created through the current model before reInit
							// replaces that model.
							dataSource.createEmptySourceGroup(fileName);
							sourceFileName = fileName;
							urlUnity = baseUnityURL + fileName;
							
							reInit(urlUnity);
						}
						
						return;
					} else if (command.equals("Load Source Group")){
		    			sourceGroupFrame.setVisible(true);
		    			String fileName = sourceGroupFrame.getFileName();
		    			
		    			if ((fileName != null) && !fileName.equals(sourceFileName)) {
		    				sourceFileName = fileName;
		    				urlUnity = baseUnityURL + fileName;
		    				
		    				reInit(urlUnity);
		    			}
		    			
		    			return;
					} else if (command.equals("New Source") || item == addSource) {
						// A spec loaded from inside a jar cannot be edited.
						if(!canUpdate) {
							JOptionPane.showMessageDialog(null, 
									"You cannot update the demo source in the PelveLin.jar.", 
									"Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						// A demo source sets sourceFileName to "", so a group must be created or
						// loaded before sources can be added.
						if ((sourceFileName == null) || sourceFileName.equals("")) {
							JOptionPane.showMessageDialog(null, 
								"You must create a source group before adding sources.", 
								"Error: Unable to add source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						// The source frame edits the group file. The reInit that follows reloads
						// the spec so the tree shows the new source.
						sourceFrame.setSourcesFile(sourceFileName);
						sourceFrame.setVisible(true);
						reInit(urlUnity);
					} else if (command.equals("Refresh")){
						reInit(urlUnity);
					} else if (command.equals("Remove Source")){
						if(!canUpdate){
							JOptionPane.showMessageDialog(null, 
									"You cannot update the demo source in the PelveLin.jar.", 
									"Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// This is the text kept by the tree listener: a bare name for a database,
						// or a dotted path for a table or field.
						String lastSelected = schemaTree.getSelectedText();
						if(lastSelected == null){
							return;
						}
						
						String[] parts = StringFunc.divideIdentifier(lastSelected);
						
						// The part count from StringFunc.divideIdentifier must be 1 for a source.
						// Any other selection does nothing here.
						if(parts.length != 1){
							return;
						}
						
						dataSource.removeDatabase(parts[0]);
						reInit(urlUnity);
					} else if (command.equals("Remove Table")){
						if(!canUpdate){
							JOptionPane.showMessageDialog(null, 
									"You cannot update the demo source in the PelveLin.jar.", 
									"Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						String lastSelected = schemaTree.getSelectedText();
						if(lastSelected == null){
							return;
						}
						
						System.out.println(lastSelected);
						String[] parts = StringFunc.divideIdentifier(lastSelected);
						
						// Only a two-part database.table selection removes a table.
						if(parts.length != 2){
							return;
						}
						
						dataSource.removeTable(parts[0], parts[1]);
						reInit(urlUnity);
					} else if (item == removeField){
						if(!canUpdate){
							JOptionPane.showMessageDialog(null, 
									"You cannot update the demo source in the PelveLin.jar.", 
									"Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
							return;
						}
						String lastSelected = schemaTree.getSelectedText();
						if(lastSelected == null){
							return;
						}
						
						System.out.println(lastSelected);
						String[] parts = StringFunc.divideIdentifier(lastSelected);
						
						// Only a three-part database.table.field selection removes a field.
						if(parts.length != 3){
							return;
						}
						
						dataSource.removeField(parts[0], parts[1], parts[2]);
						reInit(urlUnity);
					} else if (integrations.get(command) != null) {
						sourceFileName = "";
						reInit(integrations.get(command));	
					} else {
						String demoQuery = query.get(command);
						
						if(demoQuery != null){
							// reInit clears the query and message boxes through updateDataModel,
							// so the demo text and its description are set afterwards.
							reInit(source.get(command)); // first reset GUI					
							queryBox.setText(demoQuery);
							String desc = eng.get(command);						
							// Records the demo spec's file path, so a later Load Source Group with
							// the same name is ignored.
							sourceFileName = UnityDriver.getURLFilePath(source.get(command));
							
							if(desc == null){
								messageBox.setText("");
							} else {
								messageBox.setText(desc);
							}
						} else{
							messageBox.setText("");
						}				
					}
				} catch(IOException e){
					// Only IOException from reInit is caught and shown here; other exceptions
					// leave the listener.
					messageBox.setText(e.toString());
				}
			}
		}
	}	
	
	public String getUrlUnity() {
		return urlUnity;
	}	

}
