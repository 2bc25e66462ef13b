/*
 * Builds a call-to-action panel that shows the engagement's call-to-action image. When the button
 * is tapped and the click URL is non-empty, it reports a callToAction event and opens that URL in
 * WebViewActivity. The event is posted to the uri of the callToAction entry in the given
 * EventActionList. Without such an entry the tap is only logged, and the page still opens.
 */
package com.evvizo.mobile.subview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EventAction;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.mobile.activity.WebViewActivity;
import com.evvizo.mobile.api.EvvizoAPICommunicator;
import com.evvizo.mobile.api.EvvizoEvent;
import com.evvizo.mobile.model.social.EventActionList;
import com.evvizo.mobile.view.CustomButton;
import com.loopj.android.image.SmartImageView;

import java.util.HashMap;
import java.util.Map;

public class CallToAction extends RelativeLayout {

    private static final String LOGTAG = CallToAction.class.getSimpleName();

    public CallToAction(final Context context, final EvvizoEngagement engagement, final EventActionList eventActions) {
        super(context);
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading call to action");

        // inflate a new view and setup the view elements
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(2130968604, this);

        CustomButton viewButton = (CustomButton) findViewById(2131624063);

        SmartImageView image = (SmartImageView) findViewById(2131624062);
        // The image URL comes straight from the engagement and is loaded by SmartImageView.
        image.setImageUrl(engagement.getCallToActionImageUrl());

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // A null or empty URL makes the tap do nothing: no event is sent and no page
                // opens.
                if (engagement.getCallToActionOnClickUrl() != null && !"".equalsIgnoreCase(engagement.getCallToActionOnClickUrl())) {
                    // Matches the type string exactly; if the list holds several callToAction
                    // entries, the first one appended is used.
                    EventAction action = eventActions.find("callToAction");
                    if (action != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("URL", engagement.getCallToActionOnClickUrl());
                        // Taps from this panel always report not being a re-watch and a video
                        // position of zero.
                        map.put("IS_RE_WATCH", "false");
                        map.put("VIDEO_POSITION_SECONDS", "0.000000");

                        EvvizoEvent e = new EvvizoEvent("callToAction", map);
                        EvvizoAPICommunicator evvizoAPICommunicator = EvvizoAPICommunicator.getInstance();
                        evvizoAPICommunicator.postEventToURL(e, action.getUri(), null);
                    } else {
                        // The NullPointerException is only built to carry the engagement's name
                        // and ID into the warning; it is never thrown.
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Event not reported because no callToAction event was found.", new NullPointerException("No eventAction for callToAction on engagement " + engagement.getName() + "(" + engagement.getID() + ")"));
                    }

                    // This runs whether or not the event was posted, so a missing action never
                    // blocks navigation.
                    context.startActivity(WebViewActivity.newIntent(context, engagement.getBrand(), engagement.getCallToActionOnClickUrl()));
                }

            }
        });

    }
}
