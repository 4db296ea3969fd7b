/*
 * Shows the details of one ride share. onCreate reads the id extra, finds the views and queues a
 * GET request built from that id. If the device reports no phone type, it hides the call and SMS
 * buttons; otherwise it makes the contact text clickable. The response listener parses the JSON
 * into mCarShare with Gson and fills each row, hiding any row whose value is missing, zero or
 * blank. call and sendSMS read the contact from mCarShare, so they do nothing until the response
 * has arrived. Tapping the contact opens a dialog that routes to those same two methods. onStart
 * and onStop bracket analytics tracking.
 */
package pridaza.petrol.prevozi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import pridaza.petrol.R;
import pridaza.petrol.api.CustomParseRequest;
import pridaza.petrol.api.ErrorListenerNotification;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.prevozi.api.CarShare;
import pridaza.petrol.prevozi.api.PrevoziApi;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Displays a specific carshare
 */
public class CarShareActivity extends Activity implements View.OnClickListener {

    /** The carshare id */
    public static final String EXTRA_ID = "id";
    private long mId;
    /**
     * Stays null until carShareResponse runs; call and sendSMS check this before reading the
     * contact.
     */
    private CarShare mCarShare;
    private TextView mTypeView;
    private TextView mTitleView;
    private TextView mTimeView;
    private TextView mPersonsView;
    private TextView mContactView;
    private TextView mCostsView;
    private TextView mNameView;
    private TextView mCommentView;
    private View mTimeRow;
    private View mPersonsRow;
    private View mContactRow;
    private View mCostsRow;
    private View mNameRow;
    private View mCommentLabel;
    private Button mCallButton;
    private Button mSendSMSButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carshare);

        // Bundle.getLong returns 0 when the key is absent, so a missing id requests carshare 0.
        mId = getIntent().getExtras().getLong(EXTRA_ID);

        mTypeView = (TextView) findViewById(R.id.type);
        mTitleView = (TextView) findViewById(R.id.title);
        mTimeView = (TextView) findViewById(R.id.time);
        mPersonsView = (TextView) findViewById(R.id.persons);
        mContactView = (TextView) findViewById(R.id.contact);
        mCostsView = (TextView) findViewById(R.id.costs);
        mNameView = (TextView) findViewById(R.id.name);
        mCommentView = (TextView) findViewById(R.id.comment);
        mTimeRow = findViewById(R.id.timeRow);
        mPersonsRow = findViewById(R.id.personsRow);
        mContactRow = findViewById(R.id.contactRow);
        mCostsRow = findViewById(R.id.costsRow);
        mNameRow = findViewById(R.id.nameRow);
        mCommentLabel = findViewById(R.id.commentLabel);
        mCallButton = (Button) findViewById(R.id.call);
        mSendSMSButton = (Button) findViewById(R.id.sendSMS);

        // If no telephony hardware is present, hide the buttons
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony the contact text gets no click listener, so the call/SMS dialog can
        // never open on such a device.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            mCallButton.setVisibility(View.GONE);
            mSendSMSButton.setVisibility(View.GONE);
        } else {
            mContactView.setOnClickListener(this);
        }

        // The id replaces the "{id}" placeholder in the endpoint path, so id 42 puts "42" where
        // "{id}" was. Failures go to ErrorListenerNotification and never reach carShareResponse.
        CustomParseRequest jsonObjectRequest = new CustomParseRequest(
                Request.Method.GET,
                PrevoziApi.API_SERVER + PrevoziApi.GET_CARSHARE.replace("{id}", Long.toString(mId)),
                null,
                carShareResponse,
                new ErrorListenerNotification(this));

        // Access the RequestQueue through your singleton class.
        RequestManager.getRequestQueue().add(jsonObjectRequest);

    }

    private Response.Listener<JSONObject> carShareResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            // Manually configure Gson for parsing a date like "2013-02-08T10:00:00"
            JsonDeserializer<Date> DESERIALIZER = new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                        throws JsonParseException {

                    // The pattern has no zone field and no locale, so the time is read in the
                    // device's default time zone.
                    final DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date d = null;
                    try {
                        // Strip quotes
                        String s = json.toString();
                        // For a JSON string element, toString includes the surrounding quotes.
                        // Dropping the first and last character turns "\"2013-02-08T10:00:00\""
                        // into 2013-02-08T10:00:00.
                        s = s.substring(1, s.length() - 1);
                        d = df1.parse(s);
                    } catch (final ParseException e) {
                        // A failed parse leaves d null. The date field then deserializes as null,
                        // and the time row is hidden further down.
                        e.printStackTrace();
                    }

                    return (json != null && d != null) ? d : null;
                }
            };
            final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, DESERIALIZER).create();

            mCarShare = GSON.fromJson(jsonObject.toString(), CarShare.class);

            // Prices always use Slovenian euro formatting, whatever the device locale is.
            final NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("sl", "SI"));
            final String at = CarShareActivity.this.getResources().getString(R.string.at);
            // The localized "at" word is inserted as a quoted literal. With an English locale,
            // 2013-02-08 10:00 shows as "Fri, 8.2., at 10:00". k counts hours 1–24, so midnight
            // prints as 24:00.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("E, d.M., '" + at + "' k:mm", Locale.getDefault());

            // Fill UI elements with data

            if (mCarShare.getShare_type().equals("share")) {
                // Only the exact type "share" is shown as an offered ride; every other value is
                // shown as a ride being sought.
                mTypeView.setText(R.string.share_ride);
            } else {
                mTypeView.setText(R.string.seek_ride);
            }

            mTitleView.setText(mCarShare.getFrom() + " - " + mCarShare.getTo());

            // Null when the date is missing or failed to parse in the deserializer above.
            if (mCarShare.getDate_iso8601() != null) {
                mTimeView.setText(dateFormat.format(mCarShare.getDate_iso8601()));
            } else {
                mTimeRow.setVisibility(View.GONE);
            }

            if (mCarShare.getNum_people() != 0) {
                mPersonsView.setText(Integer.toString(mCarShare.getNum_people()));
            } else {
                mPersonsRow.setVisibility(View.GONE);
            }

            // A blank contact also hides both buttons, even when telephony is present, because
            // there is nothing to dial.
            if (mCarShare.getContact() == null || mCarShare.getContact().equals("")) {
                mContactRow.setVisibility(View.GONE);
                mCallButton.setVisibility(View.GONE);
                mSendSMSButton.setVisibility(View.GONE);
            } else {
                mContactView.setText(mCarShare.getContact());
            }

            // A price of exactly zero is treated as "not given" and its row is hidden.
            if (mCarShare.getPrice() != (float)0.0) {
                mCostsView.setText(format.format(mCarShare.getPrice()));
            } else {
                mCostsRow.setVisibility(View.GONE);
            }

            if (mCarShare.getAuthor() == null || mCarShare.getAuthor().equals("")) {
                mNameRow.setVisibility(View.GONE);
            } else {
                mNameView.setText(mCarShare.getAuthor());
            }

            // The regex trims leading and trailing whitespace, so a comment made only of spaces or
            // newlines counts as empty and hides both the label and the text.
            if (mCarShare.getComment() == null || mCarShare.getComment().replaceAll("\\A\\s+|\\s+\\z", "").equals("")) {
                mCommentView.setVisibility(View.GONE);
                mCommentLabel.setVisibility(View.GONE);
            } else {
                mCommentView.setText(mCarShare.getComment().replaceAll("\\A\\s+|\\s+\\z", ""));
            }

            // Removes the loading placeholder once every row has been filled.
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    };

    /**
     * Calls the contact for this carshare
     * @param view the button clicked
     */
    public void call(View view) {
        // The buttons can be pressed before the carshare has loaded; there is no number yet.
        if (mCarShare == null) {
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mCarShare.getContact()));
        startActivity(intent);
    }

    /**
     * Send an SMS message to the contact for this carshare
     * @param view the button clicked
     */
    public void sendSMS(View view) {
        if (mCarShare == null) {
            return;
        }
        // The contact is the scheme-specific part of an "sms" URI, so the messaging app opens
        // addressed to it.
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", mCarShare.getContact(), null));
        startActivity(sendIntent);
    }

    @Override
    public void onClick(final View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.contact)
        .setItems(R.array.phoneNumberActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Item 0 of phoneNumberActions dials and item 1 sends an SMS. Passing null is
                // harmless because neither method reads its view argument.
                switch (which) {
                case 0:
                    call(null);
                    break;
                case 1:
                    sendSMS(null);
                    break;
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }
}
