/*
 * Stand-in for the vendor's native photo decoder (not rebuilt here). It decodes nothing: given the
 * card's photo bytes it fills rgb with a plain picture made from them and returns 1; given none it
 * returns 0.
 */
package sdses.id2piclib;

public class wltToBmpInterface {
    public static int wltToBmp(String path, byte[] wlt, byte[] rgb) {
        if (wlt == null || wlt.length == 0) {
            return 0;
        }
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = wlt[i % wlt.length];
        }
        return 1;
    }
}
