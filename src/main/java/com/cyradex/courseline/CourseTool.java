/*
 * Logs a student into a single sign-on server with an id and password, then scrapes either the
 * course table or the exam table page and returns its rows as JSON text. Both public methods
 * repeat the same login step: a session token is cut from the Location header of the login
 * response and sent in a Cookie header on each later request made through the same HttpClient.
 * Each call builds its own client, so calls share no state. Results are strings: "-1" for a failed
 * login, "-2" when the queried page reports it is closed, otherwise a JSON object wrapping the
 * scraped list.
 */
package com.cyradex.courseline;

import com.google.gson.Gson;
import com.cyradex.courseline.model.Course;
import com.cyradex.courseline.model.Exam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Stateless holder of two static scrapers; both return status codes as strings rather than
 * throwing for login or closed-service cases.
 */
public class CourseTool {
	/**return -1-wrong id/password 
	 *        -2-CourseTable closed 
	 *        else-Course information
	 */
	public static String getAllCoursesInfo(String id,String password,String semesterId)throws Exception{
		// 创建默认的httpClient实例.    
		CloseableHttpClient httpclient = HttpClients.createDefault();    
		// 创建httppost    
		HttpPost login = new HttpPost("https://tjis.tongji.edu.cn:58080/amserver/UI/Login");
		// Login form fields; the user's id and password go in as the two token fields, and the
		// remaining fields are sent exactly as given.
		List<NameValuePair> nvps = new ArrayList <NameValuePair>(); 
		nvps.add(new BasicNameValuePair("goto", "https%3A%2F%2F4m3.tongji.edu.cn%3A443%2Feams%2Fhome.action")); 
		nvps.add(new BasicNameValuePair("gotoOnFail", "https%3A%2F%2F4m3.tongji.edu.cn%3A443%2Feams%2Flogin.action%3Ferror%3D1%26username%3D1234567%26password%3DPASSWORD_PLACEHOLDER")); 
		nvps.add(new BasicNameValuePair("Login.Token1", id));
		nvps.add(new BasicNameValuePair("Login.Token2", password)); 
		nvps.add(new BasicNameValuePair("session_locale", "zh_CN")); 
		nvps.add(new BasicNameValuePair("submitBtn", "%E7%99%BB%E5%BD%95")); 
		login.setEntity(new UrlEncodedFormEntity(nvps));  
		
		CloseableHttpResponse loginresponse = httpclient.execute(login);
		String iPlanetDirectoryPro = null;
		
		Header[] headers = loginresponse.getAllHeaders();
		for (int i=0;i<headers.length;i++)
		{
			if (headers[i].getName().equals("Location"))
			{
				// The token name plus "=" is 20 characters, so this keeps everything after it,
				// e.g. "...?iPlanetDirectoryPro=AQ12" gives "AQ12"; if the name is absent, indexOf
				// returns -1 and the cut starts at index 19 of the whole header value instead.
				iPlanetDirectoryPro = headers[i].getValue().substring(headers[i].getValue().indexOf("iPlanetDirectoryPro=")+20);
			}
		}
		// A failed login leaves a header value that still holds the text "error" after the cut,
		// which is reported as "-1" after closing the client.
		if(iPlanetDirectoryPro.indexOf("error")>0){
			httpclient.close();
			return "-1";
		}
		
		HttpGet httpGet = new HttpGet("https://4m3.tongji.edu.cn/eams/courseTableForStd.action");
		// The token is appended to otherwise fixed cookie values; without it the teaching system
		// would not see an authenticated session.
		httpGet.setHeader("Cookie","JSESSIONID=SESSION_ID_PLACEHOLDER.65; session_locale=zh_CN; SERVERNAME=s65; amlbcookie=01; iPlanetDirectoryPro="+iPlanetDirectoryPro);
		CloseableHttpResponse response1 = httpclient.execute(httpGet);
		String result1 = EntityUtils.toString(response1.getEntity());
		// cut the student's ids value out of the page script
		int start = 0,end = 0;
		// The marker string is 44 characters long, so start lands just after its opening brace,
		// and the slice stops at the following else-branch, isolating the script block for the
		// "std" table type.
		start = result1.indexOf("if(jQuery(\"#courseTableType\").val()==\"std\"){")+44;
		end = result1.indexOf("}else if(jQuery(\"#courseTableType\").val()");
		result1 = result1.substring(start,end);
		// Skips "ids" and the next three characters, so for a fragment like ids","12345"); the
		// value taken is 12345, ending before the closing quote and parenthesis.
		start = result1.indexOf("ids")+6;
		end = result1.indexOf("\");");
		String ids = result1.substring(start,end);
		
		HttpPost httpPost = new HttpPost("https://4m3.tongji.edu.cn/eams/courseTableForStd!courseTable.action");
		httpPost.setHeader("Cookie","JSESSIONID=SESSION_ID_PLACEHOLDER.65; session_locale=zh_CN; SERVERNAME=s65; amlbcookie=01; iPlanetDirectoryPro="+iPlanetDirectoryPro);
		
		List<NameValuePair> nvps1 = new ArrayList <NameValuePair>(); 
		nvps1.add(new BasicNameValuePair("ignoreHead", "1")); 
		nvps1.add(new BasicNameValuePair("setting.kind", "std")); 
		nvps1.add(new BasicNameValuePair("startWeek", "1"));
		// The caller's semester id selects which term's table is returned; startWeek is fixed at
		// 1.
		nvps1.add(new BasicNameValuePair("semester.id", semesterId)); 
		nvps1.add(new BasicNameValuePair("ids", ids)); 
		
		httpPost.setEntity(new UrlEncodedFormEntity(nvps1));
		CloseableHttpResponse response2 = httpclient.execute(httpPost);
		String result2 = EntityUtils.toString(response2.getEntity());

		// A fixed notice text in the reply means the course table service is closed, reported as
		// "-2".
		if(result2.indexOf("你好，课表查询暂时关闭！")>0){
			httpclient.close();
			return "-2";
		}
		Source source = new Source(result2);
		List<Element> elementList = source.getAllElements("tbody");
		// Only the first tbody on the page is read; each of its rows becomes one Course.
		List<Element> Elements_TR = elementList.get(0).getAllElements("tr");
		Iterator<Element> it_TR = Elements_TR.iterator();
		List<Course> courseList = new ArrayList<Course>();
		while ( it_TR.hasNext() ) 
		{
			Course course = new Course();
			Element Element_TR = it_TR.next();
			List<Element> Elements_TD = Element_TR.getAllElements("td");
			// Cells are read by position: 0 id, 1 link text as course id, 2 name, 3 obligatory, 4
			// exam, 5 remark, 6 credit, 7 teacher, 8 arrangement, 9 campus.
			course.setId(Elements_TD.get(0).getContent().subSequence(0, Elements_TD.get(0).getContent().length()).toString());
			Element TD_A = Elements_TD.get(1);
			List<Element> Elements_TD_A = TD_A.getAllElements("a");
			course.setCourseId(Elements_TD_A.get(0).getContent().subSequence(0, Elements_TD_A.get(0).getContent().length()).toString());
			// Drops two leading and one trailing character of the cell text, e.g. a 10-character
			// content yields characters 2 to 8.
			course.setCourseName(Elements_TD.get(2).getContent().subSequence(2, Elements_TD.get(2).getContent().length()-1).toString());
			course.setObligatory(Elements_TD.get(3).getContent().subSequence(0, Elements_TD.get(3).getContent().length()).toString());
			course.setExam(Elements_TD.get(4).getContent().subSequence(2, Elements_TD.get(4).getContent().length()-1).toString());
			course.setRemark(Elements_TD.get(5).getContent().subSequence(0,Elements_TD.get(5).getContent().length()-1).toString());
			course.setCredit(Elements_TD.get(6).getContent().subSequence(0, Elements_TD.get(6).getContent().length()).toString());
			course.setTeacher(Elements_TD.get(7).getContent().subSequence(0, Elements_TD.get(7).getContent().length()).toString());
			// The arrangement cell is trimmed by 3 characters at the front and 6 at the end, so
			// content shorter than 9 characters would make the bounds invalid.
			course.setClassArrangement(Elements_TD.get(8).getContent().subSequence(3, Elements_TD.get(8).getContent().length()-6).toString());
			course.setCampus(Elements_TD.get(9).getContent().subSequence(2, Elements_TD.get(9).getContent().length()-1).toString());
			courseList.add(course);
		}
		
		
		Gson gson = new Gson();
		// Gson turns the list into a JSON array, which is then wrapped under a "courses" key.
		String jsonlist = gson.toJson(courseList);
		httpclient.close();     
		return "{\"courses\": "+jsonlist+"}";
	}
	/**
	 * Same login as the course scraper, then fetches exam type 1, acknowledging the exam rules
	 * page first when it appears, and returns exams as {"exams": [...]}, "-1" or "-2".
	 */
	public static String getAllExamInfo(String id,String password)throws Exception{
		// 创建默认的httpClient实例.    
		CloseableHttpClient httpclient = HttpClients.createDefault();    
		// 创建httppost    
		HttpPost login = new HttpPost("https://tjis.tongji.edu.cn:58080/amserver/UI/Login");
		List<NameValuePair> nvps = new ArrayList <NameValuePair>(); 
		nvps.add(new BasicNameValuePair("goto", "https%3A%2F%2F4m3.tongji.edu.cn%3A443%2Feams%2Fhome.action")); 
		nvps.add(new BasicNameValuePair("gotoOnFail", "https%3A%2F%2F4m3.tongji.edu.cn%3A443%2Feams%2Flogin.action%3Ferror%3D1%26username%3D1234567%26password%3DPASSWORD_PLACEHOLDER")); 
		nvps.add(new BasicNameValuePair("Login.Token1", id));
		nvps.add(new BasicNameValuePair("Login.Token2", password)); 
		nvps.add(new BasicNameValuePair("session_locale", "zh_CN")); 
		nvps.add(new BasicNameValuePair("submitBtn", "%E7%99%BB%E5%BD%95")); 
		login.setEntity(new UrlEncodedFormEntity(nvps));  
		
		CloseableHttpResponse loginresponse = httpclient.execute(login);
		String iPlanetDirectoryPro = null;
		
		Header[] headers = loginresponse.getAllHeaders();
		for (int i=0;i<headers.length;i++)
		{
			if (headers[i].getName().equals("Location"))
			{
				iPlanetDirectoryPro = headers[i].getValue().substring(headers[i].getValue().indexOf("iPlanetDirectoryPro=")+20);
			}
		}
		// Same failed-login check as in the course scraper.
		if(iPlanetDirectoryPro.indexOf("error")>0){
			httpclient.close();
			return "-1";
		}
		
		
		HttpPost httpPost = new HttpPost("https://4m3.tongji.edu.cn/eams/stdExamTable!examTable.action");
		httpPost.setHeader("Cookie","JSESSIONID=SESSION_ID_PLACEHOLDER.65; session_locale=zh_CN; SERVERNAME=s65; amlbcookie=01; iPlanetDirectoryPro="+iPlanetDirectoryPro);
		
		List<NameValuePair> nvps2 = new ArrayList <NameValuePair>(); 
		// Exam type is fixed at 1; the follow-up requests below use the same type.
		nvps2.add(new BasicNameValuePair("examType.id", "1")); 
		
		
		httpPost.setEntity(new UrlEncodedFormEntity(nvps2));
		CloseableHttpResponse response = httpclient.execute(httpPost);
		String result = EntityUtils.toString(response.getEntity());
		
		// This notice text means exam queries are not open, reported as "-2".
		if(result.indexOf("考试时间地点查询暂未开放或已结束")>0){
			httpclient.close();
			return "-2";
		}
		
		// the exam rules page has to be acknowledged before the table is shown
		if(result.indexOf("同济大学考场纪律")>0){
			httpPost = new HttpPost("https://4m3.tongji.edu.cn/eams/stdExamTable!saveTik.action");
			httpPost.setHeader("Cookie","JSESSIONID=SESSION_ID_PLACEHOLDER.65; session_locale=zh_CN; SERVERNAME=s65; amlbcookie=01; iPlanetDirectoryPro="+iPlanetDirectoryPro);
			
			List<NameValuePair> nvps3 = new ArrayList <NameValuePair>(); 
			// Posts the acknowledgement with the fixed form values; its reply is read but replaced
			// by the table fetched next.
			nvps3.add(new BasicNameValuePair("knowId", "5")); 
			nvps3.add(new BasicNameValuePair("examTypeId", "1"));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps3));
			response = httpclient.execute(httpPost);
			result = EntityUtils.toString(response.getEntity());
				
			// Re-requests the exam table by GET with the same exam type, now that the
			// acknowledgement has been saved in the session.
			HttpGet httpGet = new HttpGet("https://4m3.tongji.edu.cn/eams/stdExamTable!examTable.action?x-requested-with=1&examType.id=1");
			httpGet.setHeader("Cookie","JSESSIONID=SESSION_ID_PLACEHOLDER.65; session_locale=zh_CN; SERVERNAME=s65; amlbcookie=01; iPlanetDirectoryPro="+iPlanetDirectoryPro);
			CloseableHttpResponse response1 = httpclient.execute(httpGet);
			result = EntityUtils.toString(response1.getEntity());
		}
		
		Source source = new Source(result);
		// Rows come from the first table element on the page.
		List<Element> elementList = source.getAllElements("table");
		List<Element> Elements_TR = elementList.get(0).getAllElements("tr");
		Iterator<Element> it_TR = Elements_TR.iterator();
		// skip the header row
		it_TR.next();
		// Counts data rows so each exam gets a 1-based sequence id, e.g. the third data row gets
		// "3".
		int total = 0;
		List<Exam> examList = new ArrayList<Exam>();
		while ( it_TR.hasNext() ) {
			Exam exam = new Exam();
			total = total+1;
			Element Element_TR = it_TR.next();
			List<Element> Elements_TD = Element_TR.getAllElements("td");
			
			exam.setId(Integer.toString(total));
			// Column 0 is not used; columns 1 to 8 map to the exam fields in order.
			exam.setCourseId(Elements_TD.get(1).getContent().toString());
			exam.setCourseName(Elements_TD.get(2).getContent().toString());
			exam.setDate(Elements_TD.get(3).getContent().toString());
			exam.setExamArrangement(Elements_TD.get(4).getContent().toString());
			exam.setPlace(Elements_TD.get(5).getContent().toString());
			exam.setStation(Elements_TD.get(6).getContent().toString());
			// Newlines in the remark become spaces so each remark stays on one line in the JSON.
			exam.setRemark(Elements_TD.get(7).getContent().toString().replaceAll("\n", " "));
			// The last 10 characters of the final cell are dropped, so it must hold at least 10
			// characters.
			exam.setOtherIntroduction(Elements_TD.get(8).getContent().subSequence(0, Elements_TD.get(8).getContent().length()-10).toString());

			examList.add(exam);
		}
		
		Gson gson = new Gson();
		String jsonlist = gson.toJson(examList);
		httpclient.close();     
		// Closes the client and wraps the JSON array under an "exams" key.
		return "{\"exams\": "+jsonlist+"}";
	}
}
