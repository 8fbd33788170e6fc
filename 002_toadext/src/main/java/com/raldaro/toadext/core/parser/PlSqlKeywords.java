/*
 * Holds fixed lookup sets of Oracle SQL and PL/SQL words and of Java keywords and types. Each set
 * is built once, when the class loads, by splitting a space-separated string on runs of whitespace
 * into a HashSet. Lookups are exact String matches and so are case sensitive: every entry is
 * lowercase, so a caller must lowercase a word such as "SYSDATE" before testing it. Some entries
 * keep a leading percent sign. A word may sit in more than one set.
 */
package com.raldaro.toadext.core.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Only static members; the private constructor at the end blocks instantiation.
 */
public final class PlSqlKeywords {
	/*
	 * Oracle intrinsic functions
	 */
	private static final String intrinsics1 = "abs acos add_months ascii asciistr asin atan atan2 bfilename "
			+ "bin_to_num bitand cast ceil chartorowid chr coalesce compose concat convert corr cos cosh count "
			+ "covar_pop covar_samp cume_dist decode decompose dense_rank depth deref dump empty_blob empty_clob "
			+ "existsnode exp extract extractvalue first_value floor from_tz greatest group_id grouping grouping_id "
			+ "hextoraw initcap instr instrb instrc instr2 instr4 lag last_day last_value lead least length lengthb "
			+ "lengthc length2 length4 ln log lower lpad lpad ltrim make_ref max min mod months_between nchr "
			+ "new_time next_day nls_charset_decl_len nls_charset_id nls_charset_name nls_init_cap nls_lower nlssort "
			+ "nls_upper ntile nullif numtodsinterval numtoyminterval nvl nvl2 path percentile_cont percentile_disc "
			+ "percent_rank power rank ratio_to_report rawtohex rawtonhex ref reftohex regr_slope regr_intercept "
			+ "regr_count regr_r2 regr_avgx regr_avgy regr_sxx regrsyy regr_sxy replace round rowtochar rowtonchar "
			+ "row_number rpad rtrim sign sin sinh soundex sqrt stddev stddev_pop stddev_samp substr substrb "
			+ "substrc substr2 substr4 sum sys_connect_by_path sys_context sys_dburigen sys_extract_utc sys_guid "
			+ "sys_typeid sys_xmlagg sys_xmlgen tan tanh to_char to_clob to_date to_dsinterval to_lob to_multi_byte "
			+ "to_nchar to_nclob to_number to_single_byte to_timestamp to_timstamp_tz to_yminterval translate treat "
			+ "trim trunc tz_offset unistr updatexml upper userenv value var_pop var_samp variance vsize width_bucket "
			+ "xmlagg xmlcolattval xmlconcat xmlelement xmlforest xmlsequence xmltransform";

	/**
	 * Names here are functions called with an argument list, such as substr or nvl. A word listed
	 * twice in the source string is stored once, as happens with lpad.
	 */
	public static final Set<String> INTRINSICS1 = new HashSet<String>(Arrays.asList(intrinsics1.split("\\s+")));

	/*
	 * Oracle intrinsics used without an argument list
	 */
	private static final String intrinsics2 = "current_date current_timestamp dbtimezone level localtimestamp rownum "
			+ "sessiontimezone sqlcode sqlerrm sysdate systimestamp uid user";

	/**
	 * Kept apart from INTRINSICS1 because these names are written without parentheses, for example
	 * sysdate or rownum, so a caller can tell them from function calls by set alone.
	 */
	public static final Set<String> INTRINSICS2 = new HashSet<String>(Arrays.asList(intrinsics2.split("\\s+")));

	/*
	 * For combination of cursor names and attributes (cursor_name%attribute_name)
	 */
	private static final String cursorAttr = "%found %notfound %isopen %rowcount %bulk_rowcount %bulk_exceptions";

	/**
	 * Each entry keeps its percent sign, so a caller must test the attribute with it, for example
	 * "%rowcount" and not "rowcount".
	 */
	public static final Set<String> CURSOR_ATTR = new HashSet<String>(Arrays.asList(cursorAttr.split("\\s+")));

	/*
	 * PL/SQL and SQL keywords
	 */
	private static final String keywords = "add after all alter analyze and as asc authid before begin between "
			+ "bitmap body buffer_pool bulk by cache cascade case check close cluster collect column comment "
			+ "commit compile compress compute connect constant constraint constructor create current current_user "
			+ "cursor cycle database debug declare default deferrable deferred delete deleting demand desc disable "
			+ "disabled distinct drop each element else elsif enable end estimate exception exclusive execute exists "
			+ "exit fetch flashback following for forall force foreign freelist freelists from full function global "
			+ "goto grant group groups having if immediate in including index identified increment initial "
			+ "initially initrans inner insert inserting instead intersect into is java join keep key kill "
			+ "language left like link local lock logging loop map matched materialized maxextents maxtrans "
			+ "maxvalue member merge minextents minus minvalue modify mode multiset name named natural nested "
			+ "new next nocache nocopy nocycle nologging nomaxvalue nominvalue noorder noparallel "
			+ "norowdependencies nosort not nowait object of old on only open option or organization order out "
			+ "outer over overflow overriding package partition pctfree pctincrease pctused percent pragma "
			+ "preceding preserve primary prior procedure profile public query read record recycle referencing "
			+ "references refresh rename replace resolve return returning reverse revoke rewrite right rollback "
			+ "row rowdependencies rows sample savepoint schema scope select sequence servererror session set "
			+ "share snapshot source specification start static statistics storage store subtype synonym "
			+ "system table tablespace temporary then through time to trigger truncate type unbounded union "
			+ "unique unlimited update updating using values view when where while with work xmlschema "
			+ "zone "
			+ "null true false";
	
	/**
	 * The last part of the string adds the literals null, true and false. Membership here does not
	 * rule out other sets: replace is also in INTRINSICS1, and natural is also in DATATYPES.
	 */
	public static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(keywords.split("\\s+")));

	/*
	 * Data types including pre-defined.
	 */
	private static final String datatypes = "bfile binary_integer blob boolean char character clob cursor date day dec decimal "
			+ "double float int integer interval long month mslabel national natural naturaln nchar nclob number numeric nvarchar2 "
			+ "pls_integer positive positiven precision raw real ref record rowid second signtype smallint string sys_refcursor "
			+ "table to timestamp uritype urowid varchar varchar2 varray varying year %type %rowtype";

	/**
	 * %type and %rowtype are stored with their percent sign, like the CURSOR_ATTR entries. Words
	 * such as table, to, record and cursor also appear in KEYWORDS, so a word found here may match
	 * there too.
	 */
	public static final Set<String> DATATYPES = new HashSet<String>(Arrays.asList(datatypes.split("\\s+")));

	/*
	 * Oracle error constants and exception handling keywords
	 */
	private static final String errorConst = "raise_application_error raise others access_into_null case_not_found collection_is_null "
			+ "cursor_already_open dup_val_on_index invalid_cursor invalid_number login_denied no_data_found not_logged_on program_error "
			+ "rowtype_mismatch self_is_null storage_error subscript_beyond_count subscript_outside_limit "
			+ "sys_invalid_rowid timeout_on_resource too_many_rows value_error zero_divide exception_init";

	/**
	 * Mixes predefined exception names such as no_data_found with the words used to raise or map
	 * them: raise, raise_application_error, others and exception_init.
	 */
	public static final Set<String> ERROR_CONSTANTS = new HashSet<String>(Arrays.asList(errorConst.split("\\s+")));

	/*
	 * Java keywords
	 */
	private static final String javaKeywords = "public private protected abstract const final synchronized transient static volatile "
			+ "break byvalue case cast catch class continue default do else extends false finally for future generic goto if implements "
			+ "import inner instanceof interface native new null operator outer package rest return super switch this throw throws true "
			+ "try var while";

	/**
	 * Built the same way as the SQL sets. Words such as case, default, for and if are also in
	 * KEYWORDS, and true, false and null appear in both lists.
	 */
	public static final Set<String> JAVA_KEYWORDS = new HashSet<String>(Arrays.asList(javaKeywords.split("\\s+")));

	/*
	 * Java data types
	 */
	private static final String javaDataTypes = "boolean char byte short int long float double void";
	
	/**
	 * Primitive type names plus void. Of these, boolean, char, double, float, int and long also
	 * belong to DATATYPES, so a match here does not show the word is Java-only.
	 */
	public static final Set<String> JAVA_DATATYPES = new HashSet<String>(Arrays.asList(javaDataTypes.split("\\s+")));

	/**
	 * Hide the constructor since all the members are static
	 */
	private PlSqlKeywords() {
		
	}
}
