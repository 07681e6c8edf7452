/*
 * Creates an asset record, uploads a generated PNG to it, then polls until the server replacement
 * lists the renditions made from it. The image is a new 320 by 240 picture, written to a temporary
 * folder that JUnit removes after the test. Each rendition is turned into one string of type,
 * page, size and content type so that a single assertion can check all of them.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.assets.Asset;
import mc.android.assets.AssetManager;
import mc.android.assets.Rendition;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;
import stubs.host.Host;

/** A file uploaded to an asset and made into renditions by the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void anUploadedImageGetsAPreviewAndAThumbnail() throws Exception {
        AssetManager assets = Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password").getAssetManager();
        Asset asset = new Asset();
        asset.title = "Sketch";
        asset.filename = "sketch.png";
        asset.contentType = "image/png";
        Await<Asset> created = new Await<>();
        assets.createAsset(asset, created.ok(), created.fail());
        File file = folder.newFile("sketch.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);

        Await<Integer> uploaded = new Await<>();
        // The upload goes to the id the server assigned in createAsset, not to the local Asset
        // object.
        assets.uploadAsset(created.value().id, file, uploaded.ok(), uploaded.fail());
        assertEquals(200, (int) uploaded.value());

        List<String> renditions = new ArrayList<>();
        // Polling stops at the first non-empty listing or after 100 tries, so both renditions must
        // appear in the same listing for the assertion to pass.
        for (int tries = 0; renditions.isEmpty() && tries < 100; tries++) {     // converted in the background
            Host.idleFor(50);
            Await<Collection<Rendition>> listed = new Await<>();
            assets.getRenditions(created.value().id, listed.ok(), listed.fail());
            for (Rendition r : listed.value()) {
                renditions.add(r.type + " " + r.pageNo + " " + r.width + "x" + r.height + " " + r.contentType);
            }
        }
        // The thumbnail keeps the 4:3 shape of the upload: 320x240 scaled to 200 wide gives 150
        // high.
        assertEquals(List.of("PREVIEW 1 320x240 image/png", "THUMBNAIL 1 200x150 image/png"), renditions);
    }
}
