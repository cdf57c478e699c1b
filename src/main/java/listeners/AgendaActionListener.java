/*
 * Callbacks for changes to a session's My Agenda state, with the session and related values passed
 * as untyped objects.
 */
package listeners;

/** Receives My Agenda changes of a session: locally stored, sent to the server, or removed. */
public interface AgendaActionListener {

    void updateAgendaLocally(Object session, boolean isUpdate);

    void requestAgendaSync(Object session, Object localSession);

    void loadAgendaSession(Object session);

    void onAgendaChanged(Object session, Object added);
}
