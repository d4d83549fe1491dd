/*
 * Linking weights and limits read by FNTDParticleLinker: intensity, speed and angle weights, spot
 * radius, turn limit, history depth, and relinking cap and distance.
 */
package fntd.tracking;

import mosaic.core.particleLinking.linkerOptions;

public class FNTDlinkerOptions extends linkerOptions
{

	public float l_i = 1f;
	public float l_v = 1f;
	public float l_a = 1f;
	public float radius = 3f;
	public float max_angle = 20f;
	public int angle_history = 3;
	public float relink_cost_factor = 0.1f;
	public float relink_distance = 40f;
}
