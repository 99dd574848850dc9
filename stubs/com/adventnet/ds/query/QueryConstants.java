/* Stand-in for the host's query constants. Comparator numbers as the project's code uses them:
   0 EQUAL; 8 IN and 9 NOT_IN (array or collection operand); 11 LIKE (SQL pattern); 14 BETWEEN (two-element array,
   inclusive). GREATER_THAN and LESS_THAN are only used by name and take the free numbers 5 and 7. */
package com.adventnet.ds.query;

public interface QueryConstants
{
	int EQUAL = 0;
	int GREATER_THAN = 5;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int LIKE = 11;
	int BETWEEN = 14;
}
