package com.dranobex.paclink.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.dranobex.paclink.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play BillingClient: connects on demand, queries subscriptions and receives purchase
 * results as the client's listener. Only one purchase response is held at a time.
 */
public class BillingManager implements PurchasesUpdatedListener
{
	/**
	 * Shared preferences file name for our subscription information.
	 */
	private static final String SHARED_PREFS_NAME = "available_subs_for_purchase";
	
	/**
	 * Our Google play billing client application.
	 */
	private BillingClient billingClient;
	
	/**
	 * List of our current SKU details. Updated when the available products are queried.
	 */
	private List<SkuDetails> currentDetails = new ArrayList<>();
	
	/**
	 * The applications context.
	 */
	private Context context;
	
	/**
	 * The last known active subscription for the account. This is queried in checkForPurchases.
	 */
	@Nullable
	private Purchase activeSubscription = null;
	
	/**
	 * Our Gson parser.
	 */
	private Gson gson;
	
	/**
	 * The purchase response object passed to any in flight purchase requests.
	 */
	@Nullable
	private PurchaseResponse currentPurchaseResponse = null;
	
	/**
	 * Our shared preferences database.
	 */
	private SharedPreferences sharedPreferences;
	
	/**
	 * Are we connected to the service.
	 */
	private boolean isConnected = false;
	
	/**
	 * Creates the billing manager.
	 * @param applicationContext - The applications context. Should be the Context which persists for the lifetime
	 * of the application.
	 */
	public BillingManager(Context applicationContext)
	{
		this.context = applicationContext;
		this.gson = new Gson();
		this.sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		// Registering this object as listener routes every purchase result to onPurchasesUpdated.
		this.billingClient = BillingClient.newBuilder(applicationContext).setListener(this).build();
	}
	
	/**
	 * Checks for available purchased subscriptions. On return, the most up to date subscription information
	 * will be retrieved.
	 */
	public void checkForPurchases(final @NonNull Activity callingActivity, final PurchaseQueryCallback callback)
	{
		final Activity safeActivity = callingActivity;
		
		// When not connected, this method connects and then calls itself again. If the connection
		// fails, the callback is never called.
		if (isConnected)
		{
			Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			
			// Fetch our purchases
			List<Purchase> purchases = purchasesResult.getPurchasesList();
			
			// Did we find one?
			if (purchases != null && !purchases.isEmpty())
			{
				// The first purchase that validates wins; later ones are not examined.
				for (Purchase purchase : purchases)
				{
					// Validate any purchase using our signature key
					if (purchase != null && validatePurchase(purchase))
					{
						// If nothing validates, the subscription stored earlier stays and is
						// passed to the callback.
						activeSubscription = purchase;
						break;
					}
				}
			}
			
			// Call the callback
			callback.queryReturned(activeSubscription);
			
			// Fetch all available products
			getAvailableProducts(safeActivity);
		}
		else
		{
			// If we are not currently connected, we need to connect to our service.
			connectService(new Runnable()
			{
				@Override public void run()
				{
					checkForPurchases(safeActivity, callback);
				}
			});
		}
	}
	
	/**
	 * Returns all of the Google Play products.
	 * @return The SKU's that are in the Google Play store. You need to call check purchases to get an accurate list.
	 */
	public List<SkuDetails> getCurrentDetails()
	{
		return currentDetails;
	}
	
	/**
	 * Do we currently have an active subscription.
	 * @return True if we currently have an active subscription, false if we do not.
	 */
	public boolean hasActiveSubscription()
	{
		return activeSubscription != null;
	}
	
	/**
	 * Called as the result of a Google play purchase request. Validates the first purchase and reports the result
	 * to the in flight purchase response, if any.
	 * @param responseCode - The response code for the purchase. See Google Play documentation for description.
	 * @param purchases - The List of purchases made through Google Play. Depending on response type, this may be
	 * null, or may contain an entry.
	 */
	@Override public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
	{
		// Did the purchase complete?
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty())
		{
			// Only the first purchase in the update is considered.
			Purchase purchase = purchases.get(0);
			
			// Validate any purchase using our signature key
			if (validatePurchase(purchase))
			{
				// The subscription is recorded only while a response from purchaseSku is waiting.
				if (currentPurchaseResponse != null)
				{
					activeSubscription = purchase;
					currentPurchaseResponse.onSuccess();
				}
			}
			// Purchase failed
			else if (currentPurchaseResponse != null)
			{
				// A signature mismatch is reported with the same SERVER_ERROR as any response code
				// other than OK.
				currentPurchaseResponse.onFailure(PurchaseError.SERVER_ERROR);
			}
		}
		else if (currentPurchaseResponse != null)
		{
			// Something happened while purchasing the subscription.
			currentPurchaseResponse.onFailure(PurchaseError.SERVER_ERROR);
		}
		
		// Done with this purchase response
		currentPurchaseResponse = null;
	}
	
	/**
	 * Performs a validation processing on a purchased product.
	 * @param purchase - The purchase to validate.
	 * @return True if the purchase is valid, false if it failed validation.
	 */
	private boolean validatePurchase(Purchase purchase)
	{
		boolean isValid = false;
		
		// Without a context no key can be read, so the purchase counts as invalid.
		if (context != null)
		{
			String publicKey = context.getString(R.string.public_key);
			// The signature is checked against the JSON exactly as Play returned it.
			isValid = PurchaseValidator.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
		}
		return isValid;
	}
	
	/**
	 * Purchases the subscription SKU. Will pass off any errors that occur through the given PurchaseResponse.
	 * @param callingActivity - The currently active activity. Cannot be null or destroyed.
	 * @param detail - The SKU details for the chosen purchase. Determines what the user will be purchasing when
	 * the billing flow is launched.
	 * @param callback - The response to immediate callback methods.
	 */
	public void purchaseSku(final Activity callingActivity, final SkuDetails detail, final PurchaseResponse callback)
	{
		if (isConnected)
		{
			// If subscriptions are unsupported, no response is stored and the callback fails at
			// once.
			if (this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK)
			{
				// The response is stored before launch so onPurchasesUpdated can report to it. A
				// second call replaces the earlier response.
				currentPurchaseResponse = callback;
				this.billingClient.launchBillingFlow(callingActivity,
						BillingFlowParams.newBuilder().setSkuDetails(detail).build());
			}
			else
			{
				callback.onFailure(PurchaseError.UNSUPPORTED);
			}
		}
		else
		{
			connectService(new Runnable()
			{
				@Override public void run()
				{
					purchaseSku(callingActivity, detail, callback);
				}
			});
		}
	}
	
	/**
	 * Performs the query of available Google play products. This will fetch all of the available subscriptions
	 * for the application through Google play.
	 */
	private void getAvailableProducts(final Activity callingActivity)
	{
		if (isConnected)
		{
			// Only these two SKU ids are queried. The dialog tells them apart by subscription
			// period, not by id.
			ArrayList<String> skuList = new ArrayList<String>()
			{{
					add("decisiv_monthly");
					add("decisiv_annual");
				}};
			
			this.billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList)
							.setType(BillingClient.SkuType.SUBS).build(),
					new SkuDetailsResponseListener()
					{
						@Override public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
						{
							if (responseCode == BillingClient.BillingResponse.OK)
							{
								// The list is replaced as a whole. Any other response code keeps
								// the previous list.
								currentDetails = skuDetailsList;
							}
						}
					});
		}
		else
		{
			connectService(new Runnable()
			{
				@Override public void run()
				{
					getAvailableProducts(callingActivity);
				}
			});
		}
	}
	
	/**
	 * Connects our service manager. Runs the given action once the connection succeeds; otherwise shows a
	 * connection issue message.
	 */
	private void connectService(@Nullable final Runnable success)
	{
		// Each call starts a new connection attempt.
		this.billingClient.startConnection(new BillingClientStateListener()
		{
			@Override public void onBillingSetupFinished(int responseCode)
			{
				if (responseCode == BillingClient.BillingResponse.OK)
				{
					// Set before running the action so the retried call takes the connected branch
					// instead of reconnecting again.
					isConnected = true;
					if (success != null)
					{
						success.run();
					}
				}
				else
				{
					// The pending action is dropped; the user only sees this message.
					Toast.makeText(context, R.string.decisiv_purchase_connection_issue, Toast.LENGTH_SHORT).show();
					isConnected = false;
				}
			}
			
			@Override public void onBillingServiceDisconnected()
			{
				// The next public call reconnects before doing its work.
				isConnected = false;
			}
		});
	}
}
