/*
 * Orders TimeText by ascending time; equal times order by cls descending, ignoring case.
 */
package com.solvino.movie.english.lite;

import java.util.Comparator;

class MyComparator implements Comparator<TimeText>{

	@Override
	public int compare(TimeText lhs, TimeText rhs) {
		if(lhs.time==rhs.time) return rhs.cls.compareToIgnoreCase(lhs.cls);
		else if(lhs.time>rhs.time) return 1;
		else return -1;
	}

}
