/*
 * Builds a real RecyclerView in a Robolectric activity around GCSliderAdapter and GCDataModel,
 * wired as ExampleActivity wires them. It checks card sizes and end margins from
 * onCreateViewHolder, then the bound card contents once their bitmaps load from file URLs, then
 * GCStringUtils' time wording. Bitmap loads run on GCDataModel's pool, so the test pumps the main
 * looper until the posted cache writes rebind the cards.
 */
package ru.pelraro.mrgservice.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.gc.data.GCDataModel;
import ru.pelraro.mrgservice.gc.utils.GCStringUtils;

@RunWith(RobolectricTestRunner.class)
public class GCSliderAdapterTest {
	private static final int MARGIN = 4;
	/**
	 * Adapter positions reported by the tap listener, in order.
	 */
	private final List<Integer> taps = new ArrayList<>();
	/**
	 * Replaced by each show call; card and shown read the latest slider.
	 */
	private RecyclerView slider;

	private GCSliderAdapter show(int orientation, int height, String games) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GCDataModel model = new GCDataModel(new JSONArray(games));
		GCSliderAdapter adapter = new GCSliderAdapter(model, taps::add, MARGIN);
		model.setOnPositionChangedListener(adapter::notifyItemChanged);
		slider = new RecyclerView(activity);
		slider.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
		// Without an item animator, a changed item is rebound in place rather than through
		// change-animation copies of its view.
		slider.setItemAnimator(null);
		slider.setAdapter(adapter);
		activity.setContentView(slider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		// Runs the queued layout so the slider has its size before cards are measured.
		shadowOf(Looper.getMainLooper()).idle();
		return adapter;
	}

	/**
	 * Builds a fresh holder and reads the layout params the adapter gave it; the tests read the
	 * first card from view type 0 and the last from 1.
	 */
	private RecyclerView.LayoutParams card(GCSliderAdapter adapter, int viewType) {
		return (RecyclerView.LayoutParams) adapter.onCreateViewHolder(slider, viewType).itemView.getLayoutParams();
	}

	@Test
	public void cardsAreScaledToTheCrossAxisAndTheEndsCentred() throws Exception {
		GCSliderAdapter adapter = show(RecyclerView.HORIZONTAL, 174, "[{},{}]");
		// The cross axis less both margins, over a 340-unit card height: (174 - 8) / 340 ≈ 0.488,
		// so a card about 166 high and (int)(260 * 0.488) = 126 wide.
		float diff = (174 - 2 * MARGIN) / 340f;
		RecyclerView.LayoutParams first = card(adapter, 0);
		assertEquals((int) (340 * diff), first.height);
		assertEquals((int) (260 * diff), first.width);
		// Half the free width goes before the first card and after the last, centring each end
		// card.
		assertEquals((slider.getWidth() - first.width) / 2, first.leftMargin);
		assertEquals((slider.getWidth() - first.width) / 2, card(adapter, 1).rightMargin);

		adapter = show(RecyclerView.VERTICAL, 400, "[{},{}]");
		first = card(adapter, 0);
		// Vertically, the width is the scaled side: it fills the slider's width less both margins.
		assertEquals((int) (260 * (slider.getWidth() - 2 * MARGIN) / 260f), first.width);
		// The top margin centres the first card within the 400 px height.
		assertEquals((400 - first.height) / 2, first.topMargin);
	}

	@Test
	public void cardsShowOnceTheirBitmapsAreLoadedAndReportTaps() throws Exception {
		// One 8x8 PNG in a temp file serves as avatar, image and bonus icon through its file: URI.
		File png = File.createTempFile("card", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// org.json's parser accepts single quotes, which keeps the JSON readable inside Java
		// strings.
		String art = "'avatar':'" + png.toURI() + "','image':'" + png.toURI() + "'";
		long now = System.currentTimeMillis() / 1000;
		// Alpha is registered 2 days ago with a login 3 hours ago; Beta is unregistered with a
		// bonus; the third game points at missing files, so its loads fail.
		GCSliderAdapter adapter = show(RecyclerView.HORIZONTAL, 120, "[{" + art + ",'title':'Alpha','description':'First','rating':4,"
				+ "'registered':true,'registered_time':" + (now - 2 * 86400) + ",'last_login_time':" + (now - 3 * 3600) + "},"
				+ "{" + art + ",'title':'Beta','bonus_available':true,'bonus_title':'Get 5 X','bonus_icon':'" + png.toURI()
				+ "','bonus_icon_start':6,'bonus_icon_end':7},{'avatar':'file:/no/such.png','image':'file:/no/such.png'}]");
		// Waits at most 250 rounds, about 5 s, for the first two cards to leave GONE; the test
		// expects a card to stay hidden until its bitmaps arrive.
		for (int i = 0; i < 250 && (shown(0).getVisibility() == View.GONE || shown(1).getVisibility() == View.GONE); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View alpha = shown(0);
		View beta = shown(1);
		assertEquals(View.VISIBLE, alpha.getVisibility());
		// The third game's loads fail and are only logged, so its card never shows.
		assertEquals(View.GONE, shown(2).getVisibility());

		assertEquals("Alpha", text(alpha, R.id.game_title));
		assertEquals("First", text(alpha, R.id.game_description));
		assertEquals(4f, ((RatingBar) alpha.findViewById(R.id.rating)).getRating(), 0);
		// A registered game reads "Installed"; the unregistered Beta reads "New" below.
		assertEquals("Installed", text(alpha, R.id.game_status));
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.game_stat).getVisibility());
		assertEquals(View.GONE, alpha.findViewById(R.id.bonus_button).getVisibility());
		// 2 * 86400 s back is 2880 minutes, 2 whole days by formatRegisterTime, with a label on a
		// second line.
		assertEquals("2 days\nin game", text(alpha, R.id.game_registered));
		assertEquals("3 hours ago\nlast login", text(alpha, R.id.game_last_login));
		Spanned registered = (Spanned) ((TextView) alpha.findViewById(R.id.game_registered)).getText();
		ForegroundColorSpan[] colours = registered.getSpans(0, registered.length(), ForegroundColorSpan.class);
		assertEquals(alpha.getResources().getColor(R.color.shiny_blue), colours[0].getForegroundColor());
		assertEquals(alpha.getResources().getColor(R.color.midnight_blue), colours[1].getForegroundColor());

		assertEquals("New", text(beta, R.id.game_status));
		TextView bonus = beta.findViewById(R.id.bonus_button);
		assertEquals(View.VISIBLE, bonus.getVisibility());
		assertEquals("Get 5 X", bonus.getText().toString());
		// bonus_icon_start 6 puts the image span at index 6 of "Get 5 X", covering the X.
		assertEquals(6, ((Spanned) bonus.getText()).getSpanStart(((Spanned) bonus.getText()).getSpans(0, 7, ImageSpan.class)[0]));

		beta.performClick();
		// The listener reports Beta's adapter position, 1.
		assertEquals(List.of(1), taps);
	}

	private View shown(int position) {
		// Throws NullPointerException if the position has no laid-out holder.
		return slider.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void registerTimeIsGivenInItsLargestWholeUnit() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		long now = System.currentTimeMillis() / 1000;
		// 61 s is 1 whole minute; the extra second is floored away.
		assertEquals("1 minute", GCStringUtils.formatRegisterTime(now - 61, false, resources));
		// 3599 s gives 59 minutes, still under the 60 needed for hours.
		assertEquals("59 minutes ago", GCStringUtils.formatRegisterTime(now - 3599, true, resources));
		assertEquals("3 hours", GCStringUtils.formatRegisterTime(now - 3 * 3600 - 5, false, resources));
		// 86399 s gives 1439 minutes, one short of a day, and 1439 / 60 = 23 hours.
		assertEquals("23 hours ago", GCStringUtils.formatRegisterTime(now - 86399, true, resources));
		assertEquals("2 days", GCStringUtils.formatRegisterTime(now - 2 * 86400, false, resources));
	}
}
