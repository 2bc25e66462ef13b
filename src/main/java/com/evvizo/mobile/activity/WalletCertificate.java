/*
 * Fragment that shows a wallet item's certificate in a WebView. getNewFragment stores the
 * WalletCapability in the arguments. onCreateView reads it back, asks WebAPICommunicator for the
 * certificate URL and loads the returned URL, hiding the progress bar when the page finishes. A
 * failure either shows a dialog whose OK button runs the host's back handling, or goes through the
 * base class's displayError, whose dismiss listener here finishes the host activity.
 */
package com.evvizo.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItemCertificateUrl;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.api.CharlesWebViewClient;
import com.evvizo.mobile.subview.EvvizoBaseFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;

import java.util.Arrays;

public final class WalletCertificate extends EvvizoBaseFragment {
	private ProgressBar progress;

    private static final String CERTIFICATE_CAPABILITY = "certificateCapability";
    
	/**
	 * JavaScript is enabled for the certificate page, and the lint annotation silences the warning
	 * that this call raises.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wallet_certificate, container, false);

		final WebView webView = (WebView) view.findViewById(R.id.wallet_certificate_webview);
		this.progress = (ProgressBar) view.findViewById(R.id.progressBar);

		// The anonymous subclass only overrides onPageFinished to hide the spinner; all other
		// behaviour comes from CharlesWebViewClient.
		webView.setWebViewClient(new CharlesWebViewClient(getActivity()) {
			@Override
			public void onPageFinished(WebView view, String url){
				progress.setVisibility(View.GONE);
			}
		});
		
		webView.getSettings().setJavaScriptEnabled(true);								
		
		// Reads the capability stored by getNewFragment. A fragment created without those
		// arguments has no bundle here.
		WalletCapability certificateCapability = (WalletCapability) getArguments().getSerializable(CERTIFICATE_CAPABILITY);
		
		
		WebAPICommunicator.getInstance().getWalletItemCertificateUrl(certificateCapability, new WebCallback() {
			@Override
			public void onSuccess(Object objResponseEntity) {
				WalletItemCertificateUrl urlResponse = (WalletItemCertificateUrl) objResponseEntity;
		  
			    // The progress bar stays visible until onPageFinished fires for this URL.
			    webView.loadUrl(urlResponse.getUrl());
			}
			
			@Override
			public void onFailure(
						FutureWebResult.ErrorReason errorReason,
						String errorMessage
					){
				// Only these two reasons show a dialog here. Any other reason hides the progress
				// bar and goes through displayError.
				if ((errorReason == FutureWebResult.ErrorReason.BAD_REQUEST) ||
					(errorReason == FutureWebResult.ErrorReason.RESULT_NOT_RECOGNIZED)
				) {
					// When the fragment is already detached, getActivity is null. These two
					// reasons then fall back to displayError without hiding the progress bar.
					Activity t = getActivity();
					if (null != t) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(t, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						dialogBuilder.setMessage(R.string.update_support_ticket_failure);
						dialogBuilder.setCancelable(false);
						dialogBuilder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
						        	@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// The activity is fetched again because the fragment may
										// have been detached while the dialog was open. The cast
										// requires the host to be EvvizoMainActivity.
										Activity t = getActivity();
										if (null != t) {
											((EvvizoMainActivity)t).onBackPressed();
										}
						        	}
						    	}
						);
						dialogBuilder.show();
						// The spinner is hidden after the dialog is shown, because no page will
						// load.
						WalletCertificate.this.progress.setVisibility(View.GONE);
					} else {
						WalletCertificate.this.displayError(Arrays.asList(errorReason));
					}
				} else {
					WalletCertificate.this.progress.setVisibility(View.GONE);
					WalletCertificate.this.displayError(Arrays.asList(errorReason));
				}
			}
		});
		
		// Wallet data is expired as soon as the request is sent, without waiting for its result.
		SessionDataManager.getInstance().expireWalletData();
		
		return view;
	}
	
	@Override
	public final void setUpActionBarForFragment(ActionBarActivity pActivity, EvvizoNavBar pActionBar) {
	}
	
	/**
	 * Use this factory instead of the constructor. The capability travels in the arguments bundle,
	 * which Android keeps when it re-creates the fragment, and onCreateView reads it back under
	 * the same key.
	 */
	public static WalletCertificate getNewFragment(
			WalletCapability certificateCapability
	) {
		WalletCertificate f = new WalletCertificate();
		
		Bundle args = new Bundle();
		args.putSerializable(CERTIFICATE_CAPABILITY, certificateCapability);

		f.setArguments(args);

		return f;
	}

    /**
     * Dismissing the base class's error dialog finishes the whole host activity, closing every
     * fragment it holds.
     */
    @Override
    public final Runnable getErrorDialogDismissListener() {
        return new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = WalletCertificate.this.getActivity();
                activity.finish();
            }
        };
    }
}
