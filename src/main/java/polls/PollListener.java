package polls;

/** Told about a session's polls: the badge count to show and when the polls changed. */
public interface PollListener {

    void selectItem(Integer count);

    void refreshPolls();
}
