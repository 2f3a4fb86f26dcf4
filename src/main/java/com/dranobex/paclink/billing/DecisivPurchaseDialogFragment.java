/*
 * Shows a dialog offering monthly and yearly subscriptions. newInstance keeps the SKU list and
 * callback in fields and copies each SKU's price into the argument bundle under a key chosen by
 * its period. onViewCreated reads those prices back and formats them into the two button labels. A
 * click picks the first SKU whose period matches the button and hands it to the application's
 * BillingManager. The result is relayed to the callback, and the dialog is then dismissed.
 */
package com.dranobex.paclink.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.dranobex.paclink.PaclinkApplication;
import com.dranobex.paclink.ui.R;

import java.util.List;

public class DecisivPurchaseDialogFragment extends DialogFragment implements View.OnClickListener
{
	
	public static final String MONTHLY_BUTTON_TEXT_KEY = "monthly_button_text_key";
	public static final String YEARLY_BUTTON_TEXT_KEY = "yearly_button_text_key";
	/**
	 * ISO 8601 durations, compared against what getSubscriptionPeriod returns.
	 */
	private static final String MONTHLY_PERIOD = "P1M";
	private static final String YEARLY_PERIOD = "P1Y";
	
	private DecisivPurchaseDialogCallback callback;
	private List<SkuDetails> details;
	
	public static DecisivPurchaseDialogFragment newInstance(List<SkuDetails> availablePurchases, DecisivPurchaseDialogCallback callback){
		DecisivPurchaseDialogFragment thisNewInstance = new DecisivPurchaseDialogFragment();
		
		//Bundle to hold all the components for the purchase options
		Bundle bundle = new Bundle();
		thisNewInstance.callback = callback;
		thisNewInstance.details = availablePurchases;
		
		// If two SKUs share a period, the later price overwrites the earlier one. For example, two
		// "P1M" entries leave only the second price. SKUs with other periods are skipped, and
		// their keys stay absent.
		for (SkuDetails detail : availablePurchases)
		{
			if (detail.getSubscriptionPeriod().equals(MONTHLY_PERIOD))
			{
				bundle.putString(MONTHLY_BUTTON_TEXT_KEY, detail.getPrice());
			}
			else if (detail.getSubscriptionPeriod().equals(YEARLY_PERIOD))
			{
				bundle.putString(YEARLY_BUTTON_TEXT_KEY, detail.getPrice());
			}
		}
		
		thisNewInstance.setArguments(bundle);
		
		return thisNewInstance;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.dialog_purchase_decisiv, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		RelativeLayout mainButtonMonthly = view.findViewById(R.id.purchaseMonthlyButton);
		if (mainButtonMonthly != null)
		{
			mainButtonMonthly.setOnClickListener(this);
		}
		
		RelativeLayout mainButtonYearly = view.findViewById(R.id.purchaseYearlyButton);
		if (mainButtonYearly != null)
		{
			mainButtonYearly.setOnClickListener(this);
		}
		
		TextView monthlyButtonText = view.findViewById(R.id.purchaseMonthlyButtonText);
		TextView yearlyButtonText = view.findViewById(R.id.purchaseYearlyButtonText);
		
		if (getArguments() != null)
		{
			// getString gives null for an absent key, so that label keeps its layout text.
			String monthlyText = getArguments().getString(MONTHLY_BUTTON_TEXT_KEY);
			if (monthlyText != null && monthlyButtonText != null)
			{
				monthlyButtonText.setText(getString(R.string.purchase_decisiv_monthly_price, monthlyText));
			}
			
			String yearlyText = getArguments().getString(YEARLY_BUTTON_TEXT_KEY);
			if (yearlyText != null && yearlyButtonText != null)
			{
				yearlyButtonText.setText(getString(R.string.purchase_decisiv_annual_price, yearlyText));
			}
		}
	}
	
	@Override public void onClick(View v)
	{
		final Activity callingActivity = getActivity();
		
		// Clicks are ignored while detached or finishing, because the billing flow needs a live
		// activity.
		if (callingActivity != null && !callingActivity.isFinishing())
		{
			switch (v.getId())
			{
				case R.id.purchaseMonthlyButton:
					purchaseSKU(callingActivity, MONTHLY_PERIOD);
					break;
				case R.id.purchaseYearlyButton:
					purchaseSKU(callingActivity, YEARLY_PERIOD);
					break;
			}
		}
	}
	
	/**
	 * Only the first SKU with a matching period is bought, because of the break. If none matches,
	 * the click does nothing.
	 */
	private void purchaseSKU(final Activity callingActivity, String period)
	{
		
		for (SkuDetails detail : details)
		{
			//if the subscription period matches the requested period
			if (detail.getSubscriptionPeriod().equals(period))
			{
				// getInstance is non-null only after the application's onCreate has run.
				PaclinkApplication.getInstance().billingManager.purchaseSku(callingActivity, detail, new PurchaseResponse() {
					@Override public void onSuccess()
					{
						if (callback != null)
						{
							callback.purchaseSuccessful();
						}
						// Dismisses on both outcomes, always after the callback has been told.
						dismiss();
					}
					
					@Override public void onFailure(PurchaseError error)
					{
						if (callback != null)
						{
							callback.purchaseFailed(error);
						}
						dismiss();
					}
				});
				break;
			}
		}
	}
}
