/*
 * Shows a server-supplied annotation as a screen with a title, a message, OK and cancel buttons
 * and a background image, and reports the user's choice as the activity result. onCreate reads the
 * ServerAnnotation from the "annotation" extra, wires both buttons, and resolves its asset catalog
 * to fill in the text and image. OK opens FlowActivity at the annotation's OK URL, and this screen
 * returns RESULT_OK only if that flow does. Cancel, back, a failed catalog lookup and missing
 * extras all end the screen without RESULT_OK.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.AnnotationAssetCatalog;
import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;

import java.util.Arrays;

public class ServerAnnotationPresenter extends Activity {
    static final String LOGTAG = ServerAnnotationPresenter.class.getSimpleName();

    /**
     * Set from the extras in onCreate. The button handlers and the catalog lookup read it, and
     * they are only wired when extras exist.
     */
    private ServerAnnotation annotation;

    TextView title;
    TextView body;
    ImageView background;
    Button okButton;
    Button cancelButton;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_annotation);

        title = (TextView) findViewById(R.id.title);
        body = (TextView) findViewById(R.id.body);
        background = (ImageView) findViewById(R.id.background);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        progress   = (ProgressBar) findViewById(R.id.progress);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            annotation = (ServerAnnotation) extras.getSerializable("annotation");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 1 is the code onActivityResult checks for to pass RESULT_OK
                    // through.
                    startActivityForResult(FlowActivity.newIntent(ServerAnnotationPresenter.this, annotation.getOkUrl()), 1);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel URL is sent without waiting for a response. The result is set
                    // before finish so the caller sees the cancel.
                    WebAPICommunicator.getInstance().fireAndForget(annotation.getCancelUrl());
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            WebAPICommunicator.getInstance().resolveAssetCatalogReference(annotation.getAssetCatalogReference(), AnnotationAssetCatalog.class, new WebCallback<AnnotationAssetCatalog>() {
                @Override
                public void onSuccess(final AnnotationAssetCatalog catalog) {
                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Success received for server annotation asset catalog");

                    // Each copy asset falls back to an empty string when the catalog lacks that
                    // key. The spinner is hidden only after all four texts are set.
                    title.setText(catalog.getCopyAsset("title",""));
                    body.setText(catalog.getCopyAsset("message",""));
                    okButton.setText(catalog.getCopyAsset("ok",""));
                    cancelButton.setText(catalog.getCopyAsset("cancel",""));
                    progress.setVisibility(View.GONE);

                    catalog.getBackgroundImage().getBitmap(new ImageCacheSingleton.OnCompleteListener() {
                        @Override
                        public void onComplete(Bitmap bitmap) {
                            background.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }

                @Override
                public void onFailure(FutureWebResult.ErrorReason errorReason, String status) {
                    // finish runs from the Runnable passed to displayError, after the error has
                    // been shown. No result is set here, so the activity's default result applies.
                    EvvizoBaseActivity.displayError(ServerAnnotationPresenter.this, Arrays.asList(errorReason), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });

        } else {
            // A RuntimeException is attached so the log entry carries a stack trace. The screen
            // then cancels immediately.
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "No extras passed to ServerAnnotationPresenter", new RuntimeException("ServerAnnotationPresenter started without an annotation to display"));
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or any result other than RESULT_OK from the flow, maps to
        // RESULT_CANCELED.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    public static Intent newIntent(Context context, ServerAnnotation annotation) {
        final Intent i = new Intent(context, ServerAnnotationPresenter.class);

        i.putExtra("annotation", annotation);

        return i;
    }
}
