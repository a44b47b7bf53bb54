package unity.query;

/**
 * unity.query.LQTreeConstants.java
 */
public interface LQTreeConstants
{
	/**
	 * Logical plan node types 1 to 24; nodes are told apart by comparing getType() with these
	 * codes, so a value must not be reused.
	 */
	int PROJECTION=1;
	int SELECTION=2;
	int PRODUCT=3;
	int ORDERBY=4;
	int GROUPBY=5;
	int TABLE=6;
	
	// An as-table physical table represents a table with an alias...
	int AS_TABLE=7;

	int CONDITION=8;
	int HAVING=9;
	int UNION=10;
	int INTERSECTION=11;
	int DIFFERENCE=12;
	int BAG_UNION=13;
	int BAG_INTERSECTION=14;
	int BAG_DIFFERENCE=15;
	int DUPLICATE_ELIMINATION=16;
	int SUBQUERY=17;
	int LIMIT=18;
	//
	int DELETE=20;
	int UPDATE=21;
	int INSERT=22;
	int INSERT_INTO=23;
	//	
	int NONPARSE=24;
	/**
	 * Expression node types start at 100.
	 */
	int IDENTIFIER=100;
	int STRING=101;
	int FUNCTION=102;
	int AS_IDENTIFIER=103;
	int INTEGER=104;
	int REAL=105;
	int ADD=106;
	int MULT=107;
	int ARITH_OP=108;
	int MULT_OP=109;
	int OR=110;
	int AND=111;
	int NOT=112;
	int IN=113;
	int COMPARISON_OP=114;
	int TABLE_IDENTIFIER=115;
	int UNKNOWN=116;
	int SQLPATTERN=117;
	// bitwise xor operator  "^"
	int XOR=118;
	// between expressions, such as x between y and z
	int BETWEEN=119;
	// generic expression, e.g., transformed from complex field, min/max/sum
	// functions, or a computation on a field (e.g., x=3*y)
	int EXPRESSION=120;
	// aggregate function
	int AGGREGATEFUNCTION=125;
	// arithmetic function
	int ARITHMETICFUNCTION=126;
	// constant expression (e.g., 3+5)
	int CONSTANTEXPRESSION=127;
	// this would be a general "in" match...
	int MATCHFUNCTION=128;
	// The temporal function when not followed by "(" (NON PARANTHESIS DECLARATION)
	int NPFUNCTION=129;
	int ISCOMPARE=130;
	int NULL=131;  // <null>
	int DEFAULT=132; // The 'Default' in an insert statement'
	// for CASE, IF, etc. functions
	int CASE=133;
	int EXPRLIST=134;
	// DATE and TIME Abstract Datatypes
	int DATE=140;
	int TIME=141;
	int TIMESTAMP=142;
	int INTERVAL=143;

	
	
	// types used in LQJoinNode class...
	int MERGE=200;
	/**
	 * Join node types start at 200; the physical join algorithm codes start at 300.
	 */
	int CROSSPRODUCT=201;
	int RIGHTOUTERJOIN=202;
	int LEFTOUTERJOIN=203;
	int FULLOUTERJOIN=204;
	int INNERJOIN=205;
	int APPEND=206;
	int JOIN=207;
	int FILTER=208;
	
	// 
	// non-SQL based types...
	// 
	int MERGEJOIN=300;
	int DYNAMICHASHJOIN=301;
	int DISTRIBUTEDJOIN=302;
	//
	int EARLYHASHJOIN=303;
	int EARLYHASHJOIN_NOBUFFER=304;
	int NESTEDLOOPJOIN=305;

	//
	int BigDecimal=401;

	//
	// useful constants
	int MINIMUM_JOIN_BUFFER_SIZE=1000;
	// 
	// now for the INTERVAL types...
	// (e.g., day_microsecond will split into separate elements day,
	// microsecond)
	// 
	int INTERVAL_YEAR=10000;
	/**
	 * Interval units start at INTERVAL_YEAR = 10000. Single units run to 10008, and the codes from
	 * 10009 are compound ranges that are split into their single units.
	 */
	int INTERVAL_QUARTER=10001;
	int INTERVAL_MONTH=10002;
	int INTERVAL_WEEK=10003;
	int INTERVAL_DAY=10004;
	int INTERVAL_HOUR=10005;
	int INTERVAL_MINUTE=10006;
	int INTERVAL_SECOND=10007;
	int INTERVAL_MICROSECOND=10008;
	int INTERVAL_YEAR_MONTH=10009;
	int INTERVAL_DAY_HOUR=10010;
	int INTERVAL_DAY_MINUTE=10011;
	int INTERVAL_DAY_SECOND=10012;
	int INTERVAL_DAY_MICROSECOND=10013;
	int INTERVAL_HOUR_MINUTE=10014;
	int INTERVAL_HOUR_SECOND=10015;
	int INTERVAL_HOUR_MICROSECOND=10016;
	int INTERVAL_MINUTE_SECOND=10017;
	int INTERVAL_MINUTE_MICROSECOND=10018;
	int INTERVAL_SECOND_MICROSECOND=10019;
}
