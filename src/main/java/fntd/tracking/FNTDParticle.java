/*
 * Extends a detected particle with the state needed to link it across slices. Each particle knows
 * its own place as channel, frame, slice and index, and points to its neighbours as (slice, index)
 * pairs into per-slice particle vectors, where -1 means no link. It also keeps its last link
 * vector and the cost of its incoming link. Custom serialization writes the inherited fields after
 * the default ones, and readObject must mirror that order.
 */
package fntd.tracking;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import mosaic.core.detection.Particle;

public class  FNTDParticle extends Particle  implements Serializable {

	/**
	 * Track number, reset by toDefault and set to the trajectory serial when trajectories are
	 * rewritten after relinking.
	 */
	public int 	particleNo 		= 0;
	public int 	trackNo 		= 0;

	/**
	 * Link vector averaged over up to angle_history past links, filled in by the linker when
	 * angle_history is greater than 1.
	 */
	public float lxh 			= 0.0f;
	public float lyh 			= 0.0f;
	public float lzh 			= 0.0f;

	/**
	 * Cost of the link that reached this particle, or Float.MAX_VALUE when none has; a new link
	 * into an already linked particle must cost less than this.
	 */
	public float cost  			= Float.MAX_VALUE;
	
	public int channel       	= 0;
	public int slice         	= 0;
	public int frame         	= 0;
	public int index        	= 0; 
	public int prev_slice     	= -1;
	public int prev_index     	= -1;
	public int next_slice    	= -1;
	public int next_index    	= -1;
	
	/**
	 * Only position, link vector, moments, score and frame are carried over, and particleNo and
	 * trackNo start at 0.
	 */
	public FNTDParticle ( Particle p )
	{
		this(0, 0, p.iX, p.iY, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4, p.nonParticleDiscriminationScore);
		this.setFrame(p.getFrame());
	}
	
	public FNTDParticle ( int particleNo, int trackNo, double x, double y, double lx, double ly , double m0 , double m1, double m2, double m3, double m4 ,double nonParticleDiscriminationScore)
	{
		this.particleNo				= particleNo;
		this.trackNo 			= trackNo;
		this.iX  					= (float) x;
		this.iY  					= (float) y;
		this.lx  				= (float) lx;
		this.ly  				= (float) ly;
		this.m0 					= (float) m0;
		this.m1 					= (float) m1;
		this.m2 				= (float) m2;
		this.m3 					= (float) m3;
		this.m4 					= (float) m4;
		this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;
	}

	/**
	 * The inherited values follow the default fields in a fixed order of types, so any change here
	 * must also be made in readObject or the stream will be read out of step.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeFloat(iX);
		out.writeFloat(iY);
		out.writeFloat(iZ);
		out.writeFloat(m0);
		out.writeFloat(m1);
		out.writeFloat(m2);
		out.writeFloat(m3);
		out.writeFloat(m4);
		out.writeFloat(nonParticleDiscriminationScore);
		out.writeFloat(distance);
		out.writeBoolean(special);
		out.writeInt(frame);
		out.writeFloat(lx);
		out.writeFloat(ly);
		out.writeFloat(lz);
		out.writeFloat(distance);
		out.writeFloat(lxa);
		out.writeFloat(lya);
		out.writeFloat(lza);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.iX = in.readFloat();
		this.iY = in.readFloat();
		this.iZ = in.readFloat();
		this.m0 = in.readFloat();
		this.m1 = in.readFloat();
		this.m2 = in.readFloat();
		this.m3 = in.readFloat();
		this.m4 = in.readFloat();
		this.nonParticleDiscriminationScore = in.readFloat();
		this.distance = in.readFloat();
		this.special = in.readBoolean();
		this.frame = in.readInt();
		this.lx = in.readFloat();
		this.ly = in.readFloat();
		this.lz = in.readFloat();
		// distance is written a second time after lz
		this.distance = in.readFloat();
		this.lxa = in.readFloat();
		this.lya = in.readFloat();
		this.lza = in.readFloat();
	}
	
	/**
	 * The slice and index must match where the particle sits in the per-slice vectors, because
	 * neighbours and relinking address particles as particles[slice].elementAt(index).
	 */
	public void setIndex(int c, int f, int s, int i )
	{
		channel = c;
		frame = f;
		slice  = s;
		index 	 = i;		
	}
	
	/**
	 * Clears linking state and link vectors but keeps position, moments, particleNo and the
	 * slice/index address.
	 */
	public void toDefault()
	{
		trackNo = 0;
		cost  		= Float.MAX_VALUE;
		prev_slice = -1;
		prev_index = -1;
		next_slice = -1;
		next_index = -1;
		lxh 		= 0.0f;
		lyh 		= 0.0f;
		lzh 		= 0.0f;
		lx  	= 0.0f;
		ly  	= 0.0f;
		lz  	= 0.0f;
	}
	
	
	public float distance( FNTDParticle p )
	{
		return (float) Math.sqrt( this.distanceSq(p) );
	}
	
	/**
	 * Planar only, as iZ is ignored: (0,0) to (3,4) gives 25, and distance returns 5.
	 */
	public float distanceSq( FNTDParticle p )
	{
		
		double dis2 = Math.pow( p.iX - iX, 2.0 )  + Math.pow( p.iY - iY, 2.0 )  ;
		return (float)dis2;
	}
	
	public float linkModule()
	{
		return (float)Math.sqrt(this.linkModuleSq());
	}
	
	public float linkModuleSq()
	{
		return lx*lx + ly*ly;
	}
	
	public float linkModuleH()
	{
		return (float)Math.sqrt(this.linkModuleHSq());
	}
	
	/**
	 * Squared length of the averaged link vector, which the linker uses in place of linkModuleSq
	 * when angle_history is greater than 1.
	 */
	public float linkModuleHSq()
	{
		return lxh*lxh + lyh*lyh;
	}
	/**
	 * Uses exact float equality on position and the five moments, and ignores all linking fields.
	 */
	public boolean match( Particle aParticle )
	{
		if (
				   iX  ==  aParticle.iX 
				&& iY ==  aParticle.iY 
				&& iZ  ==  aParticle.iZ
				&&   m0  ==  aParticle.m0 
				&&   m1  ==  aParticle.m1 
				&&   m2  ==  aParticle.m2 
				&&   m3  ==  aParticle.m3 
				&&   m4  ==  aParticle.m4 
				)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
