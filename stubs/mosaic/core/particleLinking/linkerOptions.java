// Stand-in for MOSAIC's mosaic.core.particleLinking.linkerOptions, which no registry serves:
// only the members that the fntd code uses.
package mosaic.core.particleLinking;

/**
 * Linking parameters: link range in frames, maximum displacement and the distance weight.
 */
public class linkerOptions {
    public int linkrange = 2;
    public float displacement = 10f;
    public float l_d = 1f;
}
