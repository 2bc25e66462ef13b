/*
 * Shows the purchase options for one wallet capability and carries out the chosen transfer.
 * onCreateView only binds views and reads the capability and wallet from the arguments.
 * setUpActionBarForFragment then checks whether the asset catalogs, card image and source items
 * are already held in fields. If they are not, it loads them on a pooled thread and reaches
 * display or displayError through a WebGroupHandler callback; otherwise it calls display directly.
 * display fills in the screen and wires each option to performTransfer, which asks for
 * confirmation, calls the transfer API and reports the result.
 */
package com.evvizo.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.WalletCapabilityGroupAssetCatalog;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.jingitcore.model.wallet.TransferRangeOption;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.assets.DefaultCardImageAssetVariant;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.view.WalletListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that represents a set of purchase options for a prepaid card product and a button to make the purchase.
 */
public class WalletBuyCardFragment extends DataDownloadingFragment {

	protected static final String LOGTAG = WalletBuyCardFragment.class.getSimpleName();

	private EvvizoNavBar navBar;
	private WalletListItem walletTotal;
	private TextView cardName;
	private TextView disclaimerText;
    private TextView transferInstruction;
    private View transferInstructionSeparator;
	/**
	 * Wallet from the arguments; the shown code uses it only to ask the session whether its data
	 * is still current.
	 */
	private Wallet wallet;
	ImageView cardImage;
	private View centerAssist;
	private Button purchase1;
	private Button purchase2;
	private Button purchase3;
	private Button purchase4;
	private EditText purchaseOther;
	private TextView purchaseMax;
	/**
	 * The capability being bought, read from the arguments; its fixed and range options, limits,
	 * sources and asset references drive both the download and the display.
	 */
	WalletCapability capability;

	/**
	 * Set on the pooled thread by setUpActionBarForFragment; while null, the next setup downloads
	 * the display data again.
	 */
	FutureWebResult<Bitmap> futureCardImage;
	/**
	 * Also set during the download; display and performTransfer read its copy assets without a
	 * null check of their own, so they rely on the download having filled it.
	 */
	WalletItemAssetCatalog capabilityAssetCatalog;

	/**
	 * Wallet items the transfer draws from, one per capability source and in source order; empty
	 * if the wallet list could not be fetched. It is also handed to transferMoney.
	 */
	List<WalletItem> sources;
	/**
	 * Loaded only when there is exactly one source, so that single item can be drawn in the total
	 * row.
	 */
	WalletItemAssetCatalog transferWalletItemAssetCatalog;
	FutureWebResult<Bitmap> futureTransferWalletImage;
	/**
	 * Requested only when the capability has group metadata; it supplies the nav bar title.
	 */
	WalletCapabilityGroupAssetCatalog capabilityGroupAssetCatalog;
	/**
	 * Overlay shown with a dark background while downloading and a light one while a transfer
	 * runs.
	 */
	RelativeLayout progress;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nothing is filled in here; the content appears only once setUpActionBarForFragment leads
		// to display.
		View v = inflater.inflate(R.layout.wallet_buy_card_view, container, false);

		// The nav bar belongs to the hosting activity, not to this fragment's layout.
		navBar = (EvvizoNavBar)getActivity().findViewById(R.id.toolbar);

		walletTotal = (WalletListItem)v.findViewById(R.id.wallet_bcv_sources);
		cardImage = (ImageView)v.findViewById(R.id.wallet_bcv_card_image);
		cardName = (TextView)v.findViewById(R.id.wallet_bcv_card_name);
		centerAssist = v.findViewById(R.id.wallet_bcv_center_assist);
		purchase1 = (Button)v.findViewById(R.id.wallet_bcv_purchase_option_1);
		purchase2 = (Button)v.findViewById(R.id.wallet_bcv_purchase_option_2);
		purchase3 = (Button)v.findViewById(R.id.wallet_bcv_purchase_option_3);
		purchase4 = (Button)v.findViewById(R.id.wallet_bcv_purchase_option_4);
		purchaseOther = (EditText)v.findViewById(R.id.wallet_bcv_purchase_option_other);
		purchaseMax = (TextView)v.findViewById(R.id.wallet_bcv_other_max);
		progress = (RelativeLayout)v.findViewById(R.id.wallet_bcv_progress);

		// These keys must match the ones written in getNewFragment.
		capability = (WalletCapability)getArguments().getSerializable("capability");

		wallet = (Wallet)getArguments().getSerializable("wallet");

		disclaimerText = (TextView)v.findViewById(R.id.wallet_bcv_disclaimers);
        transferInstruction = (TextView)v.findViewById(R.id.wallet_bcv_instruction);
        transferInstructionSeparator = v.findViewById(R.id.wallet_bcv_instruction_separator);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Hides the overlay shown during the download or the transfer.
     */
    final void progressHide() {
        progress.setVisibility(View.GONE);
    }

	/**
	 * Updates the UI. Should be called only from the main thread.
	 */
	public final void display() {
        // display is also reached from the download callback, which may run after the fragment has
        // been detached.
        if (getActivity() == null) {
            return;
        }

		progressHide();

		// Set up the nav bar.
		if (capabilityGroupAssetCatalog != null) {
			navBar.setTitle(capabilityGroupAssetCatalog.getCopyAsset("displayName"));
		}

		// Set up new card display.
		if (capability.getDisplayName() != null) {
			// The name comes from the capability first, then from the catalog's
			// transferCapabilityName copy, then from a placeholder.
			cardName.setText(capability.getDisplayName());
		} else if (capabilityAssetCatalog != null) {
            cardName.setText(capabilityAssetCatalog.getCopyAsset("transferCapabilityName"));
        } else {
			cardName.setText(WalletCapability.getCapabilityNamePlaceholder());
		}

		if (futureCardImage != null) {
			// The image is cleared while the bitmap is still downloading and set once it is ready;
			// setting it waits until cardImage has been laid out.
			futureCardImage.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback<Bitmap>() {
				@Override
				public void doIfWaiting() {
					cardImage.setImageBitmap(null);
				}

				@Override
				public void doWhenReady(final Bitmap image) {
					ThreadHelper.runAfterLayoutPerformed(cardImage, new Runnable() {
						@Override
						public void run() {
							cardImage.setImageBitmap(image);
						}
					});
				}
			});
		}

		// Display the maximum transfer and the wallet total.
        String maxTransfer = capabilityAssetCatalog.getCopyAsset("maximumTransfer");
        // The label becomes the capability maximum, a space, then the copy text; without that copy
        // the label keeps its layout text.
        if (maxTransfer != null) {
            maxTransfer = capability.getMaximumTransfer().getDisplayableAmount() + " " + maxTransfer;
            purchaseMax.setText(maxTransfer);
        }

        // Adds up the raw amounts of all source balances and skips items with no balance, e.g.
        // 1500, 2500 and a null give 4000. Every option is enabled against this total.
        long availableSum = 0;
        for (WalletItem wi : sources) {
            Money bal = wi.getBalance();
            if (bal != null) {
                availableSum += bal.getAmount();
            }
        }
        final SimpleMoney available = new SimpleMoney(availableSum);
		// With several sources the row shows only the total and opens the source list when tapped;
		// with one source it shows that item; with none it is left untouched.
		if (sources.size() > 1) {
			walletTotal.setClickable(true);
			walletTotal.setCustomClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WalletTransferSourcesFragment frag = WalletTransferSourcesFragment.getNewFragment(capability);
                    Context ctx = getActivity();
                    if (ctx instanceof EvvizoMainActivity) {
                        ((EvvizoMainActivity)ctx).loadWalletScreen(frag);
                    }
                }
            });
			walletTotal.setTotalBalance(available);
		} else if (sources.size() == 1) {
			walletTotal.setClickable(false);
			walletTotal.setCustomClickListener(null);
			walletTotal.setData(sources.get(0), transferWalletItemAssetCatalog,
                    transferWalletItemAssetCatalog.getCopyAsset("datePrefix") + ":", futureTransferWalletImage);
		}

		// Set up the purchase options.
		configurePurchaseButton(available, purchase1, 0);
		configurePurchaseButton(available, purchase2, 1);
		configurePurchaseButton(available, purchase3, 2);
		if (capability.getRangeTransferOptions().isEmpty()) {
			purchaseOther.setVisibility(View.GONE);
			configurePurchaseButton(available, purchase4, 3);
		} else {
			purchase4.setVisibility(View.GONE);

			// Prevents anonymous inner class access to non-final local variables.
			final EditText purchaseOther = this.purchaseOther;
			final SimpleMoney available2 = available;
			final List<TransferRangeOption> rangeTransferOptions = capability.getRangeTransferOptions();
			purchaseOther.setVisibility(View.VISIBLE);
			String hintText = capabilityAssetCatalog.getCopyAsset("rangeOptionLabel");
			// Falls back to the hint "Other" when the catalog has no rangeOptionLabel copy.
			purchaseOther.setHint(hintText == null ? "Other" : hintText);

			// Will only be enabled if the available amount allows it.
			purchaseOther.setEnabled(available.compareTo(capability.getMinimumTransfer()) >= 0);

			/** Resets the text of an empty field when the user enters it, and hides the keyboard when the user leaves it.
			 */
			purchaseOther.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Hide the keyboard if focus has left the element.
					if (!hasFocus) {
						((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
								hideSoftInputFromWindow(purchaseOther.getWindowToken(), 0);
					} else if (purchaseOther.getText().toString().isEmpty()) {
						// Setting the text runs the TextWatcher below, whose empty-field branch
						// puts in the default value and places the cursor after its first
						// character.
						purchaseOther.setText("");
					}
				}
			});

			// Keeps the field formatted as a dollar amount while the user types.
			purchaseOther.addTextChangedListener(new TextWatcher() {
				/** Prevents infinite looping due to changes in text value. */
				boolean isFixingText = false;

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// setText inside this method fires afterTextChanged again; the flag makes that
					// nested call return at once.
					if (isFixingText) {
						return;
					}
					isFixingText = true;
					if (!purchaseOther.getText().toString().isEmpty()) {
						// offset counts characters inserted before the cursor, so the cursor can
						// be moved right by the same amount.
						int offset = 0;
						int cursorPosition = purchaseOther.getSelectionStart();
						StringBuilder builder = new StringBuilder(purchaseOther.getText());

						// Remove all $ from the field but the prefix.
						while (builder.indexOf("$", 1) != -1) {
							// Searching from index 1 keeps a $ at position 0, e.g. "$1$2" becomes
							// "$12".
							builder.deleteCharAt(builder.indexOf("$", 1));
						}

						// Inserts the $ if it wasn't already there.
						if (builder.charAt(0) != '$') {
							// e.g. a field holding "5" becomes "$5" with offset 1, so a cursor at
							// 1 moves to 2.
							builder.insert(0, "$");
							offset++;
						}

						// Makes sure there are at most two trailing values if there is a decimal place.
						if (builder.indexOf(".") != -1) {
							// Keeps at most two characters after the first dot: in "$1.234" the
							// dot is at 2, so everything from index 5 on is cut, giving "$1.23".
							// With "$1.2", min picks the length and nothing is cut.
							builder.delete(Math.min(builder.indexOf(".") + 3, builder.length()), builder.length());
						}

						purchaseOther.setText(builder.toString());
						// The cursor is clamped because removing $ signs or decimals can make the
						// text shorter than the old cursor position.
						purchaseOther.setSelection(Math.min(cursorPosition + offset, builder.length()));
					}
					else {
						// A field that has been emptied is refilled with the default value instead
						// of being left blank.
						purchaseOther.setText(getResources().getString(R.string.default_wallet_transfer_value));
						purchaseOther.setSelection(1);
					}
					isFixingText = false;
				}
			});

			// Done validates the entry and may start a transfer; any other action falls through to
			// the default handling.
			purchaseOther.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// Handles the "done" event about the keyboard by attempting the transfer.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// If the transfer is not allowed to play, display a dialog explaining the valid range of transfers.
						StringBuilder builder = new StringBuilder("Please enter a dollar amount between ");
						// Joins every range with " or ", e.g. two ranges give "between min1 and
						// max1 or min2 and max2.".
						String delim = "";
						for (TransferRangeOption tro : rangeTransferOptions) {
							builder.append(delim);
							builder.append(tro.getMin().getDisplayableAmount());
							builder.append(" and ");
							builder.append(tro.getMax().getDisplayableAmount());
							delim = " or ";
						}
						builder.append(".");
						// The range dialog is built in advance but is shown only for an entry that
						// cannot be parsed or an amount outside every range.
						final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).
								setMessage(builder.toString()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

						// Parses the raw text string into a useful Money object, which is then sent into purchase negotiations.
						try {
							// Strips every $ before parsing. An entry of only "$" leaves an empty
							// string, which makes parseDouble throw and shows the range dialog.
							double valueAsDouble = Double.parseDouble(purchaseOther.getText().toString().replace("$", ""));
							// Rounds to whole cents, then multiplies by 1000, e.g. "$12.34" gives
							// 1234, then 1234000, wrapped in the same Money type as the first
							// range's minimum. The range list is non-empty in this branch, so
							// get(0) exists.
							Money candidateMoney = rangeTransferOptions.get(0).getMin().mimic(1000 * Math.round(valueAsDouble * 100));
							// The balance is checked before the range, so an amount that fails
							// both checks gets the balance message.
							if (available2.compareTo(candidateMoney) >= 0) {
								if (capability.isTransferInRange(candidateMoney)) {
									performTransfer(candidateMoney);
								} else {
									dialog.show();
								}
							} else {
								String message = String.format(safeGetString(R.string.not_enough_balance_format_string), candidateMoney);
								new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).
										setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).show();
							}
						} catch (NumberFormatException ex) {
							dialog.show();
						}
						// Returning true consumes Done, so the default handling does not also run.
						return true;
					}

					// Returning false lets the default behavior to proceed.
					return false;
				}
			});
		}

		/*
		 * Adjusts the central weight according to the visible purchase options, assuming at most 4 items.
		 */
			float weightSum = 0.0f;
		if (purchase1.getVisibility() == View.VISIBLE) {
			weightSum += 1.0f;
		}
		if (purchase2.getVisibility() == View.VISIBLE) {
			weightSum += 1.0f;
		}
		if (purchase3.getVisibility() == View.VISIBLE) {
			weightSum += 1.0f;
		}
		if (purchase4.getVisibility() == View.VISIBLE) {
			weightSum += 1.0f;
		}
		if (purchaseOther.getVisibility() == View.VISIBLE) {
			weightSum += 1.0f;
		}

			// Splits the leftover room around the visible options: three visible give (4 - 3) / 2
			// = 0.5 of weight here, four visible give 0.
			LinearLayout.LayoutParams centerWeight = (LinearLayout.LayoutParams)centerAssist.getLayoutParams();
			centerWeight.weight = (4.0f - weightSum) / 2;

		// A missing disclaimer is turned into "", so the text view keeps its layout text.
		String disclaimer = capabilityAssetCatalog.getCopyAsset("disclaimer");
		if (disclaimer == null) {
			disclaimer = "";
		}
		if (disclaimer != "") {
			disclaimerText.setText(disclaimer);
		}

        // The instruction and its separator are shown or hidden together; null is passed as the
        // default so that a missing copy can be detected.
        if (capabilityAssetCatalog.getCopyAsset("transferInstruction", null) != null) {
            transferInstruction.setVisibility(View.VISIBLE);
            transferInstructionSeparator.setVisibility(View.VISIBLE);
            transferInstruction.setText(capabilityAssetCatalog.getCopyAsset("transferInstruction", null));
        } else {
            transferInstruction.setVisibility(View.GONE);
            transferInstructionSeparator.setVisibility(View.GONE);
        }

	}
	@Override
    public final void displayError(List<FutureWebResult.ErrorReason> errorList) {
        // Errors can also arrive from the download callback after the fragment has been detached.
        if (getActivity() == null) {
            return;
        }
        progressHide();
        super.displayError(errorList);
    }


    @Override
    public final boolean isOutdated() {
        // Depends entirely on the session data manager's check for the wallet passed in the
        // arguments.
        return !SessionDataManager.getInstance().isWalletDataCurrent(wallet);
    }

	/**
	 * Sets up the nav bar and displays the data, downloading it first if it is missing.
	 */
	@Override
	public final void setUpActionBarForFragment(ActionBarActivity actionBarActivity, EvvizoNavBar navBar) {
		// The edit button appears only when the target item exists and has a delete capability;
		// tapping it opens the edit screen for that item.
		if (capability.getTargetWalletItem() != null && capability.getTargetWalletItem().getDeleteCapability() != null) {
            navBar.setRightTextButton(getActivity().getString(R.string.edit));
            navBar.setOnClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EvvizoMainActivity activity = (EvvizoMainActivity)getActivity();
                    activity.loadWalletScreen(WalletEdit.getNewFragment(capability.getTargetWalletItem()));
                }
            });
		}

		// Everything display needs must already be loaded. The per-item catalog and image are
		// required only when there is not more than one source, which matches the download below,
		// where they are fetched only for exactly one source.
		boolean displayInfoPresent = capabilityAssetCatalog != null && futureCardImage != null && sources != null &&
                (sources.size() > 1 || (transferWalletItemAssetCatalog != null && futureTransferWalletImage != null));
		if (!displayInfoPresent) {
			// The dark background marks a download, while performTransfer uses the light one.
			progress.setBackgroundColor(getResources().getColor(R.color.trans_gray_dark));
			progress.setVisibility(View.VISIBLE);
			final WebGroupHandler wgh = new WebGroupHandler();
			// The blocking get calls run on a pooled thread, and the results return through the
			// WebGroupHandler callback.
			ThreadHelper.runOnPooledThread(new Runnable() {
				@Override
				public void run() {
					CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Downloading display data");

					// Get the wallet list, which is needed to resolve the capability's source items.
					FutureWebResult<WalletList> futureWalletList =
							SessionDataManager.getInstance().getWallets();
					// If the wait is interrupted or the request fails, walletList stays null and
					// sources ends up empty.
					WalletList walletList = null;
					try {
						walletList = futureWalletList.get();
					} catch (InterruptedException ex) {
						// The expected result will be null.
					} catch (ExecutionException ex) {
						// The expected result will be null.
					}

					// sources is replaced rather than appended to, so a repeated download does not
					// duplicate items.
					sources = new ArrayList<>();
					if (walletList != null) {
						for (WalletCapability.Source source : capability.getSources()) {
							sources.add(walletList.getWalletItem(source.getItemId()));
						}
					}
					FutureWebResult<WalletItemAssetCatalog> futureTransferWalletItemAssetCatalog = null;
					// Only a single source is drawn as its own item, so only then is its catalog
					// requested.
					if (sources.size() == 1) {
						futureTransferWalletItemAssetCatalog =
								WebAPICommunicator.getInstance().resolveAssetCatalogReference(
										sources.get(0).getAssetCatalogReference(), WalletItemAssetCatalog.class, null);
						wgh.addRequiredWebRequest(futureTransferWalletItemAssetCatalog);
					}

					FutureWebResult<WalletItemAssetCatalog> futureCapabilityAssetCatalog =
							WebAPICommunicator.getInstance().resolveAssetCatalogReference(
									capability.getAssetCatalogReference(), WalletItemAssetCatalog.class, null);
					// Each request added to the handler is part of the group it commits; the group
					// catalog request is added only when the capability has group metadata.
					wgh.addRequiredWebRequest(futureCapabilityAssetCatalog);

					FutureWebResult<WalletCapabilityGroupAssetCatalog> futureCapabilityGroupAssetCatalog = null;
					if (capability.getGroupMetadata() != null) {
						futureCapabilityGroupAssetCatalog =
								WebAPICommunicator.getInstance().resolveAssetCatalogReference(
										capability.getGroupMetadata().getAssetCatalogReference(),
										WalletCapabilityGroupAssetCatalog.class, null);
						wgh.addRequiredWebRequest(futureCapabilityGroupAssetCatalog);
					}

					// onSuccess leads to display and onFailure to displayError; both read the
					// fields assigned below.
					WebGroupCallback callback = new WebGroupCallback() {
						@Override
						public void onSuccess() {
							display();
						}

						@Override
						public void onFailure(List<FutureWebResult.ErrorReason> errorList) {
							displayError(errorList);
						}

						@Override
						public void onFinish() {
							// Do nothing.
						}
					};
					try {
						if (futureTransferWalletItemAssetCatalog != null) {
							// The futures are awaited and stored in fields before the commit, so
							// display finds them in place.
							transferWalletItemAssetCatalog = futureTransferWalletItemAssetCatalog.get();
							futureTransferWalletImage = transferWalletItemAssetCatalog.getWalletItemImage("retina").getFutureBitmap();
						}

						capabilityAssetCatalog = futureCapabilityAssetCatalog.get();
						if (capabilityAssetCatalog != null) {
                            // The card image is requested in the retina size, with a default card
                            // image variant passed along.
                            futureCardImage = capabilityAssetCatalog.getWalletItemCardImage("retina",
                                    new DefaultCardImageAssetVariant()).getFutureBitmap();
                        }

						if (futureCapabilityGroupAssetCatalog != null) {
							capabilityGroupAssetCatalog = futureCapabilityGroupAssetCatalog.get();
						}

						// Both paths hand the same callback to the handler; an interrupted or
						// failed get goes to commitFailure instead of commit.
						wgh.commit(callback);
					} catch (InterruptedException ex) {
						wgh.commitFailure(callback);
					} catch (ExecutionException ex) {
						wgh.commitFailure(callback);
					}
				}
			});
		} else {
			display();
		}
	}

	/**
	 * Sets up one of the fixed-value purchase buttons based on the index in an options list.
	 */
	private void configurePurchaseButton(SimpleMoney available, Button btn, int index) {
		// An index past the end of the fixed list hides the button. An option larger than the
		// available total stays visible but is disabled.
		if (capability.getFixedTransferOptions().size() > index) {
            final Money valueObj = capability.getFixedTransferOptions().get(index);
			btn.setVisibility(View.VISIBLE);
			btn.setText(valueObj.getDisplayableAmount());
			btn.setEnabled(available.compareTo(valueObj) >= 0);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each button keeps its own final value, so a tap transfers exactly the amount
					// shown on it.
					performTransfer(valueObj);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation, then transfers the indicated amount of money.
	 */
	public final void performTransfer(final Money amount) {
        // Shows an alert dialog to confirm the deposit.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).
				setCancelable(false).setTitle(EvvizoApplication.getContext().getString(R.string.transfer_to_wallet_title, amount.getRawDisplayableAmount()) + " " +
                capabilityAssetCatalog.getCopyAsset("transferConfirmTitleSuffix", "")).
				setMessage(capabilityAssetCatalog.getCopyAsset("transferConfirmBody", "")).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(EvvizoApplication.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Once confirmed, the light overlay is shown and the session's wallet data
						// is expired before the capability, amount and sources are sent to
						// transferMoney.
						progress.setBackgroundColor(getResources().getColor(R.color.trans_gray_light));
						progress.setVisibility(View.VISIBLE);
						SessionDataManager.getInstance().expireWalletData();
						WebAPICommunicator.getInstance().transferMoney(capability, amount, sources,
								new WebCallback() {
									@Override
									public void onSuccess(Object result) {
										progressHide();
										// The fragment may be detached by the time the reply
										// arrives, so the activity is checked before it is used.
										final EvvizoMainActivity activity = (EvvizoMainActivity)getActivity();
										if (activity != null) {
											String title = capabilityAssetCatalog.getCopyAsset("transferCompleteTitle", "");
											String complete = capabilityAssetCatalog.getCopyAsset("transferCompleteBody", "");
											// Both completion copies default to "", so if either
											// one is missing the screen goes straight back;
											// otherwise a non-cancelable dialog is shown first and
											// OK goes back.
											if (title.isEmpty() || complete.isEmpty()) {
												activity.navUp();
											} else {
												final AlertDialog dialog = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).
														setCancelable(false).setTitle(title).
														setMessage(complete).
														setPositiveButton(safeGetString(R.string.ok), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																activity.navUp();
															}
														}).create();
												dialog.show();
											}
										}
									}

									@Override
									public void onFailure(FutureWebResult.ErrorReason reason, String responseBody) {
                                        progressHide();
										final EvvizoMainActivity activity = (EvvizoMainActivity)getActivity();
										if (activity != null) {
											// Only these two reasons read a server message. The
											// body's "message" field is used when the body parses;
											// a body that is not JSON or has no such field keeps
											// the generic title and text. Either way, OK goes back
											// up.
											if (reason == FutureWebResult.ErrorReason.BAD_REQUEST ||
													reason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED) {
												AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
												String serverMessage = null;
												try {
													serverMessage = new JSONObject(responseBody).getString("message");
												} catch (JSONException e) {
													// Leaving serverMessage null will result in a generic error message.
												}
												if (serverMessage != null) {
													errorBuilder.setTitle(R.string.add_card_response_error_title);
													errorBuilder.setMessage(serverMessage);
												} else {
													errorBuilder.setTitle(R.string.transfer_failure_title);
													errorBuilder.setMessage(R.string.transfer_failed_generic);
												}
												errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													 @Override
													 public void onClick(DialogInterface dialog, int which) {
														 activity.navUp();
													 }
												 });
												errorBuilder.show();
											} else {
												// Any other reason goes to the shared error display,
												// passing only that one reason.
												EvvizoBaseActivity.displayError(activity, Arrays.asList(new FutureWebResult.ErrorReason[] { reason }), null);
											}
										}
									}
								});
					}
				}).create();
		dialog.show();
	}

	/**
	 * Creates a new instance of this fragment.
	 */
	public static WalletBuyCardFragment getNewFragment(WalletCapability capability, Wallet wallet) {
		// The argument keys must match the ones read in onCreateView.
		WalletBuyCardFragment uaf = new WalletBuyCardFragment();
		Bundle b = new Bundle();
		b.putSerializable("capability", capability);
		b.putSerializable("wallet", wallet);
		uaf.setArguments(b);
		return uaf;
	}
	@Override
	public void onDestroy() {
		// Breaks reference to avoid memory leak.
		cardImage.setImageBitmap(null);
		super.onDestroy();
	}
}
