/*
 * Feeds a GridDialog's grid with ListItem entries, showing each as an icon above a title. The item
 * list is kept by reference, so changes the caller makes become visible after a refresh. A new
 * cell gets a GridItemHolder built with the host and stored as the view's tag. Recycled cells
 * reuse that holder, so only the icon and text are rebound.
 */
package com.pribelio.starmagic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.tool.GridDialog;
import com.pribelio.starmagic.tool.GridItemHolder;
import com.pribelio.starmagic.tool.ListItem;

import java.util.ArrayList;

public class GridDialogAdapter extends BaseAdapter {

	private GridDialog host;
	private ArrayList< ListItem > items;
	private LayoutInflater inflater;

	public GridDialogAdapter( GridDialog host, ArrayList< ListItem > items) {
		this.host = host;
		this.items = items;
		// Inflation uses the dialog's context so cells pick up its theme.
		inflater = LayoutInflater.from( host.getContext());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem( int position) {
		return items.get( position);
	}

	@Override
	public long getItemId( int position) {
		return position;
	}

	@Override
	public View getView( int positon, View child, ViewGroup parent) {

		ListItem what = items.get( positon);
		GridItemHolder holder;

		if ( child == null ) {
			// Inflated without a parent, so the root layout params from the XML are not applied
			// here.
			child = inflater.inflate( R.layout.gridview_dialog_grid_item, null);
			holder = new GridItemHolder( host);
			holder.icon = (ImageView) child.findViewById( R.id.img_icon);
			holder.name = (TextView) child.findViewById( R.id.txt_name);

			child.setTag( holder);
		}
		else
			holder = (GridItemHolder) child.getTag();

		// A null item leaves the recycled icon and title unchanged.
		if ( what != null ) {
			// -1 means the item carries a drawable instead of a resource id
			if ( -1 == what.code ) {
				holder.icon.setImageDrawable( what.icon);
			} else {
				// Any value other than -1 is passed straight to setImageResource as a drawable
				// resource id.
				holder.icon.setImageResource( what.code);
			}
			holder.name.setText(what.title);
		}

		return child;
	}
}
