/*
 * Shows a ranked leaderboard: the first three entries of the loaded page fill three header cards,
 * and any further entries fill a RecyclerView below them. Pages are fetched off the main thread by
 * LoadLeaderboardTask for a numeric offset. Its result, whether it finishes or is cancelled, goes
 * through applyResults into showResults, which replaces the shared entries list and rebinds the
 * header, the list and the empty state. A swipe refresh, or a drag that reaches the end of the
 * list, calls refresh, which calls requestLoad. requestLoad works out the next offset from a rank
 * in the current entries and starts a new task. The adapter reads the fragment's entries through a
 * weak reference, so entries is the single source both the header and the rows draw from.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.CurrentUser;
import localization.StringResources;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.Logging.Logger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app81358135.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the click listener for the header cards and the list rows, and as the pull-to-refresh
 * listener; both kinds of callback find their data in the fragment's own fields.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private RoundedImageView picture1View, picture2View, picture3View;
    private TextView name1View, name2View, name3View;
    private TextView points1View, points2View, points3View;
    private TextView initial1View, initial2View, initial3View;
    private RecyclerView recyclerView;
    private LeaderboardAdapter adapter;
    /**
     * -1 marks the first load. showResults uses a negative offset to decide whether to scroll to
     * the current user's row. requestLoad overwrites it with each offset it derives, and it is
     * never negative after that.
     */
    private int offset = -1;
    private String currentUserId;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingBar;
    /**
     * The last non-empty page returned by the loader. Indexes 0 to 2 go to the header cards, and
     * the adapter shows index 3 onward. An empty result leaves the previous page in place.
     */
    private List<PostData> entries;
    /**
     * These three are written by the scroll listener on each downward scroll and are read only
     * there, to test whether the last row is on screen.
     */
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    /**
     * Set when a drag starts and cleared when it triggers a footer load. Because of this, a fling
     * or a programmatic scroll that reaches the end loads nothing unless a drag came first.
     */
    private boolean userDragged;
    /**
     * Nothing shown here resets it, so the offline toast appears at most once for each fragment
     * instance.
     */
    private boolean errorShown = false;
    /**
     * Holds the current user's row position plus one, as found on the first load. It keeps its
     * value across later pages.
     */
    private int highlightPosition;
    private int textColor;
    /**
     * The one task the fragment tracks. loadPage cancels it before starting a replacement, and
     * refresh and requestLoad check its status to avoid overlapping loads.
     */
    private LoadLeaderboardTask loadTask;
    private View profileRing1, profileRing2, profileRing3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentUtils.setTracking(this, FragmentUtils.trackingInfo("104","list",null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps entries, offset and the running task alive when the
        // activity is recreated, so the page is not fetched again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Starts the first fetch as soon as the fragment is created, with offset -1 and the
        // pull-to-refresh style rather than the footer progress bar.
        loadPage(offset,false);
        // Read here so that showResults and the adapter can pick out the current user's row by
        // RegistrantId.
        currentUserId = CurrentUser.getUser(getContext().getApplicationContext()).get("id");
        // The launcher event is recorded only when the fragment was opened with arguments. The
        // launcher id may be null.
        if(getArguments() != null)
            Analytics.instance.trackEvent("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 is the one onOptionsItemSelected matches to open the info screen.
        MenuItem info = menu.add(0, 77, 0, StringResources.getString("aroundme_label_info"));
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        info.setIcon(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_info, StringResources.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = view.findViewById(R.id.rv_leader);
        // Kept so it can be passed to the adapter, which applies it to every text view in each row
        // it creates.
        textColor = StringResources.getColor("textcolor");
        view.findViewById(R.id.rl_top_leader).setBackgroundColor(StringResources.getColor("navbarColor"));
        // The first-place avatar ring gets a 4 dp white stroke and the other two get 2 dp,
        // converted to pixels for this device.
        int firstRingStrokeWidth = InitialsFormatter.dpToPx(4.0F, getContext());
        int otherRingStrokeWidth = InitialsFormatter.dpToPx(2.0F, getContext());
        profileRing1 = view.findViewById(R.id.view_profile_pic1);
        Drawable profileDrawable1 = profileRing1.getBackground();
        // The stroke is changed only when the layout's ring background is a GradientDrawable. Any
        // other background is left as it is.
        if (profileDrawable1 instanceof GradientDrawable) {
            ((GradientDrawable) profileDrawable1).setStroke(firstRingStrokeWidth, Color.WHITE);
        }
        profileRing2 = view.findViewById(R.id.view_profile_pic2);
        Drawable profileDrawable2 = profileRing2.getBackground();
        if (profileDrawable2 instanceof GradientDrawable) {
            ((GradientDrawable) profileDrawable2).setStroke(otherRingStrokeWidth, Color.WHITE);
        }
        profileRing3 = view.findViewById(R.id.view_profile_pic3);
        Drawable profileDrawable3 = profileRing3.getBackground();
        if (profileDrawable3 instanceof GradientDrawable) {
            ((GradientDrawable) profileDrawable3).setStroke(otherRingStrokeWidth, Color.WHITE);
        }

        picture1View = view.findViewById(R.id.iv_profile_picture1);
        picture2View = view.findViewById(R.id.iv_profile_picture2);
        picture3View = view.findViewById(R.id.iv_profile_picture3);
        // onClick opens a profile only when the tapped view carries a PostData tag. Until
        // showResults tags these views, a tap on them does nothing.
        picture1View.setOnClickListener(this);
        picture2View.setOnClickListener(this);
        picture3View.setOnClickListener(this);
        name1View = view.findViewById(R.id.tv_name1);
        name2View = view.findViewById(R.id.tv_name2);
        name3View = view.findViewById(R.id.tv_name3);
        points1View = view.findViewById(R.id.tv_point1);
        points2View = view.findViewById(R.id.tv_point2);
        points3View = view.findViewById(R.id.tv_point3);
        // Placeholder text shown until a page arrives. bindTopCard later writes the points with no
        // space before the suffix.
        points1View.setText("0 " + StringResources.getString("general_label_points_short","pt"));
        points2View.setText("0 " + StringResources.getString("general_label_points_short","pt"));
        points3View.setText("0 " + StringResources.getString("general_label_points_short","pt"));
        initial1View = view.findViewById(R.id.tv_profile_initial1);
        initial2View = view.findViewById(R.id.tv_profile_initial2);
        initial3View = view.findViewById(R.id.tv_profile_initial3);
        // The initials views stand in for the pictures when an entry has no image, so they need
        // the same click handling.
        initial1View.setOnClickListener(this);
        initial2View.setOnClickListener(this);
        initial3View.setOnClickListener(this);
        loadingBar = view.findViewById(R.id.pb_loading);
        swipeRefresh = view.findViewById(R.id.view_swipe_refresh);
        // A pull gesture calls onRefresh, which calls refresh(false), so the offset is derived
        // from the fourth entry rather than the last one.
        swipeRefresh.setOnRefreshListener(this);
        ViewUtils2.applyFonts((ViewGroup) view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task that has already finished is left alone. Cancelling with interruption allowed may
        // stop the loader's background work.
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING){
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Every fetch goes through here, so there is never more than one tracked task. showProgress
     * chooses between the footer progress bar and the pull-to-refresh spinner for this load.
     */
    private void loadPage(int offset, boolean showProgress){
        Logger.log("TC : Leaderboard" , "Loading data from offset : "+offset);
        // A cancelled task still reaches onCancelled, which passes whatever it returned to
        // showResults. A page superseded mid-load can therefore still be drawn if its loader
        // returns data.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadLeaderboardTask(this, showProgress,offset);
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is still passed to the superclass after showInfo, so the item is not reported
        // as fully handled here.
        if (item.getItemId() == 77)
            showInfo();
        return super.onOptionsItemSelected(item);
    }

    private void showInfo() {
        Navigator.open(getActivity(), new Intent(), Navigator.INFO, StringResources.getString("aroundme_label_info"), Navigator.ScreenType.Activity, true);
    }

    @Override
    public void onClick(View view) {
        // Header views and list rows are tagged with their PostData in showResults and
        // onBindViewHolder.
        if(view.getTag() instanceof PostData){
            openDetail((PostData) view.getTag());
        }
    }

    /**
     * Works out the offset of the next page from the "Position" of one loaded entry. A footer load
     * (showProgress true) continues from the last entry's rank, e.g. 40 entries ending at rank 40
     * give offset 40. A pull refresh takes the rank of the fourth entry, the first list row,
     * minus 25, floored at 0, e.g. rank 30 gives 5 and rank 10 gives 0. With three entries or
     * fewer, the last one is used.
     */
    private synchronized void requestLoad(boolean showProgress){
        int endOffset = 0;

        if(entries != null && !entries.isEmpty()){
            int size = entries.size();
            PostData anchorEntry;
            if(1 == size){
                anchorEntry = entries.get(0);
            }else if(3 >= size){
                anchorEntry = entries.get(size - 1);
            }else if(showProgress) {
                anchorEntry = entries.get(size - 1);
            }else{
                anchorEntry = entries.get(3);
            }

            int anchorRank;

            // A rank that cannot be parsed as a number ends the request with no load. Only the
            // pull spinner is stopped here, because a footer request has not shown its bar yet.
            try {
                anchorRank = Integer.valueOf(anchorEntry.values.get("Position"));
            }catch (NumberFormatException e){
                if (!showProgress)
                    swipeRefresh.setRefreshing(false);
                return;
            }

            // With no entries loaded, endOffset stays 0, so the next load starts from the
            // beginning.
            if(!showProgress){
                anchorRank -= 25;
                endOffset = (anchorRank >= 0) ? anchorRank : 0;
            }else{
                endOffset = anchorRank;
            }
        }
        Logger.log("TC : Leaderboard","Offsets : "+offset+" : "+endOffset);
        // The load is skipped only when the derived offset equals the current one and a task is
        // still running. For example, a second footer request for offset 40 while the offset-40
        // load runs is dropped, but a request for offset 15 replaces it.
        if(offset != endOffset || (loadTask == null || AsyncTask.Status.RUNNING != loadTask.getStatus())){
            offset = endOffset;
            loadPage(endOffset, showProgress);
        }else{
            Logger.log("TC : Leaderboard","Already loading data so skip");
        }
    }

    @Override
    public void onRefresh() {
        refresh(false);
    }

    private void refresh(boolean isFooter) {
        // A request made while a load is running is dropped, and its own indicator is hidden at
        // once so the pull spinner does not keep spinning.
        if(loadTask == null || AsyncTask.Status.RUNNING != loadTask.getStatus()) {
            requestLoad(isFooter);
            // The load is attempted even when offline. The toast only tells the user about the
            // connection, and does so at most once.
            if (!errorShown && !NetworkUtils.isOnline(getContext())) {
                Toast.makeText(getContext(), StringResources.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                errorShown = true;
            }
        }else{
            Logger.log("Leaderboard", "Skip Loading already loading : "+isFooter);
            hideLoading(isFooter);
        }
    }

    /**
     * Hides the indicator that matches the request type. Both branches act only after onCreateView
     * has bound loadingBar.
     */
    private void hideLoading(boolean isFooter) {
        if(isFooter){
            if(loadingBar != null)
                loadingBar.setVisibility(View.GONE);
        }else{
            if(loadingBar != null)
                swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment alive. Each
     * callback returns early once the reference is cleared.
     */
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<PostData>>{
        private WeakReference<LeaderboardFragment> fragment;
        private boolean showProgress;
        private int offset;

        private LoadLeaderboardTask(LeaderboardFragment fragment, boolean showProgress, int offset){
            this.fragment = new WeakReference<>(fragment);
            this.showProgress = showProgress;
            this.offset = offset;
        }

        @Override
        protected List<PostData> doInBackground(Integer... integers) {
            // Runs on a worker thread and hands the loader the application context and the offset
            // captured when the task was built. The varargs passed to execute are not used.
            return new LeaderboardLoader().load(fragment.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onCancelled(List<PostData> loadedData) {
            super.onCancelled(loadedData);
            if(fragment.get() == null)return;
            applyResults(fragment.get(), loadedData, showProgress, offset);
            if (fragment.get().loadingBar != null) {
                if(showProgress){
                    fragment.get().loadingBar.setVisibility(View.GONE);
                }else{
                    fragment.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(fragment.get() == null || fragment.get().loadingBar == null)return;
            if(showProgress){
                fragment.get().loadingBar.setVisibility(View.VISIBLE);
            }else{
                fragment.get().loadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(List<PostData> loadedData) {
            super.onPostExecute(loadedData);
            if(fragment.get() == null)return;
            applyResults(fragment.get(), loadedData, showProgress, offset);

            if(showProgress){
                if (fragment.get().loadingBar != null)
                    fragment.get().loadingBar.setVisibility(View.GONE);
            }else{
                if(fragment.get().loadingBar != null)
                    fragment.get().swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Forwards a footer or pull request from the anonymous scroll listener to refresh.
     */
    static void refreshFragment(LeaderboardFragment leaderboardFragment, boolean isFooter) {
        leaderboardFragment.refresh(isFooter);
    }

    /**
     * Lets the static task hand its result to the fragment it refers to.
     */
    static void applyResults(LeaderboardFragment leaderboardFragment, List<PostData> loadedData, boolean showProgress, int offset) {
        leaderboardFragment.showResults(loadedData, showProgress, offset);
    }

    /**
     * offset is the offset the page was fetched for, not the current field. Layout choices depend
     * on it: a negative value means the first load, and a value above 3 on a pull refresh stacks
     * the list from the end.
     */
    private void showResults(List<PostData> loadedEntries, boolean showProgress, int offset) {
        // A null or empty page shows the empty state only when nothing was loaded before.
        // Otherwise the earlier page stays on screen.
        if(loadedEntries == null || loadedEntries.isEmpty()){
            if(entries == null || entries.isEmpty()) {
                showEmptyState();
            }else{
                return;
            }
        }else{
            // Replacing entries is what the adapter sees. Its item count and bindings are read
            // from this list.
            this.entries = loadedEntries;
            int size = loadedEntries.size();
            Logger.log("TC : Leaderboard","Got size of record : "+size);
            if(3 >= size){
                // The cases fall through on purpose, so three entries bind cards 3, 2 and 1, two
                // entries bind cards 2 and 1, and one entry binds card 1. The header cards that
                // get no entry keep whatever they showed before.
                switch (size){
                    case 3:
                        picture3View.setTag(loadedEntries.get(2));
                        initial3View.setTag(loadedEntries.get(2));
                        bindTopCard(loadedEntries.get(2).values.get("ImageUrl"), loadedEntries.get(2).values.get("FirstName"), loadedEntries.get(2).values.get("Name"), loadedEntries.get(2).values.get("Points"), picture3View, name3View, points3View, initial3View);
                        String cardDescription3 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(2).values.get("FirstName"), loadedEntries.get(2).values.get("Name")),3 ,loadedEntries.get(2).values.get("Points"));
                        profileRing3.setContentDescription(cardDescription3);
                        name3View.setContentDescription(cardDescription3);
                        points3View.setContentDescription(cardDescription3);
                    case 2:
                        picture2View.setTag(loadedEntries.get(1));
                        initial2View.setTag(loadedEntries.get(1));
                        bindTopCard(loadedEntries.get(1).values.get("ImageUrl"), loadedEntries.get(1).values.get("FirstName"), loadedEntries.get(1).values.get("Name"), loadedEntries.get(1).values.get("Points"), picture2View, name2View, points2View, initial2View);
                        String cardDescription2 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(1).values.get("FirstName"), loadedEntries.get(1).values.get("Name")),2 ,loadedEntries.get(1).values.get("Points"));
                        profileRing2.setContentDescription(cardDescription2);
                        name2View.setContentDescription(cardDescription2);
                        points2View.setContentDescription(cardDescription2);
                    case 1:
                        picture1View.setTag(loadedEntries.get(0));
                        initial1View.setTag(loadedEntries.get(0));
                        bindTopCard(loadedEntries.get(0).values.get("ImageUrl"), loadedEntries.get(0).values.get("FirstName"), loadedEntries.get(0).values.get("Name"), loadedEntries.get(0).values.get("Points"), picture1View, name1View, points1View, initial1View);
                        String cardDescription1 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(0).values.get("FirstName"), loadedEntries.get(0).values.get("Name")),1 ,loadedEntries.get(0).values.get("Points"));
                        profileRing1.setContentDescription(cardDescription1);
                        name1View.setContentDescription(cardDescription1);
                        points1View.setContentDescription(cardDescription1);
                }
                // With three entries or fewer there are no list rows, so the empty-state message
                // is shown and the board container is hidden even though the header cards were
                // bound.
                showEmptyState();
            }else{
                picture1View.setTag(loadedEntries.get(0));
                initial1View.setTag(loadedEntries.get(0));
                bindTopCard(loadedEntries.get(0).values.get("ImageUrl"), loadedEntries.get(0).values.get("FirstName"), loadedEntries.get(0).values.get("Name"), loadedEntries.get(0).values.get("Points"), picture1View, name1View, points1View, initial1View);
                String cardDescription1 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(0).values.get("FirstName"), loadedEntries.get(0).values.get("Name")),1 ,loadedEntries.get(0).values.get("Points"));
                profileRing1.setContentDescription(cardDescription1);
                name1View.setContentDescription(cardDescription1);
                points1View.setContentDescription(cardDescription1);
                picture2View.setTag(loadedEntries.get(1));
                initial2View.setTag(loadedEntries.get(1));
                bindTopCard(loadedEntries.get(1).values.get("ImageUrl"), loadedEntries.get(1).values.get("FirstName"), loadedEntries.get(1).values.get("Name"), loadedEntries.get(1).values.get("Points"), picture2View, name2View, points2View, initial2View);
                String cardDescription2 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(1).values.get("FirstName"), loadedEntries.get(1).values.get("Name")),2 ,loadedEntries.get(1).values.get("Points"));
                profileRing2.setContentDescription(cardDescription2);
                name2View.setContentDescription(cardDescription2);
                points2View.setContentDescription(cardDescription2);
                picture3View.setTag(loadedEntries.get(2));
                initial3View.setTag(loadedEntries.get(2));
                bindTopCard(loadedEntries.get(2).values.get("ImageUrl"), loadedEntries.get(2).values.get("FirstName"), loadedEntries.get(2).values.get("Name"), loadedEntries.get(2).values.get("Points"), picture3View, name3View, points3View, initial3View);
                String cardDescription3 = String.format(StringResources.getString("leaderboard_label_user_info_android"),StringUtils.fullName(loadedEntries.get(2).values.get("FirstName"), loadedEntries.get(2).values.get("Name")),3 ,loadedEntries.get(2).values.get("Points"));
                profileRing3.setContentDescription(cardDescription3);
                name3View.setContentDescription(cardDescription3);
                points3View.setContentDescription(cardDescription3);
                // The containers are switched only while the view exists, because a retained
                // fragment can receive a result while its view is absent.
                if (getView() != null) {
                    getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }
                // A new layout manager is attached for every page, so any stackFromEnd or scroll
                // position set for an earlier page is dropped.
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(linearLayoutManager);
                // The listener reads this page's layout manager, so the one added for an earlier page goes.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                            userDragged = true;
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (dy > 0) {
                            firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                            totalCount = linearLayoutManager.getItemCount();
                            visibleCount = linearLayoutManager.getChildCount();
                            // Load the next page once a user drag reaches the end of the list
                            if (userDragged && firstVisible + visibleCount >= totalCount) {
                                userDragged = false;
                                refreshFragment(LeaderboardFragment.this, true);
                            }
                        }
                    }
                });
                // The adapter and the divider are created once. Later pages only notify, which
                // keeps a second divider from being added on each load.
                if (recyclerView.getAdapter() == null) {
                    adapter = new LeaderboardAdapter(this, textColor);
                    DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(),
                                linearLayoutManager.getOrientation());
                    recyclerView.addItemDecoration(itemDecorator);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Only the first load, with offset -1, looks for the current user in the list
                // rows, which start at index 3.
                if(offset < 0){

                    for(int i = 3; i < size; i++){
                        PostData data = loadedEntries.get(i);

                        if(!StringUtils.isEmpty(currentUserId) && data.values.get("RegistrantId").equals(currentUserId)){
                            // Entry index i sits at adapter position i - 3, so this stores
                            // position + 1. For example, index 10 gives 8, and the scroll below
                            // goes to 6, which is index 9, one row above the user.
                            highlightPosition = i - 2;
                            break;
                        }
                    }


                    // The list scrolls only when the user's row is deep enough. With the user at
                    // index 7 the value is 5, which scrolls to position 3, while index 6 gives 4
                    // and causes no scroll.
                    if(highlightPosition > 0 && 4 < highlightPosition){
                        linearLayoutManager.scrollToPosition(highlightPosition - 2);
                    }

                }

                // After a pull refresh from a later offset, the list is anchored to its bottom,
                // where the rows nearest the earlier view are.
                if(!showProgress && 3 < offset){
                    linearLayoutManager.setStackFromEnd(true);
                }
            }
        }
    }

    /**
     * Fills one header card. The name is the non-empty parts joined by a space, and an empty image
     * URL shows initials in place of the picture.
     */
    private void bindTopCard(String imageUrl, String firstName, String lastName, String points, RoundedImageView pictureView, TextView nameView, TextView pointView, TextView initialsView){
        StringBuilder nameBuilder = new StringBuilder();
        if(!StringUtils.isEmpty(firstName)) nameBuilder.append(firstName).append(" ");
        if(!StringUtils.isEmpty(lastName)) nameBuilder.append(lastName);
        nameView.setText(nameBuilder);

        // The points string is used as given, followed directly by the localized short label with
        // "pt" as its fallback.
        pointView.setText(points + StringResources.getString("general_label_points_short","pt"));

        // The picture and initials views are switched in both branches, so a card that once had an
        // image hides it correctly when it is rebound without one.
        if(StringUtils.isEmpty(imageUrl)) {
            pictureView.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(StringUtils.getInitials(firstName, lastName));
        }else{
            pictureView.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);
            ImageLoader.load(pictureView, imageUrl);
        }
    }

    /**
     * Shows the instruction message in place of the board and also hides the loading view. It does
     * nothing while the fragment has no view.
     */
    private void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.tv_message)).setText(StringResources.getString("leaderboard_label_instruction_text"));
        }
    }

    private void openDetail(PostData data){
        // The profile is blocked only for a logged-out user when the login setting is
        // "loginenabled". In that case the tap is just logged.
        if (!CurrentUser.isLoggedIn(getContext()) && CurrentUser.getLoginSetting(getContext()).equals("loginenabled")) {
            Logger.log("TC: Leaderboard", "No permission for details");
        }else{
            Intent detail = new Intent();
            // The detail screen is given the entry's RegistrantId, the same key used to find the
            // current user's row.
            detail.putExtra("id", data.values.get("RegistrantId"));
            Navigator.open(getActivity(), detail, Navigator.DETAIL, StringResources.getString("attendee_title_detail"));
        }
    }

    /**
     * Caches the row views and applies the text color given by the adapter once, when the holder
     * is created.
     */
    private static class RankViewHolder extends RecyclerView.ViewHolder{
        private TextView rankView, pointsView, nameView, initialView;
        private RoundedImageView pictureView;
        private RankViewHolder(View view, int color) {
            super(view);
            rankView = view.findViewById(R.id.tv_rank);
            pointsView = view.findViewById(R.id.tv_points);
            nameView = view.findViewById(R.id.tv_name);
            initialView = view.findViewById(R.id.tv_profile_initial);
            pictureView = view.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);
            ViewUtils2.applyFonts((ViewGroup) view);
            rankView.setTextColor(color);
            pointsView.setTextColor(color);
            nameView.setTextColor(color);
            initialView.setTextColor(color);
        }
    }

    // Lists the entries below the top three, which are shown in the header
    private static class LeaderboardAdapter extends RecyclerView.Adapter<RankViewHolder>{
        /**
         * Read on every count and bind. Once the fragment has been collected, the list reports no
         * rows.
         */
        private WeakReference<LeaderboardFragment> fragment;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int color){
            this.fragment = new WeakReference<LeaderboardFragment>(fragment);
            this.textColor = color;
        }

        @Override
        public int getItemCount() {
            // The first three entries live in the header cards, so the row count is the entry
            // count minus three. The adapter is created only once a page has more than three
            // entries.
            if(fragment.get() == null || fragment.get().entries == null)return 0;
            return fragment.get().entries.size() - 3;
        }

        @Override
        public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new RankViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(RankViewHolder holder, int position) {
            if(fragment.get() == null)return;
            // Adds three to the adapter position to skip the header entries. For example, position
            // 0 shows the fourth entry.
            PostData data = fragment.get().entries.get(position + 3);
            holder.rankView.setText(data.values.get("Position"));
            holder.pointsView.setText(data.values.get("Points"));
            String firstName = data.values.get("FirstName");
            String lastName = data.values.get("Name");
            StringBuilder builder = new StringBuilder();
            if(!StringUtils.isEmpty(firstName)) builder.append(firstName).append(" ");
            if(!StringUtils.isEmpty(lastName)) builder.append(lastName);
            holder.nameView.setText(builder.toString());

            String imageUrl = data.values.get("ImageUrl");
            // Besides null and empty, the literal string "null" also counts as no image and falls
            // back to initials.
            if(imageUrl != null && !imageUrl.isEmpty() && !"null".equals(imageUrl)) {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageLoader.load(holder.pictureView, data.values.get("ImageUrl"));
            }else {
                holder.pictureView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtils.getInitials(firstName, lastName));
            }
            // The current user's row gets the highlight background, and every other row is reset
            // to white, because holders are reused across rows.
            if(!StringUtils.isEmpty(fragment.get().currentUserId) && data.values.get("RegistrantId").equals(fragment.get().currentUserId)){
                holder.itemView.setBackgroundColor(StringResources.getColor("premiumCellBgColor"));
            }else{
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // Row taps go to the fragment's onClick, which opens the profile of the PostData
            // tagged on the next line.
            holder.itemView.setOnClickListener(fragment.get());
            holder.itemView.setTag(data);
            // The accessibility text uses the same format string as the header cards, filled with
            // the joined name, the rank and the points.
            holder.itemView.setContentDescription(String.format(StringResources.getString("leaderboard_label_user_info_android"),builder.toString(),data.values.get("Position") ,data.values.get("Points")));
        }
    }
}
