/*
 * Robolectric tests that drive the clip editing screen end to end. Each test builds a
 * MediaDatabase of video clips and launches the screen with the extras the editor passes it. It
 * then works the screen's seek bars, buttons, storyboard grid or dialogs, taps the done tick, and
 * reads the project handed back in the result intent. `video` builds the clips, `open` launches
 * the screen, `done` finishes it and unpacks the result, and `paths` turns the clip order into one
 * string so a single assertion checks it. The last test launches the screen with isShareActivityto
 * set and expects it to start EditorActivity instead of returning a result.
 */
package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.SeekBar;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.SortClipAdapter;
import com.pribelio.starmagic.view.GBSlideBar;
import com.pribelio.starmagic.view.StoryBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditorClipActivityTest {

    /**
     * Builds a 640x360 video clip that runs for the whole of `length` milliseconds: endTime equals
     * duration and startTime is left as MediaClip sets it. Any later change to the clip's span
     * therefore comes from the screen's own trim or speed code.
     */
    private static MediaClip video(String path, int length) {
        MediaClip clip = new MediaClip(path, null);
        clip.mediaType = VideoEditData.VIDEO_TYPE;
        clip.video_w_real = 640;
        clip.video_h_real = 360;
        clip.duration = length;
        clip.endTime = length;
        return clip;
    }

    /** The extras EditorActivity's tool list gives the clip screen (request 10). */
    private static EditorClipActivity open(MediaDatabase project, int clipIndex, String editType) {
        // The project goes in through a Bundle merged by putExtras, while the other values are
        // plain extras. The screen is expected to read both from the same intent.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("serializableImgData", project);
        intent.putExtra("editorRenderTime", 0f);
        intent.putExtra("editorClipIndex", clipIndex);
        intent.putExtra("glWidthEditor", 640);
        intent.putExtra("glHeightEditor", 360);
        intent.putExtra("load_type", "image/video");
        intent.putExtra("clip_edit_type", editType);
        intent.putExtra("startType", "tab_pro_edit");
        intent.putExtras(bundle);
        // setup() runs create, start and resume, so the views exist before the test looks them up.
        return Robolectric.buildActivity(EditorClipActivity.class, intent).setup().get();
    }

    /**
     * Taps the tick menu item, requires the screen to finish with RESULT_OK, and reads the project
     * back under the key it was sent with. A test whose screen starts another activity instead
     * cannot use this.
     */
    private static MediaDatabase done(EditorClipActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (MediaDatabase) shadowOf(activity).getResultIntent().getSerializableExtra("serializableImgData");
    }

    /**
     * ArrayList.toString gives the "[a, b, c]" form that the tests compare against, so one
     * assertion checks both the order and the count.
     */
    private static ArrayList<String> paths(MediaDatabase project) {
        ArrayList<String> paths = new ArrayList<String>();
        for (MediaClip clip : project.getClipArray()) {
            paths.add(clip.path);
        }
        return paths;
    }

    /**
     * Trims a to 2000..6000, splits it, then sets the start of the second piece to 8000. The first
     * piece lasts 6000-2000=4000 ms, the piece lasts 10000-8000=2000 ms, and b keeps its 4000 ms.
     */
    @Test
    public void aVideoTrimmedAndSplitInTimeModeComesBackAsTwoClips() {
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        project.getClipArray().add(video("/v/a.mp4", 10000));
        project.getClipArray().add(video("/v/b.mp4", 4000));
        EditorClipActivity activity = open(project, 0, "TIME");

        ((SeekBar) activity.findViewById(R.id.sb_clip_trim_start)).setProgress(2000);
        ((SeekBar) activity.findViewById(R.id.sb_clip_trim_end)).setProgress(6000);
        // The split comes between the two trims. The start bar set after it acts on the new second
        // piece, while the first piece keeps the 2000 start asserted below.
        activity.findViewById(R.id.bt_clip_split).performClick();
        ((SeekBar) activity.findViewById(R.id.sb_clip_trim_start)).setProgress(8000);

        MediaDatabase result = done(activity);
        assertEquals("[/v/a.mp4, /v/a.mp4, /v/b.mp4]", paths(result).toString());
        MediaClip first = result.getClip(0);
        assertEquals(2000, first.startTime);
        assertEquals(6000, first.endTime);
        assertEquals(4000, first.duration);
        MediaClip piece = result.getClip(1);
        assertEquals(8000, piece.startTime);
        assertEquals(10000, piece.endTime);
        assertEquals(2000, piece.duration);
        // The total is the sum of the three clip durations, 4000+2000+4000=10000.
        assertEquals(4000 + 2000 + 4000, result.getTotalDuration());
    }

    /**
     * After a split, tapping b in the grid makes b the clip the trim bar edits. b's start becomes
     * 1000, and a's second piece, now at index 1, keeps start 0.
     */
    @Test
    public void aClipTappedAfterASplitIsTheOneThenTrimmed() {
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        project.getClipArray().add(video("/v/a.mp4", 10000));
        project.getClipArray().add(video("/v/b.mp4", 4000));
        EditorClipActivity activity = open(project, 0, "TIME");

        // The split happens with no trim set, so both pieces of a keep start 0 unless a later trim
        // reaches them.
        activity.findViewById(R.id.bt_clip_split).performClick();
        // b, second in the grid when tapped, while a's second piece is still pending
        ((StoryBoardView) activity.findViewById(R.id.storyboard_clip)).getSortClipGridView().performItemClick(null, 1, 1);
        ((SeekBar) activity.findViewById(R.id.sb_clip_trim_start)).setProgress(1000);

        MediaDatabase result = done(activity);
        assertEquals("[/v/a.mp4, /v/a.mp4, /v/b.mp4]", paths(result).toString());
        assertEquals(1000, result.getClip(2).startTime);
        assertEquals(0, result.getClip(1).startTime);
    }

    /**
     * The speed bar's last stop, 4x, turns the 8000 ms clip a into 8000/4=2000 ms, and one rotate
     * gives 90. The duplicate a' inherits both. Moving b to the front gives b, a, a', c; deleting
     * position 3 removes c. The total is 4000+2000+2000=8000.
     */
    @Test
    public void speedRotateDuplicateMoveAndDeleteChangeTheProject() {
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        project.getClipArray().add(video("/v/a.mp4", 8000));
        project.getClipArray().add(video("/v/b.mp4", 4000));
        project.getClipArray().add(video("/v/c.mp4", 6000));
        EditorClipActivity activity = open(project, 0, "SPEED");

        // the last stop of the speed bar is 4x: an 8 s clip lasts 2 s
        GBSlideBar speedBar = (GBSlideBar) activity.findViewById(R.id.speed_bar_clip);
        // Gives the bar a 1000 px width so that a touch at x=1000 lands on its right end, the last
        // stop. An unlaid view has zero width.
        speedBar.layout(0, 0, 1000, 100);
        long now = SystemClock.uptimeMillis();
        speedBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 50, 0));

        // The radio button switches to the rotate tool before its button is used. Duplicating
        // after both edits is what makes the copy carry speed and rotation too.
        activity.findViewById(R.id.rb_clip_rotate).performClick();
        activity.findViewById(R.id.bt_clip_rotate).performClick();
        activity.findViewById(R.id.bt_clip_duplicate).performClick();

        StoryBoardView storyBoard = (StoryBoardView) activity.findViewById(R.id.storyboard_clip);
        SortClipAdapter grid = storyBoard.getSortClipAdapter();
        // a, a', b, c, add tile: b goes to the front, then c (now 4th) is deleted
        grid.moveClip(2, 0);
        GridView gridView = storyBoard.getSortClipGridView();
        grid.getView(3, null, gridView).findViewById(R.id.clip_del).performClick();

        MediaDatabase result = done(activity);
        assertEquals("[/v/b.mp4, /v/a.mp4, /v/a.mp4]", paths(result).toString());
        for (int i = 1; i < 3; i++) {
            MediaClip a = result.getClip(i);
            assertEquals(4, a.ffVideoRate);
            assertEquals(2000, a.duration);
            assertEquals(90, a.lastRotation);
        }
        // b was never selected, so its rate stays 0. This shows the speed applied only to the clip
        // being edited and its copy.
        assertEquals(0, result.getClip(0).ffVideoRate);
        assertEquals(8000, result.getTotalDuration());
    }

    /**
     * The grid's position 1, after the single clip, is the add tile, and the second item of its
     * dialog starts PaintNewClipActivity. The test then plays the painting screen by adding a 2000
     * ms picture with clipType 1 to the project it was sent.
     */
    @Test
    public void theAddTilePaintsANewClipIntoTheProject() {
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        project.getClipArray().add(video("/v/a.mp4", 5000));
        EditorClipActivity activity = open(project, 0, "ZOOM");

        // the add tile comes after the one clip; its dialog's second item paints
        GridView grid = ((StoryBoardView) activity.findViewById(R.id.storyboard_clip)).getSortClipGridView();
        grid.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Intent paint = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaintNewClipActivity.class.getName(), paint.getComponent().getClassName());
        assertTrue(paint.getBooleanExtra("isAddClip", false));
        assertEquals(640, paint.getIntExtra("glWidthEditor", 0));

        // the painting screen gives the project back with the painted picture added
        MediaDatabase painted = (MediaDatabase) paint.getSerializableExtra("serializableImgData");
        MediaClip picture = new MediaClip("/paint/1.png", null);
        picture.duration = 2000;
        picture.clipType = 1;
        painted.getClipArray().add(picture);
        // Delivers the edited project as the result of the paint intent with result code 1. done
        // then returns both the video and the picture.
        shadowOf(activity).receiveResult(paint, 1, new Intent().putExtra("serializableImgData", painted));

        assertEquals("[/v/a.mp4, /paint/1.png]", paths(done(activity)).toString());
    }

    /**
     * This launch has no clip_edit_type or startType, puts the project in directly rather than
     * through a Bundle, and sets isShareActivityto. With that flag the tick starts EditorActivity
     * carrying the project and finishes the screen, so `done` cannot be used here.
     */
    @Test
    public void fromTheNoSpaceDialogDoneOpensTheEditorWithTheProject() {
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        project.getClipArray().add(video("/v/a.mp4", 5000));
        Intent intent = new Intent();
        intent.putExtra("serializableImgData", project);
        intent.putExtra("editorRenderTime", 0.0);
        intent.putExtra("editorClipIndex", 0);
        intent.putExtra("glWidthEditor", 640);
        intent.putExtra("glHeightEditor", 360);
        intent.putExtra("load_type", "image/video");
        intent.putExtra("isShareActivityto", true);
        EditorClipActivity activity = Robolectric.buildActivity(EditorClipActivity.class, intent).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("[/v/a.mp4]", paths((MediaDatabase) editor.getSerializableExtra("serializableImgData")).toString());
        assertTrue(activity.isFinishing());
    }
}
