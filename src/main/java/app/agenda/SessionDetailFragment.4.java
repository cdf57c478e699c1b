package app.agenda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DateTimeUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeZoneHelper;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.LabelView;
import com.melvovio.app81358135.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import androidx.loader.app.LoaderManager;
import polls.PollListener;
import resources.StringResources;
import compat.ColorResources;
import account.CurrentUser;

/**
 * Session detail screen. It also reacts to poll events and loader results.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {
    private int lastPosition;

    /**
     * Set after a star tap that did not return early.
     */
    private boolean dataChanged = false;
    private ImageView starView;

    /**
     * Binds one agenda row from a session record. Every branch sets every color, icon and
     * visibility it touches, so a reused holder never keeps state from the session it showed
     * before.
     */
    private void bindSessionRow(SessionRow holder, PostData session) {
        holder.nameView.setText(session.get("name"));
        // Each bind starts from full opacity.
        holder.sessionLayout.setAlpha(1);

        // Premium sessions use the premium theme colors only when they also have an extra line.
        // Otherwise they keep the regular text color on the premium background.
        if (session.get("premium") != null) {
            holder.sessionLayout.setBackgroundColor(StringResources.getThemeColor("premiumCellBgColor"));

            if (session.get("extraline") != null) {
                holder.premiumLineView.setVisibility(View.VISIBLE);
                holder.premiumLineView.setText(session.get("extraline"));
                holder.nameView.setTextColor(StringResources.getThemeColor("premiumCellTextColor"));
                holder.premiumLineView.setTextColor(StringResources.getThemeColor("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(StringResources.getThemeColor("premiumCellTextColor"));
                holder.locationView.setTextColor(StringResources.getThemeColor("premiumCellTextColor"));
                holder.speakersView.setTextColor(StringResources.getThemeColor("premiumCellTextColor"));

                holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker1, StringResources.getThemeColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda1, StringResources.getThemeColor("premiumCellTextColor")));
            } else {
                holder.premiumLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(StringResources.getThemeColor("textcolor"));
                holder.premiumLineView.setTextColor(StringResources.getThemeColor("textcolor"));
                holder.dateTimeView.setTextColor(StringResources.getThemeColor("textcolor"));
                holder.locationView.setTextColor(StringResources.getThemeColor("textcolor"));
                holder.speakersView.setTextColor(StringResources.getThemeColor("textcolor"));

                holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker, StringResources.getThemeColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda, StringResources.getThemeColor("textcolor")));
            }
        } else {
            holder.premiumLineView.setVisibility(View.GONE);
            holder.sessionLayout.setBackgroundColor(ColorResources.getColor(getContext(), R.color.white));
            holder.nameView.setTextColor(StringResources.getThemeColor("textcolor"));
            holder.premiumLineView.setTextColor(StringResources.getThemeColor("textcolor"));
            holder.dateTimeView.setTextColor(StringResources.getThemeColor("textcolor"));
            holder.locationView.setTextColor(StringResources.getThemeColor("textcolor"));
            holder.speakersView.setTextColor(StringResources.getThemeColor("textcolor"));

            holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker2, StringResources.getThemeColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda2, StringResources.getThemeColor("textcolor")));
        }


        // Stored times may use "h" as the separator, for example "14h05", which becomes "14:05"
        // before formatting as HH:mm. A missing time is formatted from an empty string.
        String startTimeWithH = session.getOrDefault("starttime", "").replace("h", ":");
        String endTimeWithH = session.getOrDefault("endtime", "").replace("h", ":");

        String startTime = DateTimeUtils.formatTime(getContext(), startTimeWithH, "HH:mm");
        String endTime = DateTimeUtils.formatTime(getContext(), endTimeWithH, "HH:mm");

        // The event's time zone label is appended to the time range.
        String timeZoneLabel = TimeZoneHelper.getZoneLabel(EventSession.getInstance().getTimeZone());
        holder.dateTimeView.setText(StringUtils.formatRange(startTime, "-", endTime, timeZoneLabel));

        // The meeting flag defaults to "0". Regular sessions take their place from locationname
        // and meetings take it from location.
        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (session.has("locationname")) {
                holder.showLocation(session.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (session.has("location")) {
                holder.showLocation(session.get("location"));
            } else {
                holder.hideLocation();
            }
        }


        // The speaker row is hidden when there are no speaker names.
        if (session.get("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(session.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }


        if (session.getOrDefault("meeting", "0").equals("0")) {
            // Non-meeting rows must carry ismyagenda; get(...).equalsIgnoreCase needs a value. The
            // final else covers values other than "1" and "0".
            if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda_filled1, StringResources.getThemeColor("premiumCellTextColor")));
                holder.starImage.setContentDescription(StringResources.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ColorResources.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda_filled, StringResources.getThemeColor("actionImageOverlayColor")));
                holder.starImage.setContentDescription(StringResources.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ColorResources.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ColorResources.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            }
        } else {
            // Meetings never show the star. The block below keeps it hidden.
            holder.starImage.setVisibility(View.GONE);
        }

        // Star visibility follows the agenda lock first. The registration tag below may hide the
        // star again, so this order matters.
        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (AgendaManager.getInstance().isLocked()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            // Registration tags show only when the session requires registration, registering is
            // allowed and the agenda is not locked. isfull, isclosed and ismyagenda must be
            // present here.
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().canRegister()) {
                if (!AgendaManager.getInstance().isLocked()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosed = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

                    // Cleared before adding, so a rebind never stacks a second label.
                    holder.tagContainer.removeAllViews();

                    // Precedence is full, then closed, then registered, then open for
                    // registration. Exactly one label is added.
                    if (isFull) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.fullLabel, holder.fullLabelColor, holder.fullColor));
                    } else if (isClosed) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.closedLabel, holder.closedLabelColor, holder.closedColor));
                    } else if (isMyAgenda) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.registeredLabel, holder.registeredLabelColor, holder.registeredColor));
                    } else if (isClosed == false && isFull == false && isMyAgenda == false) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.registrationLabel, holder.registrationLabelColor, holder.registrationColor));
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    // A session with registration shows the tag instead of the star.
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }

        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }


        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = null;

                // Meetings open the detail screen with isFromAgendaMeeting. Regular sessions pass
                // their agenda flag along instead.
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);

                    Navigator.open(getContext(), intent, Navigator.DEFAULT_TRANSITION, StringResources.getString("session_title_detail"), Navigator.ScreenType.Activity, false);

                } else {
                    intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", session.get("ismyagenda"));

                    Navigator.open(getContext(), intent, Navigator.DEFAULT_TRANSITION, StringResources.getString("session_title_detail"), Navigator.ScreenType.Activity, false);

                }
            }
        });

        if (session.getOrDefault("meeting", "0").equals("0")) {
            // Read once when the row is bound. A later tap on this listener still sees this value,
            // even after session.values is changed below.
            final boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Runs on every tap, before any lock, network or user check.
                    SessionDetailFragment.updateSessionStatus(SessionDetailFragment.this);

                    String dateToCompare = session.get("date");
                    String startTimeToCompare = session.get("starttime");
                    String endTimeToCompare = session.get("endtime");

                    // Times may use "h" or ":" as the separator, so both are turned into "h"
                    // before splitting. For example "09:30" becomes "09h30", which splits into
                    // "09" and "30", so the minutes are "30". This needs starttime and endtime to
                    // be present and to contain a separator, otherwise index 1 does not exist.
                    startTimeToCompare = startTimeToCompare.replace(":", "h");
                    String startTimeMinutes = startTimeToCompare.split("h")[1];

                    endTimeToCompare = endTimeToCompare.replace(":", "h");
                    String endTimeMinutes = endTimeToCompare.split("h")[1];

                    String session_StartTime = AgendaTimeUtils.toTimeString(startTimeToCompare, startTimeMinutes);
                    String session_EndTime = AgendaTimeUtils.toTimeString(endTimeToCompare, endTimeMinutes);

                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    // In offline mode, changes go to the local agenda with no network or user
                    // check. In online mode, a network connection and a user with an id are both
                    // required first.
                    if (AgendaManager.getInstance().isOfflineMode()) {
                        if (AgendaManager.getInstance().isLocked()) {
                            Snackbar.make(v, StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            if (!isMyAgenda) {
                                // The conflict check runs before the full check. A conflicting
                                // session opens the conflict list instead of adding, unless
                                // conflict checks are skipped.
                                if (!AgendaManager.getInstance().isConflictCheckSkipped() && AgendaManager.getInstance().hasConflict(dateToCompare, session_StartTime, session_EndTime)) {
                                    List<PostData> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(dateToCompare, session_StartTime, session_EndTime);
                                    SessionDetailFragment.showSessionDetail(SessionDetailFragment.this, conflictingSessions, true, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                } else {
                                    if (isFull) {
                                        Snackbar.make(v, StringResources.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                        return;
                                    }

                                    // The flag is set before the local update and the row refresh,
                                    // so both already see the session as added.
                                    session.values.put("ismyagenda", "1");
                                    SessionDetailFragment.this.updateAgendaLocally(session, false);
                                    SessionDetailFragment.refreshSessionRow(SessionDetailFragment.this, holder, session);
                                }
                            } else {
                                // Removal is never applied directly. It goes through a
                                // confirmation list that holds only this session.
                                List<PostData> sessions = new ArrayList<>();
                                sessions.add(session);
                                SessionDetailFragment.showSessionList(SessionDetailFragment.this, sessions, true, StringResources.getString("agenda_remove_alert_message"), true, holder);
                            }
                        }
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            if (AgendaManager.getInstance().isLocked()) {
                                Snackbar.make(v, StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                                SessionDetailFragment.resetSessionViews(SessionDetailFragment.this);
                            } else {
                                if (CurrentUser.getUser(getContext()) != null && CurrentUser.getUser(getContext()).get("id") != null) {
                                    if (!isMyAgenda) {
                                        if (!AgendaManager.getInstance().isConflictCheckSkipped() && AgendaManager.getInstance().hasConflict(dateToCompare, session_StartTime, session_EndTime)) {
                                            List<PostData> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(dateToCompare, session_StartTime, session_EndTime);
                                            SessionDetailFragment.showSessionDetail(SessionDetailFragment.this, conflictingSessions, false, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                            // On the online paths, every aborted add resets the
                                            // session views. The offline paths do not.
                                            SessionDetailFragment.resetSessionViews(SessionDetailFragment.this);
                                            return;
                                        } else {
                                            if (isFull) {
                                                Snackbar.make(v, StringResources.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                                SessionDetailFragment.resetSessionViews(SessionDetailFragment.this);
                                                return;
                                            }

                                            session.values.put("ismyagenda", "1");
                                            SessionDetailFragment.this.loadAgendaSession(session);
                                            SessionDetailFragment.refreshSessionRow(SessionDetailFragment.this, holder, session);
                                        }
                                    } else {
                                        List<PostData> sessions = new ArrayList<>();
                                        sessions.add(session);
                                        SessionDetailFragment.showSessionList(SessionDetailFragment.this, sessions, false, StringResources.getString("agenda_remove_alert_message"), true, holder);
                                    }
                                } else {
                                    SessionDetailFragment.this.handleMissingUser();
                                    SessionDetailFragment.resetSessionViews(SessionDetailFragment.this);
                                }
                            }
                        } else {
                            Snackbar.make(v, StringResources.getString(Constants.NO_NETWORK_MESSAGE), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Reached on every path that does not return early, including the locked and
                    // no-network paths. The conflict and full returns skip it.
                    SessionDetailFragment.this.dataChanged = true;
                    SessionDetailFragment.setLoadingState(SessionDetailFragment.this, true);
                }
            });
        }


        // Measured with UNSPECIFIED, so this is the layout's natural content height, taken before
        // the row height is forced below.
        holder.sessionLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int sessionLayoutHeight = holder.sessionLayout.getMeasuredHeight();

        // trackscolor is a comma-separated color list, for example "#FF0000, #00AA00". Each entry
        // is trimmed before parsing, and Color.parseColor throws on any entry it cannot parse.
        // String.split drops trailing empty entries, so "a,b," yields two colors.
        String trackcolorStr = session.get("trackscolor");
        String[] trackcolorArray = null;
        if (trackcolorStr != null) {
            trackcolorArray = trackcolorStr.split(",");
        }

        List<String> list = new LinkedList<>();
        if (trackcolorArray != null && trackcolorArray.length > 0) {
            list = new LinkedList<>(Arrays.asList(trackcolorArray));
        }

        // Shows one colored circle per track, up to five
        if (list.size() > 0) {
            int defaultGreyColor = ColorResources.getColor(getContext(), R.color.black);

            // Only the first five colors are shown, and extra tracks are ignored. An empty entry
            // falls back to R.color.black.
            if (list.size() >= 5) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isEmpty(list.get(3)) ? defaultGreyColor : Color.parseColor(list.get(3).trim()));
                holder.trackCircle5.setColor(StringUtils.isEmpty(list.get(4)) ? defaultGreyColor : Color.parseColor(list.get(4).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.VISIBLE);

            } else if (list.size() == 4) {

                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isEmpty(list.get(3)) ? defaultGreyColor : Color.parseColor(list.get(3).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.GONE);

            } else if (list.size() == 3) {

                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);


            } else if (list.size() == 2) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else if (list.size() == 1) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else {
                holder.trackCircle1.setColor(ColorResources.getColor(getContext(), R.color.grey));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
            }
        } else {
            // With no trackscolor, a single grey circle is shown.
            holder.trackCircle1.setColor(ColorResources.getColor(getContext(), R.color.grey));
            holder.trackColor1Image.setVisibility(View.VISIBLE);
            holder.trackColor2Image.setVisibility(View.GONE);
            holder.trackColor3Image.setVisibility(View.GONE);
            holder.trackColor4Image.setVisibility(View.GONE);
            holder.trackColor5Image.setVisibility(View.GONE);
        }


        // The first track image's drawable must be a LayerDrawable with a GradientDrawable layer
        // named track_border_circle, or these casts fail. The border ring is always painted white.
        LayerDrawable background = (LayerDrawable) holder.trackColor1Image.getDrawable();
        GradientDrawable trackBorderCircle = (GradientDrawable) background.findDrawableByLayerId(R.id.track_border_circle);
        trackBorderCircle.setColor(ColorResources.getColor(getContext(), R.color.white));
        holder.detailsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int detailsViewHeight = holder.detailsView.getMeasuredHeight();


        // The row and its side line follow the taller of the session layout and the details view
        int rowHeight = (sessionLayoutHeight > detailsViewHeight) ? sessionLayoutHeight : detailsViewHeight;
        holder.sessionLayout.getLayoutParams().height = rowHeight + 45;
        ViewGroup.LayoutParams llSideLineParams = holder.sideLine.getLayoutParams();
        llSideLineParams.height = rowHeight + 30;
        holder.sideLine.setBackground(ViewUtils2.createRoundedBackground(1724697804));
        holder.sideLine.requestLayout();

        boolean isMeeting = session.getOrDefault("meeting", "0").equals("1");
        if (isMeeting) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(
                    ViewUtils2.getTintedDrawable(
                            getContext(), R.drawable.icon_timeline_meeting,
                            StringResources.getThemeColor("actionImageOverlayColor")
                    )
            );

            // Meetings show the meeting icon instead of the details view
            holder.detailsView.setVisibility(View.GONE);

            holder.meetingImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int meetingImageHeight = holder.meetingImage.getMeasuredHeight();
            // For meetings, the side line is sized again from the meeting image, replacing the
            // height set from the details view. The session layout keeps its earlier height.
            int meetingRowHeight = (sessionLayoutHeight > meetingImageHeight) ? sessionLayoutHeight : meetingImageHeight;
            ViewGroup.LayoutParams meetingSideLineParams = holder.sideLine.getLayoutParams();
            meetingSideLineParams.height = meetingRowHeight + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.detailsView.setVisibility(View.VISIBLE);
        }
    }
}
