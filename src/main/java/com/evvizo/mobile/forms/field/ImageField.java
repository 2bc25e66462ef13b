/*
 * Builds a form row that shows one image at a set share of the row width, then fills it in later
 * from an asset catalog. buildView inflates a horizontal container, keeps the image view in a
 * field, and splits a total weight of 100 between the image and two spacers on either side
 * according to the alignment. applyAssetCatalog looks up the image by the field key on a pooled
 * thread and hands the bitmap to the UI thread, so buildView has to run before that UI step
 * executes.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.assets.ImageAssetVariant;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.mobile.R;

public final class ImageField implements FormField {
    private DynamicFormSchemaModel jsonModel;
    private JSONModelOptionsField options;
    /**
     * Kept on the instance so the background task in applyAssetCatalog can read the catalog
     * through the enclosing object.
     */
    protected DynamicFormAssetCatalog assetCatalog;
    private ImageView imageView;
    private LinearLayout imageViewContainer;

    public ImageField(DynamicFormSchemaModel jsonModel, JSONModelOptionsField options) {
        this.jsonModel = jsonModel;
        this.options = options;
    }

    /**
     * Build the image field view: an ImageView placed between two spacers inside a LinearLayout. The horizontal
     * alignment is set through the layout weights of the image and the spacers.
     * @param aActivity The context
     * @param aParent The parent container
     * @return the LinearLayout containing the image
     */
    public final View buildView(Activity aActivity, ViewGroup aParent) {

        // Only a schema of type NULL whose options ask for IMAGE input can be rendered here; a
        // null model or null options fail the same way.
        if (jsonModel == null || !(jsonModel.getType() == DynamicFormSchemaModel.JSONSchemaType.NULL)
                || options == null || !(options.getInputType() == JSONModelOptionsField.InputType.IMAGE)) {
            throw new IllegalArgumentException("Unable to render a non-image type");
        }

        // inflate the container layout
        imageViewContainer = (LinearLayout) aActivity.getLayoutInflater().inflate(R.layout.form_field_image, null);
        // find the inner image view
        imageView = (ImageView) imageViewContainer.findViewById(R.id.banner_imagefield);
        View leftSpacer = imageViewContainer.findViewById(R.id.banner_imagefield_spacer_left);
        View rightSpacer = imageViewContainer.findViewById(R.id.banner_imagefield_spacer_right);
        // The casts assume both spacers and the image sit directly inside a LinearLayout in the
        // inflated layout.
        LinearLayout.LayoutParams leftLayoutParam = (LinearLayout.LayoutParams) leftSpacer.getLayoutParams();
        LinearLayout.LayoutParams rightLayoutParam = (LinearLayout.LayoutParams) rightSpacer.getLayoutParams();

        // set alignment via weight and positional values
        LinearLayout.LayoutParams imageViewLayoutParam = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Weights are floats on a scale of 100, so a percent width of 30 leaves 70 for the spacers
        // to share.
        imageViewLayoutParam.weight = options.getPercentWidth();
        switch (options.getAlignment()) {
            case LEFT:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                leftLayoutParam.weight = 0;
                rightLayoutParam.weight = 100 - imageViewLayoutParam.weight;
                break;
            case CENTER:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Float division splits the remainder evenly: a width of 25 gives each spacer
                // 37.5.
                leftLayoutParam.weight = (100 - imageViewLayoutParam.weight) / 2;
                rightLayoutParam.weight = (100 - imageViewLayoutParam.weight) / 2;
                break;
            case RIGHT:
                imageView.setScaleType(ImageView.ScaleType.FIT_END);
                leftLayoutParam.weight = 100 - imageViewLayoutParam.weight;
                rightLayoutParam.weight = 0;
                break;
            // Any other alignment keeps the spacer weights from the layout file and the image
            // view's existing scale type.
            default:
                break;
        }
        // apply layout and alignment params
        imageView.setLayoutParams(imageViewLayoutParam);
        leftSpacer.setLayoutParams(leftLayoutParam);
        rightSpacer.setLayoutParams(rightLayoutParam);

        return imageViewContainer;
    }

    /**
     *
     * @return key String
     */
    public final String getKey() {
        return this.jsonModel.getKey();
    }

    /**
     * Apply an asset catalog and apply resulting assets to the actual view item
     * @param assetCatalog DynamicFormAssetCatalog
     */
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;
        // The catalog lookup and the bitmap load run off the UI thread.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                ImageAssetVariant assetVariant = ImageField.this.assetCatalog.getImageFieldImage(getKey());
                // With no variant or no bitmap for the key, the view keeps whatever image it
                // already had.
                if (assetVariant != null) {
                    final Bitmap bitmap = assetVariant.getBitmap();
                    if (bitmap != null) {
                        // Views may only be changed on the UI thread, so the bitmap is posted back
                        // there.
                        ThreadHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageField.this.imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        });
    }
}
