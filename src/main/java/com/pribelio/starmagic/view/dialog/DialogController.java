package com.pribelio.starmagic.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.pribelio.starmagic.view.guide.component.GuideComponent;
import com.pribelio.starmagic.view.guide.style.GuidanceStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows guide steps over the screen in a see-through dialog: all of them at once, or one after the
 * other when the sequence is on. The step bubbles are the expanded part; collapsing hides them and
 * leaves the overlay.
 */
public class DialogController {
    private final Context context;
    private final ArrayList<GuideComponent> steps = new ArrayList<>();
    private boolean dismissOnTouch = true;
    private boolean overlayVisible = true;
    private boolean sequence;
    private int current = -1;
    private Dialog dialog;
    private FrameLayout root;
    private GuideComponent.OnShowListener showListener;
    private GuideComponent.OnDismissListener dismissListener;

    public DialogController(Context context) {
        this.context = context;
    }

    public DialogController setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
        return this;
    }

    public DialogController setOverlayVisible(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
        return this;
    }

    public DialogController enableSequence() {
        sequence = true;
        return this;
    }

    /** Steps are shown by order, lowest first. */
    public DialogController addStep(View anchor, int textResId, View.OnClickListener listener,
                                    GuidanceStyle style, int order) {
        steps.add(new GuideComponent(context, anchor, textResId, listener, style, order));
        // The list is sorted after every add. The sort is stable, so steps with the same order
        // keep the order they were added in.
        Collections.sort(steps, new Comparator<GuideComponent>() {
            @Override
            public int compare(GuideComponent a, GuideComponent b) {
                return a.order - b.order;
            }
        });
        return this;
    }

    public DialogController setOnShowListener(GuideComponent.OnShowListener listener) {
        showListener = listener;
        return this;
    }

    public DialogController setOnDismissListener(GuideComponent.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    public void show() {
        // The step views leave the old overlay first, since a view can have only one parent and
        // they are added to the new one.
        collapse();
        root = new FrameLayout(context);
        // 0 leaves the overlay fully transparent, but it still catches touches.
        root.setBackgroundColor(overlayVisible ? 0x99000000 : 0);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
        // The translucent theme without a title keeps the screen beneath visible.
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        // This runs for every dismissal, the back key included, not only for touches on the
        // overlay.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });
        dialog.show();
        if (showListener != null) {
            // This is called once the dialog is up but before any step is added.
            showListener.onShown();
        }
        if (sequence) {
            // Each show starts the sequence again at the first step.
            current = -1;
            showNextStep();
        } else {
            for (GuideComponent step : steps) {
                root.addView(step, step.placement());
            }
        }
    }

    public boolean hasNextStep() {
        // False when the sequence is off or the last step is showing. -1 means no step has been
        // shown yet.
        return sequence && current < steps.size() - 1;
    }

    public void showNextStep() {
        // Does nothing before the first show, or after the last step.
        if (hasNextStep() && root != null) {
            current++;
            root.removeAllViews();
            GuideComponent step = steps.get(current);
            root.addView(step, step.placement());
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public boolean isExpanded() {
        // Expanded means showing with at least one step bubble on the overlay.
        return isShowing() && root.getChildCount() > 0;
    }

    public void collapse() {
        if (root != null) {
            root.removeAllViews();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            // The dialog and the overlay are kept, so a later show builds new ones.
            dialog.dismiss();
        }
    }
}
