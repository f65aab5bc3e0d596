/*
 * Shows the details of one searched track and runs a small comments workflow against a remote API
 * whose replies come back as messages on this activity's handler. onCreate reads the "ruta"
 * parcelable extra, builds the API client around the handler and calls showTrack, which fills the
 * views, wires the two comment buttons and may start a map image download. Every request assigns
 * the state field before it is sent, because manageHandlerMessage parses each JSON reply and
 * branches on that state. Posting is a chain: the rating is sent first, then the pending comment
 * text, then the comment list is reloaded.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmapsIGN.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.Disposable;
import unnamed.TrackTypes;
import android.text.method.LinkMovementMethod;
import unnamed.IconUtil;
import unnamed.RideSummary;
import unnamed.ValueConsumer;
import unnamed.AndroidSchedulers;
import unnamed.CommentsParser;
import unnamed.ActionBarSetup;
import unnamed.ClickSound;
import unnamed.ProgressFormDialog;
import unnamed.ImageStream;
import unnamed.OruxMapsApi;
import unnamed.ConfirmDialog;
import unnamed.Providers;
import unnamed.TrackDownloader;
import unnamed.DisposableContainer;

public class ActivityRutaDetall extends MiSherlockFragmentActivity {

	/**
	 * Tells manageHandlerMessage which request a reply answers. A reply that arrives in NONE is
	 * parsed and dismisses the dialog, but nothing else happens.
	 */
	public enum CommentState {NONE, GETTING_COMMENTS, COMMENTING, RATING, DELETING_COMMENT}
	public CommentState state;
	public OruxMapsApi commentsManager;
	public CommentsParser.Result commentsResponse;
	public CommentsParser.Comment commentToDelete;
	/**
	 * Height of the view with id sv, measured before the comments are requested. The comment list
	 * animates from zero up to this height.
	 */
	public float svHeight;
	/**
	 * Comment text kept from the time the rating is sent until the rating reply arrives and the
	 * text itself can be sent.
	 */
	public String pendingComment;
	/**
	 * Formats both the track creation date and the comment dates. Both arrive in seconds and are
	 * multiplied by 1000 before formatting.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Passed to OruxMapsApi in onCreate, so every API reply reaches manageHandlerMessage.
	 */
	public final Handler handler = new ActivityHandler(this);
	public CommentsParser commentsParser;
	/**
	 * Holds the map image subscription so that onDestroy can dispose it.
	 */
	public final DisposableContainer subscriptions = new DisposableContainer();
	public SearchTracksMessageHandler.TrackSearched track;
	/**
	 * Copied in showTrack because the follow-up requests in manageHandlerMessage no longer have
	 * the TrackSearched object.
	 */
	public long trackId;
	/**
	 * One listener is shared by every comment row. It finds the clicked comment through the row's
	 * tag, which getView sets.
	 */
	public final View.OnClickListener commentClickListener = v -> onCommentClick(v);

	/**
	 * When the list is visible, this hides it, cancels pending requests and resets the state.
	 * Otherwise it only requests the feedback, and the list becomes visible later, when a reply
	 * with comments arrives.
	 */
	private void toggleComments(Button bt, SearchTracksMessageHandler.TrackSearched ts, View v){
		ListView lv = findViewById(R.id.list_comments);
		if (lv.getVisibility()==View.VISIBLE){
			dismissProgressDialog();
			commentsManager.cancelRequests();
			lv.setVisibility(View.GONE);
			bt.setText(R.string.ver_comentarios);
			state = CommentState.NONE;
		}else{
			// Measured here, before the list takes any space, because the open animation grows the
			// list to this height.
			svHeight = findViewById(R.id.sv).getHeight();
			showConnectingDialog();
			state = CommentState.GETTING_COMMENTS;
			RideSummary user = Aplicacion.instance.getSession();
			commentsManager.feedbackTrack(user.title,user.notes, String.valueOf(ts.id), Locale.getDefault().getLanguage());
		}
	}

	/**
	 * Only the rating goes out here, as the float's string form (3.5 becomes "3.5"). The text in
	 * pendingComment is sent later, when the COMMENTING reply arrives.
	 */
	private void postComment(ProgressFormDialog progressFormDialog, SearchTracksMessageHandler.TrackSearched ts){
		EditText et = (EditText) progressFormDialog.findView(R.id.et_comment);
		pendingComment = et.getText().toString();
		RatingBar rate = (RatingBar) progressFormDialog.findView(R.id.rb_puntos);
		state = CommentState.COMMENTING;
		showConnectingDialog();
		RideSummary user = Aplicacion.instance.getSession();
		commentsManager.rateTrack(user.title,user.notes, String.valueOf(ts.id), String.valueOf(rate.getRating()), Locale.getDefault().getLanguage());
	}

	private void showCommentDialog(SearchTracksMessageHandler.TrackSearched ts, View v){
		ProgressFormDialog progressFormDialog = ProgressFormDialog.newInstance(R.layout.aw_comment, false,true, true);
		progressFormDialog.setOnOkListener(() -> postComment(progressFormDialog, ts));
		progressFormDialog.show(getSupportFragmentManager(),"", true);
	}

	/**
	 * Runs on the main scheduler after the download finishes, which can be after the user has
	 * left. It skips the views once the activity is destroyed or finishing.
	 */
	private void showMapImage(ImageView imIm, Bitmap bmp){
		if (!destroyed && !isFinishing()){
			imIm.setVisibility(View.VISIBLE);
			imIm.setImageBitmap(bmp);
		}
	}

	/**
	 * Called when the user cancels the connecting dialog. The state field is left unchanged.
	 */
	private void onConnectingCancelled(DialogInterface dialogInterface) {
		Aplicacion.instance.showShortToastResource(R.string.noconectando_,1);
		commentsManager.cancelRequests();
	}

	/**
	 * The comment object is kept so that a successful reply can remove that same object from
	 * commentsResponse.
	 */
	private void deleteComment(CommentsParser.Comment comment, RideSummary user){
		showConnectingDialog();
		commentToDelete = comment;
		state = CommentState.DELETING_COMMENT;
		commentsManager.deleteTrackComment(user.title,user.notes, String.valueOf(comment.id), Locale.getDefault().getLanguage());
	}

	private void onCommentClick(View view){
		final CommentsParser.Comment comment = (CommentsParser.Comment) view.getTag();
		final RideSummary user = Aplicacion.instance.getSession();
		// only the comment's author or the track's owner may delete it
		if (comment.authorMail.equals(user.title) || track.userEmail.equals(user.title)){
			ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			d.setOnOkListener(()-> deleteComment(comment,user));
			d.show(getSupportFragmentManager(),"", true);
		}else{
			Aplicacion.instance.showShortToastResource(R.string.om_err_nopuede,1);
		}
	}

	public final void showTrack(SearchTracksMessageHandler.TrackSearched ts){
		// Stored for the follow-up requests chained in manageHandlerMessage.
		trackId = ts.id;
		ViewGroup v = findViewById(android.R.id.content);
		final TextView tvUser = v.findViewById(R.id.tv_user);
		final TextView tvName = v.findViewById(R.id.tv_name);
		final TextView tvDur = v.findViewById(R.id.tv_dur);
		final TextView tvSitios = v.findViewById(R.id.tv_sitios);
		final TextView tvDif = v.findViewById(R.id.tv_dificultad);
		final TextView tvRate = v.findViewById(R.id.tv_rate);
		final TextView tvType = v.findViewById(R.id.tv_tipo);
		final TextView tvUP = v.findViewById(R.id.tv_desnivel_up);
		final TextView tvDown = v.findViewById(R.id.tv_desnivel_down);
		final TextView tvMaxAlt = v.findViewById(R.id.tv_maxalt);
		final TextView tvMinAlt = v.findViewById(R.id.tv_minalt);
		final TextView tvLoop = v.findViewById(R.id.tv_loop);
		final TextView tvCreated = v.findViewById(R.id.tv_creada);
		final TextView tvDist = v.findViewById(R.id.tv_dist);
		final TextView tvCity = v.findViewById(R.id.tv_ciudad);
		final ImageView imMap = v.findViewById(R.id.im_mapa);
		final TextView tvDesc = v.findViewById(R.id.tv_descripcion);
		final Button bComments = v.findViewById(R.id.tv_comentarios);
		bComments.setOnClickListener(v1 -> toggleComments(bComments,ts,v1));
		final Button bPost = v.findViewById(R.id.tv_comentar);
		bPost.setOnClickListener(view -> showCommentDialog(ts,view));
		// LinkMovementMethod makes the links in the HTML description clickable.
		tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
		tvDesc.setText(Html.fromHtml(ts.description));


		tvUser.setText(ts.user);
		tvName.setText(ts.name);

		// duration in seconds split into hours and minutes
		long dur = ts.timeTotal;
		long hh = dur / 3600L;
		long min = (dur - 3600L*hh)/60L;

		tvDur.setText(String.format(Locale.US,"%02d:%02d h:m",hh,min));
		tvSitios.setText(String.valueOf(ts.waypoints));
		// The difficulty is used directly as an index into the string array, so it must be a valid
		// index for that array.
		tvDif.setText(getResources().getStringArray(R.array.entries_list_difficult)[ts.difficulty]);
		tvRate.setText(String.valueOf(ts.rate));
		tvType.setText(TrackTypes.getNameById(ts.type));
		// The creation time is in seconds and is multiplied by 1000 for Date.
		tvCreated.setText(dateFormat.format(new Date(1000L*ts.created)));
		// Each raw value is multiplied by the user's factor and shown with two decimals. For
		// example, 10 with a factor of 0.5 shows "5.00" followed by the unit.
		tvDist.setText(String.format(Locale.getDefault(),"%.2f %s", ts.distanceTotal* Aplicacion.instance.settings.distanceFactor,
				Aplicacion.instance.settings.distanceUnit));
		tvUP.setText(String.format(Locale.getDefault(),"%.2f %s", ts.altGain* Aplicacion.instance.settings.altitudeFactor,
				Aplicacion.instance.settings.altitudeUnit));
		tvDown.setText(String.format(Locale.getDefault(),"%.2f %s", ts.altLoss* Aplicacion.instance.settings.altitudeFactor,
				Aplicacion.instance.settings.altitudeUnit));
		tvMaxAlt.setText(String.format(Locale.getDefault(),"%.2f %s", ts.altMax* Aplicacion.instance.settings.altitudeFactor,
				Aplicacion.instance.settings.altitudeUnit));
		tvMinAlt.setText(String.format(Locale.getDefault(),"%.2f %s", ts.altMin* Aplicacion.instance.settings.altitudeFactor,
				Aplicacion.instance.settings.altitudeUnit));
		tvLoop.setText(getString(ts.loop?R.string.om_yes:R.string.om_no));
		tvCity.setText(ts.city);

		// The image is fetched only when images are not hidden and a URL exists. The view stays
		// invisible until showMapImage receives a bitmap.
		if (!aplicacion.settings.hideImages){
			if (ts.mapImageUrl != null){
				ImageStream downloadMap = new TrackDownloader().downloadImage(ts.mapImageUrl,false,true,false);
				// The work subscribes on the Providers.getView() scheduler and observes on the
				// main scheduler, so showMapImage touches views on the UI thread. Errors are
				// ignored, which leaves the image invisible.
				downloadMap = downloadMap.subscribeOn(Providers.getView());
				downloadMap = downloadMap.observeOn(AndroidSchedulers.getMainScheduler());
				Disposable s = downloadMap.subscribe((ValueConsumer<Bitmap>) mapa -> showMapImage(imMap,mapa),
						(ValueConsumer<Throwable>) e->{},()->{});
				// The subscription goes into the container that onDestroy disposes.
				subscriptions.canSplit(s);
				imMap.setVisibility(View.INVISIBLE);
			}else {
				imMap.setVisibility(View.INVISIBLE);
			}
		}else{
			imMap.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void manageHandlerMessage(Message msg) {
		final ActivityRutaDetall a = this;
		if (msg.what== 268431362){
			aplicacion.showShortToastResource(R.string.msg_trck_ko,1);
			dismissProgressDialog();
		}else if (msg.what== 268431361){
			aplicacion.showShortToastResource(R.string.msg_trck_ok,1);
			dismissProgressDialog();
		}else{
			String json = msg.getData().getString("RESPONSE");
			a.dismissProgressDialog();
			CommentsParser.Result response;
			// If parsing fails or returns null, an error toast is shown and the method returns
			// without changing the state.
			try {
				response = a.commentsParser.parse(json);
			} catch (Exception e) {
				aplicacion.showShortToastResource(R.string.error_irrecuperable2, 1);
				return;
			}
			if (response ==null){
				aplicacion.showShortToastResource(R.string.error_irrecuperable2, 1);
				return;
			}
			if (a.state== CommentState.GETTING_COMMENTS){
				final ListView list = a.findViewById(R.id.list_comments);
				// With no comments, the button label is reset and a toast is shown. The rating
				// summary below is still filled in.
				if (list==null||response.comments.isEmpty()){
					((TextView) a.findViewById(R.id.tv_comentarios)).setText(a.getString(R.string.ver_comentarios));
					a.aplicacion.showShortToastResource(R.string.om_no_comments,1);
				}else{
					list.setAdapter(a.new CommentsAdapter());
					a.commentsResponse = response;
					// Each frame sets the list height to svHeight times the progress. For example,
					// with svHeight 800, the list is 400 tall at 0.5 and reaches 800 after 500 ms.
					Animation an = new Animation(){
						@Override
						public void applyTransformation(float interpolatedTime, Transformation t) {
							super.applyTransformation(interpolatedTime, t);
							list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(a.svHeight*interpolatedTime)));
						}
					};
					list.setVisibility(View.VISIBLE);
					an.setDuration(500);
					list.startAnimation(an);
					((TextView) a.findViewById(R.id.tv_comentarios)).setText(a.getString(R.string.om_oculta_comments));
				}
				final View ll = a.findViewById(R.id.ll_puntos);
				ll.setVisibility(View.VISIBLE);
				((RatingBar) ll.findViewById(R.id.rb_puntos)).setRating(response.rating);
				((TextView) ll.findViewById(R.id.tv_val)).setText(String.format(Locale.US, "%d %s", response.count, a.getString(R.string.om_comentarios_l)));
				a.state = CommentState.NONE;
			}else if (a.state == CommentState.COMMENTING){
				// the rating has been sent, now the comment text follows
				if (a.pendingComment!=null){
					a.showConnectingDialog();
					RideSummary user = Aplicacion.instance.getSession();
					a.commentsManager.commentTrack(user.title,user.notes, String.valueOf(a.trackId), a.pendingComment, Locale.getDefault().getLanguage());
				}
				// RATING means the next reply, which answers commentTrack, triggers a reload.
				a.state = CommentState.RATING;
			}else if (a.state== CommentState.RATING){
				// reload the comments after posting
				a.showConnectingDialog();
				a.state = CommentState.GETTING_COMMENTS;
				RideSummary user = Aplicacion.instance.getSession();
				a.commentsManager.feedbackTrack(user.title, user.notes, String.valueOf(a.trackId), Locale.getDefault().getLanguage());
				a.state = CommentState.GETTING_COMMENTS;
			}else if (a.state == CommentState.DELETING_COMMENT){
				// Status 0 counts as success. The remembered comment object is removed and the
				// adapter is refreshed.
				if (response.status==0){
					final ListView list = a.findViewById(R.id.list_comments);
					if (a.commentsResponse !=null && a.commentToDelete!=null){
						a.commentsResponse.comments.remove(a.commentToDelete);
						((CommentsAdapter)list.getAdapter()).notifyDataSetChanged();
					}
				}else{
					a.aplicacion.showShortToastResource(R.string.om_err_deleteing_comment, 1);
				}
				a.state = CommentState.NONE;
			}
		}
	}

	public final void showConnectingDialog(){
		// Cancelling this dialog calls onConnectingCancelled, which cancels the pending requests.
		displayProgressDialog(getString(R.string.conectando_), dialog -> onConnectingCancelled(dialog), false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Null is passed on purpose, so the saved state is never handed to the base class.
		super.onCreate(null);
		// Returns before anything here touches Aplicacion.
		if (finishIfAppNotStarted()) return;
		// Created before showTrack, because the button handlers that showTrack installs use it.
		commentsManager = new OruxMapsApi(handler);
		commentsParser = new CommentsParser();
		setContentView(R.layout.main_rutadetall);
		setActionBar();
		final SearchTracksMessageHandler.TrackSearched t = track = getIntent().getParcelableExtra("ruta");
		if (t!=null) showTrack(t);
		ActionBarSetup.apply(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu ms) {
		// Adds one menu item with id 1, which onOptionsItemSelected checks for.
		MenuItem it = ms.add(1, 1, 0, "");
		it.setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		subscriptions.dispose();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (aplicacion.settings.soundOnClick) ClickSound.play();
		// Item 1 finishes with result code 333. Home finishes without setting a result.
		if (id == 1){
			setResult(333);
			finish();
		}else if (id == android.R.id.home) {
			finish();
		}else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reads the outer commentsResponse. getItem and getItemId both return the position, not the
	 * comment.
	 */
	public class CommentsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentsResponse !=null?commentsResponse.comments.size():0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a layout is inflated only when no recycled view is
			// given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.aw_commentslist, null);
			}
			final TextView tvUser = convertView.findViewById(R.id.tv_user);
			final TextView tvDate = convertView.findViewById(R.id.tv_fecha);
			final TextView tvComment = convertView.findViewById(R.id.tv_comment);
			final RatingBar rb = convertView.findViewById(R.id.rb_puntos);

			if (commentsResponse !=null){
				CommentsParser.Comment c = commentsResponse.comments.get(position);
				tvUser.setText(c.user);
				tvComment.setText(c.text);
				rb.setRating(c.rating);
				tvDate.setText(dateFormat.format(new Date(c.date*1000L)));
				// onCommentClick reads the comment back from this tag.
				convertView.setTag(c);
				convertView.setOnClickListener(commentClickListener);
			}
			return convertView;
		}
	}
}
