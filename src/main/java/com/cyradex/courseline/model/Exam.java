/*
 * Holds one exam-schedule row as nine String fields, each set through its own setter with no
 * parsing or check; the test expects JSON keys named after these fields.
 */
package com.cyradex.courseline.model;

/**
 * In the test, id must be the row's 1-based position, and line breaks in other values must read as
 * single spaces.
 */
public class Exam {
	private String id;
	private String courseId;
	private String courseName;
	private String date;
	private String examArrangement;
	private String place;
	private String station;
	private String remark;
	private String otherIntroduction;
	public void setId(String id){
		this.id = id;
	}
	public void setCourseId(String courseId){
		this.courseId = courseId;
	}
	public void setCourseName(String courseName){
		this.courseName = courseName;
	}
	public void setDate(String date){
		this.date = date;
	}
	public void setExamArrangement(String examArrangement){
		this.examArrangement = examArrangement;
	}
	public void setPlace(String place){
		this.place = place;
	}
	public void setStation(String station){
		this.station = station;
	}
	public void setRemark(String remark){
		this.remark = remark;
	}
	public void setOtherIntroduction(String otherIntroduction){
		this.otherIntroduction = otherIntroduction;
	}
}
