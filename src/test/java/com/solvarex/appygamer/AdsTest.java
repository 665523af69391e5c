/*
 * Tests the app's adverts under Robolectric: the interstitial after the splash, the banner and
 * native ad of a topic, a premium subscriber seeing none, each registered network's view, and the
 * capping settings. Helpers start screens and turn what an advert showed into a "|Class|text|"
 * string, and the assertions search that string for a network's view or text. freshProcess runs
 * before and after every test. It resets the static capping counters, the cached native ad and the
 * purchase state, so what one test shows or buys does not change the next.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ext.os.ParcelableReference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class AdsTest extends AppTest {

	/** A new process starts with no session, favourites, capping count or cached native ad, and the store's purchases. */
	@Before
	@After
	public void freshProcess() throws Exception {
		freshProcess(app);
		// Both counters are private statics that outlive a test in the sandbox, so reflection sets
		// them to 0; setInt(null, ...) only works because the fields are static ints.
		for (Field count : new Field[] { InterstitialActivity.class.getDeclaredField("CAPPING"), VideoActivity.class.getDeclaredField("m_count") }) {
			count.setAccessible(true);
			count.setInt(null, 0);
		}
		NativeAds.clear();
		// The premium test buys the subscription, so it is taken back and the billing client
		// refreshed before the next test reads it.
		InAppBillingService.setPurchased("subscription", false);
		BaseActivity.getBillingClient(app).refresh(null);
	}

	/** A returning user's launch, through to the screen after the splash; what the interstitial showed. */
	private String launch(String source) {
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		// Granting the location permission and turning the wizard off lets the splash go straight
		// to Home, which the next assertions require.
		WizardActivity.setRequired(app, false);
		SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("source", source));
		waitFor(splash::isFinishing);
		assertEquals(".HomeActivity", nextStarted().getComponent().getShortClassName());
		// The latest dialog may be one already closed by an earlier launch, so isShowing tells a
		// new interstitial from an old one; with none, the result is "".
		return dialog() != null && dialog().isShowing() ? closeDialog() : "";
	}

	private FlowActivity topic(int id) {
		FlowActivity flow = start(FlowActivity.class, new Intent(app, FlowActivity.class).putExtra("arg0", Tag.makeTag(app, id, "", 1, null)));
		waitFor(() -> flow.m_flow.getCount() > 0);
		// The extra 100 ms lets the banner and native ad that are set up after the articles arrive
		// get laid out before they are read.
		idleFor(100);
		return flow;
	}

	/** The classes, texts and web pages a view shows, as "|MoPubView|MoPub ad|...". */
	private static String shown(View view) {
		// Depth first, parent before children: a TextView reading "Ad" inside a FrameLayout gives
		// "|FrameLayout||TextView|Ad|", so a contains check also proves which view directly
		// follows which.
		String s = "|" + view.getClass().getSimpleName() + "|";
		if (view instanceof TextView)
			s += ((TextView) view).getText() + "|";
		ShadowWebView web = view instanceof WebView ? shadowOf((WebView) view) : null;
		if (web != null)
			s += web.getLastLoadedUrl() + "|" + (web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : "") + "|";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += shown(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/** The adverts of these ids, e.g. "12 46" (no table registers 12). */
	private static ArrayList<Advert> adverts(String type, String info1, String ids) {
		ArrayList<Advert> list = new ArrayList<>();
		// Ids are split on single spaces, so "12 46" gives two adverts, 12 then 46, with the same
		// type and info1; a double space would produce an empty id and a NumberFormatException.
		for (String id : ids.split(" "))
			list.add(Advert.makeAdvert(Integer.parseInt(id), type, info1, null));
		return list;
	}

	/** What the interstitial screen showed before it left, or "" when it showed none. */
	private String interstitial(Intent intent) {
		InterstitialActivity screen = start(InterstitialActivity.class, intent);
		waitFor(screen::isFinishing);
		// RESULT_OK is the only case in which the dialog is read; any other result returns ""
		// without touching it.
		return shadowOf(screen).getResultCode() == InterstitialActivity.RESULT_OK ? closeDialog() : "";
	}

	private String closeDialog() {
		String shown = shown(dialog().getWindow().getDecorView());
		// Dismissing it means launch's isShowing check does not count this dialog again.
		dialog().dismiss();
		return shown;
	}

	private ArrayList<News> nativeAdSlot() {
		// One empty News at id 0 stands for the native ad slot; setupNativeAds either fills it
		// with an ad or removes it.
		return new ArrayList<>(Arrays.asList(News.makeNews(0, null, "", "", null, null)));
	}

	/** Plays the video as BaseActivity.playVideo does; what its pre-roll showed. */
	private String play(News video) {
		Intent intent = new Intent(app, VideoActivity.class).putExtra("arg0", video.tags.get(0)).putExtra("arg1", 1).putExtra("arg2", video);
		start(VideoActivity.class, intent);
		idleFor(100);
		// The pre-roll arrives as a started InterstitialActivity intent; null means the video
		// played without one.
		Intent preroll = nextStarted();
		return preroll == null ? "" : interstitial(preroll);
	}

	@Test
	public void topicShowsBannerAndNativeAdAndAPremiumUserNone() {
		assertTrue(launch("launcher").contains("|MoPub interstitial|"));
		FlowActivity flow = topic(109);
		assertTrue(shown(flow.findViewById(R.id.banner)).contains("|MoPubView|MoPub ad|"));
		assertTrue(shown(flow.findViewById(R.id.list)).contains("|Sponsored||AppCompatTextView|A placeholder for a sponsored post.|"));

		InAppBillingService.setPurchased("subscription", true);
		assertEquals("", launch("launcher"));
		flow = topic(109);
		assertEquals(View.GONE, flow.findViewById(R.id.banner).getVisibility());
		assertFalse(shown(flow.findViewById(R.id.list)).contains("Sponsored"));
		ArrayList<News> slot = nativeAdSlot();
		// For a premium user the slot is removed rather than filled, which is why its size falls
		// to 0.
		flow.setupNativeAds(slot, API.getAdverts(flow, "NativeAd"));
		assertEquals(0, slot.size());
		// Request 0 came from the first topic screen, before the purchase; request 1 is the
		// premium one.
		assertEquals("1", NewsServer.requests("/Flow/GetArticles").get(1).get("Premium"));
	}

	/** Each id AdvertView.CLASSES and NativeAds.CLASSES register gets its network's view, after unknown 12 failed. */
	@Test
	public void everyRegisteredNetworkShowsItsOwnView() {
		FlowActivity flow = topic(104);
		View banner = flow.findViewById(R.id.banner);
		ArrayList<Tag> tags = flow.m_flow.getItems().get(0).tags;
		// Each entry is "id|expected|". The list always starts with the unknown 12, so each
		// network must be reached after 12 fails, and substring from the first '|' gives the text
		// to look for, such as "|AdView|".
		for (String ad : new String[] { "1|AdView|", "14|IMBanner|", "17|MoPubView|", "25|SASBannerView|", "26|GuJEMSAdView|", "27|MASTAdView|",
				"29|GuJEMSAdView|", "31|SearchAdView|", "40|PublisherAdView|", "46|AdView|", "99|Test Banner (test)|" }) {
			flow.setupAdvert(R.id.banner, adverts("Bottom", null, "12 " + ad.split("\\|")[0]), tags, false);
			idleFor(100);
			assertTrue(ad, shown(banner).contains(ad.substring(ad.indexOf('|'))));
		}

		News news = News.makeNews(0, null, "", "", null, "http://www.service.example/article/ads");
		for (String ad : new String[] { "1|Sponsored content|", "40|Sponsored content|", "46|A placeholder for a sponsored post.|",
				"51|Sponsored content|", "44|http://a.ligatus.com/?ids=standin|", "45|standin|", "50|Outbrain|", "52|Advert: standin|", "53|<div class=\"OUTBRAIN\"" }) {
			ArrayList<Advert> list = adverts("HTMLInjection", "standin", "12 " + ad.split("\\|")[0]);
			// The native adverts are prefetched and given time to finish before setupAffiliation
			// builds the slot from them.
			flow.prefetchNativeAds(list);
			idleFor(100);
			FrameLayout slot = new FrameLayout(flow);
			// The slot gets the same id that is passed as the second argument.
			slot.setId(R.id.affiliation);
			flow.setupAffiliation(slot, R.id.affiliation, list, news);
			idleFor(100);
			assertTrue(ad, shown(slot).contains(ad.substring(ad.indexOf('|'))));
		}

		for (String ad : new String[] { "1 AdMob", "40 DoubleClick", "46 FacebookNativeAd", "51 YahooNativeAd" }) {
			ArrayList<Advert> list = adverts("NativeAd", null, "12 " + ad.split(" ")[0]);
			flow.prefetchNativeAds(list);
			idleFor(100);
			ArrayList<News> items = nativeAdSlot();
			flow.setupNativeAds(items, list);
			// The assertion message is the entry itself, so a failure names the network id whose
			// ad object had the wrong class.
			assertEquals(ad, ad.split(" ")[1], items.get(0).ad.getClass().getSimpleName());
		}

		// With only the unknown 12 to try, the banner stays an empty FrameLayout and is hidden.
		flow.setupAdvert(R.id.banner, adverts("Bottom", null, "12"), tags, false);
		idleFor(100);
		assertEquals("|FrameLayout|", shown(banner));
		assertEquals(View.GONE, banner.getVisibility());
	}

	/** SkipInterstitial 2: the launch after a shown interstitial skips it; the launcher page has its own placement. */
	@Test
	public void splashInterstitialCapping() {
		// Trace: launch 1 shows, launch 2 is skipped, the minus1 launch shows its own placement's
		// interstitial, and the next launcher start is skipped again.
		NewsServer.settings.put("SkipInterstitial", "2");
		assertTrue(launch("launcher").contains("|MoPub interstitial|"));
		assertEquals("", launch("launcher"));
		assertTrue(launch("minus1").contains("|InMobi interstitial|"));
		assertEquals("", launch("launcher"));
	}

	/** SkipPreroll 2: the video after a shown pre-roll plays at once; MaxInterstitial_46 3: Facebook shows three a day. */
	@Test
	public void prerollAndFacebookCapping() {
		NewsServer.settings.put("SkipPreroll", "2");
		FlowActivity flow = topic(104);
		News video = flow.m_flow.getItems().stream().filter(n -> n != null && n.isVideo()).findFirst().get();
		// With SkipPreroll 2 the pre-roll shows on plays 1 and 3 and is skipped on play 2.
		assertTrue(play(video).contains("|MoPub interstitial|"));
		assertEquals("", play(video));
		assertTrue(play(video).contains("|MoPub interstitial|"));

		String shown = "";
		for (int i = 0; i < 4; i++) {
			Intent intent = new Intent(app, InterstitialActivity.class).putExtra("arg0", new ParcelableReference(flow, adverts("Full", null, "46 17")));
			// The regex keeps only the word before " interstitial|", plus a space, and a "" result
			// stays "". With "46 17", the id 46 network shows three times and the fourth falls
			// through to 17.
			shown += interstitial(intent).replaceAll(".*\\|(\\w+) interstitial\\|.*", "$1 ");
		}
		assertEquals("Facebook Facebook Facebook MoPub ", shown);
	}
}
