/*
 * Shows a native advert inside the shared affiliation card. load builds the ad object for this
 * view's id and waits on its request. It then fills the card from the resulting News and reports
 * success or failure to the base view. The nested subclasses only fix the id and name and supply
 * default ad space ids. Their ids match the keys registered in NativeAds.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.widget.ImageViewUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;

public abstract class NativeAdAdvertView extends AffiliationAdvertView {

	public static class AdMob extends NativeAdAdvertView {
		public AdMob( Context context ) {
			super( context, 1, "Google" );
		}
		/**
		 * params[0] receives the default ad space id and params[1] is cleared; the int argument is
		 * not read.
		 */
		public static void getDefaultParams( String[] params, int action ) {
			params[0] = "ca-app-pub-3940256099942544/2247696110";
			params[1] = null;
		}
	}
	
	public static class DoubleClick extends NativeAdAdvertView {
		public DoubleClick( Context context ) {
			super( context, 40, "Google" );
		}
		public static void getDefaultParams( String[] params, int action ) {
			params[0] = "/6499/example/native";
			params[1] = null;
		}
	}
	
	public static class Facebook extends NativeAdAdvertView {
		public Facebook( Context context ) {
			super( context, 46, "Facebook" );
		}
		public static void getDefaultParams( String[] params, int action ) {
			params[0] = "FACEBOOK_PLACEMENT_ID";
			params[1] = null;
		}
	}
	
	public static class Yahoo extends NativeAdAdvertView {
		public Yahoo( Context context ) {
			super( context, 51, "Yahoo" );
		}
		public static void getDefaultParams( String[] params, int action ) {
			params[0] = "YAHOO_AD_SPACE_ID";
			params[1] = null;
		}
	}

	/**
	 * The context passed to the constructor must be a BaseActivity, or this cast fails.
	 */
	private BaseActivity getActivity() {
		return (BaseActivity) getContext();
	}
	
	private View m_adview;
	
	public NativeAdAdvertView( Context context, int id, String name ) {
		super( context, id, name );
		LayoutInflater inflater = LayoutInflater.from( context );
		m_adview = inflater.inflate( R.layout.affiliation, null, false );
		// The card stays hidden until populateView fills it, so a failed load shows nothing.
		m_adview.setVisibility( View.GONE );
		ViewGroup placeholder = (ViewGroup) m_adview.findViewById( R.id.placeholder ); 
		inflater.inflate( R.layout.native_ad, placeholder, true );
	}
	
	@Override
	protected View getView() {
		return m_adview;
	}
	
	@Override
	protected void load( String adSpaceId, String url ) {
		NativeAd ad = NativeAds.createNativeAd( getContext(), getId() );
		// A null ad means the id has no registered class or construction failed.
		if ( ad == null ) notifyFailure();
		else {
			// This may block, because a non-caching ad's request waits until the ad reports.
			News news = ad.request( getActivity(), adSpaceId );
			if ( news == null ) notifyFailure();
			else {
				// The view is filled before notifySuccess, so it is ready when the base view
				// learns of success.
				populateView( m_adview, news );
				notifySuccess();
			}
		}		
	}
	
	private void populateView( View view, final News news ) {
		View card = view.findViewById( R.id.card );
		card.setBackgroundColor( NativeAds.getBackgroundColor( getContext(), getActivity().isBlack() ) );

		ImageView icon = (ImageView) view.findViewById( R.id.icon );
		ImageViewUtils.setImageBitmap( icon, API.getProviderIconUrl( getContext(), news, 16 ) );

		TextView provider = (TextView) view.findViewById( R.id.provider );
		provider.setText( news.provName );
		
		TextView advert = (TextView) view.findViewById( R.id.advert );
		advert.setText( NativeAds.getInformationMessage( news ) );
		advert.setCompoundDrawablesWithIntrinsicBounds( null, null, NativeAds.getInformationIcon( news ), null );
		
		TextView title = (TextView) view.findViewById( R.id.title );
		title.setText( news.title );

		View preview = view.findViewById( R.id.preview );
		if ( news.hasMedias() ) {
			ImageView img = (ImageView) preview.findViewById( R.id.img );
			img.setAdjustViewBounds( true );
			ImageViewUtils.setImageBitmap( img, news.medias.get( 0 ).url );
		}
			
		RatingBar stars = (RatingBar) view.findViewById( R.id.stars );
		stars.setRating( NativeAds.getRating( news ) );
		// NativeAds.getRating returns 0 when the news carries no ad, and a rating of 0 hides the
		// stars.
		stars.setVisibility( stars.getRating() > 0 ? View.VISIBLE : View.GONE );
		
		Button more = (Button) view.findViewById( R.id.action );
		more.setText( NativeAds.getAction( news ) );
		// setText with a null action leaves the text empty, which hides the button.
		more.setVisibility( more.getText().length() > 0 ? View.VISIBLE : View.GONE );
		
		view.setVisibility( View.VISIBLE );
		
		// Clicks on the whole card, the title, the image and the button are handed to the ad.
		NativeAds.registerView( news, view, new View[] { view, title, preview, more } );
		
		// The advert label alone opens the ad's information page instead.
		advert.setOnClickListener( new View.OnClickListener() { 
			public void onClick( View v ) {
				NativeAds.showInformation( news );
			}
		} );
	}
		
}
