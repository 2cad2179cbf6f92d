/*
 * Lists the kinds of form field, each with a local numeric id, and converts the server's numeric
 * field type, plus an optional enum hint, into one of them.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public enum FieldType
{
	BUTTON(1),
	LABEL(2),
	NUMBER(3),
	DECIMAL(7),
	MULTISELECT(4),
	CHECKBOX(6),
	DATE_TIME(8),
	DATE(9),
	TIME(10),
	TEXT(11),
	IMAGE(12),
	AUDIO(13),
	LIVE_SEARCH(10000),
	RADIO(5),
	DROP_DOWN(14),
	OPTION(15),
	RRULE(16),
	BOOLEAN(17),
	MULTI_DROPDOWN(18),
	BOOLEAN_YES_NO(19),
	SLIDER(20),
	EMAIL(10001),
	HIDDEN(10002),
	SECTION_HEADER(10003),
	BUILDER(10004),
	OBJECT(10006),
	DURATION(10007),
	NUMERIC_TEXT(10008),
	TEXT_BOX(10009),
	SECTION_CONTAINER(10010),
	INTERACTIVE_HEADER(10011),
	HORIZONTAL_SCROLL_WHEEL(10012),
	SECTION_COLLAPSE(10059),
	DESCRIPTION(10060);

	/**
	 * Local id returned by getId; the server codes read by getFieldTypeFromServer are a separate
	 * mapping.
	 */
	private int mId;

	FieldType(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}

	/**
	 * Tests the codes in a chained conditional. Codes 1 to 20, 10001 to 10004, 10006 to 10012,
	 * 10059 and 10060 are matched, and any other code, 10005 included, yields TEXT. Server code
	 * and local id don't always agree: 4 gives HIDDEN (id 10002), 6 gives DROP_DOWN (id 14), and
	 * 10059 gives INTERACTIVE_HEADER. Code 20 gives HORIZONTAL_SCROLL_WHEEL when fieldEnum equals
	 * "Horizontal_Wheel_Slider" ignoring case, and SLIDER otherwise, including for a null
	 * fieldEnum.
	 */
	public static FieldType getFieldTypeFromServer(int type, String fieldEnum) {
		return type == 1 ? BUTTON :
				 type == 2 ? LABEL :
				    type == 3 ? NUMBER :
				    	 type == 4 ? HIDDEN :
				    	    type == 5 ? RADIO :	
				    	    	 type == 6 ? DROP_DOWN :	
				    	    	    type == 7 ? DECIMAL :	
				    	    	    	 type == 8 ? DATE_TIME :
				    	    	    	    type == 9 ? DATE :	
				    	    	    	    	 type == 10 ? TIME :
				    	    	    	    	     type == 11 ? TEXT :
				    	    	    	    	    	 type == 12 ? IMAGE :
				    	    	    	    	    		 type == 13 ? AUDIO :
				    	    	    	    	    			 type == 14 ? DROP_DOWN :
				    	    	    	    	    				 type == 15 ? OPTION :
				    	    	    	    	    					 type == 16 ? RRULE :
				    	    	    	    	    						 type == 17 ? BOOLEAN :
				    	    	    	    	    							 type == 18 ? MULTI_DROPDOWN :
				    	    	    	    	    								 type == 19 ? BOOLEAN_YES_NO :
			    	    	    	    	    				 				    type == 20 ? (fieldEnum != null && fieldEnum.equalsIgnoreCase("Horizontal_Wheel_Slider")) ? HORIZONTAL_SCROLL_WHEEL : SLIDER :
			    	    	    	    	    				 				    	 type == 10001 ? EMAIL :
			    	    	    	    	    				 				    		type == 10002 ? HIDDEN :
			    	    	    	    	    				 				    			 type == 10003 ? SECTION_HEADER :
			    	    	    	    	    				 				    					 type == 10004 ? BUILDER :
			    	    	    	    	    							 								 type == 10006 ? OBJECT :
									    	    	    	    	    				 				    type == 10007 ? DURATION :
									    	    	    	    	    				 				    	 type == 10008 ? NUMERIC_TEXT :
									    	    	    	    	    				 				    		type == 10009 ? TEXT_BOX :
									    	    	    	    	    				 				    			 type == 10010 ? SECTION_CONTAINER :
									    	    	    	    	    				 				    					 type == 10011 ? INTERACTIVE_HEADER :
									    	    	    	    	    				 				    							type == 10059 ? INTERACTIVE_HEADER :
																												type == 10060 ? DESCRIPTION :
																						type == 10012 ? HORIZONTAL_SCROLL_WHEEL :
			    	    	    	    	    				 				    								TEXT;


	}
}
