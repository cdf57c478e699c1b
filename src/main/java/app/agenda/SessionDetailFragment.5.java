package app.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.RegistrationHelper;
import com.melvovio.app.utils.TimeZoneHelper;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.LabelView;
import com.melvovio.app81358135.R;
import compat.ColorResources;
import database.Database;
import listeners.PollListener;
import resources.StringResources;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for one session. It has two layouts: the agenda view (inAgendaView) and the
 * default one, whose views carry the "_prev" ids.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {

   private TextView titleView;
   private TextView declineButton;
   private ImageView starView;
   private LinearLayout actionLayout;
   private LinearLayout containerLayout;
   private int backgroundColor;
   private int fontColor;
   PostData session;
   /**
    * Status label colours: red for Full, orange for Registration required, green for Registered.
    */
   private int fullColor = Color.rgb(231, 76, 60);
   private int orangeColor = Color.rgb(243, 156, 18);
   private int greenColor = Color.rgb(46, 204, 113);
   private boolean isInMyAgenda;
   private boolean inAgendaView;
   View rootView;
   private volatile String sessionId;
   private boolean isAwaitingResponse;

   /**
    * True only when module "101" is enabled and a messagingsettings row with enablechat = '1'
    * exists for this session's event.
    */
   private boolean isChatEnabled() {
      return FeatureUtils.isModuleEnabled("101") && Database.count("messagingsettings", "enablechat = '1' AND eventid", session.get("eventid")) > 0;
   }

   /**
    * Shows the register button, hides the decline button and rebuilds the labels. The container is
    * cleared first, so it ends with a single orange Registration required label.
    */
   private void showRegistrationRequired(TextView titleView, TextView declineButton, LinearLayout container) {
      titleView.setVisibility(View.VISIBLE);
      declineButton.setVisibility(View.GONE);
      container.removeAllViews();
      TextView view = ((TextView) container.getChildAt(0));

      if (view == null) {
         container.addView(new LabelView(getHostActivity(), StringResources.getString("session_label_registrationrequired"), orangeColor, orangeColor, true));
      } else {
         //if current label is 'Registered' then change label text to 'Registration required'
         if (StringResources.getString("session_label_registered").equalsIgnoreCase(view.getText().toString())) {
            view.setText(StringResources.getString("session_label_registrationrequired"));
         } else if (!StringResources.getString("session_label_registrationrequired") // Check if the session label is already 'Reg required'>> We don't want duplicate labels
                 .equalsIgnoreCase(view.getText().toString())) {
            container.addView(new LabelView(getHostActivity(), StringResources.getString("session_label_registrationrequired"), orangeColor, orangeColor, true));
         }
      }
   }

   /**
    * Hides the register button and shows the decline button. The container is cleared and rebuilt,
    * so repeated calls never stack labels.
    */
   private void showRegistered(TextView titleView, TextView declineButton, LinearLayout container, boolean isFull) {
      titleView.setVisibility(View.GONE);
      declineButton.setVisibility(View.VISIBLE);
      container.removeAllViews();
      if (isFull) {
         container.addView(new LabelView(getHostActivity(), StringResources.getString("session_label_full"), fullColor, fullColor, true));
      }
      // When isFull, child 0 is the Full label just added, so Registered is appended after it
      // rather than replacing it.
      TextView view = ((TextView) container.getChildAt(0));
      if (view == null) {
         container.addView(new LabelView(getHostActivity(), StringResources.getString("session_label_registered"), greenColor, greenColor, true));
      } else {
         //if current label is 'Registration required' then change label text to 'Registered'
         if (view.getText().toString()
                 .equalsIgnoreCase(StringResources.getString("session_label_registrationrequired"))) {
            view.setText(StringResources.getString("session_label_registered"));
         } else if (!view.getText().toString()
                 .equalsIgnoreCase(StringResources.getString("session_label_registered"))) {
            container.addView(new LabelView(getHostActivity(), StringResources.getString("session_label_registered"), greenColor, greenColor, true));
         }
      }
   }

   private void bindSessionDetails(List<String> uris) {
      final RegistrationHelper registrationHelper = new RegistrationHelper(getHostActivity(), rootView, RegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));
      // True only when the session has registrationrequired = "1" and registration is enabled for
      // the agenda.
      isAwaitingResponse = session.getOrDefault("registrationrequired", "").equals("1") && AgendaManager.getInstance()
              .isRegistrationEnabled() ? true : false;
      //else if agenda view
      if ((registrationHelper.isRegistrationOpen() && isAwaitingResponse) || (inAgendaView && isAwaitingResponse)) {
         final Context context = getContext();

         final RelativeLayout registrationContainer;
         // Only one of the two registration containers may be visible; the one for the other
         // layout is hidden.
         if (inAgendaView) {
            registrationContainer = ((RelativeLayout) rootView.findViewById(R.id.session_registration_container));
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
         } else {
            registrationContainer = ((RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev));
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
         }

         registrationContainer.setVisibility(View.VISIBLE);

         containerLayout = (LinearLayout) rootView.findViewById(R.id.tag_container);
         // if registration
         final Button buttonRegister;
         if (inAgendaView) {
            buttonRegister = (Button) rootView.findViewById(R.id.session_register_button);
         } else {
            buttonRegister = (Button) rootView.findViewById(R.id.session_register_button_prev);
         }

         final Button buttonUnregister;
         if (inAgendaView) {
            buttonUnregister = (Button) rootView.findViewById(R.id.session_unregister_button);
         } else {
            buttonUnregister = (Button) rootView.findViewById(R.id.session_unregister_button_prev);
         }

         // The fields keep the buttons chosen for the current layout.
         titleView = buttonRegister;
         declineButton = buttonUnregister;

         if (inAgendaView) {
            registrationContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
         }

         fontColor = StringResources.getColor("titleFontColor");
         backgroundColor = StringResources.getColor("titleBackgroundColor");

         if (inAgendaView) {
            // Casting assumes the agenda-layout buttons have GradientDrawable backgrounds. Any
            // other background throws ClassCastException.
            GradientDrawable gradientDrawable1 = ((GradientDrawable) buttonRegister.getBackground());
            GradientDrawable gradientDrawable2 = ((GradientDrawable) buttonUnregister.getBackground());
            buttonRegister.setTextColor(StringResources.getColor("textcolorButtons"));
            gradientDrawable1.setColor(StringResources.getColor("buttonBackgroundColor"));
            buttonUnregister.setTextColor(StringResources.getColor("textcolorButtons"));
            gradientDrawable2.setColor(StringResources.getColor("buttonBackgroundColor"));

            //bold
            buttonRegister.setTypeface((Typeface) null, Typeface.BOLD);
            buttonUnregister.setTypeface((Typeface) null, Typeface.BOLD);
         } else {
            // Inverted title colours: the text uses the title background colour on a fill of the
            // title font colour.
            buttonRegister.setTextColor(backgroundColor);
            buttonUnregister.setTextColor(backgroundColor);
            buttonRegister.setBackgroundColor(fontColor);
            buttonUnregister.setBackgroundColor(fontColor);
         }

         // The user counts as registered if any persprog row exists for this session.
         boolean sessionRegistrationExists = Database.count("persprog", "sessionid", sessionId) > 0;

         boolean isSessionClosed = session.getOrDefault("isclosed", "").equals("1");

         boolean isSessionFull = session.getOrDefault("isfull", "").equals("1");

         buttonRegister.setText(StringResources.getString("session_action_register"));
         buttonUnregister.setText(StringResources.getString("session_action_unregister"));

         buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // In the agenda view the buttons do not register. They only clear the session
               // filter.
               if (inAgendaView) {
                  clearSessionFilter(SessionDetailFragment.this);
                  return;
               }
               // When offline, no request is sent and a generic error toast is shown.
               if (NetworkUtils.isConnected(getContext())) {
                  progressDialog.show();
                  registrationHelper.register(buttonRegister, restartHandler, errorHandler, progressDialog);
               } else {
                  Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                          .show();
               }
            }
         });

         buttonUnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (inAgendaView) {
                  clearSessionFilter(SessionDetailFragment.this);
                  return;
               }
               if (NetworkUtils.isConnected(getContext())) {
                  progressDialog.show();
                  registrationHelper.unregister(buttonUnregister, restartHandler, errorHandler, progressDialog);
               } else {
                  Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                          .show();
               }
            }
         });

         if (inAgendaView) {
            // The agenda view shows registration state through labels and buttons, so the star and
            // action row are hidden.
            starView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            // showRegistered and showRegistrationRequired clear the container. This Full label
            // therefore stays only on the full-or-closed path.
            if (isSessionFull) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_full"), fullColor, fullColor, true));
            }
            if (isInMyAgenda) {
               showRegistered(buttonRegister, buttonUnregister, containerLayout, isSessionFull);
            } else {
               if (isSessionFull && isSessionClosed) {
                  buttonUnregister.setVisibility(View.GONE);
                  buttonRegister.setVisibility(View.GONE);
               }
               // A full or closed session cannot be registered for, so the register button is
               // hidden.
               if (isSessionFull || isSessionClosed) {
                  if (isSessionFull) {
                     if (isInMyAgenda) {
                        buttonUnregister.setVisibility(View.VISIBLE);
                     } else {
                        buttonUnregister.setVisibility(View.GONE);
                     }
                  }

                  buttonRegister.setVisibility(View.GONE);
               } else {
                  showRegistrationRequired(buttonRegister, buttonUnregister, containerLayout);
               }
            }
            // While the agenda is syncing, buttons and labels are hidden whatever state was set
            // above.
            if (AgendaManager.getInstance().isSyncing()) {

               buttonUnregister.setVisibility(View.GONE);
               buttonRegister.setVisibility(View.GONE);
               containerLayout.setVisibility(View.GONE);
            }
         } else {
            //event session tag functionality
            if (isSessionFull) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_full"), fontColor, backgroundColor));
            }

            if (isSessionClosed) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_closed"), fontColor, backgroundColor));
            }

            // An existing registration takes precedence over full or closed, so the user can still
            // unregister. When not registered and not open, both buttons are hidden.
            if (sessionRegistrationExists) {
               buttonRegister.setVisibility(View.GONE);
               buttonUnregister.setVisibility(View.VISIBLE);
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_registered"), fontColor, backgroundColor));
            } else if (!isSessionFull && !isSessionClosed) {
               buttonRegister.setVisibility(View.VISIBLE);
               buttonUnregister.setVisibility(View.GONE);
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_registrationrequired"), fontColor, backgroundColor));
            } else {
               buttonRegister.setVisibility(View.GONE);
               buttonUnregister.setVisibility(View.GONE);
            }
         }
      } else {
         rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
         rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
      }

      ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

      // Images appear only outside the agenda view. The main image comes first, then extra images,
      // and extras are loaded only if a main image exists. URIs are appended to the caller's list.
      if (session.has("imageurl") && !inAgendaView) {

         uris.add(session.get("imageurl"));

         //extra images
         List<PostData> metavalues = Database.query("SELECT value FROM metavalues " + "WHERE type == 'image' AND " + " parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'");

         for (PostData mdv : metavalues) {
            uris.add(mdv.get("value"));
         }

         if (!inAgendaView) {
            pager.setAdapter(new ImagePagerAdapter(getHostActivity(), uris, (LinearLayout) rootView.findViewById(R.id.pager),
                    ImageView.ScaleType.FIT_CENTER));
         }
      }

      // The pager is hidden when there is nothing to show or in the agenda view.
      if (uris.size() == 0 || inAgendaView) {
         pager.setVisibility(View.GONE);
      }

      // "00/00/0000" means no date. A missing date defaults to it and is skipped here.
      if (session.has("date") && !session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {

         Date date;

         try {
            // The date is parsed day first, then month. An unparsable value falls back to the
            // current date instead of hiding the field.
            date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.get("date"));
         } catch (ParseException e) {
            date = new Date();
            e.printStackTrace();
         }

         ViewUtils2.setText(R.id.date, DateUtils.formatDate(getHostActivity(), date),
                 rootView);
      }

      // The epoch placeholder in startdate or enddate, or a missing date, hides both time and
      // date. This overrides the date set above.
      if (session.getOrDefault("startdate", "").equals("1970-01-01 01:00:00")
              || session.getOrDefault("enddate", "").equals("1970-01-01 01:00:00")
              || session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
         ViewUtils2.hide(R.id.time, rootView);
         ViewUtils2.hide(R.id.date, rootView);
      } else {
         // A separator of "h" is turned into ":" so it parses as HH:mm. For example, "09h30"
         // becomes "09:30".
         String startTime = session.getOrDefault("starttime", "").replace("h", ":");

         String endTime = session.getOrDefault("endtime", "").replace("h", ":");

         // Shown as "start - end" followed by the event's time zone.
         ViewUtils2.setText(R.id.time,
                 DateUtils.formatTime(getHostActivity(), startTime, "HH:mm")
                         + " - " +
                         DateUtils.formatTime(getHostActivity(), endTime, "HH:mm") + " " + TimeZoneHelper.formatTimeZone(EventSession.getInstance()
                         .getTimeZone()), rootView);
      }

      LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);
      // Agenda style: white header, name centred at 18. Date is right-aligned and time
      // left-aligned, each with 16 px padding toward the other, so they meet in the middle.
      if (inAgendaView) {
         final TextView name = ((TextView) rootView.findViewById(R.id.name));
         name.setTextColor(StringResources.getColor("textcolor"));
         TextView date = ((TextView) rootView.findViewById(R.id.date));
         date.setTextColor(StringResources.getColor("textcolor"));
         TextView time = ((TextView) rootView.findViewById(R.id.time));
         time.setTextColor(StringResources.getColor("textcolor"));
         header.setBackgroundColor(ColorResources.getColor(getHostActivity(), R.color.white));
         name.setTextSize(18);
         name.setGravity(Gravity.CENTER);
         date.setPadding(0, 0, 16, 0);
         time.setPadding(16, 0, 0, 0);
         date.setGravity(Gravity.END);
         time.setGravity(Gravity.START);
         date.setTextSize(13);
         time.setTextSize(13);

         // A filled, tinted star means the session is in My Agenda. The content description names
         // what a tap will do, and this fragment handles the tap.
         if (isInMyAgenda) {
            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getHostActivity(), R.drawable.ic_star_filled,
                    StringResources.getColor("actionImageOverlayColor")));
            starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
         } else {
            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty,
                    Color.parseColor("#d1d1d1")));
            starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
         }
         starView.setOnClickListener(this);
      } else {
         ((TextView) rootView.findViewById(R.id.name)).setTextColor(StringResources.getColor("titleFontColor"));
         ((TextView) rootView.findViewById(R.id.date)).setTextColor(StringResources.getColor("titleFontColor"));
         ((TextView) rootView.findViewById(R.id.time)).setTextColor(StringResources.getColor("titleFontColor"));
         header.setBackgroundColor(StringResources.getColor("titleBackgroundColor"));
      }
   }
}
