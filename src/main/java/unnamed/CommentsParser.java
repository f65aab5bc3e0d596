package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's answer to the comment requests of a shared track (list, rate, comment,
 * delete): {"status":0,"rate":4.5,"rate_count":2,"comments":[{"id":9,"user_email":"a@b.c",
 * "user":"Ana","comment":"Nice","rate":5,"created":1700000000}]}. Every key may be missing; the
 * answer to a rate, comment or delete request carries only "status".
 */
public class CommentsParser {

    public Result parse(String json) throws Exception {
        JSONObject o = new JSONObject(json.substring(Math.max(0, json.indexOf('{'))));
        Result r = new Result();
        r.status = o.optInt("status", o.optInt("error", 0));
        r.rating = (float) o.optDouble("rate", 0);
        r.count = o.optInt("rate_count", 0);
        JSONArray a = o.optJSONArray("comments");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                Comment comment = new Comment();
                comment.id = c.optLong("id", -1);
                comment.authorMail = c.optString("user_email", "");
                comment.user = c.optString("user", "");
                comment.text = c.optString("comment", "");
                comment.rating = (float) c.optDouble("rate", 0);
                comment.date = c.optLong("created", 0);
                r.comments.add(comment);
            }
        }
        return r;
    }

    public static class Result {
        /** 0 when the request succeeded. */
        public int status;
        /** Average rating of the track and the number of ratings. */
        public float rating;
        public int count;
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public long id;
        public String authorMail;
        public String user;
        public String text;
        public float rating;
        /** Seconds since the epoch. */
        public long date;
    }
}
