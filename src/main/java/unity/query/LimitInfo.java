/*
 * Holds a query's LIMIT and OFFSET values: parse fills them from SQL text and toString writes them
 * back as a LIMIT clause, with OFFSET only when a limit is present.
 */
package unity.query;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class LimitInfo{
	public boolean hasLimit;
	public boolean hasOffset;
	public int startRow;
	public int rowCount;

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		if(hasLimit){
			buf.append("LIMIT ");
			buf.append(rowCount);
			if(hasOffset){
				buf.append(" OFFSET ");
				buf.append(startRow);
			}
		}
		return buf.toString();
	}

	public static LimitInfo parse(String sql) throws SQLException{
	LimitInfo li = new LimitInfo();

	try{
		sql = sql.toUpperCase();
		// The last LIMIT in the text is the one used; a match at index 0 counts as no limit.
		int limitLoc = sql.lastIndexOf("LIMIT");
		if(limitLoc>0){
			// A trailing ';' is dropped. "... LIMIT 10 OFFSET 5;" yields rowCount 10 and startRow 5.
			String tmp = sql.substring(limitLoc).replace(';', ' ');
			StringTokenizer tokenizer = new StringTokenizer(tmp);
			String st;
			li.hasLimit = true;
			while(tokenizer.hasMoreTokens()){
				st = tokenizer.nextToken();
				if(st.equals("LIMIT")){
					li.rowCount = Integer.parseInt(tokenizer.nextToken());
				}
				else if(st.equals("OFFSET")){
					li.hasOffset = true;
					li.startRow = Integer.parseInt(tokenizer.nextToken());
				}
			}
		}
		
		}catch(Exception e) { }

		// A bad number or a missing token after LIMIT or OFFSET leaves the fields read so far and
		// returns without error.
		return li;

	}
}
