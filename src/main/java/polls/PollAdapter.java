/*
 * Backs a list of plain TextView poll cards and remembers which holders it has bound. setPolls
 * swaps the data and triggers a full rebind, while refreshVisibleItems reuses the remembered
 * holders to redraw titles in place. stop forgets those holders. release drops the listener and
 * empties the data, so later counts are zero.
 */
package polls;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;

import java.util.ArrayList;
import java.util.List;

import localization.StringResources;

/** A strip of poll cards, one per poll, each showing the poll's title. */
public class PollAdapter extends RecyclerView.Adapter<PollAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView view) {
            super(view);
            title = view;
        }
    }

    private List<PollObject> polls;
    private PollListener listener;
    private final Context context;
    private final String moduleType;
    private final boolean compact;
    /**
     * Holders bound at least once, in first-bind order, each kept once; cleared only by stop.
     */
    private final List<Holder> bound = new ArrayList<>();

    public PollAdapter(List<PollObject> polls, PollListener listener, Context context, String moduleType, boolean compact) {
        this.polls = polls;
        this.listener = listener;
        this.context = context;
        this.moduleType = moduleType;
        this.compact = compact;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView card = new TextView(context);
        // Compact cards get 8 dp of padding on every side and regular ones 16 dp; the width is
        // fixed at 240 dp.
        int pad = InitialsFormatter.dpToPixels(compact ? 8 : 16);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(ViewUtils2.createRoundedBackground(Color.rgb(244, 246, 248)));
        card.setTextColor(StringResources.getColor("textcolor"));
        card.setLayoutParams(new RecyclerView.LayoutParams(InitialsFormatter.dpToPixels(240), ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(card);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.title.setText(polls.get(position).title);
        // The contains check stops a rebind of the same holder from adding it twice.
        if (!bound.contains(holder)) bound.add(holder);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    public void setPolls(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    /** Rebinds the cards on screen to their polls without a new layout pass. */
    public void refreshVisibleItems() {
        for (Holder holder : bound) {
            // Detached holders report NO_POSITION, and a shorter list after setPolls can leave
            // positions past its end. Both cases are skipped.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < polls.size()) onBindViewHolder(holder, position);
        }
    }

    public void stop() {
        bound.clear();
    }

    public void release() {
        listener = null;
        polls = new ArrayList<>();
    }
}
