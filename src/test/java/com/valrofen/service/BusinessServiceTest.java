/*
 * Starts the SMS platform server from stubs/SmsPlatform.java as a child Java process once for the
 * class, reads its endpoint URL from the first line it prints, and drives one shared
 * BusinessService against it. Each test checks the codes BusinessService is expected to return: 0
 * or a positive task id on success, -1 for a bad password, -2 for rejected input, and -5 or the
 * exception message when the request fails. The server keeps its state in memory for the whole run
 * and JUnit sets no test order, so a test must not rely on what another test sent or changed.
 */
package com.valrofen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs BusinessService against the platform stand-in in stubs/, started on a free port. The
 * accounts are shared by the tests, so each test sends to numbers that no other test reads.
 */
public class BusinessServiceTest {
	private static Process platform;
	private static String endPoint;
	private static BusinessService service;

	@BeforeClass
	public static void startPlatform() throws Exception{
		// Port 0 lets the server take a free port, and each account:password:mobile argument makes
		// one account; pw and info are each used by only one test because their password or counts
		// change.
		platform=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/SmsPlatform.java","0",
				"test1:test1:13800000001","test2:test2:13800000002","info:info:13800000004","pw:pw:13800000005")
				.redirectErrorStream(true).start();
		// With stderr merged, a server that fails to start puts its error text in this line and so
		// in the assertion message; readLine gives null if the process ends without printing.
		String line=new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine();
		assertTrue("stand-in did not start: "+line,line!=null && line.contains(" on http://"));
		endPoint=line.substring(line.indexOf("http://"));
		service=new BusinessService(endPoint);
	}

	@AfterClass
	public static void stopPlatform(){
		platform.destroy();
	}

	@Test
	public void credentialsAreChecked(){
		assertEquals(0,service.validateUser("test1","test1"));
		assertEquals(-1,service.validateUser("test1","wrong"));
		assertEquals(-1,service.sendMessage("test1","wrong","13900000000","x"));
		assertEquals("-1",service.getUserInfo("test1","wrong"));
	}

	@Test
	public void modifyPasswordTakesEffect(){
		assertEquals(-1,service.modifyPassword("pw","wrong","next"));
		// The wrong old password is tried first, so the password is still pw when the empty new
		// one gives -2.
		assertEquals(-2,service.modifyPassword("pw","pw",""));
		assertEquals(0,service.modifyPassword("pw","pw","next"));
		assertEquals(0,service.validateUser("pw","next"));
		// Once changed, the old password fails, which is why no other test may use the pw account.
		assertEquals(-1,service.validateUser("pw","pw"));
	}

	@Test
	public void sentMessageIsReceivedOnce(){
		// Non-ASCII text checks that the message survives the UTF-8 round trip.
		int task=service.sendMessage("test1","test1","13800000002","无Axis的发送测试");
		assertTrue(task>0);
		assertEquals(-2,service.sendMessage("test1","test1","13800000002",""));
		// A record is sender mobile and text; the next call is empty because each message is
		// handed out once.
		assertEquals("13800000001,无Axis的发送测试",service.getReceivedMsg("test2","test2",5));
		assertEquals("",service.getReceivedMsg("test2","test2",5));
	}

	@Test
	public void batchMessageHasReceiptPerNumber(){
		int task=service.sendBatchMessage("test1","test1","13900000001,13900000002","batch");
		assertTrue(task>0);
		// One number,status record per destination, joined by ';'; another account asking for
		// test1's task gets -2.
		assertEquals("13900000001,sent;13900000002,sent",service.getReceipt("test1","test1",task));
		assertEquals("-2",service.getReceipt("test2","test2",task));
	}

	@Test
	public void timelyMessageWaitsUntilItsTime(){
		// A send time far in the future keeps the task waiting for the whole run; the time must be
		// 14 digits, so the dashed date is rejected.
		int task=service.sendTimelyMessage("test1","test1","29991231235959","13900000003","later");
		assertTrue(task>0);
		assertEquals(-2,service.sendTimelyMessage("test1","test1","2999-12-31","13900000003","later"));
		// The upper bound equals the send time, so the range is expected to include its end.
		assertEquals(task+",29991231235959,13900000003,waiting",
				service.getTimelySendStatus("test1","test1","29990101000000","29991231235959"));
		assertEquals("13900000003,waiting",service.getReceipt("test1","test1",task));
	}

	@Test
	public void userInfoCountsSentAndUnread(){
		assertTrue(service.sendMessage("test1","test1","13800000004","to info")>0);
		assertTrue(service.sendMessage("info","info","13900000004","from info")>0);
		// Fields are account, mobile, sent count and unread count: info sent one message and has
		// one unread from test1.
		assertEquals("info,13800000004,1,1",service.getUserInfo("info","info"));
	}

	@Test
	public void setWebServiceMovesLaterCalls(){
		// Nothing is expected to listen on port 1, so the call fails with -5 until setWebService
		// points the same object at the live server.
		BusinessService moved=new BusinessService("http://127.0.0.1:1/NOSmsPlatform/services/BusinessService");
		assertEquals(-5,moved.validateUser("test1","test1"));
		moved.setWebService(endPoint);
		assertEquals(0,moved.validateUser("test1","test1"));
	}

	@Test
	public void failedRequestsGiveMinusFiveOrTheMessage(){
		BusinessService dead=new BusinessService("http://127.0.0.1:1/NOSmsPlatform/services/BusinessService");
		// Methods that return a String give the exception message instead of -5.
		assertEquals("Connection refused",dead.getReceipt("test1","test1",1));
		// An HTTP error status from the server fails the same way.
		BusinessService wrongPath=new BusinessService(endPoint.replace("BusinessService","Missing"));
		assertEquals(-5,wrongPath.sendMessage("test1","test1","13900000000","x"));
	}

	@Test
	public void mainPrintsTaskId(){
		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		// Output is captured to read what main prints, and restored in finally so a failure does
		// not leave later tests writing into the buffer.
		System.setOut(new PrintStream(printed,true));
		try{
			BusinessService.main(new String[]{endPoint});
		}finally{
			System.setOut(out);
		}
		// The trimmed output must parse as a positive task id; any other text makes parseInt
		// throw.
		assertTrue(Integer.parseInt(new String(printed.toByteArray(),StandardCharsets.UTF_8).trim())>0);
	}
}
