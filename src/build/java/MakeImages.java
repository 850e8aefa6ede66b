import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Build tool, run once: writes the blank (fully transparent) placeholder images that
 * StringUtil.getImage loads, with the names and frame counts of AccountManager's image tables.
 * A strip of n frames is n frames wide.
 * <p>
 * Usage: java MakeImages.java &lt;resources dir&gt;   (writes &lt;dir&gt;/email/...)
 */
public final class MakeImages {

    // name, frames, frame width, height; per-brand images go to email/generic/
    private static final Object[][] BRAND = {
            {"db", 1, 120, 24}, {"wm", 1, 120, 20}, {"icons", 12, 16, 16}, {"anim", 1, 24, 24},
            {"notif", 1, 24, 24}, {"db_tab", 1, 40, 16}
    };
    /**
     * These images are written straight into email/, while BRAND goes one level down into
     * email/generic/.
     */
    private static final Object[][] COMMON = {
            {"app", 1, 24, 24}, {"about", 1, 120, 40}, {"dlg", 3, 24, 24}, {"icons_prov", 8, 16, 16},
            {"op_logo", 1, 100, 30}, {"bg", 1, 16, 16}, {"ud", 2, 12, 12}, {"sfk_bg", 1, 16, 20},
            {"sfk_option_key", 1, 16, 16}, {"rsa_logo", 1, 60, 20}, {"tab", 2, 12, 12},
            {"popup_menu", 1, 16, 16}, {"cb_rb", 4, 12, 12}, {"add_account", 1, 16, 16},
            {"case_sensitive", 1, 16, 16}, {"tips_icon", 1, 16, 16}, {"tips_text", 6, 100, 16},
            {"tips_prog", 1, 16, 16}, {"newmail", 7, 16, 16}, {"other_prov", 1, 16, 16},
            {"about_msn", 1, 100, 30}, {"tips_text_yahoo", 6, 100, 16}, {"about_other_lang", 1, 100, 30}
    };

    public static void main(String[] args) throws IOException {
        File root = new File(args[0], "email");
        write(new File(root, "generic"), BRAND);
        write(root, COMMON);
    }

    private static void write(File dir, Object[][] images) throws IOException {
        // mkdirs creates any missing parents, and an image that already exists is overwritten by
        // ImageIO.write.
        dir.mkdirs();
        for (int i = 0; i < images.length; i++) {
            int frames = ((Integer) images[i][1]).intValue();
            int width = ((Integer) images[i][2]).intValue();
            int height = ((Integer) images[i][3]).intValue();
            // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent.
            // For example, "icons" (12 frames of 16 by 16) gives a 192 by 16 strip.
            BufferedImage image = new BufferedImage(frames * width, height, BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(image, "png", new File(dir, images[i][0] + ".png"));
        }
    }
}
