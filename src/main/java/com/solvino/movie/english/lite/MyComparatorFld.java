/*
 * Orders Folder objects by their data field alphabetically, ignoring case.
 */
package com.solvino.movie.english.lite;

import java.util.Comparator;

class MyComparatorFld implements Comparator<Folder>{

	 @Override
	 public int compare(Folder lhs, Folder rhs) {
		 int result=lhs.data.compareToIgnoreCase(rhs.data);
			return result;
	 }

}
