package com.solvino.movie.english.lite;

class StudyItem {
	String date;
	int studyTime; //in ms
	int dictation_cnt;
	
	StudyItem() {}
	
	/**
	 * Placeholder for a day without study: zero time and dictations.
	 */
	StudyItem(String d) {
		date=d;
		studyTime=0; //in ms
	}

}
