package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.query.LQIntervalExpr;
import unity.query.LQNode;
import unity.util.StringFunc;

/**
 * Maps one function for a Database to an SQL template in exprText, with ?N references to the
 * argument SQL.
 */
public class DatabaseFunction {

	private int id;
	private int unityId;
	private String name;
	private String signature;
	private String exprText;
	private String description;
	private ArrayList<FunctionParam> param;
	private int returnType;
	private Database db;
	private boolean supported;

	public DatabaseFunction(Database db) {
		this.db = db;
	}

	/**
	 * For example, database 3 with unityId 12 gives "3-12".
	 */
	public String getKey() {
		return new StringBuilder().append(db.getDatabaseId()).append("-").append(unityId).toString();
	}

	/**
	 * Edits buf in place: first the ? references, then the #...# repeat sections. Parameters are
	 * 1-based. ?p gives the count, ?o gives count % 2, and ?z gives the last parameter. ?z with an
	 * empty list throws IndexOutOfBoundsException.
	 */
	public static void replaceParameters(StringBuffer buf, LQNode node, ArrayList<String> param) {

		// Replace any parameter references with the actual values given
		int lastIdx = 0;
		int subLen = 0;
		int largestParamNum = 0;
		char commandModifier = ' ';
		int refLoc = buf.indexOf("?");

		while (refLoc >= 0) {

			// A '?' must not be the last character, or charAt throws.
			char chNum = buf.charAt(refLoc + 1);

			int commandLength = 2;
			// A lowercase letter followed by a digit is a modifier for that parameter. Any other
			// letter is a standalone command. Letters other than p, o and z are replaced by empty
			// text.
			if (chNum >= 'a' && chNum <= 'z') {
				// Command
				if (refLoc + 2 < buf.length() && Character.isDigit(buf.charAt(refLoc + 2))) {
					commandModifier = chNum;
					chNum = buf.charAt(refLoc + 2);
					commandLength++;
				} else {
					String substr = "";
					if (chNum == 'p') {
						//Number of parameters
						substr = new StringBuilder().append(param.size()).toString();
					}
					else if (chNum == 'o') {
						//1 if # of parameters is odd, else 0
						substr = new StringBuilder().append(param.size() % 2).toString();
					}
					if (chNum == 'z') {
						//Last parameter
						substr = param.get(param.size() - 1);
					}
					
					subLen = substr.length();

					buf.replace(refLoc, refLoc + commandLength, substr);
				}
			} 

			// Only one digit is read, so "?12" is parameter 1 followed by "2".
			if (chNum >= '0' && chNum <= '9') {
				int paramNum = Integer.parseInt(new StringBuilder().append(chNum).toString());
				// Unknown references also count, so repeat sections start after them.
				if (paramNum > largestParamNum)
					largestParamNum = paramNum;
						
				// Use parameter
				if (paramNum > param.size()) {
					//We have a parameter that we don't know about.  Just
					//remove it
					
					//Remove the actual text
					buf.replace(refLoc, refLoc + commandLength, "");
					
					//See if there was an argument before this one that we need
					//to comma separate from this one.  
					//Go backwards past whitespace to the first other character
					for(int j = refLoc-1; j >=0; j--) {
						char ch = buf.charAt(j);
						if (!Character.isWhitespace(ch)) {
							if (ch == ',')
								//Remove the comma
								buf.replace(j, refLoc, "");
							break;
						}
					}
					
					subLen = 0;
					commandModifier = ' ';
				} else {
					String subst = param.get(paramNum-1);
					
					//Modifier 's': use the timestamp form of an LQIntervalExpr argument
					//Modifier 'n': strip the quotes from the argument
					if (commandModifier != ' ') {
						if (commandModifier == 's') {
							// The child at the same index is used, so param must follow the node's
							// child order.
							LQNode child = node.getChild(paramNum-1);
							if (child instanceof LQIntervalExpr)
								subst = ((LQIntervalExpr)child).toTimestampString();
						} else if (commandModifier == 'n')
							subst = StringFunc.removeQuotes(subst);
						// The modifier is reset so it applies to this reference only.
						commandModifier = ' ';
					}
						
					subLen = subst.length();
					
					buf.replace(refLoc, refLoc + commandLength, subst);
				}
			}
			else if(chNum == '*') {
				// "?*" stays in place for the repeat pass, and the scan moves past the '?'.
				subLen = 1;
			}
			
			// The search resumes after the inserted text, so a '?' inside an argument is never
			// taken as a reference.
			lastIdx = refLoc + subLen;
			refLoc = buf.indexOf("?", lastIdx);
		}

		//Handle any repeat sequences enclosed in #...#.
		//Two #s in a row are skipped.
		int loc = buf.indexOf("#");

		while (loc >= 0) {

			if (loc + 1 < buf.length() && buf.charAt(loc + 1) == '#') {
				loc = buf.indexOf("#", loc + 2);
			} else {
				// See if there's an end found tag
				int endLoc = buf.indexOf("#", loc + 1);
				// An unmatched '#' ends the repeat pass and leaves the rest unchanged.
				if (endLoc < 0)
					break;

				//See if we have to repeat this part
				//  ?*2 repeat the section for each remaining pair of parameters beyond the
				//      last one explicitly referenced, substituting ?*1 and ?*2
				//  ?*  repeat the text before ?* for each remaining parameter beyond the
				//      last one explicitly referenced

				String command = buf.substring(loc + 1, endLoc);
				if (command.contains("?*2")) {
					String repeatExpr = buf.substring(loc+1,
							buf.indexOf("#", loc+2));
					buf.delete(loc, endLoc+1);
					
					// With largest reference 1 and five parameters, the pairs are (2,3) and (4,5).
					// With four parameters only (2,3) is used, and parameter 4 is dropped.
					for(int i=largestParamNum+1; i+1 <= param.size(); i+=2) {

						String param1 = param.get(i-1);
						String param2 = param.get(i);
					
						StringBuffer repeat = new StringBuffer(repeatExpr);
						int l1 = repeat.indexOf("?*1");
						repeat.replace(l1, l1+3, param1);
						int l2 = repeat.indexOf("?*2");
						repeat.replace(l2, l2+3, param2);
						
						buf.insert(loc, repeat.toString());
						
						//Skip past this
						loc += repeat.length();
					}
				} else if (command.contains("?*")) {

					// Copy the text for each parameter beyond what is named in parameters;
					// otherwise, do nothing
					String repeatExpr = buf.substring(loc+1, buf.indexOf("?*", loc));
					buf.delete(loc, endLoc+1);

					for(int i=largestParamNum+1; i <= param.size(); i++) {
						String st = new StringBuilder(repeatExpr).append(param.get(i-1)).toString();
						buf.insert(loc, st);
						loc += st.length();
					}
				}

				// An expanded section is searched on from the end of its text.
				lastIdx = command.contains("?*") ? loc : endLoc+1;
				loc = buf.indexOf("#", lastIdx);
			}

		}
		
		
	}
	
	/**
	 * Parses a string of the format
	 * 		arg1 || arg2 || arg3
	 * into an ArrayList consisting of arg1, arg2, and arg3
	 */
	public static ArrayList<String> parseArray(String arrayText) {
		// The character just before each "||" is dropped, so separators are written as " || ".
		// Text with no "||" gives a one-element list.
		ArrayList<String> result = new ArrayList<String>(10); 
		int loc = arrayText.indexOf("||");
		
		while (loc >= 0) {
			result.add(arrayText.substring(0, loc-1).trim());
			arrayText = arrayText.substring(loc + 2);
			loc = arrayText.indexOf("||");
		}
		result.add(arrayText.trim());
		
		return result;
	}
	/**
	 * Generates the SQL for a function expression.
	 * Provide params for replacement of any ? parameters in exprText.
	 * 
	 * @param exprText SQL expression text of the function, with embedded 
	 * replacement parameters
	 * 
	 * @param node LQNode that is the function expression
	 * 
	 * @param param Array of SQL expressions for the child arguments to the function
	 * 
	 * @return expression text for the function
	 */
	public static String generate(String exprText, LQNode node,
			ArrayList<String> param) {
		StringBuffer buf = new StringBuffer(100);
		buf.append(exprText);

		
		// See if there are any conditional expressions we need to
		// run through to get the final target
		int lastIdx = 0;
		

		// The format is #SWITCH[var][c1 || c2][v1 || v2]#. For example, "#SWITCH[?1][a || b][X ||
		// Y]#" with ?1 = "b" becomes "Y". With no match it becomes empty text. Other # sections
		// are left for the repeat pass.
		int loc = buf.indexOf("#");
		while (loc >= 0) {
			
			// See if there's an end found tag
			int endLoc = buf.indexOf("#", loc + 1);
			if (endLoc < 0)
				break;
			
			String command = buf.substring(loc+1, endLoc);
			
			//If the command contains "SWITCH", then we must switch based on the input
			if (command.contains("SWITCH")) {
				String switchExpr = buf.substring(loc+1);
				int openBracketLoc = switchExpr.indexOf('[');
				int closeBracketLoc = switchExpr.indexOf(']', openBracketLoc);
				StringBuffer var = new StringBuffer(switchExpr.substring(openBracketLoc+1, closeBracketLoc));
				
				openBracketLoc = switchExpr.indexOf('[', closeBracketLoc);
				closeBracketLoc = switchExpr.indexOf(']', openBracketLoc);
				String choices = switchExpr.substring(openBracketLoc+1, closeBracketLoc);
				
				openBracketLoc = switchExpr.indexOf('[', closeBracketLoc);
				closeBracketLoc = switchExpr.indexOf(']', openBracketLoc);
				String values = switchExpr.substring(openBracketLoc+1, closeBracketLoc);
				
				endLoc = buf.indexOf("#", loc + 1 + closeBracketLoc);
				//Now delete this whole switch expression
				buf.delete(loc,endLoc+1);
				
				// References in var are replaced first, so choices are compared with the actual
				// argument SQL.
				replaceParameters(var, node, param);

				
				//Now parse the choices.  These are an array of choices
				ArrayList<String> choiceArray = parseArray(choices);
				String v = var.toString();

				String result = "";
				for(int i=0; i<choiceArray.size(); i++) {
					if (v.equals(choiceArray.get(i))) {
						//Select this choice
						ArrayList<String> valueArray = parseArray(values);
						// values must have an entry at every matched choice index.
						result = valueArray.get(i);
						break;
					}
				}
				
				//Now replace this choice in the function expression
				buf.insert(loc, result);
				endLoc = loc + result.length() - 1;
				
			}

			lastIdx = endLoc + 1;
			loc = buf.indexOf("#", lastIdx);
		}
		

		
		// This runs after the SWITCH pass, so a chosen value may itself hold ? references.
		replaceParameters(buf, node, param);
		return buf.toString();
	}
	
	/**
	 * Returns the SQL of each child in child order; entry j becomes ?(j+1).
	 */
	public static ArrayList<String> generateChildren(LQNode node) {
		ArrayList<String> childExpr = new ArrayList<String>(
				node.getNumChildren());
		
		for (int j = 0; j < node.getNumChildren(); j++) {
			childExpr.add(node.getChild(j).generateSQL());
		}
		
		return childExpr;
	}
	
	public String generate(LQNode node) {
		ArrayList<String> childExpr = generateChildren(node);
		return generate(exprText, node, childExpr);
		
	}

	public void importXML(Node funcNode) {

		for (Node curr = funcNode.getFirstChild(); curr != null; curr = curr.getNextSibling()) {
			String nodeName = curr.getNodeName();

			if (nodeName.equals("Id"))
				id = CommonMethods.getIntName(curr);
			else if (nodeName.equals("UnityId"))
				unityId = CommonMethods.getIntName(curr);
			else if (nodeName.equals("Name"))
				name = CommonMethods.getName(curr);
			else if (nodeName.equals("Signature"))
				signature = CommonMethods.getName(curr);
			else if (nodeName.equals("ExprText"))
				exprText = CommonMethods.getName(curr);
			else if (nodeName.equals("ReturnType"))
				returnType = CommonMethods.getIntName(curr);
			else if (nodeName.equals("Supported"))
				supported = CommonMethods.getIntName(curr) == 1 ? true : false;
			else if (nodeName.equals("Desc")) {
				description = CommonMethods.getName(curr);
			} else if (nodeName.equals("Params")) {
				// Parse each of the parameters in the
				// Params tag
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

	public boolean isSupported() {
		return supported;
	}


	public void setSupported(boolean supported) {
		this.supported = supported;
	}
	
}
