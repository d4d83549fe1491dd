/*
 * Joins per-slice particle vectors into tracks by writing prev/next pointers into the particles.
 * linkParticles builds, for each slice, a cost matrix against the next linkrange slices and
 * assigns links greedily through FindBestLink, which shares the matrix C, the assignment G and
 * max_cost with it through fields. reLinkTrajectories then merges whole trajectories whose ends
 * meet in space, time and direction, and rebuilds every pointer from trajectory order.
 * expandTrackLength adds one predicted particle after bright track ends by measuring image
 * moments. Both static methods depend on each particle's slice and index matching its place in the
 * particles array.
 */
package fntd.tracking;

import fntd.access.FNTDprogress;
import fntd.tracking.FNTDtracks.Trajectory;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.Vector;

public class FNTDParticleLinker {

	
	/**
	 * Look-ahead in slices, which shrinks near the end of the stack.
	 */
	int curr_linkrange;
	
	/**
	 * Rows are the particles of slice n, and columns are the particles of the next curr_linkrange
	 * slices laid end to end.
	 */
	float[][] C;
	/**
	 * G[i] is the column assigned to row i, or -1 for none.
	 */
	int[] G;
	float max_cost;
	Vector<FNTDParticle> p1, p2;

	
	
	
	public boolean linkParticles( Vector<FNTDParticle>[] particles, FNTDlinkerOptions lo )
	{

	
		curr_linkrange = lo.linkrange;
		// A cap on the summed cost; with displacement 5 it is (2*5)^2 = 100.
		max_cost = (float)Math.pow(( 2f * lo.displacement ), 2);
		if ( particles.length < curr_linkrange+1  )
			curr_linkrange = particles.length - 1;
		
		// The bound moves when curr_linkrange drops at the end of the body. With 5 slices and
		// linkrange 2, n runs over 0 to 2, and at n=2 the range falls to 1, so n=3 also runs and
		// every slice but the last is linked.
		for( int n = 0; n < particles.length - curr_linkrange; n++ )
		{
			IJ.showStatus( "Linking slice "+(n+1)  );
					
			int dim_PAn = particles[n].size();
			
			// Prefix sums of the target slice sizes; for sizes 3 and 2 this gives [0,3,5], so
			// columns 0 to 2 belong to slice n+1 and columns 3 to 4 to slice n+2.
			int[] acc_frame_part = new int[curr_linkrange+1];
			acc_frame_part[0] = 0;
			for( int i = 1; i <= curr_linkrange; i++ )
				acc_frame_part[i] = acc_frame_part[i-1] + particles[n+i].size();
			
			int dim_PAn_k = acc_frame_part[curr_linkrange];
		
			G = new int[dim_PAn];
			Arrays.fill( G, -1 );
			C = new float[dim_PAn][dim_PAn_k];
		
			for( int k = 0; k < curr_linkrange; k++ )
			{	
				
				p1 = particles[n];
				p2 = particles[n+k+1];
				
				for( int i = 0; i < dim_PAn; i++ )
					for( int j = acc_frame_part[k]; j < acc_frame_part[k+1]; j++ )
					{
					
						int p2_index = j - acc_frame_part[k];
						// distance
						float distance = p1.elementAt(i).distanceSq( p2.elementAt(p2_index) );

						// k*k penalises skipped slices: a step of (3,4) across one gap slice costs
						// l_d*(25+1).
						C[i][j] = lo.l_d * (distance + k*k);
						
						// An entry left above max_cost is never chosen, because FindBestLink
						// accepts only costs below it.
						if( C[i][j] > max_cost )
							continue;
						
						// Intensity term: squared differences of m0 and m2, scaled by l_i over the
						// spot area pi*radius^2.
						C[i][j]+= lo.l_i / ( lo.radius*lo.radius * Math.PI ) * ( Math.pow( p1.elementAt(i).m0 - p2.elementAt(p2_index).m0, 2 ) +  Math.pow(p1.elementAt(i).m2 - p2.elementAt(p2_index).m2, 2 ) );
						if( C[i][j] > max_cost )
							continue;

						// velocity
						if (lo.l_v > 0 && p1.elementAt(i).distance > 0 ) // possible gaps
						{
							// Displacement per slice, so a jump across a gap is compared at the
							// same scale as a direct step.
							float lx = (p2.elementAt(p2_index).iX - p1.elementAt(i).iX ) / (k+1);
							float ly = (p2.elementAt(p2_index).iY - p1.elementAt(i).iY ) / (k+1);

							float f_magn_sq;
							
							if( lo.angle_history > 1 )
								f_magn_sq = lx*lx + ly*ly - p1.elementAt(i).linkModuleHSq();
							else
								f_magn_sq = lx*lx + ly*ly - p1.elementAt(i).linkModuleSq();

							C[i][j] += lo.l_v * Math.abs(f_magn_sq);

							if( C[i][j] > max_cost )
								continue;
						}	
						// angle
						
						angle: if (lo.l_a > 0)
						{
							float l1_m, lx1, ly1;
	
							if( lo.angle_history > 1)
							{
								l1_m = p1.elementAt(i).linkModuleH();
								lx1 	= p1.elementAt(i).lxh / l1_m;
								ly1 	= p1.elementAt(i).lyh / l1_m;
							}
							else
							{
								l1_m = p1.elementAt(i).linkModule();
								lx1 	= p1.elementAt(i).lx / l1_m;
								ly1 	= p1.elementAt(i).ly / l1_m;									
							}						
							
							if( l1_m > 0 )
							{
								// Both steps are shorter than half the radius, so the direction is
								// unreliable; the penalty is fixed at the max_angle cost and the
								// angle checks are skipped, not the no-split check below.
								if( Math.sqrt(distance) <= lo.radius/2f && l1_m <= lo.radius/2f )
								{
									C[i][j] += lo.l_a * Math.pow( 0.5*( Math.cos(lo.max_angle * Math.PI /180.0) - 1.0 )*lo.displacement, 2 );
									break angle;
								}
	
								float lx2 = p2.elementAt(p2_index).iX - p1.elementAt(i).iX;
								float ly2 = p2.elementAt(p2_index).iY - p1.elementAt(i).iY ;
					
								float l2_m = (float)Math.sqrt( lx2*lx2 + ly2*ly2 );
								
								lx2 /= l2_m;
								ly2 /= l2_m;
								
								float cos_phi = lx1 * lx2 + ly1 * ly2;
		
								// Turns within max_angle cost
								// l_a*(0.5*(cos_phi-1)*displacement)^2; with displacement 5 and
								// cos_phi 0.94 this is 0.0225*l_a, while wider turns forbid the
								// link.
								if( cos_phi >= Math.cos(lo.max_angle * Math.PI/180.0) )
									C[i][j] += lo.l_a * Math.pow( 0.5*(cos_phi-1f)*lo.displacement, 2 );
								else
									C[i][j] = Float.MAX_VALUE;
							}
							else
								C[i][j] += lo.l_a * 1.2 * Math.pow( 0.5*( Math.cos(lo.max_angle * Math.PI /180) - 1.0 )*lo.displacement, 2 );
						}
						

						// no split
						if( p2.elementAt(p2_index).prev_index > -1 && C[i][j] > p2.elementAt(p2_index).cost )
						{
							C[i][j] = Float.MAX_VALUE;
							continue;
						}	
						
						
					}
			}
			
			// Each column is offered in turn, and a row that gains a cheaper column frees its old
			// one for reassignment.
			for( int j = 0; j < dim_PAn_k; j++ )
			{
				IJ.showStatus("Linking Frame "+(n+1) );
				IJ.showProgress( j, dim_PAn_k );
				FindBestLink( j, dim_PAn, dim_PAn_k );
			}	
		
			
			for( int k = 0; k < curr_linkrange; k++ )
			{	
				
				p2 = particles[n+k+1];
				
				for( int i = 0; i < dim_PAn; i++ )
					for( int j = acc_frame_part[k]; j < acc_frame_part[k+1]; j++ )
						{
						
							int p2_index = j - acc_frame_part[k];
							
							
							if( G[i] == j )
							{

								// teniem un link en el prev_index ... el borrem
								
								if( p2.elementAt(p2_index).prev_slice >= 0 )
								{
									particles[ p2.elementAt(p2_index).prev_slice ].elementAt( p2.elementAt(p2_index).prev_index ).next_index = -1;
									particles[ p2.elementAt(p2_index).prev_slice ].elementAt( p2.elementAt(p2_index).prev_index ).next_slice = -1;

								}
						
								// p1 still refers to particles[n], as set in the cost loop.
								p1.elementAt(i).next_index = p2_index;
								p1.elementAt(i).next_slice = n+(k+1);

								p2.elementAt(p2_index).prev_index = i;
								p2.elementAt(p2_index).prev_slice = n;
								p2.elementAt(p2_index).distance   = (float)Math.sqrt( p1.elementAt(i).distance( p2.elementAt(p2_index) ) );
								p2.elementAt(p2_index).cost = C[i][j];									
							

								if( lo.l_v > 0 || lo.l_a > 0 )
								{
									p2.elementAt(p2_index).lx = (p2.elementAt(p2_index).iX - p1.elementAt(i).iX ) / (k+1);
									p2.elementAt(p2_index).ly = (p2.elementAt(p2_index).iY - p1.elementAt(i).iY ) / (k+1);
									
									// Walks back along the predecessor chain, summing up to
									// angle_history link vectors. If p1 has one predecessor that
									// has none, count ends at 2 and lxh = (p2.lx + p1.lx)/2.
									if( lo.angle_history > 1)
									{
										int count = 1;
										
										float lx = 0, ly = 0;
										
										FNTDParticle temp = p1.elementAt(i);
										
										while( count <= lo.angle_history && temp.prev_slice >= 0 && temp.prev_index >= 0 )
										{
											lx += temp.lx;
											ly += temp.ly;
											
											temp = particles[temp.prev_slice].elementAt(temp.prev_index);
											
											count++;
										}
										
										p2.elementAt(p2_index).lxh = (p2.elementAt(p2_index).lx + lx) / count;
										p2.elementAt(p2_index).lyh = (p2.elementAt(p2_index).ly   + ly) / count;
										
									}
	
								}
	
	
								
							}
						}
			}
			
			if( n == particles.length - curr_linkrange - 1 )
			{
				if( curr_linkrange > 1 ) curr_linkrange--;
			}
           // Progress goes to FNTDprogress only when there is no ImageJ instance.
           if( IJ.getInstance() == null )
          	 FNTDprogress.updateProgress(( float )( n+1 ) /( particles.length - curr_linkrange ));
		}

        if( IJ.getInstance() == null )
          FNTDprogress.updateProgress( 1.0 );
		
		return true;
	}
	// private methods
	
	private void FindBestLink( int part_index, int dim_PAn, int dim_PAn_next )
	{

		// find minimum
		double min = max_cost;
		// Stays at Float.MAX_VALUE unless the chosen row already held a column, and that controls
		// whether a displaced column is reassigned.
		double old_cost = Float.MAX_VALUE;
		int best = -1;
		int old_index = 0;
	
		// A row may take this column if it is free or if its current column costs more than this
		// one.
		for(int i=0; i<dim_PAn; i++)
			if ( C[i][part_index] < min
					&& ( G[i] < 0 ||( G[i] > -1 && C[i][part_index] < C[i][G[i]]) )
					)
			{
				best = i;					
				min = C[i][part_index];
			}
		
		if (best==-1) return;
		if ( G[best] > -1 )
		{
			old_cost = C[best][G[best]];
			old_index = G[best];
		}
		// Assigns the column and then recurses on the column the row gave up, so that it can look
		// for another row.
		G[best] = part_index;
		if (old_cost < Float.MAX_VALUE)
			FindBestLink( old_index, dim_PAn, dim_PAn_next );
	}
	
	/**
	 * Each trajectory is matched against the later ones for the cheapest one whose end lies near
	 * its own and within 2*linkrange+1 slices, and whose direction agrees with it. The two are
	 * merged under the later one's serial number, and the earlier one is removed afterwards.
	 */
	public static void reLinkTrajectories ( Vector<Trajectory> trajectories, Vector<FNTDParticle>[] particles, FNTDlinkerOptions lo )
	{
		Vector<Trajectory> to_be_removed = new Vector<Trajectory>();
		
		// Each trajectory needs three particles at each end to estimate the direction across the
		// gap.
		int min_particles 	= 3;
		double dist[] 		= new double[2];
		double l_x, l_y, cos_phi, cost, l1_m, l2_m, l_tx, l_ty;
		double lx1, ly1, lx2, ly2;

		int total = trajectories.size();
		
		// find possible relinks
		for( int l = 0; l < total; l++ )
		{
			Trajectory t1 = trajectories.elementAt(l);
			int index = -1;
			
			// The cap is reset for each t1 and lowered to the best cost found; with the defaults
			// it is 0.1*4*40^2 = 640.
			double max_cost = lo.relink_cost_factor*4f*lo.relink_distance*lo.relink_distance;
			
			for( int m = l+1; m <total; m++ )
			{
				Trajectory t2 = trajectories.elementAt(m);
							
				if( t1.existing_particles.size() < min_particles || t2.existing_particles.size() < min_particles )
					continue;
			
				// dist[0] runs from the end of t1 to the start of t2, and dist[1] from the start
				// of t1 to the end of t2; both include iZ.
				dist[0] = Math.pow( t1.existing_particles.lastElement().iX - t2.existing_particles.firstElement().iX, 2 ) + Math.pow( t1.existing_particles.lastElement().iY - t2.existing_particles.firstElement().iY, 2 ) + Math.pow( t1.existing_particles.lastElement().iZ - t2.existing_particles.firstElement().iZ, 2 );
				dist[1] = Math.pow( t1.existing_particles.firstElement().iX - t2.existing_particles.lastElement().iX, 2 ) + Math.pow( t1.existing_particles.firstElement().iY - t2.existing_particles.lastElement().iY, 2 ) + Math.pow( t1.existing_particles.firstElement().iZ - t2.existing_particles.lastElement().iZ, 2 );
			
				
				if( ( Math.sqrt( dist[0] ) > lo.relink_distance ) && ( Math.sqrt(  dist[1] ) > lo.relink_distance ) )
					continue;

				int direction = 0;
				
				// Direction 0 means t2 follows t1. With linkrange 2, gaps of 1 to 5 slices
				// qualify.
				if( t2.start_slice - t1.stop_slice > 0 && ( t2.start_slice - t1.stop_slice <= 2*lo.linkrange+1 ) )
					direction = 0;
				else if( t1.start_slice - t2.stop_slice > 0 && ( t1.start_slice - t2.stop_slice <= 2*lo.linkrange+1 ) )
						direction = 1;
				else
					continue;	
				
				
			
				l1_m = Math.sqrt( Math.pow( t1.lx, 2) + Math.pow( t1.ly, 2) );
				l2_m = Math.sqrt( Math.pow( t2.lx, 2) + Math.pow( t2.ly, 2) );
								
				lx1 = t1.lx / l1_m;
				ly1 = t1.ly / l1_m;
				lx2 = t2.lx / l2_m;
				ly2 = t2.ly / l2_m;
				
				cos_phi = lx1 * lx2 + ly1 * ly2 ;
				
				// The overall directions of the two trajectories must lie within max_angle of each
				// other.
				if ( Math.abs( Math.acos(cos_phi) ) > lo.max_angle * Math.PI/180.0 )
					continue;
				
			
				l_x = 0;
				l_y = 0;
				
				// Averages the unit vectors from the i-th particle from the end of the earlier
				// track to the i-th particle from the start of the later one.
				for( int i = 0; i < min_particles; i++ )
				{
					if( direction == 0 )
					{
						l_tx = t2.existing_particles.elementAt(i).iX - t1.existing_particles.elementAt( t1.existing_particles.size()-(1+i) ).iX;
						l_ty = t2.existing_particles.elementAt(i).iY - t1.existing_particles.elementAt( t1.existing_particles.size()-(1+i) ).iY;
					}
					else
					{
						l_tx = t1.existing_particles.elementAt(i).iX - t2.existing_particles.elementAt( t2.existing_particles.size()-(1+i) ).iX;
						l_ty = t1.existing_particles.elementAt(i).iY - t2.existing_particles.elementAt( t2.existing_particles.size()-(1+i) ).iY;
					}
						
					l1_m = Math.sqrt( Math.pow( l_tx, 2) + Math.pow( l_ty, 2) );
					
					l_x += l_tx / (min_particles * l1_m) ;
					l_y += l_ty / (min_particles * l1_m) ;						
					
				}
					
				// The cosine between the gap direction and the mean direction of the two
				// trajectories.
				cos_phi = l_x * (lx1 + lx2) /2.0 + l_y * (ly1 + ly2) /2.0 ;
									
													
				if ( Math.abs( Math.acos( cos_phi) ) > lo.max_angle * Math.PI/180.0 )
					continue;
					
				// The cost terms mirror linkParticles, using the gap distance that matches the
				// chosen direction.
				cost = lo.l_d*dist[direction];

				cost+= lo.l_i / ( lo.radius*lo.radius * Math.PI ) * ( Math.pow( t1.m0 - t2.m0, 2 ) +  Math.pow(t1.m2 - t2.m2, 2 ) );
				

				cost += lo.l_v * Math.abs( ( Math.pow( t1.lx, 2) + Math.pow( t1.ly, 2)) - (  Math.pow( t2.lx, 2) + Math.pow( t2.ly, 2 ) ) );
				cost += lo.l_a * Math.pow((cos_phi - 1.0f)*0.5*lo.relink_distance,  2 );

				if( cost < max_cost )
				{
					index = m;
					max_cost = cost;		
				}								
			}
			
			if ( index > -1 )
			{
				Trajectory t2 = trajectories.elementAt(index);
				Vector<FNTDParticle> new_traj_particles = new Vector<FNTDParticle>();
				// The merged trajectory replaces t2 in place and keeps its serial number, and t1
				// is removed after the scan.
				Trajectory new_trac = new Trajectory( t2.serial_number );
				
				if( t2.start_slice - t1.stop_slice > 0 && ( t2.start_slice - t1.stop_slice <= 2*lo.linkrange+1 ) )
				{
					new_traj_particles.addAll( t1.existing_particles );
					new_traj_particles.addAll( t2.existing_particles );
				}
				else
				{
					new_traj_particles.addAll( t2.existing_particles );
					new_traj_particles.addAll( t1.existing_particles );
				}

				for( FNTDParticle p : new_traj_particles )
					new_trac.addParticle(p);
				
				trajectories.set( index, new_trac );
				to_be_removed.add(t1);
			}	
		}
		
		for( Trajectory t : to_be_removed )
			trajectories.remove(t);
		
		// Rewrites trackNo and pointers from trajectory order, so that neighbours within a
		// trajectory point at each other and the track ends get -1.
		for( Trajectory t : trajectories )
		{
			for( int i = 0; i < t.existing_particles.size(); i++ )
			{
				FNTDParticle temp = particles[t.existing_particles.elementAt(i).slice].elementAt(t.existing_particles.elementAt(i).index);	
				temp.trackNo = t.serial_number;
				temp.prev_index = -1;
				temp.prev_slice = -1;
				temp.next_index = -1;
				temp.next_slice = -1;
				
				if( i > 0 )
				{
					temp.prev_index = t.existing_particles.elementAt(i-1).index;
					temp.prev_slice = t.existing_particles.elementAt(i-1).slice;					
				}	
				
				if( i < t.existing_particles.size() - 1 )
				{
					temp.next_index = t.existing_particles.elementAt(i+1).index;
					temp.next_slice = t.existing_particles.elementAt(i+1).slice;					
				}				
			}
		}
		
		
	}
	
	/**
	 * A track is extended when its last particle still has more than a quarter of the trajectory's
	 * m0 and a next slice exists. The new particle is placed at the last position plus the link
	 * vector.
	 */
	public static void expandTrackLength(  ImagePlus imp, Vector<Trajectory> trajectories, Vector<FNTDParticle>[] particles, int radius )
	{	
		for( Trajectory t : trajectories )
		{			
			if( t.existing_particles.lastElement().m0 > 0.25*t.m0 && t.existing_particles.lastElement().slice+1 < imp.getNSlices() )
			{	
				FNTDParticle p_last = t.existing_particles.lastElement();
				
				// setPosition is 1-based, so slice+2 selects the slice after p_last.
				imp.setPosition( p_last.channel+1, p_last.slice+2, p_last.frame+1); // stack index, slice start in 1 !!					
				ImageProcessor ipc = imp.getProcessor(); // current imageProcessor
				
				int px = (int)Math.round(p_last.iX + t.lx);
				int py = (int)Math.round(p_last.iY + t.ly);
									
				double m4 = 0, m3 = 0, m2 = 0, m1 = 0, m0 = 0;
				
				// The window spans 2*radius pixels per axis, from px-radius to px+radius-1; the
				// strict checks also skip column 0 and row 0.
				for( int x = px-radius; x < px + radius; x++ )
					for ( int y = py-radius; y < py + radius; y++ )
					{
						if( x > 0 && x < imp.getWidth() )
							if( y > 0 && y < imp.getHeight() )
							{
								float pixel = ipc.getf( x, y );
								
								m0 += pixel;
								// Moments are taken relative to the predicted centre.
								m1 += (x - px + ( y - py ) ) * pixel;
								m2 += (Math.pow( x - px, 2  ) + Math.pow( y - py, 2  )) * pixel;
								m3 += (Math.pow( x - px, 3  ) + Math.pow( y - py, 3  )) * pixel;
								m4 += (Math.pow( x - px, 4  ) + Math.pow( y - py, 4  )) * pixel;
							}
					}
		
				FNTDParticle p_new = new FNTDParticle( p_last.particleNo, p_last.trackNo, px, py, p_last.lx, p_last.ly, m0, m1, m2, m3, m4, p_last.nonParticleDiscriminationScore );
				
				// The index is the current size, so it addresses the element that is appended at
				// the end.
				p_new.setIndex( p_last.channel, p_last.frame, p_last.slice+1, particles[p_last.slice+1].size() );
				p_new.prev_index = p_last.index;
				p_new.prev_slice = p_last.slice;
				p_last.next_index = p_new.index;
				p_last.next_slice = p_new.slice;
				
				particles[p_last.slice+1].addElement(p_new);
			}
		}
		
	}
	
	
	
}
