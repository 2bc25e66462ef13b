/*
 * Shows one wallet item with its name and card image, and lets the user delete it after a
 * confirmation dialog. The item is stored serialized in the fragment arguments by getNewFragment,
 * and onCreateView reads it back. When no asset catalog is held yet, the item's catalog reference
 * is resolved on a pooled thread through a WebGroupHandler before display runs. display fills in
 * the label and image and wires the delete button. A confirmed delete asks WebAPICommunicator to
 * remove the account; on success it expires cached wallet data and navigates up, and on failure it
 * shows the error.
 */
package com.evvizo.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.assets.DefaultCardImageAssetVariant;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WalletEdit extends DataDownloadingFragment {
    protected static final String LOGTAG = WalletEdit.class.getSimpleName();

    /**
     * Item being shown and deleted; it is read from the arguments on every onCreateView, so the
     * argument bundle is its real source.
     */
    WalletItem targetWalletItem;
    /**
     * Supplies the fallback label text and the card image; null until background resolution
     * succeeds, and set back to null if getting the future's result throws.
     */
    WalletItemAssetCatalog assetCatalog;

    private ImageView walletItemImage;
    private TextView walletItemName;
    private Button deleteAccount;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_edit, container, false);
        walletItemImage = (ImageView) view.findViewById(R.id.wallet_item_image);
        walletItemName = (TextView) view.findViewById(R.id.wallet_item_name);
        deleteAccount = (Button) view.findViewById(R.id.delete_account);
        targetWalletItem = (WalletItem) getArguments().getSerializable("targetWalletItem");
        // Both must be present to render at once; otherwise the catalog is fetched first and
        // display runs from the group callback.
        boolean readyToDisplay = (assetCatalog!=null && targetWalletItem!=null);
        if(!readyToDisplay) {
            final WebGroupHandler handler = new WebGroupHandler();

            // Resolution runs off the calling thread; the catalog request is registered as
            // required, so the group reports success only if it resolves.
            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    final FutureWebResult<WalletItemAssetCatalog> futureCatalog =
                            WebAPICommunicator.getInstance().resolveAssetCatalogReference(targetWalletItem.getAssetCatalogReference(), WalletItemAssetCatalog.class);
                    handler.addRequiredWebRequest(futureCatalog);
                    handler.commit(new WebGroupCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                // Interruption or an execution failure leaves the catalog null,
                                // and display still runs afterwards.
                                assetCatalog = futureCatalog.get();
                            } catch (InterruptedException e) {
                                assetCatalog = null;
                            } catch (ExecutionException e) {
                                assetCatalog = null;
                            }
                            display();
                        }

                        @Override
                        public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                            displayError(errors);
                        }

                        @Override
                        public void onFinish() {
                            //Do nothing
                        }
                    });
                }
            });
        } else {
            display();
        }
        return view;
    }

    /**
     * Stores the item under the same key that onCreateView reads, so the two key strings must
     * match.
     */
    public static WalletEdit getNewFragment(WalletItem targetWalletItem) {
        WalletEdit fragment = new WalletEdit();
        Bundle arguments = new Bundle();
        arguments.putSerializable("targetWalletItem", targetWalletItem);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The label uses the item's display name when it is non-null and non-empty, else the catalog's
     * walletItemText copy asset; the chosen label is also formatted into the delete confirmation
     * message.
     */
    public void display() {
        final String walletItemLabel;
        if(targetWalletItem.getDisplayName()!=null &&
                !targetWalletItem.getDisplayName().isEmpty()) {
            walletItemLabel = targetWalletItem.getDisplayName();
        } else {
            walletItemLabel = assetCatalog.getCopyAsset("walletItemText");
        }
        walletItemName.setText(walletItemLabel);
        // The card image is requested only when a catalog is present; a failed load sets the image
        // view's bitmap to null.
        if(assetCatalog!=null) {
            assetCatalog.getWalletItemCardImage("retina", new DefaultCardImageAssetVariant()).getBitmap(new ImageCacheSingleton.OnCompleteListener() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    walletItemImage.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure() {
                    walletItemImage.setImageBitmap(null);
                }
            });
        }

        // The listener is set on each display call, replacing any earlier one.
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashlyticsHelper.log(Log.DEBUG, LOGTAG,"Delete Url: "+targetWalletItem.getDeleteCapability().getEndpoint());

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                // Not cancelable, so the dialog closes only through one of its two buttons.
                dialog.setCancelable(false);
                dialog.setTitle(R.string.delete_wallet_item_title);
                // The item label fills the localized text's format argument; for example, a
                // display name of Groceries appears inside the question.
                String acceptLabelText = String.format(getActivity().getString(R.string.delete_wallet_item_text), walletItemLabel);
                dialog.setMessage(acceptLabelText);
                dialog.setPositiveButton(R.string.delete_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebAPICommunicator.getInstance().deleteWalletAccount(targetWalletItem.getDeleteCapability(), new WebCallback() {
                            @Override
                            public void onSuccess(Object walletUpdateStatus) {
                                // Cached wallet data is expired before navigating up, as
                                // WalletFragment also does after a refresh; getActivity is checked
                                // because the fragment may be detached when the response arrives.
                                SessionDataManager.getInstance().expireWalletData();
                                EvvizoMainActivity activity = (EvvizoMainActivity) getActivity();
                                if (activity != null) {
                                    activity.navUp();
                                }
                            }

                            @Override
                            public void onFailure(FutureWebResult.ErrorReason errorReason, String helpUrl) {
                                // The single error is wrapped in a list to reuse the list-based
                                // displayError.
                                displayError(Arrays.asList(errorReason));
                            }
                        });
                    }
                });
                dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar navbar) {
        navbar.setTitle(R.string.wallet_fragment_title);
    }
}
