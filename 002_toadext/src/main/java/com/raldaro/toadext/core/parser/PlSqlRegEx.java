package com.raldaro.toadext.core.parser;

/**
 * Regular expression patterns.
 */
class PlSqlRegEx {
	/**
	 * CREATE [OR REPLACE] FUNCTION [schema.]name
	 */	
	static final String REGEX_CREATE_FUNCTION = "create\\s+(or\\s+replace\\s+)?function(\\s+|\\z)";
	
	/**
	 * CREATE [OR REPLACE] [AND RESOLVE | AND COMPILE] [NOFORCE] JAVA SOURCE NAMED [schema.]name
	 */
	static final String REGEX_CREATE_JAVA_SOURCE = "create\\s+(or\\s+replace\\s+)?(and\\s+((resolve)|(compile))\\s+)?(noforce\\s+)?java\\s+source\\s+named(\\s+|\\z)";
	/**
	 * CREATE [OR REPLACE] PACKAGE [schema.]name 
	 */	
	static final String REGEX_CREATE_PACKAGE = "create\\s+(or\\s+replace\\s+)?package(\\s+|\\z)";
	
	/**
	 * CREATE [OR REPLACE] PACKAGE BODY [schema.]name
	 */	
	static final String REGEX_CREATE_PACKAGE_BODY = "create\\s+(or\\s+replace\\s+)?package\\s+body(\\s+|\\z)";
	
	/**
	 * CREATE [OR REPLACE] PROCEDURE [schema.]name 
	 */
	static final String REGEX_CREATE_PROCEDURE = "create\\s+(or\\s+replace\\s+)?procedure(\\s+|\\z)";
	
	/**
	 * CREATE [OR REPLACE] TRIGGER [schema.]name
	 */
	static final String REGEX_CREATE_TRIGGER = "create\\s+(or\\s+replace\\s+)?trigger(\\s+|\\z)";
	/**
	 * CREATE [OR REPLACE] TYPE [schema.]type_name 
	 */
	static final String REGEX_CREATE_TYPE = "create\\s+(or\\s+replace\\s+)?type(\\s+|\\z)";
	/**
	 * CREATE [OR REPLACE] TYPE BODY [schema.]name 
	 */
	static final String REGEX_CREATE_TYPE_BODY = "create\\s+(or\\s+replace\\s+)?type\\s+body(\\s+|\\z)";
	/** 
	 * CREATE [OR REPLACE] [NO FORCE|FORCE] VIEW [schema.]view ... 
	 */
	static final String REGEX_CREATE_VIEW = "create\\s+(or\\s+replace\\s+)?((no\\s+)?force\\s+)?view(\\s+|\\z)";
	/**
	 * CREATE [MATERIALIZED VIEW | SNAPSHOT] [schema.]snapshot ...
	 */
	static final String REGEX_CREATE_SNAPSHOT = "create\\s+((materialized\\s+view)|(snapshot))(\\s+|\\z)";	
	
	/** 
	 * Common inheritance clause  
	 */
	private static final String INHERITANCE_CLAUSE = "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*";
	
	/**
	 *  INHERITANCE_CLAUSE member procedure <br/><br/>
	 *  EXAMPLE:  instantiable final member procedure
	 */
	static final String REGEX_MEMBER_PROCEDURE = INHERITANCE_CLAUSE + "member\\s+procedure(\\s+|\\z)";
	/**
	 * INHERITANCE_CLAUSE static procedure <br/><br/>
	 *  EXAMPLE:  final static procedure
	 */
	static final String REGEX_STATIC_PROCEDURE = INHERITANCE_CLAUSE + "static\\s+procedure(\\s+|\\z)";
	/**  
	 *  INHERITANCE_CLAUSE member function <br/><br/>
	 *  EXAMPLE:  final overriding member function
	 */
	static final String REGEX_MEMBER_FUNCTION = INHERITANCE_CLAUSE + "member\\s+function(\\s+|\\z)";
	/**  
	 * INHERITANCE_CLAUSE static function <br/><br/>
	 *  EXAMPLE:  not instantiable static function
	 */
	static final String REGEX_STATIC_FUNCTION = INHERITANCE_CLAUSE + "static\\s+function(\\s+|\\z)";
	/**
	 * INHERITANCE_CLAUSE map member function <br/><br/>
	 *  EXAMPLE:  not instantiable overriding map member function
	 */
	static final String REGEX_MAP_MEMBER_FUNCTION = INHERITANCE_CLAUSE + "map\\s+member\\s+function(\\s+|\\z)";
	/** 
	 * INHERITANCE_CLAUSE order member function <br/><br/>
	 *  EXAMPLE:  final overriding order member function
	 */
	static final String REGEX_ORDER_MEMBER_FUNCTION = INHERITANCE_CLAUSE + "order\\s+member\\s+function(\\s+|\\z)";
	/** 
	 * INHERITANCE_CLAUSE constructor function <br/><br/>
	 *  EXAMPLE:  not instantiable constructor function
	 */
	static final String REGEX_CONSTRUCTOR_FUNCTION = INHERITANCE_CLAUSE + "constructor\\s+function(\\s+|\\z)";	
}
