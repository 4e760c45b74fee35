package com.pribelio.starmagic.slideshow.activity;

import static com.pribelio.starmagic.slideshow.activity.ConfigFxActivityTest.openEditor;
import static com.pribelio.starmagic.slideshow.activity.ConfigFxActivityTest.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pribelio.starmagic.VideoEditorApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Media handed to the editor by another app: shared photos, and an edit asked for by an app. */
@RunWith(RobolectricTestRunner.class)
public class SharedInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The image is real, 640 by 480, and written as JPEG or PNG by the file's ending, so the
     * editor gets a decodable photo.
     */
    private File photo(String name) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), name.endsWith("jpg") ? "jpg" : "png", file);
        return file;
    }

    /** The activities the system offers for the intent: the editor among them. */
    private static boolean editorTakes(Intent intent) {
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(EditorActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The project the editor holds: the one its transitions tool opens with. */
    private static MediaDatabase project(EditorActivity editor) {
        return (MediaDatabase) openTool(editor, 8).intent.getSerializableExtra("serializableImgData");
    }

    @Test
    public void photosSharedFromAnotherAppOpenTheEditorWithThem() throws Exception {
        File beach = photo("beach.png");
        File hill = photo("hill.jpg");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(beach));
        uris.add(Uri.fromFile(hill));
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        assertTrue(editorTakes(several));
        MediaDatabase shared = project(openEditor(several));
        assertEquals(2, shared.getClipArray().size());
        // Clips keep the order of the shared URIs, and the file URIs become plain file paths.
        assertEquals(beach.getPath(), shared.getClip(0).path);
        assertEquals(hill.getPath(), shared.getClip(1).path);
        // The JPEG is also taken as an image clip.
        assertEquals(VideoEditData.IMAGE_TYPE, shared.getClip(1).mediaType);

        // A single share carries EXTRA_STREAM as one Uri, not a list, and must be handled too.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(beach));
        assertTrue(editorTakes(one));
        shared = project(openEditor(one));
        assertEquals(1, shared.getClipArray().size());
        assertEquals(beach.getPath(), shared.getClip(0).path);
    }

    @Test
    public void anEditAskedForByAnotherAppGoesBackToItWhenLeft() throws Exception {
        File photo = photo("cat.png");
        File out = folder.newFolder("out");
        File temp = folder.newFolder("scratch");
        ArrayList<String> inputs = new ArrayList<String>();
        inputs.add(photo.getPath());
        Bundle params = new Bundle();
        // The package name and back action come back as the package and action of the returned
        // intent.
        params.putString("com.pribelio.starmagic.param.package_name", "org.example.gallery");
        params.putString("com.pribelio.starmagic.param.back_result_action", "org.example.gallery.EDITED");
        params.putStringArrayList("com.pribelio.starmagic.param.input_files_path", inputs);
        params.putString("com.pribelio.starmagic.param.output_dir_path", out.getPath());
        params.putString("com.pribelio.starmagic.param.output_file_name", "cat.mp4");
        params.putString("com.pribelio.starmagic.param.temp_dir_path", temp.getPath());
        // All parameters travel in one bundle under the data extra, and the same bundle comes
        // back.
        Intent ask = new Intent("com.pribelio.starmagic.param.action.THIRD_PART_EDIT")
                .putExtra("com.pribelio.starmagic.param.data", params);
        assertTrue(editorTakes(ask));

        EditorActivity editor = openEditor(ask);
        MediaDatabase asked = project(editor);
        assertEquals(1, asked.getClipArray().size());
        assertEquals(photo.getPath(), asked.getClip(0).path);

        // Left without an export: the asking app gets "cancel" back, with its own parameters.
        editor.onBackPressed();
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals("org.example.gallery.EDITED", back.getAction());
        assertEquals("org.example.gallery", back.getPackage());
        // Code 0 with this message is what the asking app gets when the edit is left without an
        // export.
        assertEquals(0, back.getIntExtra("com.pribelio.starmagic.param.reback_result_code", -1));
        assertEquals("video export cancel", back.getStringExtra("com.pribelio.starmagic.param.reback_result_msg"));
        assertEquals("cat.mp4", back.getBundleExtra("com.pribelio.starmagic.param.data")
                .getString("com.pribelio.starmagic.param.output_file_name"));
        // The asking app's scratch folder is deleted on leaving.
        assertFalse(temp.exists());
        assertTrue(editor.isFinishing());
        // The parameters are cleared, so a later editor session is not treated as asked for by an
        // app.
        assertTrue(VideoEditorApplication.getInstance().thirdPartParams == null);
    }
}
