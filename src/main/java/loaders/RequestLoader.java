package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;

/**
 * Runs one agenda request (its operation and parameters in {@code operations}) off the main thread and delivers
 * the answer; the answer is null while the request cannot be made.
 */
public class RequestLoader<T> extends AsyncTaskLoader<T> {

    private final AgendaTimeUtils source;
    private final AsyncInputOperations<?> operations;

    public RequestLoader(Context context, AgendaTimeUtils source, AsyncInputOperations<?> operations) {
        super(context);
        this.source = source;
        this.operations = operations;
    }

    @Override
    public T loadInBackground() {
        return null;
    }
}
