// Example: prints the course table of one semester and the exam schedule of a student.
// Arguments: student id, password, semester id.
import com.cyradex.courseline.CourseTool;

public class Example {
	public static void main(String[] args) throws Exception {
		System.out.println(CourseTool.getAllCoursesInfo(args[0], args[1], args[2]));
		System.out.println(CourseTool.getAllExamInfo(args[0], args[1]));
	}
}
