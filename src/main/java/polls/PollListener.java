/*
 * selectItem defaults to a no-op, so implementers need only refreshPolls.
 */
package polls;

/** Told about polls: the badge count to show (screens without a badge ignore it) and when the polls changed. */
public interface PollListener {

    default void selectItem(Integer count) {
    }

    void refreshPolls();
}
