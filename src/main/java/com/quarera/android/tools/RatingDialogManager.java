/*
 * Builds and drives a rating dialog for one print order, and decides when such a dialog should be
 * offered. createRatingDialog fills the dialog and wires its controls. Star taps store a score and
 * call starClick, which collapses the order photo and relabels the dialog. Category taps flip four
 * flags and reveal the comment box through expendEditText. Submit copies score and comment onto
 * the order, hands them to sendOrderRatingsToServer and then routes by score. All dialog state is
 * held in static fields, so createRatingDialog resets it, and only one dialog's choices can be
 * held at a time.
 */
package com.quarera.android.tools;

import android.animation.Animator;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Flavor;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class RatingDialogManager
{
	/**
	 * Chosen star count from 1 to 5, or 0 before any star is tapped. The star listeners write it,
	 * submit reads it, and the background sender reads it again when its task runs, not when it is
	 * queued.
	 */
	private static int note;
	/**
	 * Comment text, captured only at submit and read later by the background task in
	 * sendOrderRatingsToServer.
	 */
	private static String feedback;

	/**
	 * Category toggles, reset for each new dialog. They change only the chip styling and are
	 * reported to analytics at submit; they are not sent to the server.
	 */
	private static boolean prints_selected;
	private static boolean order_selected;
	private static boolean service_selected;
	private static boolean other_selected;

	/**
	 * Returns the built dialog without showing it. The order must have at least one print item,
	 * because the first one supplies the header photo.
	 */
	public static MaterialDialog createRatingDialog(final Activity context, final PrintOrderMulti order)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.view_ratingdialog, null);

		builder.customView(dialogView,false);

		builder.positiveText("SUBMIT");
		// With auto-dismiss off, tapping SUBMIT does not close the dialog by itself; the submit
		// listener below decides when to dismiss.
		builder.autoDismiss(false);

		// The dialog must be built before any findViewById call on it, so every lookup below comes
		// after this line.
		final MaterialDialog dialog = builder.build();

		// These statics outlive earlier dialogs, so they are cleared here; otherwise an earlier
		// dialog's toggles and comment would leak into this one.
		prints_selected = false;
		order_selected = false;
		service_selected = false;
		other_selected = false;
		feedback = "";

		// Submit stays disabled until starClick enables it, so a rating of 0 can never be
		// submitted.
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

		final TextView time = (TextView) dialog.findViewById(R.id.rating_time_text);
		time.setText(getTimeText(order.getDateCreation()));

		final ImageView orderPhoto = (ImageView)dialog.findViewById(R.id.order_photo);
		final CircleImageView storeImageView = (CircleImageView)dialog.findViewById(R.id.rating_store_img);

		// The logo is chosen in a callback that may arrive later. It falls back to the launcher
		// icon when no store is found, uses the black-dot logo when isDuane() is true, and the
		// red-dot logo for any other store.
		Stores.getStore(order.getStoreId(), new Utils.Callback<PrintStore>() {
			@Override
			public void onResult(PrintStore store)
			{
				int imgResId = R.mipmap.ic_launcher;

				if(store != null)
				{
					if(store.isDuane())
					{
						imgResId = R.drawable.ratingdialog_duanereadelogo_blackdot;
					}
					else
					{
						imgResId = R.drawable.all_walgreenslogo_reddot;
					}
				}

				storeImageView.setImageResource(imgResId);
			}
		});


		TextView cost = (TextView) dialog.findViewById(R.id.rating_cost);
		// Shows the discounted total when one is set, otherwise the total computed by Flavor;
		// shipping-app builds add shipping. For example, a discounted total of 12.50 plus 3.99
		// shipping displays 16.49.
		double total = order.getDiscountedTotal() != null ? order.getDiscountedTotal() : Flavor.getOrderTotal(order);

		if(Flavor.isShippingApp())
		{
			total += order.getShippingCost();
		}

		cost.setText(ToolString.getCurrencyPrice(order.getCountry(), total));

		// The photo spans the full screen width at a scaled height of 180. starClick uses the same
		// 180 to size its fake scroll, so the two values must stay in step.
		int w = SizeManager.getScreenSize().x;
		int h = SizeManager.getScaledSize(180);

		// Only the first print item is shown; get(0) throws on an order with no print items.
		ImageLoaderManager.loadRatingDialogPhoto(orderPhoto, (Thumbable) order.getPrintItems().get(0), w, h);

		note = 0;

		// Each star listener sets note to its own position before calling starClick, which then
		// fills that many stars.
		dialog.findViewById(R.id.rating_star_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				note = 1;
				starClick(dialog, note);
			}
		});

		dialog.findViewById(R.id.rating_star_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				note = 2;
				starClick(dialog, note);
			}
		});

		dialog.findViewById(R.id.rating_star_3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				note = 3;
				starClick(dialog, note);
			}
		});

		dialog.findViewById(R.id.rating_star_4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				note = 4;
				starClick(dialog, note);
			}
		});

		dialog.findViewById(R.id.rating_star_5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				note = 5;
				starClick(dialog, note);
			}
		});

		// On its first tap, any category reveals the comment box. Each tap flips this flag and
		// swaps between a red filled chip with white text and an outlined chip with gray text.
		dialog.findViewById(R.id.rating_cat_prints_tv).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expendEditText(dialog);

				prints_selected = !prints_selected;

				int bg_graphic = prints_selected ? R.drawable.ratingdialog_roundedrectanglebackground_red : R.drawable.ratingdialog_roundedrectanglebackgroundstroke;
				int color_id = prints_selected ? R.color.white : R.color.graymidlite;

				// The event label carries the new state, for example CatClicked=PRINTS_true after
				// the first tap.
				Analytics.trackOrderRatingDialogUsage("CatClicked=PRINTS_" + prints_selected);
				dialog.findViewById(R.id.rating_cat_prints_tv).setBackgroundResource(bg_graphic);
				((TextView) dialog.findViewById(R.id.rating_cat_prints_tv)).setTextColor(ContextCompat.getColor(context, color_id));
			}
		});

		dialog.findViewById(R.id.rating_cat_order_tv).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expendEditText(dialog);

				order_selected = !order_selected;

				int bg_graphic = order_selected ? R.drawable.ratingdialog_roundedrectanglebackground_red : R.drawable.ratingdialog_roundedrectanglebackgroundstroke;
				int color_id = order_selected ? R.color.white : R.color.graymidlite;

				Analytics.trackOrderRatingDialogUsage("CatClicked=ORDER_" + order_selected);
				dialog.findViewById(R.id.rating_cat_order_tv).setBackgroundResource(bg_graphic);
				((TextView) dialog.findViewById(R.id.rating_cat_order_tv)).setTextColor(ContextCompat.getColor(context, color_id));
			}
		});

		dialog.findViewById(R.id.rating_cat_service_tv).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expendEditText(dialog);

				service_selected = !service_selected;

				int bg_graphic = service_selected ? R.drawable.ratingdialog_roundedrectanglebackground_red : R.drawable.ratingdialog_roundedrectanglebackgroundstroke;
				int color_id = service_selected ? R.color.white : R.color.graymidlite;

				Analytics.trackOrderRatingDialogUsage("CatClicked=SERVICE_" + service_selected);
				dialog.findViewById(R.id.rating_cat_service_tv).setBackgroundResource(bg_graphic);
				((TextView) dialog.findViewById(R.id.rating_cat_service_tv)).setTextColor(ContextCompat.getColor(context, color_id));
			}
		});

		dialog.findViewById(R.id.rating_cat_other_tv).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				expendEditText(dialog);

				other_selected = !other_selected;

				int bg_graphic = other_selected ? R.drawable.ratingdialog_roundedrectanglebackground_red : R.drawable.ratingdialog_roundedrectanglebackgroundstroke;
				int color_id = other_selected ? R.color.white : R.color.graymidlite;

				Analytics.trackOrderRatingDialogUsage("CatClicked=OTHER_" + other_selected);
				dialog.findViewById(R.id.rating_cat_other_tv).setBackgroundResource(bg_graphic);
				((TextView) dialog.findViewById(R.id.rating_cat_other_tv)).setTextColor(ContextCompat.getColor(context, color_id));
			}
		});
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		
		// Submit Rating
		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.trackOrderRatingDialogUsage("Submit");

				final EditText feedbackTextView = (EditText) dialog.findViewById(R.id.rating_comments);
				feedback = feedbackTextView.getText().toString();

				// The order object is updated locally before the background send, so the UI sees
				// the rating even before the server answers.
				order.setRating(note);
				order.setRatingComment(feedback);
				sendOrderRatingsToServer(order);

				// reset rating date
				SharedPreferencesManager.setRatingDate();

				// The four category flags are reported here only, in the order order, prints,
				// service, other.
				Analytics.trackOrderRating(order, order_selected, prints_selected, service_selected, other_selected);
				
				// The score decides the follow-up. A score of 5 or more opens the five-star
				// dialog, exactly 4 opens the invite dialog with 4, and 1 to 3 shows a thanks
				// toast. The dismiss after this chain runs for every score.
				if (note >= 5)
				{
					DialogManager.show5StarsExperienceDialog(context);
				}
				else if (note == 4)
				{
					DialogManager.showInviteFriendsDialog(context, 4);
				}
				else
				{
					dialog.dismiss();
					ToastManager.toast(R.string.rating_dialog_thanks_message);
				}

				dialog.dismiss();
			}
		});

		// Notifications are cleared when the dialog is built, not when it is shown.
		QuareraNotificationManager.clear();

		return dialog;
	}

	/**
	 * Queues one background task. It sends an ADD action for the rating field and one for the
	 * comment field, both keyed by the order id, in a single doActions call. It then refreshes
	 * that order and logs completion.
	 */
	private static void sendOrderRatingsToServer(final PrintOrderMulti order)
	{
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<Action> actions = new ArrayList<Action>();

				actions.add(new Action(Action.TYPE.ADD, note, PrintOrderMulti.class, PrintOrderMulti.FIELD.rating, order.getId()));
				actions.add(new Action(Action.TYPE.ADD, feedback, PrintOrderMulti.class, PrintOrderMulti.FIELD.ratingComment, order.getId()));

				RPC.getRpcService().doActions(JCLASS.PrintOrderMulti, actions);
				// Reloads the order after the server call, so the local copy matches what the
				// server stored.
				Orders.refreshOrder(order.getId(), false);

				Analytics.trackOrderRatingDialogUsage("SendToServerFinished");
			}
		});
	}

	/**
	 * Maps the time since d to a phrase, using truncating integer division on elapsed seconds and
	 * minutes. For example, 90 s gives A minute ago, 179 min gives 2 hours ago, 4320 min gives 3
	 * days ago, 45 days gives Last month, and 100 days gives 144000 / 43200 = 3 months ago. A date
	 * in the future yields a negative difference, which falls into Just now.
	 */
	private static String getTimeText(Date d)
	{
		int MIN_SEC = 60;
		int HOUR_MIN = 60;
		int DAY_MIN = 60 * 24;

		String s = "";

		Date now = new Date();
		long diff = now.getTime() - d.getTime();
		long diff_sec = diff / 1000;
		long diff_min = diff_sec / 60;

		if (diff_sec < 5)
		{
			s = "Just now";
		}
		else if (diff_sec < MIN_SEC)
		{
			s = diff_sec + " seconds ago";
		}
		else if (diff_sec < MIN_SEC * 2)
		{
			s = "A minute ago";
		}
		else if (diff_min < HOUR_MIN)
		{
			s = diff_min + " minutes ago";
		}
		else if (diff_min < HOUR_MIN * 2)
		{
			s = "An hour ago";
		}
		else if (diff_min < DAY_MIN)// DAY
		{
			s = (diff_min / HOUR_MIN) + " hours ago";
		}
		else if (diff_min < DAY_MIN * 2)
		{
			s = "Yesterday";
		}
		else if (diff_min < DAY_MIN * 7)// WEEK
		{
			s = (diff_min / DAY_MIN) + " days ago";
		}
		else if (diff_min < DAY_MIN * 7 * 2)
		{
			s = "Last week";
		}
		else if (diff_min < DAY_MIN * 31)// MONTH
		{
			s = (diff_min / (DAY_MIN * 7)) + " weeks ago";
		}
		else if (diff_min < DAY_MIN * 61)
		{
			s = "Last month";
		}
		else if (diff_min < DAY_MIN * 365.25)// YEAR
		{
			s = (diff_min / (DAY_MIN * 30)) + " months ago";
		}
		else if (diff_min < DAY_MIN * 731)
		{
			s = "Last year";
		}
		else
		{
			s = diff_min / (DAY_MIN * 365) + " years ago";
		}

		return s;
	}

	/**
	 * Reveals the comment box only while it is GONE, so only the first category tap animates it
	 * and later taps do nothing here.
	 */
	private static void expendEditText(MaterialDialog dialog)
	{
		EditText comments = (EditText) dialog.findViewById(R.id.rating_comments);

		// expand edittext
		if (comments.getVisibility() == View.GONE)
		{
			comments.setVisibility(View.VISIBLE);
			// A pivot of 0 makes the scale from 0 to 1 grow downward from the box's top edge.
			comments.setPivotY(0);
			comments.setScaleY(0);

			comments.animate().scaleY(1);

		}
	}

	/**
	 * Enables submit, paints the stars and sets the title and question for the given score. On the
	 * first star tap it also collapses the photo and fades in the category row.
	 */
	private static void starClick(final MaterialDialog dialog, final int note)
	{
		Analytics.trackOrderRatingDialogUsage("StarClicked=" + note);

		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);

		final ImageView orderPhoto = (ImageView)dialog.findViewById(R.id.order_photo);

		final TextView question = (TextView) dialog.findViewById(R.id.rating_question);
		final LinearLayout prints_cats = (LinearLayout) dialog.findViewById(R.id.rating_cat_ll);

		// The photo is set to GONE when its collapse ends, so this animation runs only on the
		// first star tap.
		if (orderPhoto.getVisibility() == View.VISIBLE)
		{
			final View scrollUpView = (View)dialog.findViewById(R.id.scroll_up_view);
			final int orderImageHeight = SizeManager.getScaledSize(180);

			orderPhoto.setPivotY(0);
			// The photo shrinks from its top while the content view slides up by the photo height
			// and the store logo slides to the horizontal centre. Together these imitate a scroll.
			orderPhoto.animate().scaleY(0).setListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					//fake scroll
					final View storeImageView = dialog.findViewById(R.id.rating_store_img);

					scrollUpView.animate().translationY(-orderImageHeight).start();
					// Centres the logo within the content view. For example, a width of 600 and a
					// logo width of 100 give an x of 250.
					int storeNewX = (scrollUpView.getWidth()/2) - (storeImageView.getWidth()/2);
					storeImageView.animate().x(storeNewX).start();
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					orderPhoto.setVisibility(View.GONE);

					// Removing the photo from the layout already shifts the content up by its
					// height, so the slide is undone instantly to avoid moving the content twice.
					scrollUpView.animate().translationY(0f).setDuration(0).start();

					prints_cats.setVisibility(View.VISIBLE);

					prints_cats.setAlpha(0);
					prints_cats.animate().alpha(1).start();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			}).start();
		}

		TextView title = (TextView) dialog.findViewById(R.id.rating_title);

		List<ImageView> stars = new ArrayList<ImageView>();

		stars.add((ImageView) dialog.findViewById(R.id.rating_star_1));
		stars.add((ImageView) dialog.findViewById(R.id.rating_star_2));
		stars.add((ImageView) dialog.findViewById(R.id.rating_star_3));
		stars.add((ImageView) dialog.findViewById(R.id.rating_star_4));
		stars.add((ImageView) dialog.findViewById(R.id.rating_star_5));

		// Stars with an index below note are shown as selected; a note of 3 selects indexes 0, 1
		// and 2.
		for (int i = 0; i < stars.size(); i++)
		{
			if (i < note)
			{
				((ImageView) stars.get(i)).setImageResource(R.drawable.ratingdialog_gradeselected);
			}
			else
			{
				((ImageView) stars.get(i)).setImageResource(R.drawable.ratingdialog_gradenotselected);
			}
		}

		// Scores 1 to 3 share the same question, and any other value leaves the texts unchanged.
		switch (note)
		{
			case 1:
				title.setText("Terrible");
				question.setText("What went wrong?");
				break;
			case 2:
				title.setText("Bad");
				question.setText("What went wrong?");
				break;
			case 3:
				title.setText("OK");
				question.setText("What went wrong?");
				break;
			case 4:
				title.setText("Good");
				question.setText("What could be better?");
				break;
			case 5:
				title.setText("Excellent");
				question.setText("What went well?");
				break;
			default:
				break;
		}
	}

	//compute and show the rating dialog if needed
	public static boolean computeAndShowDialog(final Activity activity, List<PrintOrderMulti> myOrders)
	{
		// Returns false without scanning when there are no orders or when SharedPreferencesManager
		// reports a rating within the last ten minutes.
		if(myOrders.isEmpty() || SharedPreferencesManager.hasRatedLastTenMinutes())
			return false;
		
		//will try to show rating from last to first order
		for (int i = myOrders.size() - 1; i >= 0; i--)
		{
			final PrintOrderMulti orderRating = myOrders.get(i);
			
			// An order qualifies when its app version code is at least
			// Flavor.orderRatingFirstVersion(), it has no rating, it has a paid date, and
			// DateManager.isPastSevenDays accepts that date. The first qualifying order, scanning
			// from the end of the list, is the one used.
			if(orderRating.getAppVersionCode() >= Flavor.orderRatingFirstVersion() && orderRating.getRating() == null
				&& orderRating.getDatePaid() != null && DateManager.isPastSevenDays(orderRating.getDatePaid()))
			{
				// Showing is posted to the UI thread so this method can be called off it. It
				// returns true at once, without waiting for the dialog to appear.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						DialogManager.showRatingDiaglog(activity, orderRating);
					}
				});
				
				return true;
			}
		}
		
		return false;
	}
}
