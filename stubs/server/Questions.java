/*
 * STUB (part of the event server stand-in, see EventServer). Questions to speakers: send, fetch, answer.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The questions live in the data's "questions" array, with the fields of the app's local question table (id,
 * question_description, question_speakerid, question_isanswered, ...). Speakers ("speakers": id, registrantid) and
 * registrants ("registrants": id, login, secret) decide who may answer.
 * <ul>
 * <li>/questions/add: eventid, description, anonymous, sessionid, speakerid, registrant, askbyname, askbycompany.
 * Stores a new question: {"status":"200","error":"","id":...}, or status "400" and the error.</li>
 * <li>/questions/get: qId[, eventid]. The question, or {"error":...}.</li>
 * <li>/questions/answer: questionid, answer, login, hashversion "2", hash, currenttimestamp. The hash is the hex
 * SHA-256 of the registrant's secret followed by the timestamp. Only the question's speaker may answer; a question
 * already answered keeps its answer. {"id":...,"question_isanswered":"1"} once it is answered ("0" for an empty
 * answer), or {"error":...}.</li>
 * </ul>
 */
final class Questions {

    private Questions() {
    }

    static Object add(EventServer server, EventServer.Request request) throws JSONException {
        String description = request.param("description");
        if (description == null || description.trim().isEmpty()) {
            return new JSONObject().put("status", "400").put("error", "A question needs a text.");
        }
        String speakerId = request.param("speakerid");
        if (speakerId != null && EventServer.find(server.data.optJSONArray("speakers"), "id", speakerId) == null) {
            return new JSONObject().put("status", "400").put("error", "No such speaker.");
        }
        JSONArray questions = EventServer.array(server.data, "questions");
        String id = String.valueOf(questions.length() + 1);
        while (EventServer.find(questions, "id", id) != null) id = id + "1";
        questions.put(new JSONObject().put("id", id)
                .put("eventid", request.param("eventid"))
                .put("sessionid", request.param("sessionid"))
                .put("question_speakerid", speakerId)
                .put("question_registrantid", request.param("registrant"))
                .put("question_description", description)
                .put("question_anonymous", "1".equals(request.param("anonymous")) ? "1" : "0")
                .put("question_askedbyname", request.param("askbyname"))
                .put("question_askedbycompany", request.param("askbycompany"))
                .put("question_isanswered", "0"));
        return new JSONObject().put("status", "200").put("error", "").put("id", id);
    }

    static Object get(EventServer server, EventServer.Request request) throws JSONException {
        JSONObject question = EventServer.find(EventServer.array(server.data, "questions"), "id", request.param("qId"));
        String eventId = request.param("eventid");
        if (question == null || (eventId != null && !eventId.equals(question.optString("eventid", eventId)))) {
            return new JSONObject().put("error", "No such question.");
        }
        return question;
    }

    static Object answer(EventServer server, EventServer.Request request) throws JSONException {
        String questionId = request.param("questionid");
        JSONObject question = EventServer.find(EventServer.array(server.data, "questions"), "id", questionId);
        if (question == null) return new JSONObject().put("error", "No such question.");
        JSONObject registrant = EventServer.find(server.data.optJSONArray("registrants"), "login", request.param("login"));
        if (registrant == null || !"2".equals(request.param("hashversion"))
                || !hash(registrant.optString("secret"), request.param("currenttimestamp"))
                .equals(request.param("hash"))) {
            return new JSONObject().put("error", "Your sign-in could not be checked. Please sign in again.");
        }
        JSONObject speaker = EventServer.find(server.data.optJSONArray("speakers"), "id", question.optString("question_speakerid"));
        if (speaker == null || !registrant.optString("id").equals(speaker.optString("registrantid"))) {
            return new JSONObject().put("error", "Only the speaker the question is addressed to can answer it.");
        }
        String answer = request.param("answer");
        if (!"1".equals(question.optString("question_isanswered")) && answer != null && !answer.trim().isEmpty()) {
            question.put("question_answer", answer).put("question_isanswered", "1");
        }
        return new JSONObject().put("id", questionId)
                .put("question_isanswered", "1".equals(question.optString("question_isanswered")) ? "1" : "0");
    }

    /** The hex SHA-256 of the secret followed by the timestamp, as the app's CurrentUser.getHash signs. */
    static String hash(String secret, String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((secret + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
