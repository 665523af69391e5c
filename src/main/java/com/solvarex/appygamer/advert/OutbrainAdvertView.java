/*
 * Shows up to four Outbrain recommendations inside the affiliation card. load sends the page URL,
 * tagged with a source, as an SDK request with this object as listener. The success callback
 * reports the result to the base view. When the card is attached, it also lays out thumbnails in a
 * grid sized from the parent's width. Each item keeps its recommendation as a view tag, so the
 * shared click handler can register the click and open it.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.text.Html;
import android.ext.util.Config;
import android.ext.widget.FlowLayout;
import android.ext.widget.ImageViewUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.DeepLinkActivity;
import com.solvarex.appygamer.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

public class OutbrainAdvertView extends AffiliationAdvertView implements View.OnClickListener, RecommendationsListener {

	public static void getDefaultParams( String[] params, int action ) {
		// params[0] becomes the widget id that load receives as adSpaceId.
		params[0] = "SDK_3";
		params[1] = null;
	}

	private LayoutInflater m_inflater;
	private View m_adview;

	/**
	 * This is static, so SDK registration happens once per process, whichever instance is created
	 * first.
	 */
	private static boolean m_registered = false;
	
	public  OutbrainAdvertView( Context context ) {
		super( context, 50, "Outbrain" );
		
		m_inflater = LayoutInflater.from( context );
		
		if ( !m_registered ) {
			Outbrain.register( context );
			m_registered = true;
		}
		
		m_adview = m_inflater.inflate( R.layout.affiliation, null, false );
		// The card stays hidden until a successful response fills it.
		m_adview.setVisibility( View.GONE );
		ViewGroup placeholder = (ViewGroup) m_adview.findViewById( R.id.placeholder );
		m_inflater.inflate( R.layout.outbrain, placeholder, true );
	}
	
	@Override
	protected View getView() { return m_adview; }
	
	private void populateView( View view, int width, int height, OBRecommendation recommendation ) {
		ImageView thumb = (ImageView) view.findViewById( R.id.thumb );
		thumb.getLayoutParams().width = width;
		thumb.getLayoutParams().height = height;
		ImageViewUtils.setImageBitmap( thumb, recommendation.getThumbnail().getUrl() );
		
		TextView content = (TextView) view.findViewById( R.id.content );
		content.setText( Html.stripHtml( recommendation.getContent() ) );
		
		TextView source = (TextView) view.findViewById( R.id.source );
		source.setText( Html.stripHtml( recommendation.getSourceName() ) );
		
		view.setOnClickListener( this );
		// onClick reads this tag back to find the recommendation that was tapped.
		view.setTag( recommendation );
	}
	
	public void onClick( View view ) {
		switch( view.getId() ) {
			case R.id.logo:
				BaseActivity.openBrowser( getContext(), "http://www.outbrain.com/what-is/default/en-mobile/", null );
				break;
			// Every view except the logo is an item view carrying an OBRecommendation tag.
			default:{
				OBRecommendation recommendation = (OBRecommendation) view.getTag();
				String url = Outbrain.getOriginalContentURLAndRegisterClick( recommendation );
				BaseActivity.openBrowser( getContext(), url, recommendation.getUrl() );
			}
		}
	}
	
	@Override
	protected void load( String adSpaceId, String url ) {
		Log.d( "Outbrain", "Requesting ad for " + url );
		if ( url != null ) {
			OBRequest request = new OBRequest( DeepLinkActivity.withSource( getContext(), url, "outbrain" ), adSpaceId );
			Outbrain.fetchRecommendations( request, this ); 
		} else {
			// A missing URL goes through the same failure callback as an SDK error.
			onOutbrainRecommendationsFailure( new Exception( "Missing URL" ) );
		}
	}

	@Override
	public void onOutbrainRecommendationsSuccess( OBRecommendationsResponse response ) {
		int count = response.getAll().size();
		Log.d( "Outbrain", "Ad success (" + count + " recommendations)" );

		// The result is reported before layout, so it stands even when the card is not attached.
		if ( count > 0 ) notifySuccess();
		else notifyFailure();
		
		// Layout needs the parent's width, so items are built only once the card has a parent.
		if ( m_adview.getParent() != null ) {
			FlowLayout items = (FlowLayout) m_adview.findViewById( R.id.items );
	
			int cols = 0;
			int width = ((ViewGroup) m_adview.getParent()).getWidth();
			if ( Config.isTablet( getContext() ) || Config.isLandscape( getContext() ) ) cols = 4;
			else cols = 2;
			
			// Gaps between columns are taken out before splitting the width. For example, 1000 px
			// with 10 px spacing and 2 columns gives (1000-10)/2 = 495 wide and 495*2/3 = 330
			// high.
			width = (width - (cols-1)*items.getHorizontalSpacing())/cols;
			int height = width*2/3;
			
			// At most four items are added; with fewer recommendations the remaining slots are
			// skipped.
			for( int index = 0; index < 4; index++ ) {
				OBRecommendation recommendation = index < count ? response.get( index ) : null;
				if ( recommendation != null ) {
					View view = m_inflater.inflate( R.layout.outbrain_item, items, false );
					populateView( view, width, height, recommendation );
					items.addView( view );
				}
			}
			
			View logo = m_adview.findViewById( R.id.logo ); 
			logo.setOnClickListener( this );
			m_adview.setVisibility( count > 0 ? View.VISIBLE : View.GONE );
		}	
	}

	@Override
	public void onOutbrainRecommendationsFailure( Exception e ) {
		Log.d( "Outbrain", "Ad failure (" + e.getMessage() + ")" );
		notifyFailure();
	}

}
