/*
 * Checks each Bitbucket request class against a LocalServer: the method, the path under the
 * repository's issues endpoint, the form body, the Authorization header and the response text
 * kept. It also covers OAuth signing on the POST, GET and DELETE paths, the issues
 * UncaughtExceptionHandler files, and execute's refusal of an empty URL. The bitbucket.api
 * property points every request at the server.
 */
package com.IxdaVel.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.IxdaVel.LocalServer;
import com.IxdaVel.LocalServer.Request;
import com.IxdaVel.bitbucket.authentication.OAuthCredentials;
import com.IxdaVel.bitbucket.exceptions.UncaughtExceptionHandler;
import com.IxdaVel.bitbucket.issues.delete.BitIssueDeleter;
import com.IxdaVel.bitbucket.issues.get.BitIssueFollowers;
import com.IxdaVel.bitbucket.issues.post.BitCommentCreator;
import com.IxdaVel.bitbucket.issues.post.BitComponentsCreator;
import com.IxdaVel.bitbucket.issues.post.BitIssueCreator;
import com.IxdaVel.bitbucket.issues.post.BitVersionsCreator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BitbucketTest {
	static final String BASIC = "Basic dXNlcjpwYXNz"; // user:pass
	static final String ISSUES = "/api/1.0/repositories/owner/repo/issues/";
	static LocalServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LocalServer();
		System.setProperty("bitbucket.api", server.url() + "/api");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@BeforeEach
	void reset() {
		server.requests.clear();
		server.status = 200;
		// Each test starts from the same answer, so getResponse can be compared with a fixed
		// string.
		server.answer = request -> "{\"local_id\": 1}";
	}

	static void assertRequest(String method, String uri, String body, Request request) {
		assertEquals(method, request.method());
		assertEquals(uri, request.uri());
		assertEquals(body, request.body());
		// Every request checked through here must carry the Basic header for user and pass.
		assertEquals(BASIC, request.auth());
	}

	@Test
	void createsAnIssue() {
		BitIssueCreator creator = new BitIssueCreator("owner", "repo");
		creator.setAuthentication("user", "pass");
		creator.setTitle("Crash");
		creator.setBodyContent("It broke");
		creator.setStatus(BitIssueCreator.Status.OPEN);
		creator.setPriority(BitIssueCreator.Priority.MAJOR);
		creator.setKind(BitIssueCreator.Kind.TASK);
		creator.setResponsible("bob");
		creator.setVersion("1.0");
		creator.execute();
		// The body is form text in field order, with an & after the last pair. The space in "It
		// broke" arrives unescaped.
		assertRequest("POST", ISSUES,
				"title=Crash&content=It broke&status=open&priority=major&kind=task&responsible=bob&version=1.0&",
				server.last());
		assertEquals("{\"local_id\": 1}", creator.getResponse());
	}

	@Test
	void commentsOnAnIssue() {
		BitCommentCreator creator = new BitCommentCreator("owner", "repo");
		creator.setAuthentication("user", "pass");
		creator.setIssueId("7");
		creator.setCommentContent("Seen it too");
		creator.execute();
		// Comments are posted under the issue id, so id 7 gives ISSUES plus 7/comments/.
		assertRequest("POST", ISSUES + "7/comments/", "content=Seen it too", server.last());
		assertEquals("{\"local_id\": 1}", creator.getResponse());
	}

	@Test
	void addsAComponent() {
		BitComponentsCreator creator = new BitComponentsCreator("owner", "repo");
		creator.setAuthentication("user", "pass");
		creator.setComponentName("ui");
		creator.execute();
		assertRequest("POST", ISSUES + "components/", "name=ui", server.last());
		assertEquals("{\"local_id\": 1}", creator.getResponse());
	}

	@Test
	void addsAVersion() {
		BitVersionsCreator creator = new BitVersionsCreator("owner", "repo");
		creator.setAuthentication("user", "pass");
		creator.setVersionName("2.0");
		creator.execute();
		assertRequest("POST", ISSUES + "versions/", "name=2.0", server.last());
		assertEquals("{\"local_id\": 1}", creator.getResponse());
	}

	@Test
	void readsFollowers() {
		server.answer = request -> "{\"follower_count\": 2}";
		BitIssueFollowers followers = new BitIssueFollowers("owner", "repo");
		followers.setAuthentication("user", "pass");
		followers.setIssueId("7");
		followers.execute();
		// A GET carries no body, so the recorded body is empty.
		assertRequest("GET", ISSUES + "7/followers/", "", server.last());
		assertEquals("{\"follower_count\": 2}", followers.getResponse());
	}

	@Test
	void deletesAnIssue() {
		// A 204 answer has no body, so the deleter reports Successful from the status alone.
		server.status = 204;
		BitIssueDeleter deleter = new BitIssueDeleter("owner", "repo");
		deleter.setAuthentication("user", "pass");
		deleter.setIssueId("7");
		deleter.execute();
		assertRequest("DELETE", ISSUES + "7/", "", server.last());
		assertEquals("Successful", deleter.getResponse());
	}

	@Test
	void deleteTellsNotFoundFromOtherFailures() {
		// No credentials are set, since only the status decides the result here.
		BitIssueDeleter deleter = new BitIssueDeleter("owner", "repo");
		server.status = 404;
		// 404 gives Not Found, while another failure such as 500 gives Failed. The same deleter is
		// reused across both calls.
		deleter.execute();
		assertEquals("Not Found", deleter.getResponse());
		server.status = 500;
		deleter.execute();
		assertEquals("Failed", deleter.getResponse());
	}

	@Test
	void signsEveryRequestKindWithOAuth() {
		// Only a consumer key and secret are given. The header is checked for that key and for a
		// signature.
		OAuthCredentials oauth = new OAuthCredentials("ckey", "csecret");
		BitIssueCreator post = new BitIssueCreator("owner", "repo");
		BitIssueFollowers get = new BitIssueFollowers("owner", "repo");
		BitIssueDeleter delete = new BitIssueDeleter("owner", "repo");
		post.setOAuthAuthentication(oauth);
		get.setOAuthAuthentication(oauth);
		delete.setOAuthAuthentication(oauth);
		// The three kinds run in turn, and server.last() is read after each one, so each header
		// belongs to its own request.
		for (Runnable execute : new Runnable[] { post::execute, get::execute, delete::execute }) {
			execute.run();
			String auth = server.last().auth();
			assertTrue(auth.startsWith("OAuth ") && auth.contains("oauth_consumer_key=\"ckey\"")
					&& auth.contains("oauth_signature=\""), auth);
		}
		// Exactly three requests show that no kind sent an extra one.
		assertEquals(3, server.requests.size());
	}

	@Test
	void filesAnUncaughtExceptionAsAnIssue() {
		new UncaughtExceptionHandler("owner", "repo", "user", "pass")
				.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Request request = server.last();
		assertEquals(ISSUES, request.uri());
		assertEquals(BASIC, request.auth());
		// The title is the class of the first stack frame, this test class. The content opens a
		// fenced block marked #!java, followed by the trace.
		assertTrue(request.body().startsWith("title=Error in class: com.IxdaVel.bitbucket.BitbucketTest"
				+ "&content=```\n#!java\njava.lang.IllegalStateException: boom\n"), request.body());
		assertTrue(request.body().contains("at com.IxdaVel.bitbucket.BitbucketTest.filesAnUncaughtException"));
	}

	/**
	 * The exception is built inside this method, so its first stack frame is BitbucketTest$Nested.
	 */
	static class Nested {
		static RuntimeException fail() {
			return new RuntimeException("nested");
		}
	}

	@Test
	void titleNamesTheTopLevelClassOfANestedOne() {
		new UncaughtExceptionHandler("owner", "repo", "user", "pass")
				.uncaughtException(Thread.currentThread(), Nested.fail());
		// Because that name holds $, the title adds the top-level class taken before the $.
		assertTrue(server.last().body().startsWith("title=Error in class: com.IxdaVel.bitbucket.BitbucketTest$Nested"
				+ " (Subclass of: com.IxdaVel.bitbucket.BitbucketTest)&"), server.last().body());
	}

	@Test
	void executeRefusesAnEmptyUrlEveryTime() {
		// Each anonymous subclass returns an empty URL, which execute refuses before any request
		// is made.
		BitPost post = new BitPost() {
			public String getUrl() {
				return "";
			}
		};
		BitGet get = new BitGet() {
			public String getUrl() {
				return "";
			}
		};
		BitDelete delete = new BitDelete() {
			public String getUrl() {
				return "";
			}
		};
		// A second call throws too: the first one left no request marked as running.
		for (int i = 0; i < 2; i++) {
			assertThrows(UnsupportedOperationException.class, post::execute);
			assertThrows(UnsupportedOperationException.class, get::execute);
			assertThrows(UnsupportedOperationException.class, delete::execute);
		}
		// None of the six refused calls reached the server.
		assertTrue(server.requests.isEmpty());
	}
}
