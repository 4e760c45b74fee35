package com.pribelio.starmagic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.pribelio.starmagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    /**
     * A one-slot holder lets the anonymous listener hand the OK view's tag back to the test.
     */
    private final int[][] result = new int[1][];
    private final View.OnClickListener ok = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The OK view's tag carries the accepted range as an int array of start and end in ms.
            result[0] = (int[]) v.getTag();
        }
    };

    private int[] enter(Dialog dialog, String start, String end) {
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(start);
        ((EditText) dialog.findViewById(R.id.dialog_edit_end)).setText(end);
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
        // An accepted entry closes the dialog.
        assertFalse(dialog.isShowing());
        return result[0];
    }

    @Test
    public void aVoiceOverKeepsItsLengthAndStartsWithinItsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = DialogUtils.createDurationInputDialogFull(activity, ok, null, 1000, 5000, 0,
                2000, 3500, true, 1500, 13);
        // A 9.0 s start lies past the 5000 ms bound and is pulled back to 5000; the 1500 ms length
        // is kept, giving an end of 6500.
        assertArrayEquals(new int[]{5000, 6500}, enter(dialog, "9.0", ""));
    }

    @Test
    public void aMusicRangeStaysWithinTheTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = DialogUtils.createDurationInputDialogFull(activity, ok, null, 0, 8000, 0,
                2000, 4000, false, 0, 7);
        // The 1.5 s start is kept, and the 30 s end is cut to the 8000 ms track end.
        assertArrayEquals(new int[]{1500, 8000}, enter(dialog, "1.5", "30"));
    }
}
