/*
 * Shows the details of one searched track, passed as the "ruta" parcelable, and lets the user
 * read, post and delete comments and rate the track through OruxMapsApi. Each request goes out
 * through routeClient, and its reply comes back to manageHandlerMessage through handler;
 * pendingAction records which request is in flight, so the same reply format is read differently
 * per step. Posting is a chain: sendComment rates the track (COMMENTING), the rating reply
 * triggers commentTrack (now RATING), that reply triggers feedbackTrack (now GETTING_COMMENTS),
 * and its reply fills the comment list. CommentsAdapter draws rows from commentsResponse, and
 * tapping a row offers deletion to its author or to the track owner.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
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

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.TrackSearched;
import com.obdera.oruxmapsIGN.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AlertBuilder;
import unnamed.CommentsParser;
import unnamed.DialogFactory;
import unnamed.RideSummary;
import unnamed.OruxMapsApi;
import unnamed.ScreenCapture;
import unnamed.TelLinkMovementMethod;
import unnamed.TrackTypes;
import unnamed.VibrationHelper;

public class ActivityOruxMapsRouteDetall extends MiSherlockFragmentActivity {

    /**
     * Locale.US keeps the digits fixed; both track creation dates and comment dates pass through
     * it after conversion from seconds to milliseconds.
     */
    public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public long routeId;
    public TrackSearched track;
    public final Handler handler = new ActivityHandler(this);
    public OruxMapsApi routeClient;
    /**
     * Height of the scroll view, captured when comments are requested; it is the target height of
     * the list's expand animation.
     */
    public float scrollHeight;
    /**
     * Set just before each request; NONE means no reply is expected.
     */
    public PendingAction pendingAction;
    public String pendingComment;
    /**
     * Held until the delete reply arrives, so only a confirmed deletion removes it from the shown
     * list.
     */
    public CommentsParser.Comment commentToDelete;
    public CommentsParser.Result commentsResponse;
    /**
     * One listener serves every row; the clicked comment is read back from the row's tag.
     */
    public final View.OnClickListener commentClickListener = this::onCommentClick;

    private void onCommentClick(View view) {
        final CommentsParser.Comment comment = (CommentsParser.Comment) view.getTag();
        final RideSummary credentials = Aplicacion.instance.getSession();
        // Both checks compare against the session's title, the same field sent as the first
        // credential in every request.
        if (comment.authorMail.equals(credentials.title) || track.userEmail.equals(credentials.title)) {
            new AlertBuilder(this, 3).setTitleText(getString(R.string.delete))
                    .setContentText(getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(getString(R.string.no), AlertBuilder::close)
                    .setConfirmButton(getString(R.string.yes), (dialog) -> deleteComment(comment, credentials, dialog)).show();
        } else {
            Aplicacion.instance.showShortToastResource(R.string.om_err_nopuede, 1);
        }
    }

    private void showConnectingDialog() {
        displayProgressDialog(getString(R.string.conectando_), this::onConnectionCancelled, false);
    }

    /**
     * Only the requests are cancelled; pendingAction is left unchanged, so a reply that still
     * arrives is read as before.
     */
    public final void onConnectionCancelled(DialogInterface dialog) {
        Aplicacion.instance.showShortToastResource(R.string.noconectando_, 1);
        routeClient.cancelRequests();
    }

    public final void deleteComment(final CommentsParser.Comment comment, final RideSummary credentials, AlertBuilder dialog) {
        dialog.close();
        showConnectingDialog();
        commentToDelete = comment;
        // Set before the request, so the reply is read as a delete result.
        pendingAction = PendingAction.DELETING_COMMENT;
        routeClient.deleteTrackComment(credentials.title, credentials.notes, String.valueOf(comment.id), Aplicacion.locale.getLanguage());
    }

    @Override
    public void manageHandlerMessage(Message msg) {

        switch (msg.what) {
            // These two what values only show a toast and close the dialog; every other message
            // carries a RESPONSE string read as a comments reply.
            case 268431361:
                aplicacion.showShortToastResource(R.string.msg_trck_ok, 1);
                dismissProgressDialog();
                break;
            case 268431362:
                aplicacion.showShortToastResource(R.string.msg_trck_ko, 1);
                dismissProgressDialog();
                break;
            default:
                String mensaje = msg.getData().getString("RESPONSE");
                CommentsParser.Result response = null;
                // A parse failure or a null result shows an error and returns with pendingAction
                // unchanged.
                try {
                    CommentsParser parser = new CommentsParser();
                    response = parser.parse(mensaje);
                } catch (Exception e) {
                    aplicacion.showShortToastResource(R.string.error_irrecuperable2, 1);
                    dismissProgressDialog();
                    return;
                }
                if (response == null) {
                    aplicacion.showShortToastResource(R.string.error_irrecuperable2, 1);
                    dismissProgressDialog();
                    return;
                }
                if (pendingAction == PendingAction.GETTING_COMMENTS) {
                    final ListView ll = (ListView) findViewById(R.id.list_comments);
                    // With no comments the list stays hidden and the button keeps its "view" text,
                    // but the rating and count row below is still shown.
                    if (ll != null && !response.comments.isEmpty()) {
                        ll.setAdapter(new CommentsAdapter());
                        commentsResponse = response;
                        // Grows the list from 0 to scrollHeight over 500 ms; with scrollHeight
                        // 800, interpolatedTime 0.5 gives a height of 400.
                        Animation resize = new Animation() {
                            @Override
                            public void applyTransformation(float interpolatedTime, Transformation t) {
                                super.applyTransformation(interpolatedTime, t);
                                // -1 is MATCH_PARENT for the width.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, (int) (scrollHeight * interpolatedTime));
                                ll.setLayoutParams(params);
                            }
                        };
                        ll.setVisibility(View.VISIBLE);
                        resize.setDuration(500);
                        ll.startAnimation(resize);
                        ((TextView) findViewById(R.id.tv_comentarios)).setText(getString(R.string.om_oculta_comments));
                    } else {
                        ((TextView) findViewById(R.id.tv_comentarios)).setText(getString(R.string.ver_comentarios));
                        aplicacion.showShortToastResource(R.string.om_no_comments, 1);
                    }
                    final View llPuntos = findViewById(R.id.ll_puntos);
                    llPuntos.setVisibility(View.VISIBLE);
                    ((RatingBar) llPuntos.findViewById(R.id.rb_puntos)).setRating(response.rating);
                    ((TextView) llPuntos.findViewById(R.id.tv_val)).setText(String.format(Aplicacion.fallbackLocale, "%d %s", response.count, getString(R.string.om_comentarios_l)));
                    dismissProgressDialog();
                    pendingAction = PendingAction.NONE;
                    break;
                }

                final RideSummary credentials;
                // This reply answers the rating sent by sendComment; the comment text goes out
                // next.
                if (pendingAction == PendingAction.COMMENTING) {
                    if (pendingComment != null) {
                        credentials = Aplicacion.instance.getSession();
                        routeClient.commentTrack(credentials.title, credentials.notes, String.valueOf(routeId), pendingComment, Aplicacion.locale.getLanguage());
                    }
                    // RATING now marks the comment request as in flight.
                    pendingAction = PendingAction.RATING;
                    break;
                }

                if (pendingAction == PendingAction.RATING) {
                    // The posted comment is followed by a fresh fetch, so the list and rating show
                    // the new entry.
                    pendingAction = PendingAction.GETTING_COMMENTS;
                    credentials = Aplicacion.instance.getSession();
                    routeClient.feedbackTrack(credentials.title, credentials.notes, String.valueOf(routeId), Aplicacion.locale.getLanguage());
                } else if (pendingAction == PendingAction.DELETING_COMMENT) {
                    // Only a confirmed deletion changes the local list, which is edited in place
                    // instead of fetched again.
                    if (response.status == 0) {// borrado correcto
                        final ListView ll = (ListView) findViewById(R.id.list_comments);
                        if (commentsResponse != null && commentToDelete != null) {
                            // Removes from the same list the adapter reads, so
                            // notifyDataSetChanged redraws without the row.
                            commentsResponse.comments.remove(commentToDelete);
                            ((CommentsAdapter) ll.getAdapter()).notifyDataSetChanged();
                        }
                    } else {
                        aplicacion.showShortToastResource(R.string.om_err_deleteing_comment, 1);
                    }
                    dismissProgressDialog();
                    pendingAction = PendingAction.NONE;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed on; the screen is rebuilt from the intent.
        super.onCreate(null);
        // Returns before any view or client is set up when the app is not started.
        if (finishIfAppNotStarted()) return;
        routeClient = new OruxMapsApi(handler);
        setContentView(R.layout.main_rutadetall);
        setActionBar(getString(R.string.track_detail));
        Parcelable parcelable = getIntent().getParcelableExtra("ruta");
        // track may be null here; views are bound only when the parcelable is present.
        track = (TrackSearched) parcelable;
        if (parcelable != null) {
            bindTrack((TrackSearched) parcelable);
        }
        ScreenCapture.setAutoOrientation(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (aplicacion.settings.appVibra) {
            // Every menu selection vibrates when the vibration setting is on.
            VibrationHelper.vibrateTick();
        }
        switch (id) {
            case 1:
                // Result code 333 is returned to the caller before closing.
                setResult(333);
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void bindTrack(TrackSearched track) {
        // routeId is what the comment chain in manageHandlerMessage sends after the first request.
        this.routeId = track.id;
        final View root = ((ViewGroup) findViewById(android.R.id.content));
        TextView tv_user = (TextView) root.findViewById(R.id.tv_user);
        TextView tv_name = (TextView) root.findViewById(R.id.tv_name);
        TextView tv_dur = (TextView) root.findViewById(R.id.tv_dur);
        TextView tv_sitios = (TextView) root.findViewById(R.id.tv_sitios);
        TextView tv_dificultad = (TextView) root.findViewById(R.id.tv_dificultad);
        TextView tv_rate = (TextView) root.findViewById(R.id.tv_rate);
        TextView tv_tipo = (TextView) root.findViewById(R.id.tv_tipo);
        TextView tv_desnivel_up = (TextView) root.findViewById(R.id.tv_desnivel_up);
        TextView tv_desnivel_down = (TextView) root.findViewById(R.id.tv_desnivel_down);
        TextView tv_maxalt = (TextView) root.findViewById(R.id.tv_maxalt);
        TextView tv_minalt = (TextView) root.findViewById(R.id.tv_minalt);
        TextView tv_loop = (TextView) root.findViewById(R.id.tv_loop);
        TextView tv_creada = (TextView) root.findViewById(R.id.tv_creada);
        TextView tv_dist = (TextView) root.findViewById(R.id.tv_dist);
        TextView tv_ciudad = (TextView) root.findViewById(R.id.tv_ciudad);

        final ImageView ivMapa = (ImageView) root.findViewById(R.id.im_mapa);
        TextView tvDescripcion = (TextView) root.findViewById(R.id.tv_descripcion);

        // BOTONES

        Button bt_comments = (Button) root.findViewById(R.id.tv_comentarios);
        final Button bt_finalComments = bt_comments;
        final TrackSearched finalTrack = track;
        bt_comments.setOnClickListener(v -> onCommentsButtonClick(bt_finalComments, finalTrack, v));

        Button bt_comentar = (Button) root.findViewById(R.id.tv_comentar);
        final TrackSearched finalTrack1 = track;
        bt_comentar.setOnClickListener(v -> showCommentDialog(finalTrack1, v));

        // BOTONES

        tvDescripcion.setMovementMethod(TelLinkMovementMethod.getInstance());
        // The description is rendered as HTML, and TelLinkMovementMethod handles taps on its
        // links.
        tvDescripcion.setText(Html.fromHtml(track.description));
        tv_user.setText(track.user);
        tv_name.setText(track.name);

        long segundos = track.timeTotal;

        // Whole hours and minutes; leftover seconds are dropped. 5430 s gives h = 1 and m = (5430
        // - 3600) / 60 = 30, shown as "01:30 h:m".
        long h = segundos / 3600;
        long m = (segundos - h * 3600) / 60;
        tv_dur.setText(String.format("%02d:%02d h:m", h, m));
        tv_sitios.setText(String.valueOf(track.waypoints));
        // difficulty is used directly as an index into the string array, so it must be inside its
        // bounds.
        tv_dificultad.setText(getResources().getStringArray(R.array.entries_list_difficult)[track.difficulty]);
        tv_rate.setText(String.valueOf(track.rate));
        tv_tipo.setText(TrackTypes.getNameById(track.type));
        // created is in seconds since the epoch and is scaled to milliseconds for Date.
        tv_creada.setText(sdf.format(new Date(track.created * 1000L)));
        // The stored value is multiplied by the settings factor and shown with two decimals,
        // grouping and the settings unit; the altitude rows below do the same with the altitude
        // factor and unit.
        tv_dist.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.distanceTotal * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit));
        tv_desnivel_up.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.altGain * Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnit));
        tv_desnivel_down.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.altLoss * Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnit));
        tv_maxalt.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.altMax * Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnit));
        tv_minalt.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.altMin * Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnit));
        tv_loop.setText(getString(track.loop ? R.string.om_yes : R.string.om_no));
        tv_ciudad.setText(track.city);

        // The map image loads only when image downloads are allowed and a URL exists; INVISIBLE
        // keeps its space in the layout.
        if (!aplicacion.settings.noImageDownloads && track.mapImageUrl != null) {
            ivMapa.setVisibility(View.VISIBLE);
            Glide.with(this).load(track.mapImageUrl)
                    .placeholder(R.drawable.placeholder)
                    .into(ivMapa);
        } else {
            ivMapa.setVisibility(View.INVISIBLE);
        }
    }

    public final void onCommentsButtonClick(Button location, TrackSearched track, View view2) {
        final ListView ll = (ListView) findViewById(R.id.list_comments);
        // A visible list means comments are shown, so this click hides them and cancels any
        // request still running.
        if (ll.getVisibility() == View.VISIBLE) {
            dismissProgressDialog();
            routeClient.cancelRequests();
            ll.setVisibility(View.GONE);
            location.setText(R.string.ver_comentarios);
            pendingAction = PendingAction.NONE;
        } else {
            // The height is taken before the request, so the expand animation has its target when
            // the reply arrives.
            scrollHeight = findViewById(R.id.sv).getHeight();
            showConnectingDialog();
            pendingAction = PendingAction.GETTING_COMMENTS;
            RideSummary credentials = Aplicacion.instance.getSession();
            routeClient.feedbackTrack(credentials.title, credentials.notes, String.valueOf(track.id), Aplicacion.locale.getLanguage());
        }
    }

    public final void sendComment(View view, TrackSearched track, DialogInterface dialog, int which) {
        // The text waits in pendingComment until the rating reply arrives, because the rating is
        // sent first.
        pendingComment = ((EditText) view.findViewById(R.id.et_comment)).getText().toString();
        RatingBar rb = (RatingBar) view.findViewById(R.id.rb_puntos);
        pendingAction = PendingAction.COMMENTING;
        showConnectingDialog();
        RideSummary credentials = Aplicacion.instance.getSession();
        // The rating is sent as a float string; 3.5 stars gives "3.5".
        routeClient.rateTrack(credentials.title, credentials.notes, String.valueOf(track.id), String.valueOf(rb.getRating()), Aplicacion.locale.getLanguage());
    }

    public final void showCommentDialog(TrackSearched track, View view) {
        // The inflated view is passed to sendComment, which reads the comment text and rating bar
        // from it; cancel only closes the dialog.
        View view2 = View.inflate(this, R.layout.aw_comment, null);
        DialogFactory.Builder builder = new DialogFactory.Builder(this)
                .setCustomView(view2)
                .setConfirmButtonRes(R.string.aceptar, (dialog, which) -> sendComment(view2, track, dialog, which))
                .setCancelButtonRes(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Steps of the request chain read by manageHandlerMessage.
     */
    public enum PendingAction {
        NONE, GETTING_COMMENTS, COMMENTING, RATING, DELETING_COMMENT
    }

    public class CommentsAdapter extends BaseAdapter {

        public int getCount() {
            // Reads commentsResponse on every call, so the count follows removals after deletion.
            return commentsResponse != null ? commentsResponse.comments.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the position, not the comment; rows get their comment from commentsResponse
            // instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when there is no view to reuse.
                convertView = getLayoutInflater().inflate(R.layout.aw_commentslist, null);
            }
            TextView tv_user = convertView.findViewById(R.id.tv_user);
            TextView tv_fecha = convertView.findViewById(R.id.tv_fecha);
            TextView tv_comment = convertView.findViewById(R.id.tv_comment);
            RatingBar rb_puntos = convertView.findViewById(R.id.rb_puntos);

            if (commentsResponse != null) {
                CommentsParser.Comment c = commentsResponse.comments.get(position);
                tv_user.setText(c.user);
                tv_comment.setText(c.text);
                rb_puntos.setRating(c.rating);
                tv_fecha.setText(sdf.format(new Date(c.date * 1000L)));
                // The tag lets onCommentClick know which comment the tapped row shows.
                convertView.setTag(c);
                convertView.setOnClickListener(commentClickListener);
            }
            return convertView;
        }
    }
}
