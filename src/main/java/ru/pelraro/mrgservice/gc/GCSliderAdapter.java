/*
 * Shows the entries of a GCDataModel as cards in a RecyclerView slider, scaling each card so it
 * fills the list's cross axis. onCreateViewHolder works out one scale factor per holder from the
 * parent size and the layout's own pixel sizes, then resizes the card and its child views by that
 * factor; it also caches colors, resources and context in fields that onBindViewHolder reads
 * later. onBindViewHolder takes bitmaps from the model, asks the model to load any that are
 * missing, and hides the card until everything it needs is present. A tap passes the holder's
 * adapter position to the supplied listener.
 */
package ru.pelraro.mrgservice.gc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.gc.data.GCDataModel;
import ru.pelraro.mrgservice.gc.utils.GCStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {

	private final OnItemClickListener listener;
	private final int margin;
	private final GCDataModel model;

	/**
	 * View-type codes returned by getItemViewType and compared in onCreateViewHolder to pick the
	 * edge margins.
	 */
	private final int FIRST_ITEM = 0;
	private final int LAST_ITEM = 1;
	private final int DEFAULT_ITEM = 2;

	/**
	 * These are overwritten on every onCreateViewHolder call and read by onBindViewHolder, so
	 * binding relies on at least one holder having been created.
	 */
	private Resources resources;
	private Context context;
	private int midnightBlue;
	private int shinyBlue;

	public GCSliderAdapter(GCDataModel model, OnItemClickListener listener, int defaultMargin) {
		this.model = model;
		this.listener = listener;
		this.margin = defaultMargin;
	}

	/**
	 * All scaling happens here, not in onBindViewHolder, so a recycled holder is scaled once and
	 * the factor is not applied again on every rebind.
	 */
	@NonNull
	@Override
	public GCSliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
		// The cast assumes the parent is a RecyclerView that already has a layout manager; its
		// scroll direction decides which axis the card must fill.
		RecyclerView recyclerView = (RecyclerView) parent;
		boolean horizontal = recyclerView.getLayoutManager().canScrollHorizontally();

		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View rootView = inflater.inflate(R.layout.gcslider_item, parent, false);
		GCSliderViewHolder viewHolder = new GCSliderViewHolder(rootView, listener);

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();

		// Vertical list: the card's width fills the parent minus both side margins. For example, a
		// width of 1080, a margin of 20 and a layout width of 520 give diff = 1040 / 520 = 2.0, so
		// the card's width and height both double.
		if (!horizontal) {
			viewHolder.diff = (parentWidth - (margin  * 2)) / (float) params.width;

			params.width = (int) (params.width * viewHolder.diff);
			params.height = (int) (params.height * viewHolder.diff);


			// The first card gets a top margin of half the leftover height, so it sits centred
			// when the list is at its start; the last card does the same at the bottom.
			if (viewType == FIRST_ITEM) {
				params.topMargin = (parentHeight - params.height) / 2;
				params.bottomMargin = margin;
			} else if (viewType == LAST_ITEM) {
				params.topMargin = margin;
				params.bottomMargin = (parentHeight - params.height) / 2;
			} else {
				params.topMargin = margin;
				params.bottomMargin = margin;
			}
			params.leftMargin = margin;
			params.rightMargin = margin;

		} else {
			// Horizontal list: the same calculation runs on the height axis, and the start and end
			// cards are centred horizontally instead.
			viewHolder.diff = (parentHeight - (margin  * 2)) / (float) params.height;

			params.width = (int) (params.width * viewHolder.diff);
			params.height = (int) (params.height * viewHolder.diff);

			if (viewType == FIRST_ITEM) {
				params.leftMargin = (parentWidth - params.width) / 2;
				params.rightMargin = margin;
			} else if (viewType == LAST_ITEM) {
				params.leftMargin = margin;
				params.rightMargin = (parentWidth - params.width) / 2;

			} else {
				params.leftMargin = margin;
				params.rightMargin = margin;
			}
			params.topMargin = margin;
			params.bottomMargin = margin;
		}
		rootView.setLayoutParams(params);


		// Each child's size, margins and text are multiplied by the same diff so the card keeps
		// its proportions; top and bottom padding are left unscaled.
		RelativeLayout.LayoutParams gameDescriptionParam;

		gameDescriptionParam = (RelativeLayout.LayoutParams) viewHolder.description.getLayoutParams();
		gameDescriptionParam.height = (int) (gameDescriptionParam.height * viewHolder.diff);
		viewHolder.description.setPadding((int) (viewHolder.description.getPaddingLeft() * viewHolder.diff),
				viewHolder.description.getPaddingTop(),(int) (viewHolder.description.getPaddingRight() * viewHolder.diff),
				viewHolder.description.getPaddingBottom());

		// getTextSize returns pixels, so the scaled size is set in COMPLEX_UNIT_PX so that density
		// is not applied a second time.
		float textSize = viewHolder.description.getTextSize();
		viewHolder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * viewHolder.diff));

		viewHolder.description.setLayoutParams(gameDescriptionParam);

		RelativeLayout.LayoutParams avatarParams;

		avatarParams = (RelativeLayout.LayoutParams) viewHolder.avatar.getLayoutParams();
		avatarParams.height = (int) (avatarParams.height * viewHolder.diff);
		avatarParams.width = (int) (avatarParams.width * viewHolder.diff);
		avatarParams.leftMargin = (int) (avatarParams.leftMargin * viewHolder.diff);
		avatarParams.topMargin = (int) (avatarParams.topMargin * viewHolder.diff);

		viewHolder.avatar.setLayoutParams(avatarParams);

		RelativeLayout.LayoutParams ratingParams;

		ratingParams = (RelativeLayout.LayoutParams) viewHolder.ratingBar.getLayoutParams();
		ratingParams.leftMargin = (int) (ratingParams.leftMargin * viewHolder.diff);
		viewHolder.ratingBar.setLayoutParams(ratingParams);

		RelativeLayout.LayoutParams gameTitleParams;

		gameTitleParams = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
		gameTitleParams.leftMargin = (int) (gameTitleParams.leftMargin * viewHolder.diff);
		gameTitleParams.topMargin = (int) (gameTitleParams.topMargin * viewHolder.diff);
		viewHolder.title.setLayoutParams(gameTitleParams);

		float gameTitleTextSize = viewHolder.title.getTextSize();
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameTitleTextSize * viewHolder.diff);

		RelativeLayout.LayoutParams bonusButtonParams;

		bonusButtonParams = (RelativeLayout.LayoutParams) viewHolder.button.getLayoutParams();
		bonusButtonParams.height = (int) (bonusButtonParams.height * viewHolder.diff);
		bonusButtonParams.width = (int) (bonusButtonParams.width * viewHolder.diff);
		bonusButtonParams.bottomMargin = (int) (bonusButtonParams.bottomMargin * viewHolder.diff);

		float buttonTextSize = viewHolder.button.getTextSize();
		viewHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize * viewHolder.diff);
		viewHolder.button.setLayoutParams(bonusButtonParams);


		RelativeLayout.LayoutParams gameStatusParams;

		gameStatusParams = (RelativeLayout.LayoutParams) viewHolder.gameStatus.getLayoutParams();
		gameStatusParams.height = (int) (gameStatusParams.height * viewHolder.diff);
		gameStatusParams.topMargin = (int) (gameStatusParams.topMargin * viewHolder.diff);
		viewHolder.gameStatus.setLayoutParams(gameStatusParams);

		RelativeLayout.LayoutParams endStatusParams;

		endStatusParams = (RelativeLayout.LayoutParams) viewHolder.statusEnd.getLayoutParams();
		endStatusParams.height = (int) (endStatusParams.height * viewHolder.diff);
		endStatusParams.width = (int) (endStatusParams.width * viewHolder.diff);
		endStatusParams.topMargin = (int) (endStatusParams.topMargin * viewHolder.diff);
		viewHolder.statusEnd.setLayoutParams(endStatusParams);

		float gameStatusTextSize = viewHolder.gameStatus.getTextSize();
		viewHolder.gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameStatusTextSize * viewHolder.diff);

		float gameRegisteredTextSize = viewHolder.registerTime.getTextSize();
		viewHolder.registerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameRegisteredTextSize * viewHolder.diff);

		float gameLastLogInTextSize = viewHolder.loginTime.getTextSize();
		viewHolder.loginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameLastLogInTextSize * viewHolder.diff);

		viewHolder.registerTime.setPadding((int) (viewHolder.registerTime.getPaddingLeft() * viewHolder.diff),
				viewHolder.registerTime.getPaddingTop(),(int) (viewHolder.registerTime.getPaddingRight() * viewHolder.diff),
				viewHolder.registerTime.getPaddingBottom());

		viewHolder.loginTime.setPadding((int) (viewHolder.loginTime.getPaddingLeft() * viewHolder.diff),
				viewHolder.loginTime.getPaddingTop(),(int) (viewHolder.loginTime.getPaddingRight() * viewHolder.diff),
				viewHolder.loginTime.getPaddingBottom());

		// The colors and context are taken from the parent so that binding can build spans without
		// a Context of its own.
		midnightBlue = parent.getContext().getResources().getColor(R.color.midnight_blue);
		shinyBlue = parent.getContext().getResources().getColor(R.color.shiny_blue);
		resources = parent.getContext().getResources();
		context = parent.getContext();

		return viewHolder;
	}

	/**
	 * Starts with the item marked complete; each missing bitmap starts a load and clears the flag.
	 * For example, if the avatar is present but the background image is missing, loadImage runs
	 * and the card is set to GONE for this bind.
	 */
	@Override
	public void onBindViewHolder(@NonNull final GCSliderViewHolder holder, final int position) {
		Optional<Bitmap> optionalAvatar = model.getAvatarAtPosition(position);

		Optional<Bitmap> optionalImage = model.getImageAtPosition(position);

		Optional<Bitmap> optionalBonus = model.getBonusIconAtPosition(position);

		model.setCompleteLoaded(position,true);

		// The position is stored on the item view as a String tag.
		holder.itemView.setTag("" + position);

		if (optionalAvatar.isPresent()) {
			holder.avatar.setImageBitmap(optionalAvatar.get());
		} else {
			model.loadAvatar(position);
			model.setCompleteLoaded(position,false);
		}

		if (optionalImage.isPresent()) {
			holder.background.setImageBitmap(optionalImage.get());
		} else {
			model.loadImage(position);
			model.setCompleteLoaded(position,false);
		}

		// The bonus icon is loaded with the holder's scale factor so that it matches the scaled
		// button text; it is loaded only when the model says the item has one.
		if(model.hasBonusIcon(position) && !optionalBonus.isPresent()){
			model.loadBonusIconAtPosition(position,holder.diff);
			model.setCompleteLoaded(position,false);
		}

		if(model.isCompleteLoaded(position)) {
			holder.itemView.setVisibility(View.VISIBLE);
			// The stats block is hidden first so a recycled holder does not keep a previous item's
			// state; it is shown again only for registered items.
			holder.gameStat.setVisibility(View.GONE);
			holder.title.setText(model.getTitle(position));
			holder.description.setText(model.getDescription(position));
			holder.ratingBar.setRating(model.getRating(position));

			if (model.isRegistered(position)) {
				holder.gameStat.setVisibility(View.VISIBLE);
				holder.gameStatus.setText(resources.getString(R.string.installed_game));
				String registered = GCStringUtils.formatRegisterTime(model.getRegisteredTime(position),false,resources).trim();
				String lastActive = GCStringUtils.formatRegisterTime(model.getLastLoginTime(position),true,resources).trim();
				setTwoColorText(registered,shinyBlue,resources.getString(R.string.already_in_game),midnightBlue,holder.registerTime);
				setTwoColorText(lastActive,shinyBlue,resources.getString(R.string.last_login),midnightBlue,holder.loginTime);
			} else {
				holder.gameStatus.setText(resources.getString(R.string.new_game));

			}

			// An available bonus takes priority: the stats block is hidden even for a registered
			// item, and the bonus button is shown in its place.
			if (model.isBonusAvailable(position)) {
				holder.gameStat.setVisibility(View.GONE);
				holder.button.setVisibility(View.VISIBLE);
				String bonusText  = model.getBonusTitle(position);

				if(model.hasBonusIcon(position)){
					SpannableString ss = new SpannableString(bonusText);
					// Calling get relies on the check above, which marks the item incomplete
					// whenever an icon is expected but its bitmap is absent.
					ImageSpan span = new ImageSpan(context, optionalBonus.get());
					// The image span draws the icon over the characters from the start index up
					// to, but not including, the end index of the bonus title.
					ss.setSpan(span, model.getBonusIconStartPos(position), model.getBonusIconEndPos(position), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					holder.button.setText(ss);

				} else {
					holder.button.setText(bonusText);
				}
			} else {
				holder.button.setVisibility(View.GONE);
			}
		} else {
			holder.itemView.setVisibility(View.GONE);
		}


	}

	/**
	 * Joins the two strings with a newline and colours each part. For example, "2 days" and "in
	 * game" give one span over 0–6 and a second over 6 to the end, so the newline falls inside the
	 * second colour.
	 */
	private void setTwoColorText(String wordFirst, int colorWordFirst, String wordSecond, int colorWordSecond, TextView textView) {
		String text = wordFirst + "\n" + wordSecond;

	    Spannable wordtoSpan = new SpannableString(text);

	    wordtoSpan.setSpan(new ForegroundColorSpan(colorWordFirst), 0, wordFirst.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    wordtoSpan.setSpan(new ForegroundColorSpan(colorWordSecond), wordFirst.length(), (text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	    textView.setText(wordtoSpan);
	}

	@Override
	public int getItemCount() {
		return model.getItemsCount();
	}

	/**
	 * With a single item, position 0 is also the last position, but the first check wins, so only
	 * the leading centring margin is applied.
	 */
	@Override
	public int getItemViewType(int position) {
		return (position == 0) ? FIRST_ITEM :
				(position == getItemCount() - 1) ? LAST_ITEM : DEFAULT_ITEM;
	}

	/**
	 * Holds the card's child views plus diff, the scale factor set in onCreateViewHolder and
	 * reused in binding for the bonus icon size.
	 */
	static class GCSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		OnItemClickListener clickListener;
		ImageView background;
		ImageView avatar;
		TextView title;
		RatingBar ratingBar;
		TextView button;
		TextView description;
		TextView registerTime;
		TextView loginTime;
		View gameStat;
		TextView gameStatus;
		ImageView statusEnd;
		float diff;
		GCSliderViewHolder(View itemView, OnItemClickListener clickListener) {
			super(itemView);
			this.clickListener = clickListener;
			itemView.setOnClickListener(this);

			background = itemView.findViewById(R.id.background);
			avatar = itemView.findViewById(R.id.avatar);
			title = itemView.findViewById(R.id.game_title);
			ratingBar = itemView.findViewById(R.id.rating);
			button = itemView.findViewById(R.id.bonus_button);
			description = itemView.findViewById(R.id.game_description);
			registerTime = itemView.findViewById(R.id.game_registered);
			loginTime =  itemView.findViewById(R.id.game_last_login);
			gameStat = itemView.findViewById(R.id.game_stat);
			gameStatus = itemView.findViewById(R.id.game_status);
			statusEnd = itemView.findViewById(R.id.gc_end);
		}

		/**
		 * getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending, and that
		 * value is passed to the listener unchanged.
		 */
		@Override
		public void onClick(View v) {
			clickListener.onSliderItemClick(getAdapterPosition());
		}
	}

	/**
	 * Receives the adapter position of the card that was tapped.
	 */
	public interface OnItemClickListener {
		void onSliderItemClick(int position);
	}

}
