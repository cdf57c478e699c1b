/*
 * Wraps the app's Database for the question screens. query returns the rows of a raw SQL text, and
 * saveQuestion writes a question from the server into the local question table under the server's
 * field names.
 */
package app.answer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.PostData;

import org.json.JSONObject;

import java.util.ArrayList;

import database.Database;

/** The questions' local data: queries on the app's database and the local copy of a question. */
public class SpeakerDataSource {

    /** The columns of the local question table, as the server names a question's fields. */
    static final String[] QUESTION_COLUMNS = {"id", "question_isanswered", "question_answer", "question_registrantid",
            "question_speakerid", "question_anonymous", "question_askedbyname", "question_askedbycompany",
            "question_description"};

    public SpeakerDataSource(Context context) {
    }

    /** The rows of a query the screen built. */
    public ArrayList<PostData> query(String sql) {
        // The rows are put into a new ArrayList, so the caller gets a list of its own to change.
        return new ArrayList<>(Database.query(sql));
    }

    /** Keeps {@code question} (a question as the server sends it) as the local row of its id. */
    public void saveQuestion(JSONObject question) {
        ContentValues row = new ContentValues();
        for (String column : QUESTION_COLUMNS) {
            // A missing field or a JSON null is stored as SQL NULL; any other value is stored as
            // its text.
            row.put(column, question.isNull(column) ? null : question.optString(column));
        }
        // CONFLICT_REPLACE replaces a row that conflicts with this one, so saving a question again
        // overwrites its copy rather than failing.
        Database.getDatabase().insertWithOnConflict("question", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
