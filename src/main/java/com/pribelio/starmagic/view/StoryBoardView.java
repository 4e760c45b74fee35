package com.pribelio.starmagic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.SortClipAdapter;

import java.util.ArrayList;

import org.xvideo.videoeditor.database.MediaClip;

/**
 * The clip strip under the editor previews: a grid of the project's clips, with a hint line and
 * an expand button above it. A long press picks a clip up and dropping it on another place moves
 * it; the move listener hears of it. With layout allowed, the expand button doubles the height.
 */
public class StoryBoardView extends LinearLayout {
    private final TextView textBefore;
    private final ImageButton expandButton;
    private final GridView gridView;
    private final SortClipAdapter adapter;
    private ClipMoveListener moveListener;
    private boolean allowLayout;
    private boolean expanded;
    private int dragPosition = AdapterView.INVALID_POSITION;

    public StoryBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        textBefore = new TextView(context);
        textBefore.setText(R.string.storyboard_drag_tip);
        // The hint takes all the width the expand button leaves.
        header.addView(textBefore, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        expandButton = new ImageButton(context);
        expandButton.setImageResource(android.R.drawable.arrow_up_float);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });
        header.addView(expandButton);
        addView(header);

        gridView = new GridView(context);
        // The fixed id lets the grid be found by id.
        gridView.setId(R.id.clipgridview);
        gridView.setNumColumns(4);
        adapter = new SortClipAdapter(context);
        gridView.setAdapter(adapter);
        adapter.setClipListener(new SortClipAdapter.SortClipListener() {
            @Override
            public void onClipMoved(SortClipAdapter sortClipAdapter, int start, int end) {
                if (moveListener != null) {
                    moveListener.onClipMoved(start, end);
                }
            }

            @Override
            public void onItemSelected(int item) {
            }

            @Override
            public void onMoveFinished() {
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the clip that was picked up. Returning true means no item click follows
                // the long press.
                dragPosition = position;
                return true;
            }
        });
        gridView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // This acts only after a long press. A cancel ends the drag without moving
                // anything.
                if (dragPosition != AdapterView.INVALID_POSITION
                        && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    // Gives INVALID_POSITION when the finger is not over an item.
                    int target = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                    if (action == MotionEvent.ACTION_UP && target != AdapterView.INVALID_POSITION
                            && target != dragPosition) {
                        adapter.moveClip(dragPosition, target);
                    }
                    // The move is finished on every end, including a cancel or a drop on the same
                    // place.
                    adapter.finishMove();
                    dragPosition = AdapterView.INVALID_POSITION;
                }
                // Returning false lets the grid go on scrolling and detecting long presses.
                return false;
            }
        });
        // The grid takes all the height below the header.
        addView(gridView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void toggleExpanded() {
        // Without allowLayout the button does nothing.
        if (!allowLayout) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a fixed positive height is changed; wrap, match parent or 0 leave it as it is. 200
        // becomes 400 when expanding and 200 again when collapsing.
        if (params != null && params.height > 0) {
            params.height = expanded ? params.height / 2 : params.height * 2;
            expanded = !expanded;
            expandButton.setImageResource(expanded ? android.R.drawable.arrow_down_float
                    : android.R.drawable.arrow_up_float);
            setLayoutParams(params);
        }
    }

    public void setAllowLayout(boolean allowLayout) {
        this.allowLayout = allowLayout;
    }

    public void setBtnExpandVisible(int visibility) {
        expandButton.setVisibility(visibility);
    }

    public void setTextBeforeVisible(int visibility) {
        textBefore.setVisibility(visibility);
    }

    public void setData(ArrayList<MediaClip> clips) {
        adapter.setClips(clips);
    }

    public GridView getSortClipGridView() {
        return gridView;
    }

    public SortClipAdapter getSortClipAdapter() {
        return adapter;
    }

    public void setMoveListener(ClipMoveListener listener) {
        moveListener = listener;
    }

    public interface ClipMoveListener {
        void onClipMoved(int oldPosition, int newPosition);
    }

    public interface ClipSelectListener {
        void onClipSelected(MediaClip clip);

        void onClipRemoved(MediaClip clip);

        void onClipDeselected();
    }
}
