/*
 * Represents one expression node of a logical query tree and converts it into three forms: SQL
 * text for a source database (generateSQL, toString), an executable Expression evaluated over an
 * input Relation (buildExpression), and an Attribute describing the result (buildAttribute). The
 * inherited type field selects the node kind, and content holds the payload: a GQFieldRef,
 * GQTableRef, operator or function name, Date, nested LQExprNode or an ArrayList of nodes.
 * getDatabaseRefs labels a node with the database that should evaluate it, and generateSQL passes
 * that label to DatabaseMapping for delimiters, AS text and function translation, so labelling
 * must happen before database-specific SQL is produced. buildAttribute stores generated
 * GQFieldRefs back into reference, and later toString and buildAttribute calls reuse them.
 */
package unity.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import unity.annotation.AnnotatedSourceField;
import unity.functions.ConstantTerm;
import unity.functions.ConstantValue;
import unity.functions.Divide;
import unity.functions.ExprList;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Adddate;
import unity.functions.F_Bitand;
import unity.functions.F_Bitor;
import unity.functions.F_Bitxor;
import unity.functions.F_Cast;
import unity.functions.F_Ceiling;
import unity.functions.F_Datesub;
import unity.functions.F_GetValue;
import unity.functions.F_Length;
import unity.functions.F_Substring;
import unity.functions.F_Trim;
import unity.functions.Function;
import unity.functions.Interval;
import unity.functions.M_Choose;
import unity.functions.M_ChooseNN;
import unity.functions.M_GroupRef;
import unity.functions.M_MaxRef;
import unity.functions.M_MinRef;
import unity.functions.Minus;
import unity.functions.Modulus;
import unity.functions.Multiply;
import unity.functions.Plus;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.operators.Operator;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.util.StringFunc;

public class LQExprNode extends LQNode implements Cloneable
{
    private static final long serialVersionUID = 1L;
    
	protected static HashMap functionList = null;

	//Packages searched (in order) when looking up a function class by name
	protected static String[] packages = {"unity.functions.", ""};
    
    public LQExprNode(){}

    public LQExprNode(LQExprNode n)
    {
        super(n);
    }
    
    //This returns the output type of the expression tree.
    //Binary operators check the output type of their children to determine
    //the output type.  Cases that cannot be derived return TYPE_INT.
    public int getOutputType()
    {
    	// Literal node kinds map straight onto Attribute type codes and need no children.
    	if(type == STRING)
    		return Attribute.TYPE_STRING;
    	else if(type == INTEGER)
    		return Attribute.TYPE_INT;
    	else if(type == REAL)
    		return Attribute.TYPE_DOUBLE;
        else if(type == DATE)
    		return Attribute.TYPE_DATE;
        else if(type == TIME)
    		return Attribute.TYPE_TIME;
        else if(type == TIMESTAMP)
    		return Attribute.TYPE_TIMESTAMP;
    	else if(type == IDENTIFIER)
    	{
    		// An identifier yields a type only when its content is a GQFieldRef; a GQTableRef or
    		// plain string content falls through to the TYPE_INT default at the end.
    		if(this.getContent() instanceof GQFieldRef)
    		{
    			GQFieldRef ref = (GQFieldRef)this.getContent();
    			return ref.getField().getDataType();
    		}
    	}
        else if(type == AGGREGATEFUNCTION || type == FUNCTION || type == MATCHFUNCTION) 
        {
    		// Function calls are not inspected, so every function kind reports TYPE_INT here;
    		// buildAttribute decides function result types by separate rules.
    		return Attribute.TYPE_INT;
    	}
    	//This is a binary operation
    	else if(type == ARITHMETICFUNCTION)
    	{
    		String op = this.getContent().toString();
    		// Arithmetic nodes are expected to have exactly two children, and recursion types the
    		// tree bottom-up: in (a + 'x') * 2 with a as an INT field, the inner node is STRING
    		// because of 'x', so the outer node is STRING too.
    		LQExprNode leftExpr = (LQExprNode)this.getChild(0);
    		LQExprNode rightExpr = (LQExprNode)this.getChild(1);
    		
    		int leftType = leftExpr.getOutputType();
    		int rightType = rightExpr.getOutputType();
    		
    		// A string on either side wins; otherwise the left operand decides, so INT + DOUBLE
    		// gives TYPE_INT and DOUBLE + INT gives TYPE_DOUBLE.
    		if(leftType == Attribute.TYPE_STRING || rightType == Attribute.TYPE_STRING)
    		{
    			return Attribute.TYPE_STRING;
    		}
    		else
    			return leftType;
    	}
    	
    	//Default to integers
    	return Attribute.TYPE_INT;
    }
    
    public boolean isString()
    {
    	int type = this.getOutputType();
    	
    	// TYPE_CHAR can only reach this test through an identifier whose field reports that data
    	// type; generateSQL uses this check to decide whether "+" means concatenation.
    	if(type == Attribute.TYPE_STRING || type == Attribute.TYPE_CHAR)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Renders this node as SQL for the database it is labelled with, recursing through children to
     * build the whole expression string; a node kind that matches no branch returns an error
     * marker string instead of throwing.
     */
    public String generateSQL()
    {
        if(type == TABLE)
        {
            GQTableRef tref = (GQTableRef)this.getContent();
            return tref.getLocalName();
        }
        
        // Literal, pattern and IS-comparison nodes print their content unchanged, so any quoting
        // must already be part of the content.
        if(type == CONSTANTEXPRESSION || type == STRING || type == INTEGER || type == REAL || type == SQLPATTERN || type == ISCOMPARE)
        {
            return this.getContent().toString();
        }
        
        if(type == DATE || type == TIME || type == TIMESTAMP)
        {
            String separator = "'";
            // The mapped #DATE_DELIMITER# text for this node's database replaces the initial
            // quote, which lets each database wrap date literals its own way.
            separator = DatabaseMapping.getMappingText("#DATE_DELIMITER#", this.getDatabase(), this);
            // Date-kind content that is not a java.util.Date is printed as is, with no delimiters
            // added.
            if(getContent() instanceof Date == false)
                return getContent().toString();
            
            Date dt = (Date)this.getContent();
            
            if(type == DATE)
            {
                // Each date kind uses its own SimpleDateFormat pattern; TIMESTAMP joins the date
                // and the 24-hour time with a single space.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                return (separator + df.format(dt) + separator);
            }
            
            if(type == TIME)
            {
                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                return (separator + df.format(dt) + separator);
            }
            
            if(type == TIMESTAMP)
            {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return (separator + df.format(dt) + separator);
            }
        }
        
        if(type == IDENTIFIER)
        {
            // Identifiers fall back in order: field local name, table local name, then raw content
            // text; null content passes all of these and ends at the error marker at the bottom.
            if(getContent() instanceof GQFieldRef)
            {
                GQFieldRef fref = (GQFieldRef)this.getContent();
                return fref.getLocalName();
            }
            else
            {
                if(getContent() instanceof GQTableRef)
                {
                    GQTableRef tref = (GQTableRef)this.getContent();
                    return tref.getLocalName();
                }
                else
                    //TODO: Log an error?
                    if(getContent() != null)
                    return getContent().toString();
                
            }
        }
        
        if(type == AS_IDENTIFIER)
        {
            // Child 0 is the aliased expression and child 1 the alias name.
            String asText = DatabaseMapping.getMappingText("#AS#", this.getDatabase(), this);
            
            //TODO: THIS NEEDS TO ACCOUNT FOR THE FACT THAT DELIMITED IDENTIFIERS CAN CONTAIN SPACE
            //NOTE: getLocalName() already delimits the values but the state is lost due to conversion
            //      to a string
            String alias = getChild(1).generateSQL();
            // An alias that arrives wrapped in double quotes is passed to delimitName with the
            // labelled database's delimiter character, and a double quote is used when no database
            // is known.
            if(StringFunc.isDelimited(alias, '"') == true)
            {
            	char delimitChar = '"';
            	if(this.getDatabase() != null && this.getDatabase().getDatabase() != null)
            		delimitChar = this.getDatabase().getDatabase().getDelimitChar();
            	
            	alias = StringFunc.delimitName(alias, delimitChar);
            }
            
            // An alias that is an empty quoted name drops the AS clause entirely and emits only
            // the expression.
            if(alias.equals("\"\""))
                return getChild(0).generateSQL();
            else
                return getChild(0).generateSQL() + asText + alias;
        }
        
        if(type == EXPRESSION)
        {
            // EXPRESSION nodes hold another LQExprNode in content and delegate the SQL to it.
            return ((LQExprNode)this.getContent()).generateSQL();
        }
        
        //TODO: This may need special formatting
        if(type == EXPRLIST)
        {
            // Items are joined with ", " inside parentheses: for a, b, c the loop appends "a, "
            // and "b, " and the final append adds "c", giving "(a, b, c)"; an empty list gives
            // "()". Content that is not an ArrayList falls through to the error marker.
            if(this.content instanceof ArrayList)
            {
                ArrayList<LQExprNode> exprList = (ArrayList<LQExprNode>)this.content;
                StringBuffer buf = new StringBuffer(100);
                
                buf.append("(");
                for(int i=0; i<exprList.size()-1; i++)
                {
                    buf.append(exprList.get(i).generateSQL() + ", ");
                }
                if(exprList.size()>0)
                    buf.append(exprList.get(exprList.size()-1).generateSQL());
                buf.append(")");
                
                return buf.toString();
            }
        }
        
        //Convert functions to the database specific output string
        if(type == AGGREGATEFUNCTION || type == FUNCTION || type == MATCHFUNCTION)
        {
            // All three function kinds are translated into the labelled database's syntax by
            // DatabaseMapping.
            return DatabaseMapping.convert(this);
        }
        
        if(type == ARITHMETICFUNCTION)
        {
            String op = this.getContent().toString();
            // Both children are read up front because every branch below needs the operands.
            LQExprNode leftExpr = (LQExprNode)this.getChild(0);
            LQExprNode rightExpr = (LQExprNode)this.getChild(1);
            
            //If the operator is || or it is + and one or more of the children are
            //String based, switch to a concatenate function!
            if( ( op.equals("||") ) || 
            ( op.equals("+") && (leftExpr.isString() == true || rightExpr.isString() == true) ) )
            {
                // Concatenation parameters are passed to the mapping as already generated SQL
                // strings, left operand first.
                ArrayList<String> param = new ArrayList<String>(2);
                
                //Cast a non-string value to a VARCHAR for databases that require it
                if(leftExpr.isString() == false && leftExpr.database != null && leftExpr.database.getDatabase() != null && leftExpr.database.getDatabase().getDatabaseId() == 71150500)
                    param.add("CAST(" + leftExpr.generateSQL() + " AS VARCHAR)");
                else
                	param.add(leftExpr.generateSQL());

                // Same rule as for the left operand, checked against the right child's own
                // database label.
                if(rightExpr.isString() == false && rightExpr.database != null && rightExpr.database.getDatabase() != null && rightExpr.database.getDatabase().getDatabaseId() == 71150500)
                    param.add("CAST(" + rightExpr.generateSQL() + " AS VARCHAR)");
                else
                	param.add(rightExpr.generateSQL());
                
                // Both "||" and a "+" with a string operand end here, so 'a' + 5 is sent to the
                // CONCATENATE mapping with the parameters 'a' and 5.
                return DatabaseMapping.convertUnity("CONCATENATE", this, param, this);
            }
            //Convert bitwise operators to functions
            else if( op.equals("|") || op.equals("&") || op.equals("^") )
            {
                ArrayList<String> param = new ArrayList<String>(2);
                param.add( leftExpr.generateSQL() );
                param.add( rightExpr.generateSQL() );

                // Bitwise operators use the operator symbol itself as the mapping key, with the
                // two operand strings as parameters.
                return DatabaseMapping.convertUnity(op, this, param, this);
            }
            //Normal SQL text!
            else
            {
            	// Only a root arithmetic node omits parentheses, so precedence survives nesting:
            	// for (a+b)*c the inner node has a parent and emits "(a+b)", and the root emits
            	// "(a+b)*c". The operator is printed with no surrounding spaces.
            	if(this.parent == null)
            		return (leftExpr.generateSQL() + getContent() + rightExpr.generateSQL());
            	else
            		return "(" + leftExpr.generateSQL() + getContent() + rightExpr.generateSQL() + ")";
            }
        }
        
        if(type == NULL || type == DEFAULT)
        {
            // NULL and DEFAULT keywords are printed in upper case whatever case they were parsed
            // in.
            return getContent().toString().toUpperCase();
        }
        
        if(type == NPFUNCTION)
        {
            // Drops the first and last characters of the second child's SQL, so a quoted literal
            // 'abc' becomes abc; that text must be at least two characters long or substring
            // throws.
            StringBuffer buf = new StringBuffer(getChild(1).generateSQL());
            return buf.substring(1,buf.length()-1);
        }
        
        if(type == SUBQUERY)
        {
            //TODO: THIS NEEDS TO BE DONE BETTER!
            SubQuery sq = (SubQuery)getContent();
            // The subquery's logical tree is turned back into SQL by the Optimizer and wrapped in
            // parentheses.
            return "(" + Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot()) + ")";
        }

        // Unknown node kinds yield this marker, which then appears inside the generated SQL text
        // instead of stopping execution.
        return "ERROR: LQExprNode GenerateSQL()";
    }
    
    /**
     * Readable form used in debug output and in the messages of the SQLExceptions thrown by
     * buildExpression and buildAttribute.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(100);
        
        //Process the database separately since mixing children with getText is too error
        //prone
        if(type == NPFUNCTION)
        {
            // Unlike generateSQL, this lists the function name followed by all children's SQL
            // separated by commas.
            buf.append(getContent() + "(");
            if(this.getNumChildren()>0)
                buf.append(((LQExprNode)getChild(0)).generateSQL());
            for(int j=1; j<this.getNumChildren(); j++)
            {
                buf.append("," + ((LQExprNode)getChild(j)).generateSQL());
            }
            buf.append(")");
            return buf.toString();
        }
        
        if(type == SUBQUERY)
        {
            return "TODO: Subquery";
        }
        
        buf.append(generateSQL());
        
        // A reference adds either the name of the source database or an alias, depending on its
        // class.
        if(reference != null)
        {
        	//Do not include the database as part of the name
        	if(reference instanceof GQDatabaseRef)
        	{
        		buf.append(" (source: ");
        		buf.append(((GQDatabaseRef)reference).getName());
        		buf.append(")");
        	}
        	else
        	{
	            // Non-database references are shown as an alias joined with the labelled
	            // database's AS text.
	            String asText = DatabaseMapping.getMappingText("#AS#", this.getDatabase(), this);
	            buf.append(asText);
	            buf.append(reference.toString());
        	}
        }
        
        if(type == TABLE)
        {
            buf.append(" (size: ");
            // Table nodes also show the stored tuple count of their table.
            buf.append(((GQTableRef)content).getTable().getNumTuples());
            buf.append(")");
        }
        
        return buf.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq)
    {
        //This function should never be called!
        return null;
    }
    
    //This builds a MCF expression given an input relation. This is used for 
    //select, where, and join clauses
    public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq) throws SQLException
    {
        // Returns the Expression and fills outputAttribute in place with the result's type, name,
        // length and reference; gq supplies the unique numbers used in generated names.
        Expression expr = null;
        int type = getType();
        int numChildren = getNumChildren();
        
        if(type == IDENTIFIER || type == EXPRESSION)
        {
            // Identifiers and wrapped expressions are found by their content in the input
            // relation, and -1 means the relation has no such attribute.
            int fieldIndex = inputRelation.getAttributeIndex(getContent());
            if(fieldIndex == -1)
                throw new SQLException("Unable to find attribute: " + this.toString() + " in field list.  Check MERGE or SELECT clause.");
            
            // The result reads the column by index, and the output attribute copies the input
            // column's metadata so its name and reference pass through unchanged.
            expr = new ExtractAttribute(fieldIndex);
            Attribute inAttribute = inputRelation.getAttribute(fieldIndex);
            expr.setReturnType(inAttribute.getType());
            outputAttribute.setType(inAttribute.getType());
            outputAttribute.setName(inAttribute.getName());
            outputAttribute.setLength(inAttribute.getLength());
            outputAttribute.setReference(inAttribute.getReference());
        }
        else if(type == AS_IDENTIFIER) 
        {
            //Extract the expression (left side) and set the name of the output attribute using the alias
            //(right side)
            expr = ((LQExprNode)getChild(0)).buildExpression(inputRelation, outputAttribute, gq);
            // The alias child's raw content must be a String; it replaces the name that the left
            // side's build wrote.
            outputAttribute.setName((String)getChild(1).getContent());
        }
        else if (type == CONSTANTEXPRESSION || type == INTEGER || type == REAL 
                || type == STRING )
        {
            // ConstantValue infers its return type from the content; the generated name is
            // "Constant" plus a unique number, and the length is the content's text length, so
            // 12345 gets length 5.
            ConstantValue consExpr = new ConstantValue(getContent());
            expr = consExpr;
            outputAttribute.setType(consExpr.getReturnType());
            expr.setReturnType(outputAttribute.getType());
            outputAttribute.setName(new String("Constant" + gq.getUniqueExprNum()));
            outputAttribute.setLength(getContent().toString().length());
            outputAttribute.setReference(null);
        }
        else if (type == DATE || type == TIME 
                || type == TIMESTAMP )
        {
            // Date kinds force their return type instead of letting ConstantValue infer it from
            // the object.
            ConstantValue consExpr = new ConstantValue(getContent());
            if(type == DATE)
            	consExpr.setReturnType(Attribute.TYPE_DATE);
            else if(type == TIME)
            	consExpr.setReturnType(Attribute.TYPE_TIME);
            else
            	consExpr.setReturnType(Attribute.TYPE_TIMESTAMP);
            
            expr = consExpr;
            outputAttribute.setType(consExpr.getReturnType());
            expr.setReturnType(outputAttribute.getType());
            outputAttribute.setName(new String("Constant" + gq.getUniqueExprNum()));
            // DATE and TIME constants get length 10 and TIMESTAMP constants get length 20.
            if(type == DATE || type == TIME )
                outputAttribute.setLength(10);  //needs to set this correctly for time!
            else
                outputAttribute.setLength(20);
            outputAttribute.setReference(null);
        }
        else if (type == ARITHMETICFUNCTION ) 
        {
            // Each operand is built into its own scratch attribute so their types and lengths can
            // be combined below.
            Attribute outputAttributeLeft = new Attribute();
            Attribute outputAttributeRight = new Attribute();
            Expression leftExpr = ((LQExprNode)getChild(0)).buildExpression(inputRelation, outputAttributeLeft, gq);
            Expression rightExpr = ((LQExprNode)getChild(1)).buildExpression(inputRelation, outputAttributeRight, gq);
            String exprStr = (String)getContent();
            // "+" and "||" share a branch; an Interval on either side turns the addition into
            // F_Adddate, otherwise Plus is used.
            if (exprStr.equals("+") || exprStr.equals("||")) {
            	//Check to see if either element is an interval.  IF SO, use
            	//the datetime functions
            	if((leftExpr instanceof Interval) == true || (rightExpr instanceof Interval) == true)
            	{
            		System.out.println("Adding an interval");
                	expr = new F_Adddate(leftExpr, rightExpr);
            	}
            	else
            	{
                    expr = new Plus(leftExpr, rightExpr);
            	}
            } else if (exprStr.equals("-")) {
            	//Check to see if either element is an interval or a date object.  IF SO, use
            	//the datetime functions
            	if((leftExpr instanceof Interval) == true || (rightExpr instanceof Interval) == true)
            	{
                	// Subtraction uses F_Datesub when either side is an Interval or when a scratch
                	// attribute reports a date type, so date minus date also goes through
                	// F_Datesub.
                	expr = new F_Datesub(leftExpr, rightExpr);
            	}
            	else if(Attribute.isDateType(outputAttributeLeft.getType())
            			|| Attribute.isDateType(outputAttributeRight.getType()))
            	{
                	expr = new F_Datesub(leftExpr, rightExpr);
            	}
            	else
            	{
                    expr = new Minus(leftExpr, rightExpr);
            	}
            } else if (exprStr.equals("*")) {
            	if((leftExpr instanceof Interval) == true || (rightExpr instanceof Interval) == true)
            	{
            		System.out.println("Multiplying an interval");
            	}
                // Multiplication and division build the same expression whether or not an Interval
                // is involved; only the console message differs.
                expr = new Multiply(leftExpr, rightExpr);
            } else if (exprStr.equals("/")) {
            	if((leftExpr instanceof Interval) == true || (rightExpr instanceof Interval) == true)
            	{
            		System.out.println("Dividing an interval");
            	}
                expr = new Divide(leftExpr, rightExpr);
            } else if (exprStr.equals("%"))
            {
            	expr = new Modulus(leftExpr, rightExpr);
            } else if (exprStr.equals("|"))
            {
            	expr = new F_Bitor(leftExpr, rightExpr);
            } else if (exprStr.equals("&"))
            {
            	expr = new F_Bitand(leftExpr, rightExpr);
            } else if (exprStr.equals("^"))
            {
            	expr = new F_Bitxor(leftExpr, rightExpr);
            } else {
                // Any operator outside this set stops the build with an SQLException.
                throw (new SQLException("Undefined operator: " + exprStr));
            }
            outputAttribute.setType(expr.getReturnType());
            outputAttribute.setName(new String("Expr" + gq.getUniqueExprNum()));
            // A string result's length is the sum of the operand lengths, so lengths 10 and 5 give
            // 15; every other result takes the left operand's length.
            if(expr.getReturnType() == Attribute.TYPE_STRING)
                outputAttribute.setLength(outputAttributeLeft.getLength()+outputAttributeRight.getLength());
            else
                outputAttribute.setLength(outputAttributeLeft.getLength());
            outputAttribute.setReference(null);
        } 
        else if (type == FUNCTION || type == AGGREGATEFUNCTION || type == MATCHFUNCTION) 
        {
            // The function's SQL text is compared with the reference strings of the input columns
            // to spot a column that already holds this function's value.
            String exprStr = generateSQL();
            int loc = inputRelation.getAttributeIndexByReferenceString(exprStr);
            
            //The function has already been computed in the input relation
            if(loc >= 0)
            {
                // Reusing the existing column avoids computing the function a second time; the
                // build returns right away and the child expressions are never built.
                expr = new ExtractAttribute(loc);
                Attribute inAttribute = inputRelation.getAttribute(loc);
                expr.setReturnType(inAttribute.getType());
                outputAttribute.setType(inAttribute.getType());
                outputAttribute.setName(inAttribute.getName());
                outputAttribute.setLength(inAttribute.getLength());
                outputAttribute.setReference(inAttribute.getReference());
                return expr;
            }

            // Scratch attribute used only when the CHOOSE third argument is rebuilt below.
            Attribute tmpAttribute = new Attribute();
            
            //create expressions for all children
            ArrayList<LQNode> childList = getChildren();
            // All children are built first and in order; the resulting arrays feed every branch
            // below, including the reflective constructor call.
            Expression[] functionParameters = new Expression[numChildren];
            Attribute[] functionAttributes = new Attribute[numChildren];
            for(int i=0; i<numChildren; i++ ) 
            {
                LQNode child = childList.get(i);
                functionAttributes[i] = new Attribute();
                functionParameters[i] = ((LQExprNode)child).buildExpression(inputRelation, functionAttributes[i], gq);
            }
            // The prefix chosen below is joined to the formatted function name to form the class
            // name that findClass looks up.
            String funcName = (String)getContent();
            
            //The function prepends a constant string to match the java classname:
                //F_ (functions)
                //A_ (aggregates)
                //M_ (meta)
            String funcPrefix = null;
            
            //Process the list of standard functions and reserved words.  If these are needed
            //the proper constructor is invoked.
            exprStr = (String)getContent();
            // CONCAT and CONCATENATE fold into a left-deep Plus chain, so CONCAT(a, b, c) becomes
            // Plus(Plus(a, b), c); at least two arguments are needed. The prefix stays null here,
            // which does not matter because expr is already set.
            if( exprStr.equals("CONCAT") ||
                exprStr.equals("CONCATENATE") )
            {
                Plus AddExpr = new Plus(functionParameters[0], functionParameters[1]);
                for(int k=2; k<numChildren; k++)
                {
                    AddExpr = new Plus(AddExpr, functionParameters[k]);
                }
                expr = AddExpr;
            }
            else if( type == FUNCTION )
            	funcPrefix = "F_";
            else if(type == AGGREGATEFUNCTION)
                funcPrefix = "A_";
            else if(type == MATCHFUNCTION)
            	funcPrefix = "M_";
            
			//Special logic is needed to select the proper trim routine
            if(type == FUNCTION)
            {
	            //Search for special function -- F_Trim!
	            if( funcName.equalsIgnoreCase("TRIM") && (numChildren >= 1 && numChildren <= 3) )
                {
                    //Do count(*) style parameter checking if needed
                    functionParameters = Function.validateTypes(funcName, F_Trim.getParamListTypes(), functionParameters, numChildren);

                    //VALIDATION:  Given the counts, we know the remainder of the information
                    //1 Argument =>     F_Trim(Expr):  LEADING/TRIMMING and TrimChar are null
                    //2 Arguments =>    Either F_Trim(Expr, LEADING|TRAILING|BOTH) or
                    //                      F_Trim(Expr, TrimChar)
                    //3 Arguments =>    Must be F_Trim(Expr, LEADING|TRAILING|BOTH, TrimChar)
                    
                    if(numChildren == 1)
                        expr = new F_Trim(functionParameters[0], F_Trim.BOTH, null);
                    else
                    {
                        //Get the value of the constant
                        String childContent = functionParameters[1].evaluate(null).toString();
                        
                        //Values seen before the 'FROM' keyword can only be LEADING/TRAILING/BOTH
                        //or a trim character.  We can differ between these by checking the string
                        if(numChildren == 2)
                        {
                            // With two arguments a keyword value picks the side to trim; any other
                            // value is taken as the trim character, so TRIM(x, '*') trims '*' from
                            // both ends.
                            if( childContent.equals(F_Trim.BOTH) == true || 
                                childContent.equals(F_Trim.LEADING) == true ||
                                childContent.equals(F_Trim.TRAILING) == true )
                                expr = new F_Trim(functionParameters[0], childContent, null);
                            else
                            {
                                //Since the last parameter is not one of the key words, it must be
                                //a trim expression.  Thus, modify the trim expression by
                                //making the args {BOTH, char}
                                expr = new F_Trim(functionParameters[0], F_Trim.BOTH, functionParameters[1]);
                            }
                        }
                        else
                        {
                            //Values seen after FROM are parsed as TRAILING|BOTH|LEADING and the char
                            expr = new F_Trim(functionParameters[0], childContent, functionParameters[2]);
                        }
                    }
                }
	            else if( funcName.equalsIgnoreCase("LTRIM") && (numChildren == 1) )
                    expr = new F_Trim(functionParameters[0], F_Trim.LEADING, null);
	            else if(funcName.equalsIgnoreCase("RTRIM") && numChildren == 1)
	                expr = new F_Trim(functionParameters[0], F_Trim.TRAILING, null);
	            else if(funcName.equalsIgnoreCase("CAST") && numChildren == 2)
	            {
	            	// CAST passes the first parameter's return type and the second parameter's
	            	// text form as the target type.
	            	expr = new F_Cast(functionParameters[0], functionParameters[0].getReturnType(), functionParameters[1].toString());
	            }
	            else if(funcName.equalsIgnoreCase("SUBSTRING") && ( numChildren == 2 || numChildren == 3 ) )
	            {
                    //Do count(*) style parameter checking if needed
                    functionParameters = Function.validateTypes(funcName, F_Substring.getParamListTypes(), functionParameters, numChildren);

	            	// Two-argument SUBSTRING passes null as the length, leaving the length choice
	            	// to F_Substring.
	            	if(numChildren == 2)
	            		expr = new F_Substring(functionParameters[0], functionParameters[1], null);
	            	else
	            		expr = new F_Substring(functionParameters[0], functionParameters[1], functionParameters[2]);
	            }
            }
            else if(type == MATCHFUNCTION)
            {
            	//Check for the function the return specific ones
            	if(funcName.equalsIgnoreCase("CHOOSE") || funcName.equalsIgnoreCase("CHOOSENN"))
            	{
            		//Validate the argument count
            		if(this.getNumChildren() != 3)
            		{
            			// CHOOSE and CHOOSENN need exactly three arguments: two candidates and a
            			// selector.
            			throw new SQLException("Expected 3 arguments, received " + numChildren + " for: " + this.toString());
            		}
            		
                    //Check to see if the third argument is 1 or 2 to indicate the object to use
            		Expression childExpr3 = ((LQExprNode)getChild(2)).buildExpression(inputRelation, tmpAttribute, gq);
            		// The selector is built again and evaluated with no row, so it must be a
            		// constant Integer of 1 or 2: CHOOSE(a, b, 2) gives source 2, while a selector
            		// of 3 or a string is rejected.
            		Object obj = childExpr3.evaluate(null);
            		int i = 0;
            		if(obj instanceof Integer)
            			i = ((Integer)obj).intValue();
            		else
            			throw new SQLException("Invalid attribute index for choose function: " + obj);
            		
            		if(i < 1 || i > 2)
            			throw new SQLException("Invalid attribute index for choose function: " + obj);

            		int source = ((Integer)obj).intValue();
            		if(funcName.equalsIgnoreCase("CHOOSE"))
            			expr = new M_Choose(functionParameters[0], functionParameters[1], source);
            		else
            			expr = new M_ChooseNN(functionParameters[0], functionParameters[1], source);
            	} 
            	else if(funcName.equalsIgnoreCase("GROUPREF") || funcName.equalsIgnoreCase("MAXREF") || funcName.equalsIgnoreCase("MINREF"))
            	{
            		//These functions need to know information about the children sources.  If there is
            		//a single source (database), we need to track it!
            		ArrayList<GQDatabaseRef> dbrefs1 = ((LQExprNode)this.getChild(0)).getSource();
            		// An argument keeps its database only when its subtree draws fields from
            		// exactly one database; an argument with none or several gets null.
            		ArrayList<GQDatabaseRef> dbrefs2 = ((LQExprNode)this.getChild(1)).getSource();

            		GQDatabaseRef dbref1 = null;
            		GQDatabaseRef dbref2 = null;
            		
            		if(dbrefs1.size() == 1)
            			dbref1 = dbrefs1.get(0);
            		if(dbrefs2.size() == 1)
            			dbref2 = dbrefs2.get(0);
            		
            		if(funcName.equalsIgnoreCase("GROUPREF"))
            			expr = new M_GroupRef(functionParameters[0], functionParameters[1], dbref1, dbref2);
            		else if(funcName.equalsIgnoreCase("MAXREF"))
            			expr = new M_MaxRef(functionParameters[0], functionParameters[1], dbref1, dbref2);
	            	else if(funcName.equalsIgnoreCase("MINREF"))
            			expr = new M_MinRef(functionParameters[0], functionParameters[1], dbref1, dbref2);
            	}
            }

            //If the expression is still null, use reflection to instantiate the proper expression
            if(expr == null)
            {
	            // Before reflection, SUM or AVG over a non-numeric first argument is rejected for
	            // the aggregate and match kinds.
	            try {
                    //Check for the agg function and the result!
                    if( (type == AGGREGATEFUNCTION  || type == MATCHFUNCTION) &&
                            !Attribute.isNumberType(functionAttributes[0].getType()) &&
                            (
                                    funcName.equalsIgnoreCase("SUM") ||
                                    funcName.equalsIgnoreCase("AVG") ||
                                    (
                                            //Check for two arguments!
                                            (funcName.equalsIgnoreCase("SUM") || funcName.equalsIgnoreCase("AVG")) &&
                                            (!Attribute.isNumberType(functionAttributes[1].getType()))
                                    )
                            )
                    )
                        throw (new SQLException("Cannot compute aggregate function for non-numeric data type"));

                    // A few names map to fixed classes; the rest are formatted and looked up with
                    // the prefix, so UPPER as a plain function becomes F_Upper.
                    Class udf = null;
                    
	            	//Process specific reserved identifiers that are not keywords
                    if(funcName.equalsIgnoreCase("LENGTH") ||
                            funcName.equalsIgnoreCase("CHARACTER_LENGTH") ||
                            funcName.equalsIgnoreCase("CHAR_LENGTH") ||
                            funcName.equalsIgnoreCase("LEN") )
                        udf = F_Length.class;
                    
                    //Handle the two special cases
                    else if(funcName.equalsIgnoreCase("CEIL"))
                        udf = F_Ceiling.class;
                    else if(funcName.equalsIgnoreCase("GETVALUE"))
                        udf = F_GetValue.class;
                    else
                    {
                        // Reassigning funcName means the later validateTypes call sees the
                        // formatted name.
                        funcName = formatFunctionName(funcName);
                        udf = findClass(funcPrefix + funcName);
                    }
                    
                    // When no class is found, expr stays null and the "Undefined function"
                    // exception below reports it.
                    if(udf != null)
                    {
                        if(UnityDriver.DEBUG == true)
                            System.out.println("Function Found: " + udf.getCanonicalName());
                        Constructor cons;
                        // The first constructor whose parameter count equals the number of
                        // children is chosen; when none matches, numParameters holds the count of
                        // the last constructor examined, and that count is shown in the error.
                        Constructor[] consArray = udf.getConstructors();
                        cons = null;
                        int numParameters = 0;
                        
	            		//Loop the constructors until we find one with the proper number of elements or
	            		//until we are out of constructors
	            		for(int i=0; i<consArray.length; i++)
	            		{
                            cons = consArray[i];
	                        numParameters = cons.getParameterTypes().length;
	                        if(numChildren == numParameters)
	                            break;
	            		}
	                    
	            		if(numChildren != numParameters)
	            			throw(new SQLException("Function requires " + numParameters + " arguments, received " + numChildren + " for: " + toString()));

	            		//Only do parameter checking for standard functions
	            		if(type == FUNCTION)
	                        {
	                            //Do count(*) style parameter checking if needed
	                            Method getParams = udf.getMethod("getParamListTypes", null);
	                            // The static getParamListTypes method is invoked with a null
	                            // receiver; a class without it raises NoSuchMethodException,
	                            // reported as an improper validateTypes method. Only plain
	                            // functions are checked.
	                            int[] UDFParameterTypes = (int[])getParams.invoke(null, null);
	                            functionParameters = Function.validateTypes(funcName, UDFParameterTypes, functionParameters);
	                        }
	            		// The array elements become the constructor's arguments, one per child.
	            		expr = (Expression)cons.newInstance(functionParameters);
                    }
                } catch (NoSuchMethodException e) {
	            		// Every reflection failure is rethrown as an SQLException that names this
	            		// node through toString.
	            		throw(new SQLException("Improper validateTypes() method in: " + this.toString()));
                } catch (SecurityException e) {
                    throw(new SQLException("Permission not granted to access: " + this.toString()));
                } catch (IllegalAccessException e) {
                    throw(new SQLException("Illegal access to the function: " + this.toString()));
                } catch (IllegalArgumentException e) {
                    throw(new SQLException("Function constructor or parameters invalid for: " + this.toString()));
                } catch (InstantiationException e) {
                    throw(new SQLException("Cannot instantiate abstract function class: " + this.toString()));
                } catch (InvocationTargetException e) {
                    throw(new SQLException("Function constructor threw an exception: " + this.toString() + "(Constructor Exception: " + e.getMessage() + ")"));
                } catch (ExceptionInInitializerError e) {
                    throw(new SQLException("Could not instantiate the function: " + this.toString()));
                }
            }
            
            if(expr == null)
                throw new SQLException("Undefined function or expression: " + this.toString());
            outputAttribute.setType(expr.getReturnType());
            // Every function kind gets a name starting with "MatchFunc" followed by a unique
            // number.
            outputAttribute.setName(new String("MatchFunc" + gq.getUniqueExprNum()));

            if(type != AGGREGATEFUNCTION && type != FUNCTION)
            {
		        // Match functions take the larger of the first two argument lengths, so 12 and 30
		        // give 30; this needs at least two children.
		        int size1 = functionAttributes[0].getLength();
		        int size2 = functionAttributes[1].getLength();
		        if(size1 > size2)
		        	outputAttribute.setLength(size1);
		        else
		        	outputAttribute.setLength(size2);
                outputAttribute.setReference(null);
            }
            else
        	{
            	//VARCHAR(5)
            	//TODO: This should be specific to the database instance
                outputAttribute.setLength(5);
                // Plain functions and aggregates get a fixed length of 5 and a reference to this
                // node itself, which other nodes can be matched against.
                outputAttribute.setReference(this);
        	}
        }
        else if (type == NPFUNCTION) 
        {
        	if(this.getNumChildren() != 3)
        	{
        		// NPFUNCTION nodes must have exactly three children; the third holds a quoted type
        		// name.
        		throw new SQLException("Expected 3 arguments, received " + numChildren + " for: " + this.toString());
        	}
			String returnType = getChild(2).getContent().toString();
        	
			//Strip the single quotes!
			returnType = returnType.substring(1,returnType.length()-1);
			
			// The node's own reference is looked up in the input relation; when it is missing,
			// expr stays null and the internal-error exception below fires.
			int fieldIndex = inputRelation.getAttributeIndex(getReference());
			if(fieldIndex != -1)
			{
				expr = new ExtractAttribute(fieldIndex);
				Attribute inAttribute = inputRelation.getAttribute(fieldIndex);
				expr.setReturnType(inAttribute.getType());
				outputAttribute.setType(inAttribute.getType());
				outputAttribute.setName(inAttribute.getName());
				outputAttribute.setLength(inAttribute.getLength());
				outputAttribute.setReference(inAttribute.getReference());
			}
        }
        else if (type == SQLPATTERN) 
        {
            //Convert the SQL pattern ('col like "%joe_%"') to the format needed by regex.
        	//the pattern match needs to be on token boundaries which is normal
            //Java behavior if the regex match does not begin with ^ or end with $
        	String pattern = StringFunc.convertSQLPatternToJavaPattern((String)getContent());
            // The converted pattern becomes a constant whose return type is whatever type
            // outputAttribute already holds.
            expr = new ConstantValue(pattern);
            expr.setReturnType(outputAttribute.getType());
        }
        else if (type == ISCOMPARE) 
        {
            // IS comparisons become an empty constant term typed from the existing output
            // attribute.
            expr = new ConstantTerm("");
            expr.setReturnType(outputAttribute.getType());
        }
        else if (type == EXPRLIST) 
        {
            ArrayList<LQExprNode> valList = (ArrayList<LQExprNode>)getContent();
            
            Expression[] exprList = new Expression[valList.size()];
            // A single scratch attribute is shared by all list elements and thrown away;
            // outputAttribute only supplies the list's return type.
            Attribute a = new Attribute();
            for(int i=0; i<valList.size(); i++)
            {
                exprList[i] = valList.get(i).buildExpression(inputRelation, a, gq);
            }
            
            expr = new ExprList(exprList);
            expr.setReturnType(outputAttribute.getType());
        }

        //Safety -- report error if an expression is not created to help others
        if(expr == null)
            throw new SQLException("INTERNAL ERROR: Unable to process in buildExpression() expression: " + getContent());
        
        // Every path that reaches here has a non-null expr, because the check above throws
        // otherwise.
        return expr;
    }
    
    public static String formatFunctionName(String funcName)
    {
        // Lowercases the whole name and then uppercases the first character, so SUBSTRING becomes
        // Substring and date_add becomes Date_add; an empty name throws because temp[0] does not
        // exist.
        char[] temp = funcName.toLowerCase().toCharArray();
        temp[0] = Character.toUpperCase(temp[0]);
        return new String(temp);
    }
    
	public static Class findClass(String funcName)
	{
		// Tries each package prefix in order with the context class loader and stops at the first
		// class that loads: F_Upper is tried as unity.functions.F_Upper, then as F_Upper with no
		// package. It returns null when no prefix works.
		Class result = null;
		int i = 0;
		while( i < packages.length )
		{
			try{
				result = Thread.currentThread().getContextClassLoader().loadClass( packages[i] + funcName );
				break;
			}catch(ClassNotFoundException e){
				i++;
			}
		}
		return result;
	}

    private ArrayList<GQDatabaseRef> getSource()
    {
        // Collects, in first-seen order and without duplicates, the parent databases of every
        // field identifier in this subtree; a field identifier's table must be non-null here.
        ArrayList<GQDatabaseRef> a = new ArrayList<GQDatabaseRef>();
        if(getType() == IDENTIFIER)
            if(getContent() instanceof GQFieldRef)
            {
                GQDatabaseRef dbref = ((GQFieldRef)getContent()).getTable().getParentDB();
                if(a.contains(dbref) == false)
                    a.add(((GQFieldRef)getContent()).getTable().getParentDB());
            }
        
        for(int i=0; i<getNumChildren(); i++)
        {
            LQExprNode child = (LQExprNode)getChild(i);
            ArrayList<GQDatabaseRef> b = child.getSource();
            for(int j=0; j<b.size(); j++)
            {
                // contains keeps a database that appears in several children from being listed
                // twice.
                if(a.contains(b.get(j)) == false)
                    a.add(b.get(j));
            }
        }
            
        return a;
    }
    
    //This builds the output attribute describing the result of this expression
	//TODO: THIS SHOULD FILL AN EXISTING ATTRIBUTE OR CREATE A NEW ONE
    public Attribute buildAttribute(GlobalQuery gq) throws SQLException
    {
        // Builds a fresh Attribute from metadata and node kind, with no input relation; many
        // branches also store a generated GQFieldRef into this.reference, so a second call reuses
        // the stored name instead of using up another number.
        int type = getType();
        
        Attribute outputAttribute = new Attribute();
        
        if(type == IDENTIFIER)
        {
            // Identifier content is cast to GQFieldRef, and null content stops the build with a
            // fatal error.
            GQFieldRef gqref = (GQFieldRef)content;
            
            if(gqref != null)
            {
                AnnotatedSourceField asf = gqref.getField();
                outputAttribute.setType(asf.getJavaDataType());
                outputAttribute.setLength(asf.getColumnSize());
                outputAttribute.setName(asf.getColumnName());
                outputAttribute.setReference(gqref);
            }
            else
            {
                throw new SQLException("FATAL ERROR: Unable to process field in query.");
            }
        }
        else if(type == AS_IDENTIFIER)
        {
            //Traverse the field and determine the type and name
            //TODO: Length not available from HSQLDB
            LQExprNode leftExprNode = (LQExprNode)getChild(0);
            // The aliased expression's attribute is kept and only renamed with the alias text.
            outputAttribute = leftExprNode.buildAttribute(gq);
            
            //Replace the name
            outputAttribute.setName(getChild(1).content.toString());
        }
        else if ( type == CONSTANTEXPRESSION || type == INTEGER || type == REAL 
                  || type == STRING )
        {
            if(type == INTEGER)
                outputAttribute.setType(Attribute.TYPE_INT);
            else if(type == REAL)
                outputAttribute.setType(Attribute.TYPE_DOUBLE);
            else
                outputAttribute.setType(Attribute.TYPE_STRING);
            
            // The length is the text length of the constant, so 3.14 gets length 4.
            outputAttribute.setLength(getContent().toString().length());
            
            // On the first call a "Constant" name is generated and stored; later calls read the
            // local name from the stored reference, which must then be a GQFieldRef.
            if(reference == null)
            {
                String attrName = "Constant" + gq.getUniqueExprNum();
                outputAttribute.setName(attrName);
                GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
                outputAttribute.setReference(gqfref);
                this.setReference(gqfref);
            }
            else
            {
                outputAttribute.setName(((GQFieldRef)reference).getLocalName());
                outputAttribute.setReference(reference);
            }
        }
        else if(type == FUNCTION)
        {
        	// For a mapped global function, the output attribute keeps the GlobalFunction as its
        	// reference while the node's reference becomes the generated field reference.
        	if(reference != null && reference instanceof GlobalFunction)
        	{
	            //Set the name
	            String attrName = "Function" + gq.getUniqueExprNum();
	            outputAttribute.setName(attrName);
	            GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
	            outputAttribute.setReference(reference);
	            
	            //Convert the return type!
	            GlobalFunction gf = (GlobalFunction)reference;
	            int returnType = gf.getReturnType();
	            
	            // Return code 100 becomes TYPE_DOUBLE; codes above 100, code zero and codes below
	            // -20 become TYPE_STRING; every other code is used as is.
	            if(returnType == 100)
	            	returnType = Attribute.TYPE_DOUBLE;
	            else if(returnType > 100 || returnType == 0 || returnType < -20)
	            	returnType = Attribute.TYPE_STRING;
	            
	            outputAttribute.setType(returnType);
	            
	            //TODO: NEED TO TAKE INTO ACCOUNT THE FUNCTION!!!! E.G., AVERAGE COULD BE INFINITE
	            
	            this.setReference(gqfref);
        	}
        	else
        	{
	            // Unmapped functions are typed as strings, and no length is set for them.
	            String attrName = "Function" + gq.getUniqueExprNum();
	            outputAttribute.setName(attrName);
	            GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
	            outputAttribute.setReference(gqfref);
	            outputAttribute.setType(Attribute.TYPE_STRING);
	            this.setReference(gqfref);
        	}
        }
        else if ( type == ARITHMETICFUNCTION )
        {
        	String op = getContent().toString();
        	
        	if(type == ARITHMETICFUNCTION)
        	{
	        	// Both INT gives INT length 4; a string on either side gives STRING length 50; a
	        	// DOUBLE or FLOAT on either side gives DOUBLE length 8; any other pair, such as
	        	// INT with DATE, gives STRING length 50.
	        	int ltype = ((LQExprNode)getChild(0)).getOutputType();
	        	int rtype = ((LQExprNode)getChild(1)).getOutputType();
	        	
	        	if(ltype == Attribute.TYPE_INT && rtype == Attribute.TYPE_INT)
	        	{
	        		outputAttribute.setType(Attribute.TYPE_INT);
	            	outputAttribute.setLength(4);
	        	}
	        	else if(ltype == Attribute.TYPE_STRING || rtype == Attribute.TYPE_STRING)
	        	{
	        		//String data types are preserved if there is a numeric and string combination!
	        		outputAttribute.setType(Attribute.TYPE_STRING);
	        		//TODO:  **IF BOTH ARE CONSTANTS AND STRINGS, HERE WE ARE FOR NORMAL OPERATION (+)
	            	//NOT CONCATENATION, THIS WILL BE WRONG!!!
	            	outputAttribute.setLength(50);
	        	}
	        	else if(ltype == Attribute.TYPE_DOUBLE || rtype == Attribute.TYPE_DOUBLE || ltype == Attribute.TYPE_FLOAT || rtype == Attribute.TYPE_FLOAT)
	        	{
	        		outputAttribute.setType(Attribute.TYPE_DOUBLE);
	            	outputAttribute.setLength(8);
	        	}
	        	else
	        	{
	        		outputAttribute.setType(Attribute.TYPE_STRING);
	            	outputAttribute.setLength(50);
	        	}
        	}

        	//TODO:  COMPUTE AGGREGATE VALUE
        	//TODO:  CONSIDER ACTING ON MULTIPLE ATTRIBUTES (I.E., TOTAL = A + B) WHERE A IS CONSTANT
        	//CURRENTLY IF A != B, TOTAL = 0 SINCE B+0 IS COMPUTED 
        	if(reference == null)
        	{
        		// The first call names the result "Expr" plus a unique number and keeps it on the
        		// node, so later calls reuse that name.
        		String attrName = "Expr" + gq.getUniqueExprNum();
        		outputAttribute.setName(attrName);
        		GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
        		outputAttribute.setReference(gqfref);
        		
        		this.setReference(gqfref);
        	}
        	else
        	{
                outputAttribute.setName(((GQFieldRef)reference).getLocalName());
                outputAttribute.setReference(reference);
        	}
        }
        else if(type == AGGREGATEFUNCTION)
        {
        	String funcName = getContent().toString();

        	if(type == AGGREGATEFUNCTION)
        	{
        		// COUNT is an INT of length 4; any other aggregate takes type and length from its
        		// first child's attribute, so MAX over a 20-character string column gives a string
        		// of length 20. That recursive call can also assign the child its own generated
        		// reference.
        		if(funcName.equals("COUNT"))
        		{
	                outputAttribute.setType(Attribute.TYPE_INT);
	            	outputAttribute.setLength(4);
        		}
        		else
        		{
        			if(type == AGGREGATEFUNCTION)
        			{
        				Attribute tmp = ((LQExprNode)getChild(0)).buildAttribute(gq);
        				outputAttribute.setType(tmp.getType());
        				outputAttribute.setLength(tmp.getLength());
        			}
        			else
        			{
                		outputAttribute.setType(Attribute.TYPE_STRING);
                    	outputAttribute.setLength(10);
        			}
        		}
        	}

        	//TODO:  COMPUTE AGGREGATE VALUE
        	if(reference == null)
        	{
        		String attrName = "Expr" + gq.getUniqueExprNum();
        		outputAttribute.setName(attrName);
        		GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
        		outputAttribute.setReference(gqfref);
        		
        		this.setReference(gqfref);
        	}
        	else
        	{
                outputAttribute.setName(((GQFieldRef)reference).getLocalName());
                outputAttribute.setReference(reference);
        	}
        }
        else if (type == NPFUNCTION) 
    	{
        	if(this.getNumChildren() != 3)
        	{
        		throw new SQLException("Expected 3 arguments, received " + getNumChildren() + " for: " + this.toString());
        	}
			// The third child holds a quoted SQL type name; once the quotes are stripped,
			// 'INTEGER' becomes INTEGER, which getTypeBySQLName then converts into a type code.
			String returnType = getChild(2).getContent().toString();
    		
			//Strip the single quotes!
			returnType = returnType.substring(1,returnType.length()-1);
			outputAttribute.setType(StringFunc.getTypeBySQLName(returnType));
			
        	//If the field is non-null, set the name to correspond to that field.  Otherwise, leave
			//the field alone as it is replacing the function text (SUM -> A_SUM for a choose
			//operation)
        	if(this.reference == null || reference instanceof GQDatabaseRef)
        	{
	            String attrName = "Expr" + gq.getUniqueExprNum();
	            outputAttribute.setName(attrName);
	            GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
	            outputAttribute.setReference(gqfref);
	            this.setReference(gqfref);
        	}
        	else
        	{
            	outputAttribute.setName(((GQFieldRef)reference).getLocalName());
                outputAttribute.setReference(reference);
        	}
        	
    	}
        else if(type == EXPRESSION)
        {
        	// Wrapped expressions return the inner node's attribute directly.
        	LQExprNode innerExpr = (LQExprNode)getContent();
        	outputAttribute = innerExpr.buildAttribute(gq);
        }
    	//TODO:  THIS ISN'T QUITE RIGHT!!!!  TEST AGAIN!
    	else 
    	{
            // Any other kind is described as a string of length 10.
            outputAttribute.setType(Attribute.TYPE_STRING);
            outputAttribute.setLength(10);
            
            if(reference == null)
            {
                String attrName = "Expr" + gq.getUniqueExprNum();
                outputAttribute.setName(attrName);
                GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
                outputAttribute.setReference(gqfref);
                this.setReference(gqfref);
            }
            else
            {
                outputAttribute.setName(((GQFieldRef)reference).getLocalName());
                outputAttribute.setReference(reference);
            }
    	}
        
        return outputAttribute;
    }
    
    /**
     * Collects the field references this subtree needs from its input: identifiers add their
     * GQFieldRef, arithmetic, aggregate and plain function nodes recurse into children, and every
     * other kind adds nothing. Duplicates are kept, so a + a yields two entries.
     */
    public ArrayList<Object> getRequiredFields()
    {
        ArrayList<Object> a = new ArrayList<Object>();
        
        if(this.getType() == IDENTIFIER)
            a.add((GQFieldRef)this.content);
        else
        {
	        if(getType() == ARITHMETICFUNCTION || getType() == AGGREGATEFUNCTION || getType() == FUNCTION)
	        {
		        for(int i=0; i<getNumChildren(); i++)
		        {
		            LQExprNode child = (LQExprNode)getChild(i);
		            a.addAll(child.getRequiredFields());
		        }
	        }
	    else
	        if(getType() == NPFUNCTION)
	        {
	            for(int i=0; i<getNumChildren(); i++)
	            {
	                LQExprNode child = (LQExprNode)getChild(i);
	                a.addAll(child.getRequiredFields());
	            }
	            //We always add a pointer to set the first field.  This is by convention!
	            a.add(new GQFieldRef(null, null, null, null));
	        }
        }
        
        return a;
    }
    
            
	public int numTuples()
	{
    	//TODO:  Change this to query the dynamic information
    	if(type == TABLE)
    	{
    		GQTableRef tref = (GQTableRef)this.getContent();
    		// A table with a stored positive tuple count reports it; otherwise 1000 is used as an
    		// estimate. Non-table nodes return -5.
    		int tuples = tref.getTable().getNumTuples();
            if(tuples > 0)
                return tuples;
            else
    		    return 1000;
    	}
    	
    	return -5;
	}
	
	public int tupleSize()
	{
    	//TODO:  Change this to query the dynamic information
    	int tupleSize = 0;
    	
    	if(type == TABLE)
    	{
    		GQTableRef tref = (GQTableRef)this.getContent();
    		// Sums the column sizes of all the table's fields, so columns of 4, 20 and 8 give 32;
    		// non-table nodes return -6.
    		ArrayList<GQFieldRef> frefs = tref.getFieldRefs();
    		
    		for(int i=0; i<frefs.size(); i++)
    		{
    			AnnotatedSourceField asf = frefs.get(i).getField();
    			tupleSize += asf.getColumnSize();
    		}

    		return tupleSize;
    	}
    	
    	return -6;
	}
	
    public Object clone()
    {
        try {
            // The children list is rebuilt and each child cloned recursively, so changes to the
            // copy's subtree do not reach the original; every other field is as super.clone
            // produced it. Any failure prints a message and returns null.
            LQExprNode ln = (LQExprNode)super.clone();

            if(this.children != null)
            {
                ln.children = new ArrayList<LQNode>(this.children.size());
                
                for(int i=0; i<this.children.size(); i++)
                    ln.children.add((LQNode)this.children.get(i).clone());
            }
            else
                ln.children = null;
            
            return ln;
        }
        catch(Exception e)
        {
            System.out.println(" exception while cloning " + e);
            return null;
        }
    }

    /**
     * Sets this node's database label and returns it as a one-element set; only an EXPRESSION node
     * passes the label on, to its wrapped node, and children are not visited here.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        // A table node takes its reference when that is a GQDatabaseRef and otherwise keeps its
        // current label.
        if(type == TABLE)
        {
            //Use the reference when it is a database
        	if(this.reference != null && this.reference instanceof GQDatabaseRef)
        		this.database = (GQDatabaseRef)reference;
        }
        else if(type == NPFUNCTION)
        {
            // An NPFUNCTION takes its label from the first child's reference when that is a
            // GQDatabaseRef.
            LQExprNode childNode = (LQExprNode)getChild(0);
            if(childNode.reference != null && childNode.reference instanceof GQDatabaseRef)
            {
                this.database = (GQDatabaseRef)childNode.reference;
            }
        }
        else if(type == IDENTIFIER)
        {
            if(content instanceof GQFieldRef)
            {
                GQFieldRef fref = (GQFieldRef)content;
                // A field without a table takes the incoming database; a field whose table has no
                // parent database keeps its current label.
                if(fref.getTable() == null)
                	database = parentDB;
                else
                {
	                GQDatabaseRef dbref = fref.getTable().getParentDB();
	                if(dbref != null)
	                    database = dbref;
                }
            }
        }
        else if(type == FUNCTION || type == AGGREGATEFUNCTION || type == ARITHMETICFUNCTION)
        {
        	// With local execution every plain function (102) is labelled PELVELIN_DBREF at once,
        	// and the database mapping is not consulted.
        	if(localExecution == true && type == FUNCTION)
        		database = GQDatabaseRef.PELVELIN_DBREF;
        	else 
        	{
            	//If the database has not been set, simply use the incoming ref
                if(database == null)
                	database = parentDB;
                	
	        	// With the label in place, the mapping is asked whether that database supports
	        	// this function or operator; any result other than 0 or 1, for example 2, moves
	        	// evaluation to PELVELIN_DBREF.
	        	int supported = DatabaseMapping.isSupported(this.content.toString(), database, this);
	        	
	        	//If the source (incoming db or target db) does not support the expression, set the label back
	        	//to Unity
	        	if( !(supported == 0 || supported == 1) ) 
	                database = GQDatabaseRef.PELVELIN_DBREF;
        	}
        }
        else if(type == EXPRESSION)
        {
        	LQExprNode ln = (LQExprNode)this.getContent();
        	// The wrapped node receives the incoming database and local flag, and this node takes
        	// the same incoming database.
        	ln.setDatabase(parentDB, localExecution);
        	database = parentDB;
        }
        else
        {
        	this.database = parentDB;
        }
        
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);
        // The set can hold null when no branch gave the node a database.
        refs.add(database);
        return refs;
    }
}
