package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * The tree list of the map pickers and overlay screens: folder rows open and close, leaf rows
 * report a click, and each row can have an action (the "more" icon) and a long-press action.
 * While disabled, rows ignore clicks and long presses.
 */
public class OverlayTreeAdapter extends TreeListAdapter {

    private boolean enabled = true;

    public OverlayTreeAdapter(Context context, LeafClickListener leafClickListener, ItemActionListener longActionListener,
                              ItemActionListener actionListener, int closedIconRes, int leafIconRes, int openIconRes, int textColor) {
        super(context, leafClickListener, longActionListener, actionListener, closedIconRes, leafIconRes, openIconRes, textColor);
    }

    /** With the folder icons of the app and its accent colour for highlighted rows. */
    public OverlayTreeAdapter(Context context, LeafClickListener leafClickListener, ItemActionListener longActionListener,
                              ItemActionListener actionListener) {
        this(context, leafClickListener, longActionListener, actionListener, R.drawable.carpeta_cerrada,
                R.drawable.carpeta_abierta, R.drawable.carpeta_bloq, Aplicacion.instance.settings.accentColor);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TreeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_multilevel_rv_ovelays, parent, false));
    }

    @Override
    public void onBindActions(TreeViewHolder holder, MapTreeNode node, int position) {
        holder.clickView.setEnabled(enabled);
        holder.arrowView.setEnabled(enabled);
        holder.moreView.setEnabled(enabled);
        if (!enabled) {
            holder.clickView.setOnClickListener(null);
            holder.clickView.setOnLongClickListener(null);
            holder.arrowView.setOnClickListener(null);
            holder.arrowView.setOnLongClickListener(null);
            holder.moreView.setOnClickListener(null);
        }
    }
}
