package com.evvizo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.mobile.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the receipt picture taken in ReceiptScan. Retake returns to the scanner; Continue opens
 * Retailers with the picture file and passes back whatever that screen reports as redeemed.
 */
public class ReceiptPreview extends EvvizoBaseActivity {

    private static final String LOGTAG = ReceiptPreview.class.getSimpleName();

    private File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_preview);

        // Needs the "filename" and "size" extras put by newIntent.
        imageFile = (File) getIntent().getExtras().get("filename");
        int size = getIntent().getIntExtra("size", 1);
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Previewing a receipt of " + size + " image(s): " + imageFile);

        ImageView receiptImage = (ImageView) findViewById(R.id.receipt_preview_image);
        receiptImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));

        findViewById(R.id.receipt_preview_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.receipt_preview_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(Retailers.newIntent(ReceiptPreview.this, imageFile), 0);
            }
        });
    }

    /**
     * Creates the intent for previewing the picture; size is the number of images it was made of.
     */
    public static Intent newIntent(Context context, File imageFile, int size) {
        Intent intent = new Intent(context, ReceiptPreview.class);
        intent.putExtra("filename", imageFile);
        intent.putExtra("size", size);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 ends the receipt flow: the redeemed offers go back to ReceiptScan with
        // the same code. Any other result leaves the user on this preview.
        if (resultCode == 100) {
            @SuppressWarnings("unchecked")
            ArrayList<EvvizoOffer> successOffers = (ArrayList<EvvizoOffer>) data.getExtras().get("successoffers");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("successoffers", successOffers);
            setResult(100, returnIntent);
            finish();
        }
    }
}
