/*
 * Holds one global function definition read from a Function XML element: ids, name, optional
 * signature, expression text, return type, description, a flag for standard SQL, and parameters.
 * importXML fills the fields, and getKey gives the key DatabaseMapping stores the function under
 * and matches against its upper-cased lookups.
 */
package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

public class GlobalFunction {

	private int id;
	private int unityId;
	private String name;
	private String signature;
	private String exprText;
	private String description;
	private ArrayList<FunctionParam> param;
	private int returnType;
	private boolean sqlStandard;
	
	public String getKey() {
		// A non-blank signature is returned as written, while a missing one falls back to the
		// upper-cased name. getFunction upper-cases its lookup text, so only an upper-case
		// signature can be matched. A null name with a blank signature throws
		// NullPointerException.
		if (signature == null || signature.trim().equals(""))
			return name.toUpperCase();
		return signature;
	}
	
	public int getId() {
		return id;
	}
	
	public int getUnityId() {
		return unityId;
	}
	
	public DatabaseFunction getDatabaseFunction() {
		// Gives a new DatabaseFunction with no database, built without any of this object's
		// fields.
		return new DatabaseFunction(null);
	}
	
	/**
	 * Child elements with other names, including whitespace text nodes, are ignored; a repeated
	 * element overwrites the value read earlier.
	 */
	public void importXML(Node funcNode) {
		for (Node curr = funcNode.getFirstChild() ; curr != null; curr = curr.getNextSibling()) {
			String nodeName = curr.getNodeName();
			if (nodeName.equals("Id")) {
				id = CommonMethods.getIntName(curr);
			} else if (nodeName.equals("UnityId")) {
				unityId = CommonMethods.getIntName(curr);
			} else if (nodeName.equals("Name")) {
				name = CommonMethods.getName(curr);
			} else if (nodeName.equals("Signature")) {
				signature = CommonMethods.getName(curr);
			} else if (nodeName.equals("ExprText")) {
				exprText = CommonMethods.getName(curr);
			} else if (nodeName.equals("ReturnType")) {
				returnType = CommonMethods.getIntName(curr);
			} else if (nodeName.equals("isStandard")) {
				// Case-sensitive substring test: "true" sets the flag, "TRUE" does not.
				sqlStandard = CommonMethods.getName(curr).contains("tr");
			} else if (nodeName.equals("Desc")) {
				description = CommonMethods.getName(curr);
			} else if (nodeName.equals("Params")) {
				// Each child node of Params, text nodes included, is handed to
				// FunctionParam.importXML; param stays null when no Params element is present.
				for (Node pnode = curr.getFirstChild(); pnode != null; pnode = pnode.getNextSibling()) {
					FunctionParam p = new FunctionParam();
					p.importXML(pnode);
					if (param == null)
						param = new ArrayList<FunctionParam>();
					param.add(p);
				}
			}	
		}	
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getExprText() {
		return exprText;
	}

	public void setExprText(String exprText) {
		this.exprText = exprText;
	}

	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}
	
}
