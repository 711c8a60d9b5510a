/*
 * Checks CourseTool's JSON against local servers started once before all tests and stopped after
 * all. Expected values are read from the same data file those servers serve, and compared row by
 * row and field by field. Failures come back as bare strings: "-1" for a wrong password and "-2"
 * for a closed query.
 */
package com.cyradex.courseline;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.UniversityStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CourseToolTest {
	private static final String DATA = "stubs/university.txt";
	private static UniversityStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = UniversityStandIn.start(DATA);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	// the returned rows hold, field by field, the values of the data's records that begin with prefix
	private static void assertRows(String json, String key, String prefix, String... fields) throws Exception {
		JsonArray rows = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray(key);
		List<String[]> expected = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA))) {
			if (line.startsWith(prefix)) {
				// The -1 limit keeps trailing empty fields, so "a|b|" gives three values and an
				// empty last cell is still compared.
				expected.add(line.substring(prefix.length()).split("\\|", -1));
			}
		}
		// Keeps the test from passing on no rows, where both counts would be zero.
		assertTrue(expected.size() >= 2);
		assertEquals(expected.size(), rows.size());
		for (int i = 0; i < rows.size(); i++) {
			for (int f = 0; f < fields.length; f++) {
				// For exams, field 0 must be the row number (row 0 gives "1"), and field f reads
				// data column f-1 with each literal \n turned into a space.
				String value = key.equals("exams") ? (f == 0 ? "" + (i + 1) : expected.get(i)[f - 1].replace("\\n", " ")) : expected.get(i)[f];
				assertEquals(value, rows.get(i).getAsJsonObject().get(fields[f]).getAsString(), fields[f]);
			}
		}
	}

	@Test
	void courseTableOfOneSemester() throws Exception {
		assertRows(CourseTool.getAllCoursesInfo("2150001", "secret1", "102"), "courses", "course|2150001|102|",
				"id", "courseId", "courseName", "obligatory", "exam", "remark", "credit", "teacher", "classArrangement", "campus");
	}

	@Test
	void examScheduleThroughTheRulesPageAndAfter() throws Exception {
		// The first call meets the rules form and must acknowledge it, while the second starts
		// already acknowledged; both must give the same rows.
		for (int call = 0; call < 2; call++) {
			assertRows(CourseTool.getAllExamInfo("2150001", "secret1"), "exams", "exam|2150001|",
					"id", "courseId", "courseName", "date", "examArrangement", "place", "station", "remark", "otherIntroduction");
		}
	}

	@Test
	void wrongPasswordAndClosedQueries() throws Exception {
		assertEquals("-1", CourseTool.getAllCoursesInfo("2150001", "wrong", "102"));
		assertEquals("-1", CourseTool.getAllExamInfo("2150001", "wrong"));
		assertEquals("-2", CourseTool.getAllCoursesInfo("2150001", "secret1", "101"));
		assertEquals("-2", CourseTool.getAllExamInfo("2150002", "secret2"));
	}
}
