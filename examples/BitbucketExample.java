// The library's example: adds a component and a version, files an issue that names them,
// comments on it, reads its followers, deletes it, then lets an uncaught exception be filed.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" -Dbitbucket.api=http://localhost:PORT/api \
//   examples/BitbucketExample.java OWNER SLUG USER PASSWORD
import com.IxdaVel.bitbucket.exceptions.UncaughtExceptionHandler;
import com.IxdaVel.bitbucket.issues.delete.BitIssueDeleter;
import com.IxdaVel.bitbucket.issues.get.BitIssueFollowers;
import com.IxdaVel.bitbucket.issues.post.BitCommentCreator;
import com.IxdaVel.bitbucket.issues.post.BitComponentsCreator;
import com.IxdaVel.bitbucket.issues.post.BitIssueCreator;
import com.IxdaVel.bitbucket.issues.post.BitVersionsCreator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitbucketExample {
	public static void main(String[] args) {
		// Arguments are read by position with no check, so fewer than four throws
		// ArrayIndexOutOfBoundsException before any request is sent.
		String owner = args[0], slug = args[1], user = args[2], password = args[3];

		// Each step builds a fresh request object, sets Basic credentials, runs execute and prints
		// getResponse. The component and version made first are the names the issue below refers
		// to.
		BitComponentsCreator component = new BitComponentsCreator(owner, slug);
		component.setAuthentication(user, password);
		component.setComponentName("chat");
		component.execute();
		System.out.println("component: " + component.getResponse());

		BitVersionsCreator version = new BitVersionsCreator(owner, slug);
		version.setAuthentication(user, password);
		version.setVersionName("1.0");
		version.execute();
		System.out.println("version: " + version.getResponse());

		BitIssueCreator issue = new BitIssueCreator(owner, slug);
		issue.setAuthentication(user, password);
		issue.setTitle("Links are not shortened");
		issue.setBodyContent("A chat line with a link arrives unchanged.");
		issue.setKind(BitIssueCreator.Kind.BUG);
		issue.setPriority(BitIssueCreator.Priority.MAJOR);
		issue.setComponent("chat");
		issue.setVersion("1.0");
		issue.execute();
		System.out.println("issue: " + issue.getResponse());
		// The issue id is pulled from the raw response text with a regular expression, so it
		// matches only when the server writes a space after the colon. String.valueOf turns a null
		// response into the text "null", which never matches.
		Matcher id = Pattern.compile("\"local_id\": (\\d+)").matcher(String.valueOf(issue.getResponse()));
		// Stopping here keeps the comment, followers and delete steps from running with no id.
		if (!id.find())
			throw new IllegalStateException("No issue was created");

		BitCommentCreator comment = new BitCommentCreator(owner, slug);
		comment.setAuthentication(user, password);
		// group(1) holds only the digits of local_id, so for {"local_id": 12} it is 12. The same
		// id is reused for the comment, the followers read and the delete.
		comment.setIssueId(id.group(1));
		comment.setCommentContent("Seen on 1.0 too.");
		comment.execute();
		System.out.println("comment: " + comment.getResponse());

		BitIssueFollowers followers = new BitIssueFollowers(owner, slug);
		followers.setAuthentication(user, password);
		followers.setIssueId(id.group(1));
		followers.execute();
		System.out.println("followers: " + followers.getResponse());

		BitIssueDeleter deleter = new BitIssueDeleter(owner, slug);
		deleter.setAuthentication(user, password);
		deleter.setIssueId(id.group(1));
		deleter.execute();
		System.out.println("delete: " + deleter.getResponse());

		// The handler is installed only after the issue is deleted, so the exception thrown next
		// goes through it.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(owner, slug, user, password, true));
		// Leaving main by this throw hands the exception to the default handler set above, which
		// files it as a new issue.
		throw new IllegalStateException("An example error, filed as an issue");
	}
}
