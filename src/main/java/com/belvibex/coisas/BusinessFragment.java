/*
 * Shows the details of one listing, fetched as JSON from the server by an id taken from the
 * fragment arguments. The id is either given alone or picked from a list of ids, which the
 * previous and next buttons then step through. Each start, step or watch change calls
 * loadBusiness, which shows the progress bar and runs a request. Its callback builds a Business
 * from the reply and fills the layout through showTopInfo and showBusiness. The business field is
 * the state everything shares: buttons and menu items read its id and flags to open the buy, bid,
 * description, payment, attributes, seller, contact, report and share screens. Watching is toggled
 * by a second request whose callback reloads the page, and both requests are cancelled when the
 * fragment stops.
 */
package com.belvibex.coisas;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFragment extends BaseFragment {
	// page parameters
	public static final String BUSINESS_ID = "auction_id";
	/**
	 * Argument keys. A single id under BUSINESS_ID wins over a list. The value of BUSINESS_ID is
	 * also the parameter name the item request sends in loadBusiness.
	 */
	public static final String BUSINESS_IDS_LIST = "business_ids_list";
	public static final String BUSINESS_IDS_LIST_POSITION = "business_ids_list_position";

	// page models
	private Business business = new Business();

	// other vars
	private int businessIdsListPosition = -1;
	/**
	 * Stays empty when a single id was given, and the position then stays -1, so both peer buttons
	 * end up hidden.
	 */
	private ArrayList<String> businessIdsList = new ArrayList<>();

	/**
	 * Only the latest task of each kind is kept, so that onStop can cancel it.
	 */
	private GetJSONResults loadBusinessTask;
	private GetJSONResults watchBusinessTask;

	// layout views
	private View businessView;
	private View progressBar;
	private View businessPrevButton;
	private View businessNextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		pageTitle = getString(R.string.fragment_business_title);
		super.onCreate(savedInstanceState);
		// Set after the base onCreate; showBusiness sends the view report itself, with the
		// business id, once the data has loaded.
		autoStartGATracker = false;

		// Example: a list of 3 ids with position 5, or with no position, falls back to index 0. An
		// empty list leaves the id unset.
		if (getArguments().containsKey(BUSINESS_ID)) {
			business.id = getArguments().getString(BUSINESS_ID);
		} else if (getArguments().containsKey(BUSINESS_IDS_LIST)) {
			businessIdsList = getArguments().getStringArrayList(
					BUSINESS_IDS_LIST);

			if (getArguments().containsKey(BUSINESS_IDS_LIST_POSITION)) {
				businessIdsListPosition = getArguments().getInt(
						BUSINESS_IDS_LIST_POSITION);
			}

			if (businessIdsList.size() > 0) {
				// The position is clamped to the list, so the get below cannot go out of range.
				if ((businessIdsListPosition < 0)
						|| (businessIdsListPosition >= businessIdsList.size())) {
					businessIdsListPosition = 0;
				}

				business.id = businessIdsList.get(businessIdsListPosition);
			}
		}

		// With no usable id there is nothing to load, so the fragment is taken off the back stack.
		if (Utils.isEmpty(business.id)) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_business, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		businessView = view.findViewById(R.id.business_view);
		progressBar = view.findViewById(R.id.progress_bar);

		view.findViewById(R.id.button_buynow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						businessBuyNow();
					}
				});

		view.findViewById(R.id.button_bid).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						businessBid();
					}
				});

		view.findViewById(R.id.button_feedback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the reputation_id written by showTopInfo; an empty tag
						// means there is nothing to rate.
						String reputationId = (String) v.getTag();

						if (reputationId.length() != 0) {
							giveFeedback(reputationId);
						}
					}
				});

		view.findViewById(R.id.button_bid_higher).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						businessBid();
					}
				});

		view.findViewById(R.id.show_payment_shipping).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPaymentShipping();
					}
				});

		view.findViewById(R.id.show_description).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDescription();
					}
				});

		view.findViewById(R.id.show_attributes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAttributes();
					}
				});

		view.findViewById(R.id.show_seller).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSeller();
					}
				});

		businessPrevButton = view.findViewById(R.id.business_prev);
		businessPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousBusiness();
			}
		});

		businessNextButton = view.findViewById(R.id.business_next);
		businessNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextBusiness();
			}
		});

		view.findViewById(R.id.button_share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareBusiness();
					}
				});

		view.findViewById(R.id.button_watch).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleWatchBusiness();
					}
				});

		view.findViewById(R.id.button_business_contact_seller)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contactSeller();
					}
				});

		view.findViewById(R.id.button_business_report_business)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reportBusiness();
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start, so returning from the buy, bid or watch screens shows fresh
		// data.
		loadBusiness();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stopping cancels any pending request, so a late reply is not applied to a stopped
		// fragment.
		if (loadBusinessTask != null) {
			loadBusinessTask.cancel(true);
		}

		if (watchBusinessTask != null) {
			watchBusinessTask.cancel(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Drops items already in the menu before adding this page's actions.
		menu.clear();
		menuInflater.inflate(R.menu.menu_business_actions, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The star shows the watch state of the loaded business. showBusiness invalidates the
		// menu, so this runs again after each load.
		if (menu.findItem(R.id.action_business_watch) != null) {
			menu.findItem(R.id.action_business_watch).setIcon(
					business.isWatched ? R.drawable.star_1 : R.drawable.star_0);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.action_business_contact_seller:
			contactSeller();
			break;
		case R.id.action_business_report_business:
			reportBusiness();
			break;
		case R.id.action_business_share:
			shareBusiness();
			break;
		case R.id.action_business_watch:
			toggleWatchBusiness();
			break;
		default:
			// Items not handled here go to the base class, and its answer is returned.
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void updatePeerNavigation() {
		// Example with 3 ids: at position 0 only Next shows; at 2 only Previous shows. With a
		// single id, -1 < -1 is false, so both stay hidden.
		businessPrevButton
				.setVisibility(((businessIdsListPosition > 0) ? View.VISIBLE
						: View.GONE));
		businessNextButton
				.setVisibility(((businessIdsListPosition < (businessIdsList
						.size() - 1)) ? View.VISIBLE : View.GONE));
	}

	private void showPreviousBusiness() {
		if (businessIdsListPosition > 0) {
			businessIdsListPosition--;
			// A fresh Business holds only the new id, so no flags from the previous listing, such
			// as isWatched, carry over into the reload.
			business = new Business();
			business.id = businessIdsList.get(businessIdsListPosition);
			loadBusiness();
		}
	}

	private void showNextBusiness() {
		if (businessIdsListPosition < (businessIdsList.size() - 1)) {
			businessIdsListPosition++;
			business = new Business();
			business.id = businessIdsList.get(businessIdsListPosition);
			loadBusiness();
		}
	}

	/*
	 * ASYNC TASK CALLBACKS
	 */
	private Callback loadBusinessCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// A positive value is an error message code, which is shown instead of parsing the
			// result. An empty result with no error changes nothing, so the progress bar stays up.
			if (errorMessage > 0) {
				showErrorMessage(errorMessage, null);
			} else if (!Utils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);

					// A "failed" status with a reason object shows that reason's "pt" text, or a
					// default string, as a toast and leaves the page. A "failed" status with no
					// reason object is parsed as a business.
					if (obj.optString("status", "").toString().equals("failed")
							&& (obj.optJSONObject("reason") != null)) {
						finishMessage(obj
								.optJSONObject("reason")
								.optString("pt",
										getString(R.string.unable_to_see_business))
								.toString());
					} else {
						// Replaces the model before the view is filled, so the menu and buttons
						// read the new data.
						business = new Business(obj, true);
						// The top panel is shown only when show_top_info is 1.
						showTopInfo(obj.optJSONObject("top_info"),
								(obj.optInt("show_top_info", 0) == 1));
						showBusiness();
					}
				} catch (JSONException e) {
					// Malformed JSON is logged and reported; the progress bar stays up.
					e.printStackTrace();
					showErrorMessage(R.string.unable_to_read_business_data, null);
				}
			}
		}
	};

	private Callback watchBusinessCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// Same error handling as the load callback. A malformed reply is only logged, and the
			// page is not reloaded.
			if (errorMessage > 0) {
				showErrorMessage(errorMessage, null);
			} else if (!Utils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);

					// A message appears only if the reason has text for the current language. Its
					// OK button then reloads the page; without a message the page reloads at once.
					if ((obj != null) && obj.has("reason")
							&& (obj.optJSONObject("reason") != null)
							&& obj.optJSONObject("reason").has(Utils.getLang())) {
						showMessage(obj.optJSONObject("reason")
								.optString(Utils.getLang(), "").toString());
					} else {
						loadBusiness();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void loadBusiness() {
		progressBar.setVisibility(View.VISIBLE);
		businessView.setVisibility(View.GONE);

		// Parameters go as alternating name and value strings: action=item, the id, and c with the
		// user key.
		loadBusinessTask = new GetJSONResults(getActivity(), false,
				loadBusinessCallback);
		loadBusinessTask.execute(new String[] { "action", "item", BUSINESS_ID,
				business.id, "c", user.key });
	}

	private void showBusiness() {
		updatePeerNavigation();
		showBusinessGallery();

		View rootView = getView();

		((TextView) rootView.findViewById(R.id.title)).setText(business.title);

		// Buy Now needs a buy-now listing that is active and has at least one item. The bid button
		// below follows the same rule for auctions.
		rootView.findViewById(R.id.row_price_buynow).setVisibility(
				business.isBuyNow ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.button_buynow).setVisibility(
				((business.isBuyNow && business.isActive && (business.quantity > 0)) ? View.VISIBLE
						: View.GONE));

		if (business.isBuyNow) {
			((TextView) rootView.findViewById(R.id.price_buynow))
					.setText(Utils.numberToCurrency(getActivity(),
							business.priceBuyout));
		}

		rootView.findViewById(R.id.row_price_bid).setVisibility(
				business.isAuction ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.row_bids).setVisibility(
				business.isAuction ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.button_bid)
				.setVisibility(
						((business.isAuction && business.isActive && (business.quantity > 0)) ? View.VISIBLE
								: View.GONE));

		// The price shown is the highest bid once bids exist, else the starting price. For
		// example, bids = 0 shows priceBidStart.
		if (business.isAuction) {
			((TextView) rootView.findViewById(R.id.price_bid))
					.setText(Utils
							.numberToCurrency(
									getActivity(),
									((business.bids > 0) ? business.priceBidMax
											: business.priceBidStart)));
			((TextView) rootView.findViewById(R.id.bids)).setText(String
					.valueOf(business.bids));
		}

		((TextView) rootView.findViewById(R.id.status))
				.setText(business.status);

		// The quantity row appears only for more than one item, so a quantity of 0 or 1 hides it.
		rootView.findViewById(R.id.row_quantity).setVisibility(
				(business.quantity > 1) ? View.VISIBLE : View.GONE);
		if (business.quantity > 1) {
			((TextView) rootView.findViewById(R.id.quantity))
					.setText(business.quantityLabel);
		}

		rootView.findViewById(R.id.business_closed_info).setVisibility(
				business.isActive ? View.GONE : View.VISIBLE);

		// The time-left row is hidden only for an active listing that is not an auction. Closed
		// listings and all auctions show it.
		rootView.findViewById(R.id.row_time_left).setVisibility(
				(!business.isAuction && business.isActive) ? View.GONE
						: View.VISIBLE);
		((TextView) rootView.findViewById(R.id.time_left)).setText(String
				.valueOf(business.timeLeft));

		((TextView) rootView.findViewById(R.id.business_id))
				.setText(business.id);

		((TextView) rootView.findViewById(R.id.shipping_costs))
				.setText(((business.shippingFree) ? getString(R.string.shipping_costs_free)
						: Utils.numberToCurrency(getActivity(),
								business.shippingValue))
						+ "\n" + business.shippingMethod);

		((TextView) rootView.findViewById(R.id.location)).setText(String
				.valueOf(business.shippingLocation));

		// attributes is a JSON array string; the button is hidden when that string is empty.
		rootView.findViewById(R.id.show_attributes).setVisibility(
				business.attributes.length() > 0 ? View.VISIBLE : View.GONE);

		((TextView) rootView.findViewById(R.id.seller_name))
				.setText(business.sellerName);

		((TextView) rootView.findViewById(R.id.seller_score))
				.setText("(" + business.sellerScore + ")");

		((ImageView) rootView.findViewById(R.id.seller_icon))
				.setImageResource(getResources().getIdentifier("user_rep_"
						+ business.sellerIcon, "drawable",
						getActivity().getPackageName()));

		((TextView) rootView.findViewById(R.id.info_cats_path))
				.setText(business.catPath);

		// Content is revealed only after every field is filled, replacing the progress bar shown
		// by loadBusiness.
		businessView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		// Rebuilds the menu so that onPrepareOptionsMenu sets the star from the new isWatched.
		ActivityCompat.invalidateOptionsMenu(getActivity());
		gaTracker.sendView(new String[] { pageTitle, business.id });
		// Every successful load, including reloads after a watch change, records the id as
		// recently viewed.
		db.addRecentViewed(business.id);
	}

	private void businessBuyNow() {
		Bundle extras = new Bundle();
		// The same "auction_id" key is used for the bid screen below.
		extras.putString("auction_id", business.id);

		Intent intent = new Intent(getActivity(), BusinessBuyNowActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void businessBid() {
		Bundle extras = new Bundle();
		extras.putString("auction_id", business.id);

		Intent intent = new Intent(getActivity(), BusinessBidActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void showPaymentShipping() {
		Intent intent = new Intent(getActivity(),
				PaymentShippingActivity.class);
		intent.putExtra("page_title", pageTitle);
		intent.putExtra("page_subtitle",
				getString(R.string.activity_payment_shipping_title));
		// The payment and shipping data go as loaded from the reply.
		intent.putExtra("payment", business.paymentMethodsObject);
		intent.putExtra("shipping", business.shippingConditions);
		startActivity(intent);
	}

	private void showDescription() {
		Intent intent = new Intent(getActivity(), WebActivity.class);
		intent.putExtra("page_title", pageTitle);
		intent.putExtra("page_subtitle", getString(R.string.description_title));
		intent.putExtra("web_data", business.description);
		intent.putExtra("allow_zoom", true);
		startActivity(intent);
	}

	private void showAttributes() {
		Bundle extras = new Bundle();
		extras.putString("json_array", business.attributes);

		Intent intent = new Intent(getActivity(), AttributesActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void showSeller() {
		Bundle args = new Bundle();
		args.putString("userid", business.sellerId);
		// Opens the seller page, keyed by the seller's user id.
		fragmentCallback.callFragment(new SellerFragment(), args, true);
	}

	private void finishMessage(String message) {
		// The message stays visible while the page leaves the back stack.
		Utils.showToastTop(message, getActivity(), Toast.LENGTH_LONG);
		getFragmentManager().popBackStack();
	}

	private void showBusinessGallery() {
		ViewPager businessGallery = (ViewPager) getView().findViewById(
				R.id.business_gallery);

		// The adapter gets both the medium and the large image lists. With no medium images, the
		// pager is emptied and hidden.
		if (business.imagesMedium.size() > 0) {
			GalleryPagerAdapter galleryAdapter = new GalleryPagerAdapter(
					getChildFragmentManager(), business.imagesMedium,
					business.imagesLarge);
			businessGallery.setAdapter(galleryAdapter);
			businessGallery.setVisibility(View.VISIBLE);
		} else {
			businessGallery.removeAllViews();
			businessGallery.setVisibility(View.GONE);
		}
	}

	private void showTopInfo(JSONObject obj, boolean showTopInfo) {
		View topInfo = getView().findViewById(R.id.top_info);
		// Hidden first, so the panel stays hidden when the flag is off, obj is null, or there is
		// no text for the current language.
		topInfo.setVisibility(View.GONE);

		if (showTopInfo && (obj != null)) {
			JSONObject messageInfo = obj.optJSONObject(Utils.getLang());

			if (messageInfo != null) {
				// "ok" gives green and "info" gives yellow. Any other status, including a missing
				// one (read as "error"), gives red.
				String topInfoStatus = obj.optString("status", "error");
				int topInfoColor = R.color.light_red;

				if (topInfoStatus.equals("ok")) {
					topInfoColor = R.color.light_green;
				} else if (topInfoStatus.equals("info")) {
					topInfoColor = R.color.light_yellow;
				}

				topInfo.setBackgroundResource(topInfoColor);
				((TextView) topInfo.findViewById(R.id.info_title))
						.setText(messageInfo.optString("msg", "").toString());

				TextView message = (TextView) topInfo
						.findViewById(R.id.info_message);
				message.setText(messageInfo.optString("msg2", "").toString());
				message.setVisibility(message.getText().toString().length() > 0 ? View.VISIBLE
						: View.GONE);

				TableLayout tableDetails = (TableLayout) topInfo
						.findViewById(R.id.table_details);
				tableDetails.setVisibility(View.GONE);
				// Cleared before rebuilding, so a reload does not duplicate rows.
				tableDetails.removeAllViews();
				if (!Utils.isEmpty(messageInfo.optJSONArray("details"))) {
					JSONArray detailsArr = messageInfo.optJSONArray("details");
					int l = detailsArr.length();

					// Each row is an array of label, value, an optional "bold" and an optional
					// "green" or "red". Example: ["Total","10","bold","green"] gives both cells
					// bold and dark green. Rows that are empty or not arrays are skipped.
					for (int i = 0; i < l; i++) {
						JSONArray rowData = detailsArr.optJSONArray(i);

						if (!Utils.isEmpty(rowData)) {
							boolean isBold = rowData.optString(2, "")
									.toString().equals("bold");
							boolean isGreen = rowData.optString(3, "")
									.toString().equals("green");
							boolean isRed = rowData.optString(3, "").toString()
									.equals("red");
							TableRow row = (TableRow) getActivity()
									.getLayoutInflater().inflate(
											R.layout.table_row, tableDetails,
											false);

							TextView label = (TextView) row
									.findViewById(R.id.label);
							label.setText(rowData.optString(0, "").toString());

							if (isBold) {
								label.setTypeface(null, Typeface.BOLD);
							}

							if (isGreen) {
								label.setTextColor(getResources().getColor(
										R.color.dark_green));
							} else if (isRed) {
								label.setTextColor(getResources().getColor(
										R.color.red));
							}

							TextView value = (TextView) row
									.findViewById(R.id.value);
							value.setText(rowData.optString(1, "").toString());

							if (isBold) {
								value.setTypeface(null, Typeface.BOLD);
							}

							if (isGreen) {
								value.setTextColor(getResources().getColor(
										R.color.dark_green));
							} else if (isRed) {
								value.setTextColor(getResources().getColor(
										R.color.red));
							}

							tableDetails.addView(row);
						}
					}

					tableDetails.setVisibility(View.VISIBLE);
				}

				topInfo.setVisibility(View.VISIBLE);
			}

			// The button flags are applied whenever the panel flag is set and obj exists, even
			// when the panel stays hidden for lack of text in the current language.
			boolean showFeedbackButton = ((obj.optInt("show_feedback_button",
					0) == 1) ? true : false);
			Button buttonFeedback = (Button) topInfo
					.findViewById(R.id.button_feedback);
			// The tag is read by the feedback click handler; an empty id there does nothing.
			buttonFeedback.setTag(obj.optString("reputation_id", "").toString());
			buttonFeedback.setVisibility(showFeedbackButton ? View.VISIBLE
					: View.GONE);

			boolean showBidButton = ((obj.optInt("show_bid_button", 0) == 1) ? true
					: false);
			Button buttonBid = (Button) topInfo
					.findViewById(R.id.button_bid_higher);
			buttonBid.setVisibility(showBidButton ? View.VISIBLE : View.GONE);
		}
	}

	private void giveFeedback(String reputationId) {
		Intent intent = new Intent(getActivity(), GiveFeedbackActivity.class);
		intent.putExtra("reputation_id", reputationId);
		startActivity(intent);
	}

	private void showMessage(String message) {
		MessageDialog dialog = new MessageDialog(getActivity(), message);
		// The watch callback calls this only when the reply has a reason text for the current
		// language.
		dialog.setTitle(R.string.business_watch);
		dialog.setButtonOK(R.string.button_continue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						loadBusiness();
					}
				});
		dialog.show();
	}

	private void shareBusiness() {
		if (!Utils.isEmpty(business.id)) {
			gaTracker.sendEvent("share business", "1");

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The shared text is the site URL followed by the business id.
			intent.putExtra(Intent.EXTRA_TEXT, Constants.SITE_URL
					+ business.id);
			startActivity(Intent.createChooser(intent,
					getString(R.string.action_share)));
		}
	}

	private void contactSeller() {
		if ((business != null) && !Utils.isEmpty(business.id)) {
			// Unauthenticated users are sent to log in instead. The report action below does the
			// same.
			if (user.isAuthenticated()) {
				Intent intent = new Intent(getActivity(),
						SendMessageActivity.class);
				intent.putExtra("page_title",
						getString(R.string.screen_contact_seller_title));
				intent.putExtra("type", "ask_seller");
				intent.putExtra("auctionId", business.id);
				startActivity(intent);
			} else {
				showLoginActivity();
			}
		}
	}

	private void reportBusiness() {
		if ((business != null) && !Utils.isEmpty(business.id)) {
			if (user.isAuthenticated()) {
				Intent intent = new Intent(getActivity(),
						SendReportActivity.class);
				intent.putExtra("auctionId", business.id);
				intent.putExtra("auctionTitle", business.title);
				intent.putExtra("auctionUsername", business.sellerName);
				intent.putExtra("winnerId", business.winnerId);
				startActivity(intent);
			} else {
				showLoginActivity();
			}
		}
	}

	private void toggleWatchBusiness() {
		if (!user.isAuthenticated()) {
			showLoginActivity();
		} else {
			// The action is the opposite of the current watch state. The callback reloads the page
			// to pick up the new state.
			String action = (business.isWatched ? "delete_watch_item"
					: "add_watch_item");
			gaTracker.sendEvent("watch business", action);

			// Replaces any earlier watch task in the field; only this one is cancelled on stop.
			watchBusinessTask = new GetJSONResults(getActivity(), true,
					watchBusinessCallback, GetJSONResults.SMALL_BUFFER_SIZE);
			watchBusinessTask.execute(new String[] { "action", action, "auction_id",
					business.id, "c", user.key });
		}
	}
}
