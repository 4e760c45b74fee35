package org.xvideo.videoeditor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;

import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaDatabase project;

    @Before
    public void setUp() {
        project = new MediaDatabase(folder.getRoot().getPath(), "temp");
    }

    /** Test media: a real PNG of the given size, or a video that the metadata shadow describes. */
    static String image(TemporaryFolder folder, String name, int width, int height) throws IOException {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /**
     * The file stays empty; only the shadow's metadata gives it a duration and a size.
     */
    static String video(TemporaryFolder folder, String name, int ms, int width, int height) throws IOException {
        String path = folder.newFile(name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        return path;
    }

    @Test
    public void photosAndVideosAreAddedWithTheirDurations() throws IOException {
        // addClip answers 0 when the clip is added.
        assertEquals(0, project.addClip(image(folder, "a.png", 640, 480), "image/video", true));
        assertEquals(0, project.addClip(video(folder, "b.mp4", 5300, 1280, 720), "image/video", true));

        MediaClip photo = project.getClip(0);
        MediaClip movie = project.getClip(1);
        assertEquals(VideoEditData.IMAGE_TYPE, photo.mediaType);
        // A photo gets 2000 ms by default.
        assertEquals(2000, photo.duration);
        assertEquals(640, photo.getWidthReal());
        assertEquals(VideoEditData.VIDEO_TYPE, movie.mediaType);
        assertEquals(5300, movie.duration);
        // The trim end starts at the full video length.
        assertEquals(5300, movie.getTrimEndTime());
        // 2000 ms photo + 5300 ms video = 7300 ms.
        assertEquals(7300, project.getTotalDuration());
        assertEquals(1, project.getClipsSize("video"));
        assertTrue(project.hasVideo());
    }

    @Test
    public void addClipAnswersWhyAFileIsRefused() throws IOException {
        File text = folder.newFile("notes.txt");
        String movie = video(folder, "m.mp4", 1000, 1920, 1080);
        String uhd = video(folder, "uhd.mp4", 1000, 3840, 2160);

        // Refusal codes: 2 for a file that is neither picture nor video, 3 for a video without
        // metadata, 1 for a 7680x4320 video, 5 when the media kind does not match the filter.
        assertEquals(2, project.addClip(text.getPath(), "image/video", true));
        assertEquals(3, project.addClip(folder.newFile("empty.mp4").getPath(), "image/video", true));
        assertEquals(1, project.addClip(video(folder, "8k.mp4", 1000, 7680, 4320), "image/video", true));
        assertEquals(5, project.addClip(movie, "image", true));
        assertEquals(5, project.addClip(image(folder, "p.png", 10, 10), "video", true));
        // The UHD video is refused with 6 under the "video" filter, but the two-argument overload
        // adds it; it ends up the only clip.
        assertEquals(6, project.addClip(uhd, "video", true));
        assertEquals(0, project.addClip(uhd, 0));
        assertEquals(4, project.addClip(image(folder, "q.png", 10, 10), 99, 1));
        assertEquals(1, project.getClipArray().size());
    }

    @Test
    public void removingAndMovingClipsKeepsIndexTotalAndCameraSoundInStep() throws IOException {
        project.addClip(image(folder, "a.png", 10, 10), "image/video", true);
        project.addClip(video(folder, "b.mp4", 3000, 640, 360), "image/video", true);
        // addClipEntity hands back the clip so it can be marked as a camera clip.
        MediaClip camera = project.addClipEntity(video(folder, "c.mp4", 4000, 640, 360));
        camera.isCameraClip = true;
        camera.videoSound = SoundEntity.createSoundEntity("beat", "/music/beat.aac", 0, 0, 4000, 60000, false, 80);
        // Camera audio starts where the camera clip starts: 2000 ms photo + 3000 ms video = 5000.
        project.addCameraClipAudio();
        assertEquals(5000, project.getSoundList().get(0).gVideoStartTime);

        // Drops the 3000 ms video, then moves the camera clip ahead of the photo.
        project.getClipArray().remove(1);
        project.getClipArray().add(0, project.getClipArray().remove(1));
        // Direct edits of the clip list need updateIndex to renumber the clips and
        // upCameraClipAudio to move the camera sound to the clip's new place.
        project.updateIndex();
        project.upCameraClipAudio();

        // 4000 ms camera clip + 2000 ms photo = 6000 ms.
        assertEquals(6000, project.getTotalDuration());
        assertEquals(0, camera.index);
        assertEquals(1, project.getSoundList().size());
        SoundEntity sound = project.getSoundList().get(0);
        assertTrue(sound.isCamera);
        assertEquals(0, sound.gVideoStartTime);
        assertEquals(4000, sound.gVideoEndTime);
        project.setCurrentClip(1);
        assertEquals(VideoEditData.IMAGE_TYPE, project.getCurrentClip().mediaType);
    }

    @Test
    public void soundsTextsAndStickersEndWithTheVideo() throws IOException {
        project.addClip(image(folder, "a.png", 10, 10), "image/video", true);
        project.addClip(image(folder, "b.png", 10, 10), "image/video", true);

        // The 9000 ms song is cut to the 4000 ms project end.
        project.addClipAudio("song", "/music/song.mp3", 0, 9000, 9000, true, 1000, 9000, false, false);
        SoundEntity early = SoundEntity.createSoundEntity("intro", "/music/intro.mp3", 0, 0, 500, 500, false, 50);
        project.addSoundEntity(early);
        assertEquals(early, project.getSoundList().get(0));
        assertEquals(4000, project.getSoundList().get(1).gVideoEndTime);

        TextEntity text = project.addText(0, "Hello", 50f, 0xffffffff, 10f, 10f, 0, 3f, 6f, "0", 0f, 0f, 720, 720);
        // A text asked for 3 to 6 s ends at 4 s, the project length; endTime is in seconds,
        // gVideoEndTime in ms.
        assertEquals(4f, text.endTime, 0f);
        assertEquals(4000, text.gVideoEndTime);
        // A text starting at 4 s, the very end, is refused with null.
        assertNull(project.addText(0, "Late", 50f, 0, 0f, 0f, 0, 4f, 5f, "0", 0f, 0f, 720, 720));
        assertEquals(text, project.findTextByTime(3.5f));

        // A sticker from 3.5 to 9 s is likewise cut at 4000 ms.
        FxStickerEntity sticker = project.addSticker("/s/star.png", 0, "star", 3.5f, 9f, 0f, 0f, 64f, 64f, 0,
                new int[4], 0f, 0f, 720, 720);
        assertEquals(4000, sticker.gVideoEndTime);
        // A sticker without a path is refused with null.
        assertNull(project.addSticker(null, 0, null, 0f, 1f, 0f, 0f, 64f, 64f, 0, new int[4], 0f, 0f, 720, 720));
    }

    @Test
    public void voiceOverNeedsFreeTimeAtTheCursor() {
        SoundEntity voice = SoundEntity.createSoundEntity("", "", 0, 1000, 2000, 2000, false, 50);
        project.addVoiceEntity(voice);
        // 1500 lies inside the existing voice-over; 600 and 9800 are refused, while 3000 has room.
        assertFalse(project.requestAudioSpace(1500, 10000));
        assertFalse(project.requestAudioSpace(600, 10000));
        assertTrue(project.requestAudioSpace(3000, 10000));
        assertFalse(project.requestAudioSpace(9800, 10000));
    }

    @Test
    public void clipShapeDecidesTheVideoMode() throws IOException {
        // An empty project answers mode 0; one tall photo gives 2, and adding a 1920x1080 video
        // gives 3 with the third entry true.
        assertEquals(0, project.getClipType()[0]);
        project.addClip(image(folder, "tall.png", 30, 60), "image/video", true);
        assertEquals(2, project.getClipType()[0]);
        project.addClip(video(folder, "wide.mp4", 1000, 1920, 1080), "image/video", true);
        Object[] type = project.getClipType();
        assertEquals(3, type[0]);
        assertEquals(Boolean.TRUE, type[2]);
    }

    @Test
    public void aThemeAddsItsOpeningAndClosingClipsAndTheirRemovalUndoesIt() throws IOException {
        project.addClip(image(folder, "a.png", 10, 10), "image/video", true);
        FxThemeU3DEntity theme = new FxThemeU3DEntity();
        theme.fxThemeId = 5;
        theme.filterId = 7;
        // The 1.5 s entry becomes the user clip's length; the 2 s and 1 s effects add the opening
        // and closing clips.
        theme.clipDuration = new float[] { 3.0f, 1.5f };
        theme.u3dThemeEffectArr.add(effect(3, 2f));
        theme.u3dThemeEffectArr.add(effect(4, 1f));

        project.initThemeU3D(theme, true, true, true);
        assertEquals(3, project.getClipArray().size());
        assertTrue(project.getClip(0).isAppendClip);
        assertEquals(1500, project.getClip(1).duration);
        assertEquals(7, project.getClip(1).fxFilterEntity.filterId);
        // 2000 ms opening + 1500 ms user clip + 1000 ms closing = 4500 ms.
        assertEquals(4500, project.getTotalDuration());

        // A null theme removes the added clips and resets the filter to -1.
        project.initThemeU3D(null, true, false, false);
        assertEquals(1, project.getClipArray().size());
        assertEquals(-1, project.getClip(0).fxFilterEntity.filterId);
    }

    private static FxThemeU3DEffectEntity effect(int type, float seconds) {
        FxThemeU3DEffectEntity effect = new FxThemeU3DEffectEntity();
        effect.type = type;
        effect.duration = seconds;
        // isAppendClip makes the effect bring in a clip of its own.
        effect.isAppendClip = true;
        return effect;
    }

    @Test
    public void aProjectPassesThroughAnIntent() throws IOException {
        project.addClip(image(folder, "a.png", 10, 10), "image/video", true);
        project.addClip(video(folder, "b.mp4", 2500, 640, 360), "image/video", true);
        project.addClipAudio("song", "/music/song.mp3", 0, 4500, 4500, true, 0, 4500, false, false);
        // A round trip through a Parcel, as between activities, so the project and everything it
        // holds must serialize.
        Intent sent = new Intent().putExtra("serializableImgData", project);

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        MediaDatabase copy = (MediaDatabase) received.getSerializableExtra("serializableImgData");
        assertNotNull(copy);
        // The received project is a separate copy, not the object that was sent.
        assertTrue(copy != project);
        assertEquals(2, copy.getClipArray().size());
        assertEquals(project.getClip(1).path, copy.getClip(1).path);
        // 2000 ms photo + 2500 ms video = 4500 ms survives the round trip.
        assertEquals(4500, copy.getTotalDuration());
        assertEquals("song", copy.getSoundList().get(0).name);
    }
}
