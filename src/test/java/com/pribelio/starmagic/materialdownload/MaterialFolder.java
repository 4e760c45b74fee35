package com.pribelio.starmagic.materialdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A material folder for the material server replacement, as the tests use it. */
public class MaterialFolder {

    /** Size of the stored (uncompressed) entry of the big material 102. */
    public static final int BIG_ENTRY = 300_000;

    /** The device the downloads run on: Wi-Fi (the download checks the network's type name) and free space. */
    public static void onWifiWithFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage, registered with 100000 blocks, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // The type name is set directly, since the download compares that name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
    }

    public static void create(File root) throws IOException {
        // Files lie at "<type>/<id>-<name>.zip", or one level deeper under a
        // "<categoryId>-<category>" folder, e.g. 4/40-Funny/401-Boing.zip.
        zip(new File(root, "1/101-Hearts.zip"), "config.json", "{\"name\":\"Hearts\"}".getBytes(StandardCharsets.UTF_8));
        write(new File(root, "1/101-Hearts.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        zip(new File(root, "1/102-Big.zip"), "big.bin", bigEntry());
        // 103 is 1 KB * k + 1014 bytes long: after whole 1 KB reads, 1014 bytes are still to come.
        File odd = new File(root, "1/103-Odd.zip");
        // Grows the stored entry one byte at a time until the zip's length mod 1024 is 1014; with
        // stored entries the file grows with the data, so this ends within 1024 tries.
        for (int n = 5000; odd.length() % 1024 != 1014; n++) {
            zip(odd, "odd.bin", new byte[n]);
        }
        zip(new File(root, "4/40-Funny/401-Boing.zip"), "audio.mp3", new byte[64]);
        zip(new File(root, "5/501-Summer.zip"), "config.json", "{}".getBytes(StandardCharsets.UTF_8));
        zip(new File(root, "7/70-Pop/701-Beat.zip"), "music.mp3", new byte[64]);
        // A category folder with no materials.
        new File(root, "7/71-Rock").mkdirs();
        zip(new File(root, "8/801-Neon.zip"), "config.json", "{}".getBytes(StandardCharsets.UTF_8));
        zip(new File(root, "10/1000-Glow/1001-Sparkle.zip"), "sound.json",
                "{\"duration\":1500,\"type\":2,\"sounds\":[]}".getBytes(StandardCharsets.UTF_8));
        for (String name : new String[]{"happy-cat", "sad-dog", "happy-dog"}) {
            write(new File(root, "gif/" + name + ".gif"), ("GIF89a" + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static byte[] bigEntry() {
        byte[] data = new byte[BIG_ENTRY];
        // Fixed seed, so every call gives the same 300000 bytes and the test can compare without
        // keeping a copy.
        new Random(7).nextBytes(data);
        return data;
    }

    private static void zip(File file, String entry, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry e = new ZipEntry(entry);
            // A stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
            // throws; stored also keeps the zip's length tied to the data's.
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setCrc(crc.getValue());
            out.putNextEntry(e);
            out.write(data);
            out.closeEntry();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
