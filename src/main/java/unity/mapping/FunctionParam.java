package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * One parameter of a mapped function: its name and its java.sql.Types code.
 */
public class FunctionParam {

	private String name = "";
	private int type;

	/**
	 * Reads the Name and Type elements of a parameter node. A text node leaves the defaults.
	 */
	public void importXML(Node n) {
		for (Node curr = n.getFirstChild(); curr != null; curr = curr.getNextSibling()) {
			// A repeated element keeps its last value; without a Type element the type stays 0.
			if (curr.getNodeName().equals("Name"))
				name = CommonMethods.getName(curr);
			else if (curr.getNodeName().equals("Type"))
				type = CommonMethods.getIntName(curr);
		}
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
