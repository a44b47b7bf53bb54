package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * A JDBC driver known to the mapping file: its display name, driver class and URL template. The
 * Source Connection Setup dialog lists these.
 */
public class Driver {

	private String name = "";
	private String className = "";
	private String url = "";

	/**
	 * Reads the Name, ClassName and Url elements of a Driver node. Other elements are ignored.
	 */
	public void importXML(Node n) {
		// Each recognized child overwrites its field, so a repeated element keeps the last value
		// and a missing one leaves the field at its initial value.
		for (Node curr = n.getFirstChild(); curr != null; curr = curr.getNextSibling()) {
			String nodeName = curr.getNodeName();
			if (nodeName.equals("Name"))
				name = CommonMethods.getName(curr);
			else if (nodeName.equals("ClassName"))
				className = CommonMethods.getName(curr);
			else if (nodeName.equals("Url"))
				url = CommonMethods.getName(curr);
		}
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getUrl() {
		return url;
	}
}
