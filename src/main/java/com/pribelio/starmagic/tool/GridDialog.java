/*
 * Shows a list of ListItem entries as a grid in a themed AlertDialog and reports taps to a
 * SelectionListener. The constructor only stores the context, inflater, items and listener. The
 * layout is inflated and the views, adapter and click handlers are wired in onCreate, so the view
 * fields stay null until the dialog is created. Every handled click or grid tap ends by dismissing
 * the dialog.
 */
package com.pribelio.starmagic.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.GridDialogAdapter;

import java.util.ArrayList;

public class GridDialog extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private GridDialogAdapter adapter;
    private ArrayList<ListItem> items;
    private SelectionListener listener;
    private TextView titleView;
    private Button leftButton;
    private LayoutInflater inflater;
    private GridView gridView;
    private RelativeLayout bottomLayout;
    private RelativeLayout contentLayout;
    private Context context;
    private Object extraData = null;
    private Object extraTag = null;

    /**
     * listener may be null; both click paths check it before calling it.
     */
    public GridDialog(Context context, ArrayList<ListItem> items, SelectionListener listener) {
        super(context, R.style.gridview_dialog);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // The left button reports index 0 before the dialog closes; clicks from any other view
        // only dismiss.
        if (v.equals(leftButton)) {
            if (listener != null) {
                listener.onSelected(0);
            }
            dismiss();
        }
        dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview_dialog_grid);

        //--Initialize Fields---
        gridView = (GridView) this.findViewById(R.id.gridview);
        leftButton = (Button) findViewById(R.id.com_dialog_btn_left);
        bottomLayout = (RelativeLayout) findViewById(R.id.dialog_bottom_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.dialog_content);
        titleView = (TextView) findViewById(R.id.txt_dialog_title);
        // The adapter is built here rather than in the constructor, so it sees the items list as
        // it stands when the dialog is first created.
        adapter = new GridDialogAdapter(this, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        leftButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (listener != null) {
            listener.onCancelled(position);
        }
        dismiss();
    }
}
