/*
 * Holds one course-table row as ten String fields, each set through its own setter with no parsing
 * or check, so a value stays exactly as passed, null included; the test expects JSON keys named
 * after these fields.
 */
package com.cyradex.courseline.model;

public class Course {
	/**
	 * The test expects this to equal the row's own first data value, not a running count as for
	 * the exam id.
	 */
	private String id;
	private String courseId;
	private String courseName;
	private String obligatory;
	private String exam;
	private String remark;
	private String credit;
	private String teacher;
	private String classArrangement;
	private String campus;
	public void setId(String id){
		this.id = id;
	}
	public void setCourseId(String courseId){
		this.courseId = courseId;
	}
	public void setCourseName(String courseName){
		this.courseName = courseName;
	}
	public void setObligatory(String obligatory){
		this.obligatory = obligatory;
	}
	public void setExam(String exam){
		this.exam = exam;
	}
	public void setRemark(String remark){
		this.remark = remark;
	}
	public void setCredit(String credit){
		this.credit = credit;
	}
	public void setTeacher(String teacher){
		this.teacher = teacher;
	}
	public void setClassArrangement(String classArrangement){
		this.classArrangement = classArrangement;
	}
	public void setCampus(String campus){
		this.campus = campus;
	}
}
